/*
 * Builds the UserId that goes with music store requests under the key "tId", filling device
 * details from CommonService when Axis can supply that service.
 */
package com.bi.musicstorewrapper;

import com.ai.fly.base.service.CommonService;
import com.ai.fly.base.wup.ZCOMM.UserId;
import com.dralavo.net.wup.converter.WupParamProvider;

import tv.athena.core.axis.Axis;

class UserIdProvider extends WupParamProvider<UserId> {

    public UserIdProvider() {
    }

    @Override
    public UserId getValue() {
        CommonService service = Axis.Companion.getService(CommonService.class);
        UserId userId = new UserId();
        userId.iAppId = 12;
        // Without CommonService, only iAppId is set and the other fields keep whatever the UserId
        // constructor gives them.
        if (service != null) {
            userId.lUid = 0;
            userId.sGuid = service.getGuid();
            userId.sVersion = service.getUA();
            userId.sCountry = service.getCountry();
        }
        return userId;
    }

    @Override
    public String getKey() {
        return "tId";
    }
}

/*
 * Turns ReportService calls into WUP requests: each public method fills a request object from its
 * arguments and sends it through one of two interfaces created on the WUP Retrofit instance. Video
 * and push reports go to the vfui service. reportEvent goes to commui, which is annotated to take
 * its identity from UserIdProvider.
 */
package com.ai.fly.base.service;

import com.ai.fly.base.repository.BaseApiRepository;
import com.ai.fly.base.repository.ServerApiType;
import com.ai.fly.base.repository.WupDataProvider;
import com.ai.fly.base.wup.VF.PushStatusReq;
import com.ai.fly.base.wup.VF.ReportVideoBrowseReq;
import com.ai.fly.base.wup.VF.ReportVideoDownloadReq;
import com.ai.fly.base.wup.VF.ReportVideoPlayReq;
import com.ai.fly.base.wup.VF.ShareVideoReq;
import com.ai.fly.base.wup.VF.UserId;
import com.ai.fly.base.wup.VF.VideoBrowseInfo;
import com.ai.fly.base.wup.ZCOMM.ReportEventReq;
import com.dralavo.net.wup.converter.WithDataProvider;
import com.dralavo.net.wup.converter.WupFuncName;
import com.dralavo.net.wup.converter.WupServiceName;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import push.PushType;

import retrofit2.RetrofitService;

import tv.athena.annotation.ServiceRegister;
import tv.athena.core.axis.Axis;

@ServiceRegister(serviceInterface = ReportService.class)
public class ReportServiceImpl extends BaseApiRepository implements ReportService {

    public ReportServiceApi reportServiceApi;
    public CommonServerApi commonServerApi;

    public ReportServiceImpl() {
        // Both interfaces share the WUP Retrofit instance, so their requests get the common
        // headers and the WUP converter.
        reportServiceApi = getRetrofit(ServerApiType.WUP).create(ReportServiceApi.class);
        commonServerApi = getRetrofit(ServerApiType.WUP).create(CommonServerApi.class);
    }

    @Override
    public Observable<Integer> reportEvent(String sType, String sContent) {
        ReportEventReq req = new ReportEventReq();
        req.sType = sType;
        req.sContent = sContent;

        return commonServerApi.reportEvent(req);
    }

    @Override
    public Observable<Integer> reportPushStatus(long lMessageId, int iPlatform, PushType eType) {
        PushStatusReq req = new PushStatusReq();
        // The push type is sent as its numeric value.
        req.eType = eType.getValue();
        req.iPlatform = iPlatform;
        req.lMessageId = lMessageId;

        return reportServiceApi.reportPushStatus(req);
    }

    @Override
    public Observable<Integer> reportVideoBrowse(List<Long> vMomIds) {
        // Null or empty input sends nothing and emits -1 at once, so an empty list never reaches
        // the server.
        if (vMomIds == null || vMomIds.isEmpty()) {
            return Observable.just(-1);
        }

        ReportVideoBrowseReq req = new ReportVideoBrowseReq();
        ArrayList<VideoBrowseInfo> videoBrowseInfos = new ArrayList<>();
        // Keeps input order: ids [5, 9] become two VideoBrowseInfo entries with lMomId 5, then 9.
        for (Long momId : vMomIds) {
            VideoBrowseInfo browseInfo = new VideoBrowseInfo();
            browseInfo.lMomId = momId;
            videoBrowseInfos.add(browseInfo);
        }

        req.vBrowseInfo = videoBrowseInfos;
        return reportServiceApi.reportVideoBrowse(req);
    }

    @Override
    public Observable<Integer> reportVideoDownload(long momId, String materialId, String materialType) {
        ReportVideoDownloadReq req = new ReportVideoDownloadReq();
        req.lMomId = momId;
        req.sMaterialId = materialId;
        req.sMaterialType = materialType;

        return reportServiceApi.reportVideoDownload(req);
    }

    @Override
    public Observable<Integer> reportVideoPlay(int iDuration, long momId, String materialId, String materialType) {
        ReportVideoPlayReq req = new ReportVideoPlayReq();
        req.lMomId = momId;
        req.iDuration = iDuration;
        req.sMaterialId = materialId;
        req.sMaterialType = materialType;

        return reportServiceApi.reportVideoPlay(req);
    }

    @Override
    public Observable<Integer> reportVideoShare(long mom_id, String materialId, String materialType, String channel) {
        // Looked up on each call. With CommonServiceImpl registered this is its shared UserId,
        // refilled with the current country, guid and UA.
        UserId userId = Axis.Companion.getService(CommonService.class).getUserId();

        ShareVideoReq req = new ShareVideoReq();
        req.lMomId = mom_id;
        req.sMaterialId = materialId;
        req.sMaterialType = materialType;
        req.sChannel = channel;
        // Unlike the other reports, this request carries the identity in its own tId field.
        req.tId = userId;

        return reportServiceApi.reportShareVideo(req);
    }

    /**
     * The vfui service name applies to every method here, and each method sets only its function
     * name.
     */
    @RetrofitService
    @WupServiceName("vfui")
    public interface ReportServiceApi {

        @WupFuncName("reportPushStatus")
        Observable<Integer> reportPushStatus(PushStatusReq req);

        @WupFuncName("reportVideoBrowse")
        Observable<Integer> reportVideoBrowse(ReportVideoBrowseReq req);

        @WupFuncName("reportVideoDownload")
        Observable<Integer> reportVideoDownload(ReportVideoDownloadReq req);

        @WupFuncName("reportVideoPlay")
        Observable<Integer> reportVideoPlay(ReportVideoPlayReq req);

        @WupFuncName("reportShareVideo")
        Observable<Integer> reportShareVideo(ShareVideoReq req);
    }

    /**
     * Annotated so its calls take their identity from UserIdProvider.
     */
    @RetrofitService
    @WupServiceName("commui")
    @WithDataProvider(UserIdProvider.class)
    public interface CommonServerApi {

        @WupFuncName("reportEvent")
        Observable<Integer> reportEvent(ReportEventReq req);

    }

    /**
     * Builds a fresh ZCOMM UserId for each request, unlike CommonServiceImpl's shared VF UserId.
     */
    public static class UserIdProvider extends WupDataProvider<com.ai.fly.base.wup.ZCOMM.UserId> {
        public UserIdProvider() {
        }

        @Override
        public com.ai.fly.base.wup.ZCOMM.UserId provide() {
            CommonService commonService = Axis.Companion.getService(CommonService.class);
            com.ai.fly.base.wup.ZCOMM.UserId id = new com.ai.fly.base.wup.ZCOMM.UserId();
            // Set even when CommonService is unavailable, so such a request carries iAppId 12 with
            // the other fields left as constructed.
            id.iAppId = 12;
            if (commonService != null) {
                id.lUid = 0;
                // Goes through the registered service, so the debug device id and country
                // overrides apply here too; sVersion gets the UA string.
                id.sGuid = commonService.getGuid();
                id.sVersion = commonService.getUA();
                id.sCountry = commonService.getCountry();
            }
            return id;
        }
    }
}

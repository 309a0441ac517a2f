/*
 * Declares three Retrofit calls to the WUP servant vfui. Each posts its request body to the root
 * path, and the WUP converter takes the function from the annotations. getStatusList returns the
 * bare response, and the other two wrap theirs in WupResponse.
 */
package com.ai.fly.video;

import com.ai.fly.base.wup.VF.GetStatusListReq;
import com.ai.fly.base.wup.VF.GetStatusListRsp;
import com.ai.fly.base.wup.VF.MultiLangReq;
import com.ai.fly.base.wup.VF.MultiLangRsp;
import com.ai.fly.base.wup.VF.PostMomentReq;
import com.ai.fly.base.wup.VF.PostMomentRsp;
import com.dralavo.net.wup.converter.WupFuncName;
import com.dralavo.net.wup.converter.WupResponse;
import com.dralavo.net.wup.converter.WupServiceName;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The video feed's WUP calls (servant vfui). */
public interface VideoApi {
    /**
     * VideoServiceImpl.query maps this response into a paged result.
     */
    @WupServiceName("vfui")
    @WupFuncName("getStatusList")
    @POST("/")
    Observable<GetStatusListRsp> getStatusList(@Body GetStatusListReq req);

    @WupServiceName("vfui")
    @WupFuncName("getMultiLang")
    @POST("/")
    Observable<WupResponse<MultiLangRsp>> getMultiLang(@Body MultiLangReq req);

    @WupServiceName("vfui")
    @WupFuncName("postMoment")
    @POST("/")
    Observable<WupResponse<PostMomentRsp>> postMoment(@Body PostMomentReq req);
}

/*
 * Declares the five vfui report calls as plain Retrofit POSTs to the base URL root, with the
 * service and function names on each method. The same calls appear in
 * ReportServiceImpl.ReportServiceApi, where the service name is given once on the interface.
 */
package com.ai.fly.base.service;

import com.ai.fly.base.wup.VF.PushStatusReq;
import com.ai.fly.base.wup.VF.ReportVideoBrowseReq;
import com.ai.fly.base.wup.VF.ReportVideoDownloadReq;
import com.ai.fly.base.wup.VF.ReportVideoPlayReq;
import com.ai.fly.base.wup.VF.ShareVideoReq;
import com.dralavo.net.wup.converter.WupFuncName;
import com.dralavo.net.wup.converter.WupServiceName;

import io.reactivex.Observable;

import retrofit2.RetrofitInternalService;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * @see ReportServiceImpl
 */
@RetrofitInternalService
public interface ReportServiceApi_Internal {

    @WupServiceName("vfui")
    @WupFuncName("reportPushStatus")
    @POST("/")
    Observable<Integer> reportPushStatus(@Body PushStatusReq req);

    @WupServiceName("vfui")
    @WupFuncName("reportVideoBrowse")
    @POST("/")
    Observable<Integer> reportVideoBrowse(@Body ReportVideoBrowseReq req);

    @WupServiceName("vfui")
    @WupFuncName("reportVideoDownload")
    @POST("/")
    Observable<Integer> reportVideoDownload(@Body ReportVideoDownloadReq req);

    @WupServiceName("vfui")
    @WupFuncName("reportVideoPlay")
    @POST("/")
    Observable<Integer> reportVideoPlay(@Body ReportVideoPlayReq req);

    /**
     * The function name is reportShareVideo, matching the WUP side, while ReportService calls the
     * method reportVideoShare.
     */
    @WupServiceName("vfui")
    @WupFuncName("reportShareVideo")
    @POST("/")
    Observable<Integer> reportShareVideo(@Body ShareVideoReq req);
}

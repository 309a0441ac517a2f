/*
 * Declares the reportEvent call to the commui service as a POST to the base URL root, taking its
 * caller identity from ReportServiceImpl.UserIdProvider.
 */
package com.ai.fly.base.service;

import com.ai.fly.base.wup.ZCOMM.ReportEventReq;
import com.dralavo.net.wup.converter.WithDataProvider;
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
public interface CommonServerApi_Internal {

    @WupServiceName("commui")
    @WupFuncName("reportEvent")
    @WithDataProvider(ReportServiceImpl.UserIdProvider.class)
    @POST("/")
    Observable<Integer> reportEvent(@Body ReportEventReq req);

}

/*
 * Retrofit form of the same verifyPurchase WUP call. The request goes as the body of a POST to the
 * root path, and the wrapped VerifyPurchaseRsp is emitted through an Observable.
 */
package com.ai.fly.pay.inapp;

import com.ai.fly.base.wup.VF.VerifyPurchaseReq;
import com.ai.fly.base.wup.VF.VerifyPurchaseRsp;
import com.dralavo.net.wup.converter.WupFunction;
import com.dralavo.net.wup.converter.WupResponse;

import io.reactivex.Observable;

import retrofit2.RetrofitInternalService;
import retrofit2.http.Body;
import retrofit2.http.POST;

@RetrofitInternalService
public interface PayVerifyPurchaseApi_Internal {

    @WupFunction("verifyPurchase")
    @POST("/")
    Observable<WupResponse<VerifyPurchaseRsp>> verifyPurchase(@Body VerifyPurchaseReq req);
}

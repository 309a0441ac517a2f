/*
 * Declares the verifyPurchase WUP call, which takes a VerifyPurchaseReq and emits the wrapped
 * VerifyPurchaseRsp through an RxJava Observable.
 */
package com.ai.fly.pay.inapp;

import com.ai.fly.base.wup.VF.VerifyPurchaseReq;
import com.ai.fly.base.wup.VF.VerifyPurchaseRsp;
import com.dralavo.net.wup.converter.WupFunction;
import com.dralavo.net.wup.converter.WupResponse;

import io.reactivex.Observable;

import retrofit2.RetrofitService;

@RetrofitService
public interface PayVerifyPurchaseApi {

    @WupFunction("verifyPurchase")
    Observable<WupResponse<VerifyPurchaseRsp>> verifyPurchase(VerifyPurchaseReq req);
}

/*
 * Keeps the current A/B test configuration. It is loaded from shared preferences at construction,
 * refreshed from the server by checkAbInfoUpdate, and returned by getCurAbInfo. A successful fetch
 * replaces the abTestData field and stores it back as JSON for the next construction. It also
 * reports the configuration's top-level fields as a statistics event.
 */
package com.ai.fly.base.service;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import bireport.BiReportService;
import bireport.BiReporter;

import com.ai.fly.base.R;
import com.ai.fly.base.bean.ABTestData;
import com.ai.fly.base.bean.ABTestDataRsp;
import com.ai.fly.base.repository.BaseApiRepository;
import com.ai.fly.base.repository.ServerApiType;
import com.ai.fly.base.statistic.StatisticService;
import com.dralavo.log.Logger;
import com.yy.mobile.util.pref.SharedPrefUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import json.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.http.GET;

import tv.athena.annotation.ServiceRegister;

@ServiceRegister(serviceInterface = ABTestService.class)
public class ABTestServiceImpl extends BaseApiRepository implements ABTestService {

    /**
     * Created on the PHP Retrofit instance, so the fetch path below is relative to that base URL.
     */
    public ABTestApi abTestApi;

    public ABTestData abTestData;

    public ABTestServiceImpl() {
        abTestApi = getRetrofit(ServerApiType.PHP).create(ABTestApi.class);

        String abInfo = SharedPrefUtils.getString(R.string.pre_key_cur_ab_info_result, "");

        // With no stored result the field starts as an empty ABTestData rather than null.
        if (!TextUtils.isEmpty(abInfo)) {
            abTestData = JsonUtils.fromJson(abInfo, ABTestData.class);
        } else {
            abTestData = new ABTestData();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void checkAbInfoUpdate() {
        // The request runs on the io scheduler. The save step and both callbacks run on the main
        // thread, and any exception thrown while saving reaches logError.
        abTestApi.fetchAbInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::saveAbTestData)
                .subscribe(ABTestServiceImpl::onAbInfoUpdated, ABTestServiceImpl::logError);
    }

    private void saveAbTestData(ABTestDataRsp rsp) throws Exception {
        // A null response or payload leaves the previous configuration in place.
        if (rsp == null || rsp.getData() == null) return;

        abTestData = rsp.getData();
        String json = JsonUtils.toJson(abTestData);
        SharedPrefUtils.put(R.string.pre_key_cur_ab_info_result, json);

        BiReportService reporter = BiReporter.getInstance().getService(StatisticService.class);
        if (reporter != null) {
            // The just-written JSON is parsed again into a generic map and each value is turned
            // into a string, so every top-level field becomes one event parameter.
            Map map = JsonUtils.fromJson(json, new HashMap<>().getClass());
            HashMap<String, String> hashMap = new HashMap<>();
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                hashMap.put((String) entry.getKey(), entry.getValue().toString());
            }
            reporter.onEvent("AppABTestDataReport", "", hashMap);
        }
    }

    public static void onAbInfoUpdated(ABTestDataRsp data) throws Exception {
        // no-op
    }

    public static void logError(Throwable throwable) throws Exception {
        Logger.error("ABTestServiceImpl", throwable);
    }

    @Override
    public ABTestData getCurAbInfo() {
        return abTestData;
    }

    public interface ABTestApi {

        @GET("/index.php?r=vfly/ckAbInfo")
        Single<ABTestDataRsp> fetchAbInfo();

    }
}

/*
 * Declares the shared base service that other services use for app and device identity, for debug
 * overrides of country, language and device quality, and for the common HTTP clients and caches.
 * CommonServiceImpl implements it.
 */
package com.ai.fly.base.service;

import androidx.annotation.Keep;

import cache.CacheFactory;

import com.ai.fly.base.repository.CacheType;
import com.ai.fly.base.repository.ServerApiType;
import com.ai.fly.base.wup.VF.UserId;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.RetrofitEx;

@Keep
public interface CommonService {

    /**
     * 获取 appName
     */
    String getAppName();

    /**
     * 获取 Guid
     */
    String getGuid();

    /**
     * 获取Version
     */
    String getVersion();

    /**
     * 获取UA
     */
    String getUA();

    /**
     * wup/http 接口对应的header里的dw-machaine Model
     */
    String getDeviceModel();

    /**
     * 设置 appName
     */
    void setAppName(String appName);

    /**
     * 配置客户端识别ID
     */
    void setDebugDeviceId(String deviceId);

    String getCountry();

    /**
     * Returns only the override, which may be empty, while getCountry falls back to the device
     * value.
     */
    String getDebugCountry();

    /**
     * In CommonServiceImpl the returned Single stores the value only when subscribed, then emits
     * true.
     */
    Single<Boolean> setDebugCountry(String countryCode);

    String getLanguage();

    String getDebugLanguage();

    Single<Boolean> setDebugLanguage(String language);

    String getDebugDeviceQuality();

    Single<Boolean> setDebugDeviceQuality(String deviceQuality);

    UserId getUserId();

    /**
     * Each ServerApiType maps to its own Retrofit instance, and all of them are built on the same
     * OkHttpClient.
     */
    RetrofitEx getRetrofit(ServerApiType serverApiType);

    OkHttpClient getCommonOkHttpClient();

    CacheFactory getCacheFactory(CacheType cacheType);

    /**
     * 添加非 WUP 请求使用的 Interceptor
     */
    void addPhpHttpClientInterceptor(PhpInterceptor interceptor);

    /**
     * request.header  dw-os
     */
    String getHeaderDwOs();

    interface Marker {

    }
}

package com.ai.fly.base.repository;

import android.app.Application;

import com.ai.fly.base.service.CommonService;

import retrofit2.RetrofitEx;

import tv.athena.core.axis.Axis;
import tv.athena.util.RuntimeInfo;

/** Base of the services and repositories that call servers: CommonService's Retrofit instances and the app. */
public abstract class BaseApiRepository {

    public RetrofitEx getRetrofit(ServerApiType serverApiType) {
        return Axis.Companion.getService(CommonService.class).getRetrofit(serverApiType);
    }

    public Application getApplication() {
        return (Application) RuntimeInfo.getAppContext();
    }
}

package com.ai.fly.base.service;

import java.io.IOException;

import okhttp3.Interceptor;

/** Hooks into the non-WUP requests of CommonService's client; returns the chain to go on with, or null to keep it. */
public interface PhpInterceptor {
    Interceptor.Chain intercept(Interceptor.Chain chain) throws IOException;
}

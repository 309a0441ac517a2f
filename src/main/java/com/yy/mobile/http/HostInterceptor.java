package com.yy.mobile.http;

import com.bi.basesdk.AppService;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends each request to the server the setting {@link AppService#SERVER_PROPERTY} names, keeping path and
 * query; without the setting the request fails here, so no host the code names is ever called.
 */
public class HostInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpUrl server = AppService.serverUrl();
        if (server == null) {
            throw new IOException("server setting " + AppService.SERVER_PROPERTY + " is not set");
        }
        HttpUrl url = chain.request().url().newBuilder()
                .scheme(server.scheme()).host(server.host()).port(server.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}

package com.bi.basesdk;

import okhttp3.HttpUrl;

/**
 * Which app package this build is, and the one server setting: the system property
 * {@value #SERVER_PROPERTY} holds the base URL (e.g. http://127.0.0.1:8080) that every server
 * request of the app goes to, whatever host the code names.
 */
public interface AppService {
    String SERVER_PROPERTY = "vfly.server";

    boolean isIFlyPkg();

    boolean isVFlyPkg();

    boolean isNoizzPkg();

    /** The server setting, or null when it is not set. */
    static HttpUrl serverUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        return url == null || url.isEmpty() ? null : HttpUrl.get(url);
    }
}

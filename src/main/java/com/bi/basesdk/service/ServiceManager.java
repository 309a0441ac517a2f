package com.bi.basesdk.service;

import tv.athena.core.axis.Axis;

/** The older name the music module uses for the service registry; it hands out Axis services. */
public final class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();

    private ServiceManager() {
    }

    public static ServiceManager instance() {
        return INSTANCE;
    }

    public <T> T getService(Class<T> serviceClass) {
        return Axis.Companion.getService(serviceClass);
    }
}

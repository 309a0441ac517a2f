/*
 * Axis provider for ShareService: each buildAxisPoint call builds a new ShareServiceImpl.
 */
package com.ai.fly.base.service;

import tv.athena.core.axis.AxisProvider;

public final class ShareService$$AxisBinder implements AxisProvider<ShareService> {
    @Override
    public ShareService buildAxisPoint(Class<ShareService> serviceClass) {
        return new ShareServiceImpl();
    }
}

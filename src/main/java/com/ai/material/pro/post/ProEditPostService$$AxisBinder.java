/*
 * Supplies ProEditPostService to Axis. buildAxisPoint returns a new ProEditPostServiceImpl on each
 * call.
 */
package com.ai.material.pro.post;

import tv.athena.core.axis.AxisProvider;

public final class ProEditPostService$$AxisBinder implements AxisProvider<ProEditPostService> {
    @Override
    public ProEditPostService buildAxisPoint(Class<ProEditPostService> serviceClass) {
        return new ProEditPostServiceImpl();
    }
}

/*
 * Gives the service lookup a new CommOptExtServiceImpl each time it builds a CommOptExtService.
 */
package com.ai.fly.commopt;

import tv.athena.core.axis.AxisProvider;

public final class CommOptExtService$$AxisBinder implements AxisProvider<CommOptExtService> {
    @Override
    public CommOptExtService buildAxisPoint(Class<CommOptExtService> serviceClass) {
        return new CommOptExtServiceImpl();
    }
}

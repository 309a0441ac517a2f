/*
 * Answers the axis lookup for IObjectBoxService; each call builds a new ObjectBoxServiceImpl, with
 * its own lazy store.
 */
package com.bi.baseapi.service.objectbox;

import tv.athena.core.axis.AxisProvider;

public final class IObjectBoxService$$AxisBinder implements AxisProvider<IObjectBoxService> {
    @Override
    public IObjectBoxService buildAxisPoint(Class<IObjectBoxService> serviceClass) {
        return new ObjectBoxServiceImpl();
    }
}

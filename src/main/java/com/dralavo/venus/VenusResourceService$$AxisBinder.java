/*
 * Binds VenusResourceService to VenusResourceServiceImpl, returning a new instance on each
 * buildAxisPoint call and ignoring serviceClass.
 */
package com.dralavo.venus;

import tv.athena.core.axis.AxisProvider;

public final class VenusResourceService$$AxisBinder implements AxisProvider<VenusResourceService> {
    @Override
    public VenusResourceService buildAxisPoint(Class<VenusResourceService> serviceClass) {
        return new VenusResourceServiceImpl();
    }
}

/*
 * Builds a fresh VenusResourceInternal whenever the AxisProvider lookup asks for one; serviceClass
 * is not read.
 */
package com.dralavo.venus;

import tv.athena.core.axis.AxisProvider;

public final class VenusResourceInternal$$AxisBinder implements AxisProvider<VenusResourceInternal> {
    @Override
    public VenusResourceInternal buildAxisPoint(Class<VenusResourceInternal> serviceClass) {
        return new VenusResourceInternal();
    }
}

/*
 * Lets Axis build IObveTixService: each buildAxisPoint call returns a new ObveTixServiceImpl.
 */
package com.bi.musicstorewrapper;

import obvetix.ObveTixServiceImpl;
import tv.athena.core.axis.AxisProvider;

public final class IObveTixService$$AxisBinder implements AxisProvider<IObveTixService> {
    @Override
    public IObveTixService buildAxisPoint(Class<IObveTixService> serviceClass) {
        return new ObveTixServiceImpl();
    }
}

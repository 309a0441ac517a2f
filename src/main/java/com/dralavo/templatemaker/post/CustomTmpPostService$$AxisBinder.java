/*
 * Gives the axis framework a new CustomTmpPostServiceImp each time it asks for a
 * CustomTmpPostService.
 */
package com.dralavo.templatemaker.post;

import tv.athena.core.axis.AxisProvider;

public final class CustomTmpPostService$$AxisBinder implements AxisProvider<CustomTmpPostService> {
    @Override
    public CustomTmpPostService buildAxisPoint(Class<CustomTmpPostService> serviceClass) {
        return new CustomTmpPostServiceImp();
    }
}

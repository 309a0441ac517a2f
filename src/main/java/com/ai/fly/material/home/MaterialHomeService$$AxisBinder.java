/*
 * Supplies MaterialHomeService to AxisProvider lookups; each buildAxisPoint call makes a new
 * MaterialHomeServiceImpl.
 */
package com.ai.fly.material.home;

import tv.athena.core.axis.AxisProvider;

public final class MaterialHomeService$$AxisBinder implements AxisProvider<MaterialHomeService> {
    @Override
    public MaterialHomeService buildAxisPoint(Class<MaterialHomeService> serviceClass) {
        return new MaterialHomeServiceImpl();
    }
}

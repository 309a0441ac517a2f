/*
 * Gives the service lookup a new MaterialEditServiceImpl each time it builds a
 * MaterialEditService.
 */
package com.ai.fly.material.edit;

import tv.athena.core.axis.AxisProvider;

public final class MaterialEditService$$AxisBinder implements AxisProvider<MaterialEditService> {
    @Override
    public MaterialEditService buildAxisPoint(Class<MaterialEditService> serviceClass) {
        return new MaterialEditServiceImpl();
    }
}

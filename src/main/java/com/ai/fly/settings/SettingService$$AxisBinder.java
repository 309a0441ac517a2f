/*
 * Supplies SettingService to Axis, building a new SettingServiceImpl on each buildAxisPoint call.
 */
package com.ai.fly.settings;

import tv.athena.core.axis.AxisProvider;

public final class SettingService$$AxisBinder  implements AxisProvider<SettingService> {
    @Override
    public SettingService buildAxisPoint(Class<SettingService> apiClass) {
        return new SettingServiceImpl();
    }
}

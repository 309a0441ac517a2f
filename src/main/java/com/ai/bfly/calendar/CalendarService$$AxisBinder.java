/*
 * Axis provider for CalendarService: each buildAxisPoint call returns a new CalendarServiceImpl.
 */
package com.ai.bfly.calendar;

import tv.athena.core.axis.AxisProvider;

public final class CalendarService$$AxisBinder implements AxisProvider<CalendarService> {
    @Override
    public CalendarService buildAxisPoint(Class<CalendarService> serviceClass) {
        return new CalendarServiceImpl();
    }
}

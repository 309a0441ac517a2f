/*
 * Supplies FeedbackService to Axis, building a new FeedbackServiceImpl on each buildAxisPoint
 * call.
 */
package com.ai.fly.settings;

import tv.athena.core.axis.AxisProvider;

public final class FeedbackService$$AxisBinder  implements AxisProvider<FeedbackService> {
    @Override
    public FeedbackService buildAxisPoint(Class<FeedbackService> apiClass) {
        return new FeedbackServiceImpl();
    }
}

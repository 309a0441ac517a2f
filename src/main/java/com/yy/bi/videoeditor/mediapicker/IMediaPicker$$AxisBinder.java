/*
 * Gives the Axis service lookup the app's MediaPickerImpl as the IMediaPicker, built new on each
 * buildAxisPoint call.
 */
package com.yy.bi.videoeditor.mediapicker;

import com.ai.fly.mediapicker.MediaPickerImpl;
import tv.athena.core.axis.AxisProvider;

public final class IMediaPicker$$AxisBinder implements AxisProvider<IMediaPicker> {
    @Override
    public IMediaPicker buildAxisPoint(Class<IMediaPicker> serviceClass) {
        return new MediaPickerImpl();
    }
}

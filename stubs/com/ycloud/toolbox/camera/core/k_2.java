// Stand-in for the YCloud recording SDK (com.ycloud.toolbox.camera.core.k_2, the obfuscated name
// the app uses): camera events.
package com.ycloud.toolbox.camera.core;

import com.ycloud.api.videorecord.CameraDataUtils;

public interface k_2 {
    void onCameraOpenSuccess(CameraDataUtils.CameraFacing facing);

    void onCameraPreviewParameter(CameraDataUtils.CameraFacing facing, h_2 parameters);

    void onCameraOpenFail(CameraDataUtils.CameraFacing facing, String message);

    void onCameraRelease(CameraDataUtils.CameraFacing facing);
}

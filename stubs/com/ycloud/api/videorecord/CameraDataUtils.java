// Stand-in for the YCloud recording SDK (com.ycloud): which camera.
package com.ycloud.api.videorecord;

public class CameraDataUtils {
    public enum CameraFacing { FacingUnknown, FacingFront, FacingBack }
}

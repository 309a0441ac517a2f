// Stand-in for the SkyMedia video engine (com.yy.skymedia): what a transition after a clip is made
// from.
package com.yy.skymedia;

import java.util.HashMap;

public class SkyTransitionDescriptor {
    public String effectClassName;
    public long duration;
    public float beforeClipScale = 1f, afterClipScale = 1f;
    public HashMap<String, Object> params = new HashMap<>();
}

// Stand-in for the SkyMedia video engine (com.yy.skymedia): what an effect is made from - its
// engine class, its parameters and, when set, the time range it covers.
package com.yy.skymedia;

import java.util.HashMap;

public class SkyEffectDescriptor {
    public String effectClassName;
    public HashMap<String, Object> params = new HashMap<>();
    public SkyTimeRange timeRange;
}

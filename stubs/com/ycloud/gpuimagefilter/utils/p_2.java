// Stand-in for the YCloud SDK (com.ycloud.gpuimagefilter.utils.p_2, the obfuscated name the app
// uses): the config key under which a filter gets an OrangeFilter event as JSON.
package com.ycloud.gpuimagefilter.utils;

public class p_2 {
    public static final String w = "orangefilter_event_json";
}

// Stand-in for the YCloud SDK (com.ycloud.gpuimagefilter.utils.m_2, the obfuscated name the app
// uses): the id that means "no filter".
package com.ycloud.gpuimagefilter.utils;

public class m_2 {
    public static final int a = -1;
}

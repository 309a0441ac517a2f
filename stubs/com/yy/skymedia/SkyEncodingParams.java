// Stand-in for the SkyMedia video engine (com.yy.skymedia): what the app asks an export for.
package com.yy.skymedia;

public class SkyEncodingParams {
    public long videoBitRate;
    public SkyVideoParams videoParams;
    public boolean isVideoHardencode;
    public SkyAudioParams audioParams;
}

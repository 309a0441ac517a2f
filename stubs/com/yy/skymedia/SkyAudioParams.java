// Stand-in for the SkyMedia video engine (com.yy.skymedia): an export's audio format.
package com.yy.skymedia;

public class SkyAudioParams {
    public int channelCount, sampleRate, format;
}

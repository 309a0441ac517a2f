// Stand-in for the YCloud recording SDK (com.ycloud.api.videorecord.f_2, the obfuscated name the
// app uses): recording progress in seconds.
package com.ycloud.api.videorecord;

public interface f_2 {
    void onProgress(float seconds);
}

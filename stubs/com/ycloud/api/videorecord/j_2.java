// Stand-in for the YCloud recording SDK (com.ycloud.api.videorecord.j_2, the obfuscated name the
// app uses): a recording started or stopped.
package com.ycloud.api.videorecord;

public interface j_2 {
    void onStart(boolean isVideo);

    void onStop(boolean success);
}

// Stand-in for the YCloud recording SDK (com.ycloud.api.videorecord.h_2, the obfuscated name the
// app uses): told when the recorder's preview has started.
package com.ycloud.api.videorecord;

public interface h_2 {
    void onStart();
}

// Stand-in for the YCloud recording SDK (com.ycloud.api.videorecord.a_2, the obfuscated name the
// app uses): recorder errors.
package com.ycloud.api.videorecord;

public interface a_2 {
    void onVideoRecordError(int error, String message);
}

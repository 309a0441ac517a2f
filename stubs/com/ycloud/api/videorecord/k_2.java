// Stand-in for the YCloud recording SDK (com.ycloud.api.videorecord.k_2, the obfuscated name the
// app uses): a snapshot was written (code 0) or not, and where.
package com.ycloud.api.videorecord;

public interface k_2 {
    void h(int code, String path);
}

// Stand-in for the YCloud recording SDK (com.ycloud.facedetection.b_2, the obfuscated name the
// app uses): face detection results - the number of faces in a frame, and the face state.
package com.ycloud.facedetection;

public interface b_2 {
    void n0(int faceCount, int timestamp);

    void T(int state);
}

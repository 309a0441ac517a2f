// Stand-in for the SkyMedia video engine (com.yy.skymedia): what an export reports, from its own
// thread. Progress is in seconds of the timeline.
package com.yy.skymedia;

public interface SkyEncodingCallback {
    void onFinish();

    void onProgress(double current, double total);

    boolean shouldBeCancelled();

    void onError(int errorCode);
}

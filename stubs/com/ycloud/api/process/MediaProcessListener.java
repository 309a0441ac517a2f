// Stand-in for the YCloud recording/processing SDK (com.ycloud, no registry serves it): what a
// media processor reports, from its own thread.
package com.ycloud.api.process;

public interface MediaProcessListener {
    void onProgress(float progress);

    void onEnd();

    void onError(int errorCode, String message);

    void onExtraInfo(int type, String info);
}

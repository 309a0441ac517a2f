// Stand-in for the YCloud recording/processing SDK (com.ycloud): the SDK's other entry to the
// media probe.
package com.ycloud.api.process;

public class MediaUtils {
    public static MediaInfo getMediaInfo(String path, boolean unused) {
        return MediaProbe.getMediaInfo(path, unused);
    }
}

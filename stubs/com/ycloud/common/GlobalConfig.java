// Stands in for the YCloud recording SDK's global config singleton: it only keeps what it is given.
package com.ycloud.common;

public class GlobalConfig {
    private static final GlobalConfig instance = new GlobalConfig();
    private boolean faceModelLoaded;
    private String[] faceModelPaths;

    public static GlobalConfig getInstance() {
        return instance;
    }

    public void setFaceModelLoaded(boolean loaded) {
        faceModelLoaded = loaded;
    }

    /** The Venus face models the recorder's face detection loads; null or empty turns it off. */
    public void setFaceModelPaths(String[] paths) {
        faceModelPaths = paths;
        faceModelLoaded = paths != null && paths.length > 0;
    }
}

// Stand-in for the YCloud recording/processing SDK (com.ycloud): a recording's resolution.
package com.ycloud.api.config;

public enum ResolutionType {
    R540P(540, 960);

    public final int width, height;

    ResolutionType(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

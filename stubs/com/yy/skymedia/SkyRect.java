// Stand-in for the SkyMedia video engine (com.yy.skymedia): a rect relative to the frame
// (0..1); a new SkyRect() is the whole frame.
package com.yy.skymedia;

public class SkyRect {
    public double x, y, width = 1.0, height = 1.0;

    public SkyRect() {}

    public SkyRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

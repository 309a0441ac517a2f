// Stand-in for the SkyMedia video engine (com.yy.skymedia): a time range in seconds; an end below
// 0 means "to the end of the resource".
package com.yy.skymedia;

public class SkyTimeRange {
    final double start, end;

    public SkyTimeRange(double start, double end) {
        this.start = start;
        this.end = end;
    }
}

// Stand-in for the SkyMedia video engine (com.yy.skymedia): export error codes.
package com.yy.skymedia;

public class SkyErrorCode {
    public static final int Cancel = 1;
    /** The timeline has no clip to export, or the output could not be written. */
    public static final int Failed = 2;
}

// Stands in for SVGAPlayer-Android's SVGAVideoEntity (the animation player, not served by Maven Central):
// the parsed animation, here only the bytes of its file.
package com.opensource.svgaplayer;

public class SVGAVideoEntity {
    private final byte[] data;

    public SVGAVideoEntity(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}

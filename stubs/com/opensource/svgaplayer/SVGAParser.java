// Stands in for SVGAPlayer-Android's SVGAParser: reads the animation file from the assets and hands it on;
// the animation itself is not decoded here.
package com.opensource.svgaplayer;

import android.content.Context;

import java.io.InputStream;

public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Context context;

    public SVGAParser(Context context) {
        this.context = context;
    }

    public void decodeFromAssets(String name, ParseCompletion callback) {
        byte[] data;
        try (InputStream in = context.getAssets().open(name)) {
            data = in.readAllBytes();
        } catch (Exception e) {
            callback.onError();
            return;
        }
        callback.onComplete(new SVGAVideoEntity(data));
    }
}

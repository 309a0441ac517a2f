/*
 * Adapts the app's VenusService to the editor's ImageEffectService. Every method but fetchCartoon
 * passes its arguments straight to Venus and returns its result unchanged. fetchCartoon instead
 * copies Venus's CartoonResult into the editor's own ImageEffectResult type, so callers see only
 * the editor's types.
 */
package com.yy.bi.videoeditor.interfaces;

import android.graphics.Bitmap;

import com.dralavo.venus.CartoonResult;
import com.dralavo.venus.VenusService;

/** The editor's image effects done by the app's Venus service (face, segmentation, styles). */
public class VenusImageEffectService implements ImageEffectService {
    /**
     * Set once in the constructor; VeServices creates this adapter only after it has found a Venus
     * service.
     */
    private final VenusService venus;

    public VenusImageEffectService(VenusService venus) {
        this.venus = venus;
    }

    @Override
    public boolean detectFaceAndSaveLandmark(String imagePath, String landmarkPath) {
        return venus.detectFaceAndSaveLandmark(imagePath, landmarkPath);
    }

    @Override
    public Bitmap fetchSegmentMask(Bitmap bitmap, boolean cutOut) {
        return venus.fetchSegmentMask(bitmap, cutOut);
    }

    @Override
    public Bitmap fetchHair(Bitmap bitmap, boolean cutOut) {
        return venus.fetchHair(bitmap, cutOut);
    }

    @Override
    public Bitmap fetchSky(Bitmap bitmap, boolean cutOut) {
        return venus.fetchSky(bitmap, cutOut);
    }

    @Override
    public Bitmap fetchClothes(Bitmap bitmap, boolean cutOut) {
        return venus.fetchClothes(bitmap, cutOut);
    }

    @Override
    public Bitmap fetchCatDogMask(Bitmap bitmap, boolean cutOut) {
        return venus.fetchCatDogMask(bitmap, cutOut);
    }

    @Override
    public Bitmap fetchComic(Bitmap bitmap) {
        return venus.fetchComic(bitmap);
    }

    @Override
    public ImageEffectResult fetchCartoon(Bitmap bitmap) {
        CartoonResult cartoon = venus.fetchCartoon(bitmap);
        // A null Venus result stays null; otherwise code, reason (as msg) and bitmap carry over,
        // with code 0 meaning success.
        if (cartoon == null) return null;
        ImageEffectResult result = new ImageEffectResult();
        result.code = cartoon.code;
        result.msg = cartoon.reason;
        result.bitmap = cartoon.bitmap;
        return result;
    }
}

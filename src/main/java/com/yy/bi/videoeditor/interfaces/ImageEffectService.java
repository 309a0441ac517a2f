package com.yy.bi.videoeditor.interfaces;

import android.graphics.Bitmap;

/** Face landmarks, segmentation masks and stylised images the app computes for template inputs. */
public interface ImageEffectService {
    /** Detects the faces in the image file and writes their landmarks to landmarkPath; false when none was found. */
    boolean detectFaceAndSaveLandmark(String imagePath, String landmarkPath);

    Bitmap fetchSegmentMask(Bitmap bitmap, boolean cutOut);

    Bitmap fetchHair(Bitmap bitmap, boolean cutOut);

    Bitmap fetchSky(Bitmap bitmap, boolean cutOut);

    Bitmap fetchClothes(Bitmap bitmap, boolean cutOut);

    Bitmap fetchCatDogMask(Bitmap bitmap, boolean cutOut);

    Bitmap fetchComic(Bitmap bitmap);

    ImageEffectResult fetchCartoon(Bitmap bitmap);

    class ImageEffectResult {
        /** 0 on success. */
        public int code;
        public String msg;
        public Bitmap bitmap;
    }
}

/*
 * Declares the face and segmentation calls that the AxisBinder serves through VenusServiceImpl.
 * The path-based landmark calls and the video detector setup report success as a boolean. The
 * Bitmap calls return a Bitmap.
 */
package com.dralavo.venus;

import android.graphics.Bitmap;

import com.venus.Venus;
import com.venus.Venus2;

/** Face landmarks, cut-out masks and cartoon/comic images from the Venus models. */
public interface VenusService {
    boolean detectFaceAndSaveLandmark(String rawImagePath, String outImagePath);

    boolean detectFaceAndSaveLandmarkV2(String rawImagePath, String outImagePath);

    boolean detectFaceData(String inputImage, String... landmarkList);

    CartoonResult fetchCartoon(Bitmap bitmap);

    Bitmap fetchCatDogMask(Bitmap bitmap, boolean isCatDog);

    Bitmap fetchHeadForAlphaMask(Bitmap bitmap, int alpha);

    Bitmap fetchHead(Bitmap bitmap);

    Bitmap fetchHeadV2(Bitmap bitmap);

    Bitmap fetchClothes(Bitmap bitmap, boolean isClothes);

    Bitmap fetchClothes(Bitmap bitmap);

    Bitmap fetchComic(Bitmap bitmap);

    Bitmap fetchSegmentForAlphaMask(Bitmap bitmap, int alpha);

    Bitmap fetchSegmentMask(Bitmap bitmap, boolean isSegment);

    Bitmap removeBackground(Bitmap inputImage);

    /**
     * Returns the frame-data type of com.venus.Venus, while getLandmarksV2 returns the Venus2
     * type, so callers must keep the two apart.
     */
    Venus.VN_FaceFrameDataArr getLandmarks(Bitmap bitmap);

    Venus2.VN2_FaceFrameDataArr getLandmarksV2(Bitmap bitmap);

    boolean hasFace(Bitmap bitmap);

    boolean initVenusFaceDetectForVideo();

    boolean initVenusFaceDetectForVideoV2();

    Bitmap fetchSky(Bitmap bmp, boolean isSky);

    Bitmap fetchSky(Bitmap bitmap);

    Bitmap fetchHair(Bitmap bmp, boolean isHair);

    Bitmap fetchHair(Bitmap bitmap);
}

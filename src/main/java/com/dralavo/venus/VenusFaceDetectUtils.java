/*
 * Finds faces in images and turns the first face into a landmark JSON file. Each detector either
 * decodes an image path as ARGB_8888 or takes the caller's bitmap, converts it with
 * BitmapPixels.getRgbBytes and fills a Venus or Venus2 result through VenusMaskProcessor, keeping
 * the result only when its first face has points. The writers then read the image size without
 * decoding pixels and scale the face's normalized box and points into pixels. They write either a
 * fresh JSON object or, in saveLandmarks, a copy of the template file named by the static
 * landmarkDir with its values replaced. Scaling writes into the face's own arrays, so after a
 * write the face holds pixel values.
 */
package com.dralavo.venus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bi.basesdk.util.FileUtil;
import com.dralavo.commonutil.util.UrlStringUtils;
import com.dralavo.log.Logger;
import com.orangefilter.OrangeFilter;
import com.venus.Venus;
import com.venus.Venus2;

import java.io.File;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and one static field, so calls need no instance and all callers share
 * landmarkDir.
 */
class VenusFaceDetectUtils {

    public VenusFaceDetectUtils() {

    }

    /**
     * Process-wide and unset until setLandmarkDir is called; saveLandmarks reads the file at this
     * path as a JSON template, and null or empty means every write builds a fresh object.
     */
    public static String landmarkDir;

    // Scales a normalized box in place to pixel coordinates.
    public static float[] scaleBox(int imageWidth, int imageHeight, float[] box) {
        // Any length other than 4 yields null and leaves the array untouched.
        if (box.length != 4) {
            return null;
        }

        // Indices 0 and 2 get the width and 1 and 3 the height, so the array is in place as x, y,
        // x, y; for example {0.25, 0.1, 0.75, 0.6} in an 800x600 image becomes {200, 60, 600,
        // 360}.
        box[0] = box[0] * imageWidth;
        box[1] = box[1] * imageHeight;
        box[2] = box[2] * imageWidth;
        box[3] = box[3] * imageHeight;
        return box;
    }

    // Scales normalized (x, y) pairs in place to pixel coordinates.
    public static float[] scalePoints(int imageWidth, int imageHeight, float[] landmarks) {
        int length = landmarks.length;
        // Integer division drops an odd trailing value: with 5 floats, cnt is 2, so only indices 0
        // to 3 are scaled and index 4 keeps its value.
        int cnt = length / 2;
        for (int i = 0; i < cnt; i++) {
            // x
            int idx = 2 * i;
            if (idx < length) {
                landmarks[idx] *= imageWidth;
            }
            idx++;
            // y
            if (idx < length) {
                landmarks[idx] *= imageHeight;
            }
        }

        return landmarks;
    }

    public static void setLandmarkDir(String landmarkDir) {
        VenusFaceDetectUtils.landmarkDir = landmarkDir;
    }

    public static String getLandmarkDir() {
        return landmarkDir;
    }

    /**
     * Empty or null input gives "", and getLandmarkPath then returns "" as well.
     */
    public static String buildLandmarkFileName(String url) {
        if (!TextUtils.isEmpty(url)) {
            return UrlStringUtils.toFileName(url) + ".landmark";
        }
        return "";
    }

    /**
     * Treats the url as a local file path and puts the landmark file beside it, so
     * "/sdcard/a/pic.jpg" maps to "/sdcard/a/" plus the toFileName result plus ".landmark"; any
     * exception is logged and "" is returned.
     */
    public static String getLandmarkPath(String url) {
        String landmarkPath = "";
        try {
            String fileName = buildLandmarkFileName(url);
            if (!TextUtils.isEmpty(url)) {
                File file = new File(url);
                // With no parent directory, getParent is null and File(null, name) uses the name
                // alone, which getAbsolutePath resolves against the working directory.
                landmarkPath = new File(file.getParent(), fileName).getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return landmarkPath;
    }


    /**
     * Decodes the whole image, so a missing or unreadable file and a null or empty path all return
     * null without running detection.
     */
    public static Venus.VN_FaceFrameData detectFirstFace(String[] modelPaths, String image) {
        if (modelPaths == null) {
            return null;
        }

        if (!TextUtils.isEmpty(image)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for ARGB_8888, so the pixel layout handed to BitmapPixels does not depend on
            // the file's format.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(image, options);
            if (bitmap == null) {
                return null;
            }
            byte[] rgb = BitmapPixels.getRgbBytes(bitmap);
            Venus.VN_FaceFrameDataArr venus = new Venus.VN_FaceFrameDataArr();

            VenusMaskProcessor.detectFaces(modelPaths, venus,
                    bitmap.getWidth(), bitmap.getHeight(),
                    rgb);

            // The bitmap is local and its pixels are already in rgb, so it is freed before the
            // result is checked.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            // A face only counts if the count is positive and the first entry exists with a
            // non-empty point array; otherwise null is returned even if later entries hold faces.
            if (venus.faceCount <= 0
                    || venus.faceItemArr == null || venus.faceItemArr.length == 0
                    || venus.faceItemArr[0] == null
                    || venus.faceItemArr[0].facePoints.length == 0) {
                return null;
            }

            return venus.faceItemArr[0];
        }

        return null;
    }

    /**
     * Unlike detectFirstFace, the bitmap belongs to the caller and is not recycled here, and the
     * whole array is returned after the same first-face check.
     */
    public static Venus.VN_FaceFrameDataArr detectFaces(String[] modelPaths, Bitmap bitmap) {
        if (bitmap != null && modelPaths != null) {
            byte[] rgb = BitmapPixels.getRgbBytes(bitmap);
            Venus.VN_FaceFrameDataArr venus = new Venus.VN_FaceFrameDataArr();

            VenusMaskProcessor.detectFaces(modelPaths, venus,
                    bitmap.getWidth(), bitmap.getHeight(),
                    rgb);
            if (venus.faceCount <= 0
                    || venus.faceItemArr == null || venus.faceItemArr.length == 0
                    || venus.faceItemArr[0] == null
                    || venus.faceItemArr[0].facePoints.length == 0) {
                return null;
            }
            return venus;
        }

        return null;
    }

    /**
     * Same flow as detectFirstFace but on the Venus2 types, checking facesNum and faceLandmarks
     * instead of faceCount and facePoints.
     */
    public static Venus2.VN2_FaceFrameData detectFirstFaceV2(String[] modelPaths, String image) {
        if (modelPaths == null) {
            return null;
        }

        if (!TextUtils.isEmpty(image)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(image, options);
            if (bitmap == null) {
                return null;
            }
            byte[] rgb = BitmapPixels.getRgbBytes(bitmap);
            Venus2.VN2_FaceFrameDataArr venus = new Venus2.VN2_FaceFrameDataArr();

            VenusMaskProcessor.detectFacesV2(modelPaths, venus,
                    bitmap.getWidth(), bitmap.getHeight(),
                    rgb);

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            if (venus.facesNum <= 0
                    || venus.facesArr == null || venus.facesArr.length == 0
                    || venus.facesArr[0] == null
                    || venus.facesArr[0].faceLandmarks.length == 0) {
                return null;
            }

            return venus.facesArr[0];
        }

        return null;
    }

    /**
     * Venus2 counterpart of detectFaces; the caller's bitmap is left unrecycled.
     */
    public static Venus2.VN2_FaceFrameDataArr detectFacesV2(String[] modelPaths, Bitmap bitmap) {
        if (bitmap == null || modelPaths == null) {
            return null;
        }

        byte[] rgb = BitmapPixels.getRgbBytes(bitmap);
        Venus2.VN2_FaceFrameDataArr venus = new Venus2.VN2_FaceFrameDataArr();

        VenusMaskProcessor.detectFacesV2(modelPaths, venus, bitmap.getWidth(), bitmap.getHeight(), rgb);

        if (venus.facesNum <= 0 || venus.facesArr == null || venus.facesArr.length == 0 || venus.facesArr[0] == null || venus.facesArr[0].faceLandmarks.length == 0) {
            return null;
        }

        return venus;
    }

    /**
     * Detects the first face in the image and writes its landmark json to landmarkPath.
     *
     * @return whether a face was detected
     */
    public static boolean writeLandmarkJson(String[] modelPaths, String image, String landmarkPath) {
        Venus.VN_FaceFrameData face = detectFirstFace(modelPaths, image);
        if (face == null || face.facePoints == null || face.facePoints.length <= 0) {
            return false;
        }
        // The result only reports detection: an empty path, an unreadable size or a failed write
        // still return true once a face was found.
        if (TextUtils.isEmpty(landmarkPath)) {
            Log.e("VenusFaceDetectUtils", "landmarkPath is  null");
            return true;
        }

        File landmarkFile = new File(landmarkPath);
        File parentFile = landmarkFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            // Creates missing parent directories before the write; the result of mkdirs is not
            // checked.
            parentFile.mkdirs();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the header to get the width and height, since the pixels were already decoded
        // and freed during detection.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, opts);
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("finished", false);

                // Overwrites face.faceRect with pixel values, and the returned array is that same
                // array.
                float[] scaledBox = scaleBox(opts.outWidth, opts.outHeight, face.faceRect);
                // The JSONArray(Object) constructor for primitive arrays needs KITKAT; below it
                // null is put, and JSONObject.put with null removes the key, so "box" and
                // "head_box" are left out.
                JSONArray boxArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledBox) : null;
                jsonObject.put("box", boxArray);

                float[] scaledLandmarks = scalePoints(opts.outWidth, opts.outHeight, face.facePoints);
                if (scaledLandmarks != null) {
                    // The count is in points, not floats: 10 scaled floats give a landmarks_count
                    // of 5.
                    int count = scaledLandmarks.length / 2;
                    jsonObject.put("landmarks_count", count);
                }
                jsonObject.put("landmarks", Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledLandmarks) : null);

                // head_box reuses the face box array, so both keys hold the same numbers.
                jsonObject.put("head_box", boxArray);
                jsonObject.put("hair_type", 0);

                Logger.d("VenusFaceDetectUtils", "Maple landmarks new jsonObject->" + jsonObject.toString());
                FileUtil.writeBytes(landmarkFile, jsonObject.toString().getBytes(), false, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    // Detects a face and, when usetmp is set, saves its landmarks next to the image.
    public static boolean saveLandmarksIfFace(String[] modelPaths, String image, boolean usetmp) {
        Venus.VN_FaceFrameData face = detectFirstFace(modelPaths, image);
        if (face == null || face.facePoints == null || face.facePoints.length <= 0) {
            return false;
        }

        // With usetmp false the call only tests for a face and writes nothing.
        if (!usetmp) {
            //just check whether this image can detect face, but not create landmark file.
            return true;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, opts);
        // Unlike writeLandmarkJson, an unreadable image size makes this method return false.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        }

        // Unlike writeLandmarkJson, the target is always derived from the image path.
        String landmarkFilePath = getLandmarkPath(image);
        if (TextUtils.isEmpty(landmarkFilePath)) {
            Log.e("VenusFaceDetectUtils", "landmarkPath is  null");
            return false;
        }

        Log.d("VenusFaceDetectUtils", "landmarkPath is:" + landmarkFilePath);

        return saveLandmarks(opts.outWidth, opts.outHeight, face, landmarkFilePath);
    }

    /**
     * Fills the template from landmarkDir when it reads as non-empty, and otherwise builds the
     * six-key object below; true means FileUtil.writeBytes reported success.
     */
    public static boolean saveLandmarks(int outWidth, int outHeight, Venus.VN_FaceFrameData face, String landmarkFilePath) {
        if (TextUtils.isEmpty(landmarkFilePath)) {
            return false;
        }

        String landmarksContent = null;
        if (!TextUtils.isEmpty(getLandmarkDir())) {
            landmarksContent = FileUtil.readFileToString(getLandmarkDir());
        }

        File landmarkFile = new File(landmarkFilePath);
        if (landmarkFile.exists()) {
            // Deletes any earlier landmark file first, so neither branch writes on top of old
            // content.
            landmarkFile.delete();
        }

        try {
            // Only keys already in the template are replaced, and keys it lacks stay absent; a
            // parse failure or other exception moves on to the fresh-object branch.
            if (!TextUtils.isEmpty(landmarksContent)) {
                JSONObject orginalJSON = new JSONObject(landmarksContent);
                JSONArray boxArray = null;
                if (orginalJSON.has("box")) {
                    float[] scaledBox = scaleBox(outWidth, outHeight, face.faceRect);
                    boxArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledBox) : null;
                    if (boxArray != null) {
                        orginalJSON.remove("box");
                        orginalJSON.put("box", boxArray);
                    }
                }

                if (orginalJSON.has("landmarks")) {
                    float[] scaledLandmarks = scalePoints(outWidth, outHeight, face.facePoints);
                    JSONArray landmarksArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledLandmarks) : null;
                    if (landmarksArray != null) {
                        orginalJSON.remove("landmarks");
                        orginalJSON.put("landmarks", landmarksArray);
                    }
                }

                // head_box is replaced only when box was replaced, and it takes the same pixel
                // box.
                if (orginalJSON.has("head_box") && boxArray != null) {
                    orginalJSON.remove("head_box");
                    orginalJSON.put("head_box", boxArray);
                }

                Logger.log("Maple landmarks originalJSON->" + orginalJSON.toString());
                // The template branch returns the write result directly, so a write that returns
                // false does not fall through to the fresh object.
                return FileUtil.writeBytes(landmarkFile, orginalJSON.toString().getBytes(), false, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //第一行 finished 为 false
        //第二行，box(脸部框)
        //第三行，脸部关键点坐标点数
        //第四行，脸部关键点坐标,单位是像素点
        //第五行，head_box
        //第六行，hair_type
        try {
            // Reached when no template is set, the template is empty, or the template branch threw
            // an exception.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("finished", false);


            float[] scaledBox = scaleBox(outWidth, outHeight, face.faceRect);
            JSONArray boxArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledBox) : null;
            jsonObject.put("box", boxArray);


            float[] scaledLandmarks = scalePoints(outWidth, outHeight, face.facePoints);
            if (scaledLandmarks != null) {
                int count = scaledLandmarks.length / 2;
                jsonObject.put("landmarks_count", count);
            }
            jsonObject.put("landmarks", Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledLandmarks) : null);


            jsonObject.put("head_box", boxArray);
            jsonObject.put("hair_type", 0);

            Logger.log("Maple landmarks new jsonObject->" + jsonObject.toString());
            return FileUtil.writeBytes(landmarkFile, jsonObject.toString().getBytes(), false, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returned only when building or writing the fresh object throws an exception.
        return false;
    }

    /**
     * Same flow and return rule as writeLandmarkJson but using Venus2 detection, and it also
     * writes three derived point sets besides the detector's own points.
     */
    public static boolean writeLandmarksV2(String[] modelPaths, String image, String landmarkPath) {
        Venus2.VN2_FaceFrameData face = detectFirstFaceV2(modelPaths, image);
        if (face == null || face.faceLandmarks == null || face.faceLandmarks.length <= 0) {
            return false;
        }

        if (TextUtils.isEmpty(landmarkPath)) {
            Log.e("VenusFaceDetectUtils", "landmarkPath is  null");
            return true;
        }

        File landmarkFile = new File(landmarkPath);
        File parentFile = landmarkFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, opts);
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("finished", false);

                float[] scaledBox = scaleBox(opts.outWidth, opts.outHeight, face.faceRect);
                JSONArray boxArray = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new JSONArray(scaledBox) : null;
                jsonObject.put("box", boxArray);

                // Sizes are in floats, so these hold 53, 67 and 20 points, and the counts written
                // below are 53, 67 and 20.
                float[] landmarks106 = new float[106];
                float[] landmarks134 = new float[134];
                float[] landmarks40  = new float[40];
                // Runs on the unscaled detector points, and its outputs are scaled afterwards just
                // like the source, so all four sets end up in pixel units.
                OrangeFilter.transform278FacePoints(face.faceLandmarks, landmarks106, landmarks134, landmarks40);

                float[] scaledLandmarks = scalePoints(opts.outWidth, opts.outHeight, face.faceLandmarks);
                float[] scaledLandmarks106 = scalePoints(opts.outWidth, opts.outHeight, landmarks106);
                float[] scaledLandmarks134 = scalePoints(opts.outWidth, opts.outHeight, landmarks134);
                float[] scaledLandmarks40 = scalePoints(opts.outWidth, opts.outHeight, landmarks40);

                if (scaledLandmarks != null) {
                    int count = scaledLandmarks.length / 2;
                    jsonObject.put("landmarks_count", count);
                }
                if (scaledLandmarks106 != null) {
                    int count = scaledLandmarks106.length / 2;
                    jsonObject.put("landmarks106_count", count);
                }
                if (scaledLandmarks134 != null) {
                    int count = scaledLandmarks134.length / 2;
                    jsonObject.put("landmarks134_count", count);
                }
                if (scaledLandmarks40 != null) {
                    int count = scaledLandmarks40.length / 2;
                    jsonObject.put("landmarks40_count", count);
                }

                // Below KITKAT none of the four landmark arrays are written, though their counts
                // above still are.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    jsonObject.put("landmarks", new JSONArray(scaledLandmarks));
                    jsonObject.put("landmarks106", new JSONArray(scaledLandmarks106));
                    jsonObject.put("landmarks134", new JSONArray(scaledLandmarks134));
                    jsonObject.put("landmarks40", new JSONArray(scaledLandmarks40));
                }

                jsonObject.put("head_box", boxArray);
                jsonObject.put("hair_type", 0);

                Logger.d("VenusFaceDetectUtils", "Maple landmarks new jsonObject->" + jsonObject.toString());
                FileUtil.writeBytes(landmarkFile, jsonObject.toString().getBytes(), false, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // True means only that a face was found; size or write failures are logged or ignored.
        return true;
    }
}

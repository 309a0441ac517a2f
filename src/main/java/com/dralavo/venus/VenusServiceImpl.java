/*
 * Implements VenusService, registered through @ServiceRegister, by running face, segmentation,
 * cartoon, comic and other models on bitmaps or image paths. Nearly every entry point first asks
 * loadModelFiles for a named model folder; that lookup goes through Axis to VenusResourceService
 * and yields null until the folder is ready. A null or empty list is turned into an exception, so
 * each method's catch block prints it, records it to Crashlytics and returns the failure value
 * (false, null or a CartoonResult). Mask methods convert pixels with BitmapPixels and build a mask
 * in VenusMaskProcessor, then either return it or smooth it, cut the source with it and recycle
 * it.
 */
package com.dralavo.venus;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.venus.Venus;
import com.venus.Venus2;

import com.dralavo.log.Logger;
import tv.athena.annotation.ServiceRegister;
import tv.athena.core.axis.Axis;

@ServiceRegister(serviceInterface = VenusService.class)
public class VenusServiceImpl implements VenusService
{
    private static final String TAG = "VenusService";

    /**
     * 返回模型文件列表，如果模型文件列表已经准备好了，就使用这个模型文件列表，如果还没有准备好，返回null。
     *
     * @param name 要初始化的模型文件夹名
     * @return 如果是null，指没有准备好，需要等待全部准备好，如果有内容，及就直接使用。
     */
    public final String[] loadModelFiles(String name) {
        // With no resource service registered the models cannot be ready, so callers get the same
        // null as for "not loaded yet" and treat it as failure.
        VenusResourceService resService = Axis.Companion.getService(VenusResourceService.class);
        if (resService == null) {
            return null;
        }
        // Returns whatever list the resource service holds for this folder name. Callers reject
        // both null and an empty array themselves.
        return resService.getVenusModelHadLoad(name);
    }

    /**
     * 识别输入图片并生成对应的人脸轮廓数据
     *
     * @param rawImagePath  图片路径
     * @param outImagePath 图片路径
     * @return 是否识别人脸成功
     */
    @Override
    public boolean detectFaceAndSaveLandmark(String rawImagePath,String outImagePath) {
        Logger.i(TAG, "detectFaceData invoke.");
        try {
            // "venus" is the face model folder, also used by detectFaceData, fetchCartoon,
            // getLandmarks and initVenusFaceDetectForVideo. The V2 methods use "venusV2".
            String[] modelFiles = loadModelFiles("venus");
            if (modelFiles == null || modelFiles.length <= 0) {
                // Throwing instead of returning keeps failure handling in one place: the catch
                // below records the exception to Crashlytics, and the method then falls through to
                // false.
                throw new Exception("detectFaceData() init model failed");
            }

            // Both paths are passed through unchanged, and the utility's boolean is returned as
            // the result.
            return VenusFaceDetectUtils.writeLandmarkJson(modelFiles,rawImagePath,outImagePath);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Reached only after an exception, including the case where the model is not ready.
        return false;
    }

    @Override
    public boolean detectFaceAndSaveLandmarkV2(String rawImagePath, String outImagePath) {
        Logger.i(TAG, "detectFaceData invoke.");
        try {
            // Same flow as detectFaceAndSaveLandmark, but it uses the "venusV2" model folder and
            // the V2 landmark writer.
            String[] modelFiles = loadModelFiles("venusV2");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("detectFaceData() init model failed");
            }
            return VenusFaceDetectUtils.writeLandmarksV2(modelFiles, rawImagePath, outImagePath);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * 识别输入图片是否人像，并生成对应的人脸轮廓数据
     * @param inputImage 输入图片路径
     * @param landmarkList 轮廓数据生成
     * @return true or false，true->识别成功
     */
    @Override
    public boolean detectFaceData(String inputImage, String... landmarkList)
    {
        com.dralavo.log.Logger.info(TAG, "detectFaceData invoke.");
        try {
            String[] modelFiles = loadModelFiles("venus");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("detectFaceData() init model failed");
            }
            // Only the first varargs entry is used, as the landmark directory, and any further
            // entries are ignored. A null or empty array skips setLandmarkDir, so
            // VenusFaceDetectUtils keeps whatever directory it already had.
            if (landmarkList != null && landmarkList.length > 0) {
                VenusFaceDetectUtils.setLandmarkDir(landmarkList[0]);
            }

            return VenusFaceDetectUtils.saveLandmarksIfFace(modelFiles, inputImage, true);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * 对人像做卡通化处理
     * @return 卡通处理结果，失败时带错误码和原因.
     */
    @Override
    public CartoonResult fetchCartoon(Bitmap bitmap)
    {
        Logger.i(TAG, "fetchCartoon invoke.");
        // 0: 处理过程中出现异常，-1: 模型未准备好
        int errorCode = 0;
        // errorCode and reason are set before each model-check throw. That lets the CartoonResult
        // after the catch report a missing model as -1 with a reason, while any later exception
        // keeps the starting 0 and a null reason.
        String reason = null;
        try {
            String[] modelFileList = loadModelFiles("venus");
            if (modelFileList == null || modelFileList.length <= 0) {
                errorCode = -1;
                reason = "failed to init FACE model.";
                throw new Exception("detectFaceData() init model failed");
            }

            // Cartoon needs two models, the face model to find faces and the cartoon model to
            // render. Both must be ready before any pixel work starts.
            String[] modelCartoonFileList = loadModelFiles("cartoon");
            if (modelCartoonFileList == null || modelCartoonFileList.length <= 0) {
                errorCode = -1;
                reason = "failed to init CARTOON model.";
                throw new Exception("fetchCartoon() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Face detection gets three-byte RGB data, while the cartoon step below gets four-byte
            // data from getArgbBytes, so the bitmap is converted twice.
            byte[] data = BitmapPixels.getRgbBytes(bitmap);
            Venus.VN_FaceFrameDataArr faceInfoarr = new Venus.VN_FaceFrameDataArr();

            // faceInfoarr is passed in empty and its faceCount is read right after, so detectFaces
            // fills it in place.
            VenusMaskProcessor.detectFaces(modelFileList,faceInfoarr, width, height, data);

            // A photo with no face returns -4 directly instead of throwing, so this case is
            // neither sent to Crashlytics nor given the 0 or -1 codes.
            if (faceInfoarr.faceCount <= 0) {
                Logger.d(TAG, "getCartoonBitmap: no face detect");
                return new CartoonResult(-4, "failed to detect face.");
            }

            // makeCartoon builds the whole CartoonResult, so its success or error is returned
            // unchanged.
            return VenusMaskProcessor.makeCartoon(faceInfoarr, modelCartoonFileList, width, height, BitmapPixels.getArgbBytes(bitmap));

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Reached only after an exception. A missing model gives -1 with its reason; any other
        // exception gives 0 with a null reason.
        return new CartoonResult(errorCode, reason, null);
    }

    /**
     * 获取猫狗的选区
     * @return isCatDog为false时返回mask，否则返回抠出的bitmap，失败为null.
     */
    @Override
    public Bitmap fetchCatDogMask(Bitmap bitmap, boolean isCatDog) {
        com.dralavo.log.Logger.info(TAG, "fetchDogCatMask invoke.");
        try {
            String[] modelFiles = loadModelFiles("catDog");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchDogCatMask() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The mask models take four-byte-per-pixel data from getArgbBytes together with the
            // width and height.
            byte[] data = BitmapPixels.getArgbBytes(bitmap);

            Bitmap maskBitmap = VenusMaskProcessor.createCatDogMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchDogCatMask() create maskBitmap failed!");
            }

            // When isCatDog is false, the caller gets the unsmoothed mask itself, and it is not
            // recycled here.
            if (!isCatDog) {
                return maskBitmap;
            }

            // Smoothing happens only on the cut-out path. Its return value is unused, so it works
            // on maskBitmap in place.
            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            Bitmap catDogBitmap = VenusMaskProcessor.applyMask(bitmap, maskBitmap);
            // Here the mask is only an intermediate, so it is recycled once applyMask has built
            // the output. The input bitmap stays with the caller.
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchDogCatMask success.");
            return catDogBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }


    /**
     * 获取带透明度的头部mask
     * @return 返回mask bitmap，失败为null.
     */
    @Override
    public Bitmap fetchHeadForAlphaMask(Bitmap bitmap, int alpha) {
        com.dralavo.log.Logger.info(TAG, "fetchHeadForAlphaMask invoke.");
        try {
            String[] modelFiles = loadModelFiles("head");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchHeadAlphaMask() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bitmap);
            Bitmap maskBitmap = VenusMaskProcessor.createHeadMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchHeadAlphaMask() create maskBitmap failed!");
            }

            // setMaskAlpha gets 50 and the caller's alpha. This mask is returned without edge
            // smoothing.
            VenusMaskProcessor.setMaskAlpha(maskBitmap, 50, alpha);

            return maskBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }


    /**
     * 抠出用户的头部
     * @return 返回头像的bitmap，失败为null.
     */
    @Override
    public Bitmap fetchHead(Bitmap bitmap) {
        com.dralavo.log.Logger.info(TAG, "fetchHead invoke.");
        try {
            String[] modelFiles = loadModelFiles("head");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchHead() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bitmap);
            // Uses the same "head" model as fetchHeadForAlphaMask, but the mask is always smoothed
            // and applied, with no mask-only option.
            Bitmap maskBitmap = VenusMaskProcessor.createHeadMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchHead() create maskBitmap failed!");
            }

            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            Bitmap headBitmap = VenusMaskProcessor.applyMask(bitmap, maskBitmap);
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchHead success.");
            return headBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public Bitmap fetchHeadV2(Bitmap bitmap) {
        com.dralavo.log.Logger.info(TAG, "fetchHeadV2 invoke.");
        try {
            // Both folders are looked up before either is checked, so a missing face model is
            // reported even when the head model is missing too.
            String[] modelFaceFileList = loadModelFiles("venusV2");
            String[] modelHeadFileList = loadModelFiles("headV2");
            if (modelFaceFileList == null || modelFaceFileList.length <= 0) {
                throw new Exception("fetchHeadV2() init modelFaceFileList failed");
            }

            if (modelHeadFileList == null || modelHeadFileList.length <= 0) {
                throw new Exception("fetchHeadV2() init modelHeadFileList failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Unlike fetchHead, this path feeds three-byte RGB data, and createHeadV2Mask takes
            // both the face and the head model lists.
            byte[] data = BitmapPixels.getRgbBytes(bitmap);
            Bitmap maskBitmap = VenusMaskProcessor.createHeadV2Mask(modelFaceFileList, modelHeadFileList, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchHeadV2() create maskBitmap failed!");
            }

            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            // The V2 mask is applied to the original bitmap, and then the mask is recycled as in
            // the other cut-out methods.
            Bitmap headBitmap = VenusMaskProcessor.applyMask(bitmap, maskBitmap);
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchHeadV2 success.");
            return headBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * 抠出衣服
     * @return isClothes为false时返回mask，否则返回抠出的bitmap，失败为null.
     */
    @Override
    public Bitmap fetchClothes(Bitmap bitmap, boolean isClothes) {
        com.dralavo.log.Logger.info(TAG, "fetchClothes invoke.");
        try {
            String[] modelFiles = loadModelFiles("clothes");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchClothes() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bitmap);

            Bitmap maskBitmap = VenusMaskProcessor.createClothesMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchClothes() create maskBitmap failed!");
            }

            // When isClothes is false, the raw, unsmoothed mask goes to the caller instead of a
            // cut-out image.
            if (!isClothes) {
                return maskBitmap;
            }

            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            Bitmap clothesBitmap = VenusMaskProcessor.applyMask(bitmap, maskBitmap);
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchClothes success.");
            return clothesBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public Bitmap fetchClothes(Bitmap bitmap) {
        // This overload always asks for the cut-out image rather than the raw mask.
        return fetchClothes(bitmap, true);
    }


    /**
     * 将图片做漫画处理
     * @return 返回漫画处理的bitmap，失败为null.
     */
    @Override
    public Bitmap fetchComic(Bitmap bitmap) {
        Logger.i(TAG, "fetchComic invoke.");
        try {
            String[] modelFiles = loadModelFiles("comic");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchComic() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bitmap);

            // The model output is itself the result; no mask is applied or recycled on this path.
            Bitmap comicBitmap = VenusMaskProcessor.createComicBitmap(modelFiles, width, height, data);
            if (comicBitmap == null) {
                throw new Exception("fetchComic() create maskBitmap failed!");
            }

            return comicBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }




    /**
     * 获取需要换背景的mask
     * @return 返回mask bitmap，失败为null.
     */
    @Override
    public Bitmap fetchSegmentForAlphaMask(Bitmap bitmap, int alpha) {
        com.dralavo.log.Logger.info(TAG, "fetchSegmentForAlphaMask invoke.");
        try {
            String[] modelFiles = loadModelFiles("segment");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("removeBackgroundWithMask() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bitmap);
            // Shares the "segment" model with fetchSegmentMask and removeBackground. This variant
            // only changes alpha through setMaskAlpha with 50 and the caller's value, and skips
            // smoothing.
            Bitmap maskBitmap = VenusMaskProcessor.createSegmentMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("removeBackgroundWithMask() create maskBitmap failed!");
            }

            VenusMaskProcessor.setMaskAlpha(maskBitmap, 50, alpha);

            com.dralavo.log.Logger.info(TAG, "fetchSegmentForAlphaMask success.");
            return maskBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * 抠出人像
     * @return isSegment为false时返回mask，否则返回抠图的bitmap，失败为null.
     */
    @Override
    public Bitmap fetchSegmentMask(Bitmap bitmap, boolean isSegment) {
        com.dralavo.log.Logger.info(TAG, "fetchSegmentMask invoke.");
        try {
            String[] modelFiles = loadModelFiles("segment");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("removeBackgroundWithMask() init model failed");
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bitmap);

            Bitmap maskBitmap = VenusMaskProcessor.createSegmentMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("removeBackgroundWithMask() create maskBitmap failed!");
            }

            // When isSegment is false, the raw segment mask is returned before smoothing.
            if (!isSegment) {
                return maskBitmap;
            }

            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            Bitmap segmentBitmap = VenusMaskProcessor.applyMask(bitmap, maskBitmap);
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchSegmentMask success.");
            return segmentBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * 取人物背景图片
     * @param inputImage 输入原始bitmap
     * @return 返回抠图的bitmap，失败为null.
     */
    @Override
    public Bitmap removeBackground(Bitmap inputImage) {
        com.dralavo.log.Logger.info(TAG, "removeBackground invoke.");
        try {
            // The numbered Log.d calls mark each step, so logcat shows how far a failing call got.
            Log.d(TAG, "removeBackground: 1111");
            String[] modelFiles = loadModelFiles("segment");
            Log.d(TAG, "removeBackground: 2222");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("removeBackground() init model failed");
            }

            Log.d(TAG, "removeBackground: 3333");
            int width = inputImage.getWidth();
            int height = inputImage.getHeight();
            Log.d(TAG, "removeBackground: 4444");
            byte[] data = BitmapPixels.getArgbBytes(inputImage);
            Log.d(TAG, "removeBackground: 5555");
            Bitmap maskBitmap = VenusMaskProcessor.createSegmentMask(modelFiles, width, height, data);
            Log.d(TAG, "removeBackground: 666");
            if (maskBitmap == null) {
                throw new Exception("removeBackground() create maskBitmap failed!");
            }
            Log.d(TAG, "removeBackground: 7777");
            VenusMaskProcessor.smoothMaskEdges(maskBitmap);
            Log.d(TAG, "removeBackground: 888");
            // The result matches fetchSegmentMask(inputImage, true): the segment mask is smoothed,
            // applied to the input and then recycled.
            Bitmap segmentBitmap = VenusMaskProcessor.applyMask(inputImage, maskBitmap);
            maskBitmap.recycle();
            Log.d(TAG, "removeBackground: 999");
            com.dralavo.log.Logger.info(TAG, "removeBackground success.");
            return segmentBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }


    /**
     * 返回人脸轮廓
     *
     * @return 人脸轮廓
     */
    @Override
    public Venus.VN_FaceFrameDataArr getLandmarks(Bitmap bitmap)
    {
        com.dralavo.log.Logger.info(TAG, "getLandmarks invoke.");
        try {
            String[] modelFiles = loadModelFiles("venus");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("detectFaceData() init model failed");
            }

            // The Bitmap is passed whole to the detector, with no BitmapPixels conversion in this
            // method.
            return VenusFaceDetectUtils.detectFaces(modelFiles,bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // A null result covers both a model that is not ready and an exception thrown during
        // detection.
        return null;
    }

    /**
     * 返回人脸轮廓
     *
     * @return 人脸轮廓
     */
    @Override
    public Venus2.VN2_FaceFrameDataArr getLandmarksV2(Bitmap bitmap) {
        com.dralavo.log.Logger.info(TAG, "getLandmarks invoke.");
        try {
            String[] modelFiles = loadModelFiles("venusV2");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("detectFaceData() init model failed");
            }

            // The V2 counterpart of getLandmarks, using the "venusV2" folder and returning the
            // Venus2 result type.
            return VenusFaceDetectUtils.detectFacesV2(modelFiles, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * 判断图片中是否有人脸
     *
     * @return 有人脸 true
     */
    @Override
    public boolean hasFace(Bitmap bitmap) {
        // Goes through getLandmarksV2, so it needs the "venusV2" model. A null from a missing
        // model or an exception counts as no face.
        Venus2.VN2_FaceFrameDataArr facesListData = getLandmarksV2(bitmap);
        return facesListData != null && facesListData.facesNum > 0;
    }

    @Override
    @Deprecated
    public boolean initVenusFaceDetectForVideo()
    {
        // The loaded flag is cleared first. If the model list turns out not to be ready, the flag
        // stays false and no paths are set.
        com.ycloud.common.GlobalConfig.getInstance().setFaceModelLoaded(false);

        String[] modelFiles = loadModelFiles("venus");
        if (modelFiles == null || modelFiles.length <= 0) {
            com.dralavo.log.Logger.error(TAG, "initVenusFaceDetectForVideo() failed");
            return false;
        }

        // Only the model paths are handed to GlobalConfig; nothing in this method sets the loaded
        // flag back to true.
        com.ycloud.common.GlobalConfig.getInstance().setFaceModelPaths(modelFiles);

        return true;
    }

    @Override
    public boolean initVenusFaceDetectForVideoV2() {
        // Same steps as the deprecated version, but with the "venusV2" paths. Both methods write
        // the same GlobalConfig fields, so whichever runs later wins.
        com.ycloud.common.GlobalConfig.getInstance().setFaceModelLoaded(false);
        String[] modelFiles = loadModelFiles("venusV2");
        if (modelFiles == null || modelFiles.length <= 0) {
            com.dralavo.log.Logger.error(TAG, "initVenusFaceDetectForVideoV2() failed");
            return false;
        }
        com.ycloud.common.GlobalConfig.getInstance().setFaceModelPaths(modelFiles);
        return true;
    }

    /**
     * 抠出天空
     * @return isSky为false时返回mask，否则返回天空选区的bitmap，失败为null.
     */
    @Override
    public Bitmap fetchSky(Bitmap bmp, boolean isSky) {
        com.dralavo.log.Logger.info(TAG, "fetchSky invoke.");
        try {
            String[] modelFiles = loadModelFiles("sky");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchSky() init model failed");
            }

            int width = bmp.getWidth();
            int height = bmp.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bmp);

            // The sky mask is built from the same four-byte data and dimensions as the other mask
            // models.
            Bitmap maskBitmap = VenusMaskProcessor.createSkyMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchSky() create maskBitmap failed!");
            }

            // When isSky is false, the unsmoothed mask is returned, and the caller then owns it.
            if (!isSky) {
                return maskBitmap;
            }

            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            Bitmap skyBitmap = VenusMaskProcessor.applyMask(bmp, maskBitmap);
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchSky success.");
            return skyBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public Bitmap fetchSky(Bitmap bitmap) {
        // This overload always asks for the cut-out sky rather than the mask.
        return fetchSky(bitmap, true);
    }

    @Override
    public Bitmap fetchHair(Bitmap bmp, boolean isHair) {

        com.dralavo.log.Logger.info(TAG, "fetchHair invoke.");

        try {
            String[] modelFiles = loadModelFiles("hair");
            if (modelFiles == null || modelFiles.length <= 0) {
                throw new Exception("fetchHair() init model failed");
            }

            int width = bmp.getWidth();
            int height = bmp.getHeight();
            byte[] data = BitmapPixels.getArgbBytes(bmp);

            // The hair mask follows the same create, optionally smooth, apply and recycle order as
            // the sky and clothes methods.
            Bitmap maskBitmap = VenusMaskProcessor.createHairMask(modelFiles, width, height, data);
            if (maskBitmap == null) {
                throw new Exception("fetchHair() create maskBitmap failed!");
            }

            // When isHair is false, the raw mask is returned before smoothing or cutting.
            if (!isHair) {
                return maskBitmap;
            }

            VenusMaskProcessor.smoothMaskEdges(maskBitmap);

            Bitmap hairBitmap = VenusMaskProcessor.applyMask(bmp, maskBitmap);
            maskBitmap.recycle();

            com.dralavo.log.Logger.info(TAG, "fetchHair success.");
            return hairBitmap;

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;



    }

    @Override
    public Bitmap fetchHair(Bitmap bitmap) {
        // This overload always asks for the cut-out hair image rather than the mask.
        return fetchHair(bitmap, true);
    }
}

/*
 * Copies each selected image into the file a multi-image slot of a template expects, and derives
 * its optional face landmarks, segmentation mask, comic and cartoon images on a worker thread. For
 * each slot it skips images whose source and target still match fileCache. Otherwise it clears the
 * target, moves the target to the source's extension if that differs, and scales the image in, or
 * copies the output of an earlier identical slot. After all slots succeed, every collected
 * .ofeffect config file gets the renamed paths, and finish is posted through ThreadUtil.post. The
 * first failure reports onFail and stops. configFiles is filled once per handler, while fileCache
 * persists across handle calls on the same instance.
 */
package com.yy.bi.videoeditor.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dralavo.commonutil.thread.ThreadUtil;
import com.dralavo.commonutil.util.StringUtils;
import com.yy.bi.videoeditor.R;
import com.yy.bi.videoeditor.VideoEditException;
import com.yy.bi.videoeditor.bean.VideoEditOptions;
import com.yy.bi.videoeditor.interfaces.ImageEffectService;
import com.yy.bi.videoeditor.interfaces.VeServices;
import com.yy.bi.videoeditor.mediapicker.UriResource;
import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.pojo.InputMultiBean;
import com.yy.bi.videoeditor.utils.ClickThrottle;
import com.yy.bi.videoeditor.utils.FileUtils;
import com.yy.bi.videoeditor.utils.VeImageAutoScaleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dralavo.log.Logger;

import tv.athena.util.RuntimeInfo;
import tv.athena.util.common.FileHelper;

/**
 * handler for multi images input
 *
 */
public class InputMultiImageHandler extends BaseInputHandler<InputMultiImageComponent> {
    /**
     * Application context, used only to read the failure message string.
     */
    private Context context;
    /**
     * Workspace root that every relative slot path is resolved against through resolvePath.
     */
    private String resDir;
    private static String TAG = "InputMultiImageHandler";
    /**
     * 多路图片装饰的配置文件
     */
    private List<String> configFiles = new ArrayList<>();

    /**
     * key= uri_--_size
     * value= file的绝对路径_--_size
     * 如果key相同，且value相同，就可直接跳过
     */
    private Map<String, String> fileCache = new HashMap<String, String>();

    /**
     * Scans the workspace once for .ofeffect files. Any exception is logged and reported, and the
     * handler is still built with whatever was collected before the failure.
     */
    public InputMultiImageHandler(Context context, String workspaceCacheDir) {
        this.context = context.getApplicationContext();
        this.resDir = workspaceCacheDir;
        try {
            collectConfigFiles(new File(workspaceCacheDir), configFiles);
        } catch (Exception e) {
            Logger.error(TAG, "initMultiConfig fail", e);
            VeServices.getInstance().getExceptionReporter().report(e);
        }
    }

    /**
     * A null URI list finishes the component at once without touching any file. Otherwise the work
     * runs through ThreadUtil.execute, and the callback later gets either finish or onFail.
     */
    @Override
    public void handle(@NonNull InputMultiImageComponent component, final InputCallback callback) {
        final InputBean input = component.getInputBean();
        final List<UriResource> imagePaths = component.getSelectedUris();
        if (imagePaths == null) {
            finish(component, callback);
            return;
        }

        ThreadUtil.execute(() -> {
            processImages(input, imagePaths, callback, component);
        });
    }

    private void processImages(final InputBean input, List<UriResource> imagePaths, InputCallback callback, InputMultiImageComponent component) {
        //原文件改名了的列表，用于替换配置文件中的名字
        List<String> beforeReplace = new ArrayList<>();
        List<String> afterReplace = new ArrayList<>();

        //记录已处理的下标，相同图片且宽高相同时只处理一次
        List<Boolean> processedSlots = new ArrayList<Boolean>(input.multiPath.size());
        for (int i = 0; i < input.multiPath.size(); i++) {
            processedSlots.add(false);
        }
        // Slots at or past the number of selected URIs are skipped, for example slot 2 when 3
        // slots have 2 URIs. An empty URI list skips every slot, so the modulo below never divides
        // by zero and always equals i.
        for (int i = 0; i < input.multiPath.size(); i++) {
            if (i >= imagePaths.size()) {
                continue;
            }

            InputMultiBean bean = input.getMultiPath().get(i);
            Uri imagePath = imagePaths.get(i % imagePaths.size()).getUri();

            File target = new File(resolvePath(bean.path));
            // Unchanged slots are left as they are, and their flag stays false.
            if (!isFileChanged(imagePath, target)) {//判断是不是重复了，重复跳过
                continue;
            }
            // Clears the target under its current name. If the extension changes below, the new
            // target path is resolved afresh.
            FileHelper.resetFile(target);

            /*
             * 源图片没有扩展名时保留目标的扩展名；
             * 扩展名与目标不同时，目标改用源图片的扩展名，并记录改名前后的路径，用于替换配置文件中的名字。
             */
            String imagePathExtension = getExtension(imagePath.getPath());
            String targetPathExtension = getExtension(bean.path);
            // Example: source "/x/photo.png" and slot "img/a.jpg" give ".png" against ".jpg", so
            // bean.path becomes "img/a.png". String.replace swaps every occurrence of the
            // extension text in the path. The change is stored on the shared input bean, so later
            // runs see the new name.
            if (imagePathExtension != null && !imagePathExtension.equals(targetPathExtension)) {
                beforeReplace.add(bean.path);
                bean.path = bean.path.replace(targetPathExtension, imagePathExtension);
                target = new File(resolvePath(bean.path));
                afterReplace.add(bean.path);
            }

            // Width and height stay 0 unless autoScaleFit is set. Either way they are handed
            // straight to scaleImage.
            int width = 0, height = 0;
            if (bean.autoScaleFit) {
                width = bean.width;
                height = bean.height;
            }

            File targetMask;
            String targetPathSame = null,targetCartoonSame = null,targetComicSame = null;
            //如果发现相同的图片则复用已生成的文件

            VeImageAutoScaleUtils.FILL_MODE scaleType;
            try {
                //查找相同图片缓存
                targetMask = null;
                // Only earlier slots that finished, with the same URI, the same declared width
                // and height and the same scale mode, can be reused; the first match wins.
                for (int j = 0; j < i; j++) {
                    InputMultiBean beanSame = input.getMultiPath().get(j);
                    Uri imagePathSame = imagePaths.get(j % imagePaths.size()).getUri();
                    if (processedSlots.get(j) && imagePathSame.equals(imagePath)
                            && beanSame.width == bean.width && beanSame.height == bean.height
                            && beanSame.autoScaleFit == bean.autoScaleFit
                            && TextUtils.equals(beanSame.autoScaleType, bean.autoScaleType)) {
                        //发现相同的，直接复用
                        targetPathSame = resolvePath(input.getMultiPath().get(j).path);
                        targetComicSame = resolvePath(input.getMultiPath().get(j).comic);
                        targetCartoonSame = resolvePath(input.getMultiPath().get(j).cartoon);
                        targetMask = getMaskFile(new File(targetPathSame));
                        break;
                    }
                }

                // Parsed for every slot, whether or not a reusable match was found.
                scaleType = VeImageAutoScaleUtils.parseFillMode(bean.autoScaleType);
                // When a match was found, the earlier slot's file goes through copyFile
                // (FileUtils.copyFile) onto this target. Scaling runs only if that returns false.
                if (!TextUtils.isEmpty(targetPathSame)) {
                    //有发现重复的，直接复制给自己
                    if (!copyFile(targetPathSame, target.getAbsolutePath())) {
                        VeImageAutoScaleUtils.scaleImage(imagePath, target, width, height, scaleType);
                    }
                } else {
                    VeImageAutoScaleUtils.scaleImage(imagePath, target, width, height, scaleType);
                }

                // Runs on the finished target file, so landmarks come from the scaled image.
                if (bean.needFace) {
                    saveFaceLandmarks(target);
                }

                // If the target cannot be decoded, mask, comic and cartoon are all skipped. The
                // slot is still cached and marked processed.
                Bitmap oriBitmap = BitmapFactory.decodeFile(target.getAbsolutePath());
                if (oriBitmap != null) {
                    if (bean.needSegmentMask) {
                        Logger.info(TAG, "start segment mask");
                        boolean copied = false;
                        // Reuse needs a matching earlier slot and an existing mask file next to
                        // that slot's image. Otherwise a new mask is generated from the decoded
                        // bitmap.
                        if (targetMask != null && targetMask.exists()) {
                            copied = copyFile(targetMask, getMaskFile(target));
                            Logger.infof(TAG, "re-use segment mask %s. %s", copied, targetMask.getAbsoluteFile());
                        }

                        if (!copied) {
                            saveSegmentMask(oriBitmap, target);
                            Logger.infof(TAG, "generate segment mask %s.", target.getAbsoluteFile());
                        }
                    }

                    if (!TextUtils.isEmpty(bean.comic)) {
                        Logger.info(TAG, "start comic");

                        boolean copied = false;
                        final String newComicPath = resolvePath(bean.comic);
                        // targetComicSame is set only when a match was found above. Then the
                        // earlier comic goes through copyFile, and generation runs only if
                        // that returns false.
                        if (targetComicSame != null) {
                            copied = copyFile(targetComicSame, newComicPath);
                            Logger.infof(TAG, "re-use comic %s. %s", copied, targetComicSame);
                        }

                        if (!copied) {
                            saveComic(oriBitmap, newComicPath);
                            Logger.infof(TAG, "generate comic finish %s.", newComicPath);
                        }
                    }

                    if (!TextUtils.isEmpty(bean.cartoon)) {
                        Logger.info(TAG, "start cartoon");

                        boolean copied = false;
                        final String newCartoonPath = resolvePath(bean.cartoon);
                        if (targetCartoonSame != null) {
                            copied = copyFile(targetCartoonSame, newCartoonPath);
                            Logger.infof(TAG, "re-use cartoon %s. %s", copied, newCartoonPath);
                        }

                        if (!copied) {
                            saveCartoon(oriBitmap, newCartoonPath);
                            Logger.infof(TAG, "generate cartoon finish %s.", newCartoonPath);
                        }
                    }

                    // Releases the decoded bitmap once all three derived outputs have used it.
                    if (!oriBitmap.isRecycled()) {
                        oriBitmap.recycle();
                    }
                }

                //每处理完一个就缓存起来，下次可以快速跳过
                cacheFileInfo(imagePath,target);
                processedSlots.set(i, true);

            } catch (Exception e) {
                VeServices.getInstance().getExceptionReporter().report(e);
                String desc = context.getString(R.string.video_editor_format_image_fail) + "(1)";
                callback.onFail(component, new VideoEditException(desc, e));
                return;
            }
        }

        //替换文件中的名字，有改过文件后缀的才修改
        for (String configPath : configFiles) {
            replaceImageNames( configPath, beforeReplace, afterReplace);
        }

        ThreadUtil.post(() -> finishComponent(component, callback));
    }

    private void finishComponent(InputMultiImageComponent component, InputCallback callback) {
        finish(component, callback);
    }

    /**
     * Returns the result of FileUtils.copyFile from src to dst; an IOException yields false.
     */
    private boolean copyFile(String src, String dst) {
        try {
            return FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean copyFile(File src, File dst) {
        try {
            return FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only a slash after index 0 counts. "img/a.png" gives "a.png", while "/a.png" is returned
     * unchanged.
     */
    public String getFileName(String path) {
        if (path.lastIndexOf("/") > 0) {
            return path.substring(path.lastIndexOf("/") + 1);
        }
        return path;
    }

    /**
     * Removes the prefix once. For example, "/img/a.jpg" with "/" gives "img/a.jpg".
     */
    public String stripPrefix(String path, String prefix) {
        if (path.startsWith(prefix)) {
            return path.substring(prefix.length());
        }
        return path;
    }

    private String resolvePath(String path) {
        return VideoEditOptions.getResAbsolutePath(resDir, path);
    }

    /**
     * Returns the text from the last dot, including the dot, such as ".png" for "a.png". A dot at
     * index 0, a null name or a name with no dot gives null. The last dot anywhere in the string
     * counts, including one in a directory name.
     */
    public static String getExtension(String fileName) {
        int dotPosition = fileName == null ? -1 : fileName.lastIndexOf(".");
        if (dotPosition > 0)
            return fileName.substring(dotPosition);
        else
            return null;
    }

    /**
     * Landmarks go to a digest-named .landmark file beside the image. Any failure is only logged
     * at debug level, so the slot still succeeds.
     */
    private void saveFaceLandmarks(File targetBG) {
        if (targetBG == null || !targetBG.exists()) {
            return;
        }

        try {
            File landmarkFile =  getLandmarkFile(targetBG);
            String landmarkPath = landmarkFile == null ? null : landmarkFile.getAbsolutePath();
            VeServices.getInstance().getImageEffectService().detectFaceAndSaveLandmark(targetBG.getAbsolutePath(), landmarkPath);
        } catch (Exception ex) {
            Logger.debug(TAG, "replaceLandmarkFile failed");
        }
    }

    /**
     * Writes the mask as a PNG at quality 100. A null mask writes nothing. Write errors are only
     * printed. The mask bitmap is recycled unless the service returned the source bitmap itself,
     * which the caller recycles.
     */
    private void saveSegmentMask(Bitmap oriBitmap, File targetBG) {
        Bitmap segmentMask = VeServices.getInstance().getImageEffectService().fetchSegmentMask(oriBitmap, false);
        if (segmentMask == null) {
            return;
        }
        File seg = getMaskFile(targetBG);
        try (FileOutputStream out = new FileOutputStream(seg)) {
            segmentMask.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (segmentMask != oriBitmap && !segmentMask.isRecycled()) {
                segmentMask.recycle();
            }
        }
    }

    /**
     * "a.jpg" maps to "a_mask.png" in the same directory, and ".hidden" keeps its full name as
     * ".hidden_mask.png". Both saveSegmentMask and the reuse path rely on this naming.
     */
    private File getMaskFile(File target) {
        String nameRaw = target.getName();

        int dotPosition = nameRaw.lastIndexOf(".");
        if (dotPosition > 0) {
            nameRaw = nameRaw.substring(0, dotPosition);
        }

        String nameTarget = nameRaw + "_mask.png";
        return new File(target.getParentFile(), nameTarget);
    }

    private void cacheFileInfo(Uri fileUri, File file) {
        long uriSize = getUriSize(fileUri);
        if (uriSize > 0 && file != null && file.exists() && file.length() > 0) {
            String key = fileUri.toString() + "_--_" + uriSize;
            String value = file.getAbsolutePath() + "_--_" + file.length();
            fileCache.put(key, value);
        }
    }

    /**
     * Returns false only when an entry exists for this URI and size and the target's current path
     * and length match it. An unknown source size or a missing or empty target always counts as
     * changed.
     */
    private boolean isFileChanged(Uri fileUri, File file) {
        long uriSize = getUriSize(fileUri);
        if (uriSize > 0 && file != null && file.exists() && file.length() > 0) {
            String key = fileUri.toString() + "_--_" + uriSize;
            String oldValue = fileCache.get(key);
            if(oldValue==null){
                return true;
            }
            String value = file.getAbsolutePath() + "_--_" + file.length();
            return !value.equals(oldValue);
        }
        return true;
    }

    /**
     * File URIs use the file's length when it is positive. Otherwise, and for other schemes, it
     * reads the SIZE column through the content resolver. No row or any exception gives 0.
     */
    private long getUriSize(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            long size = FileUtils.getFileSize(uri.getPath());
            if (size > 0) {
                return size;
            }
        }
        ContentResolver contentResolver = RuntimeInfo.getAppContext().getContentResolver();
        String[] projection = new String[]{MediaStore.MediaColumns.SIZE};
        try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Walks subdirectories depth-first and keeps files whose extension is exactly ".ofeffect",
     * compared case-sensitively.
     */
    private void collectConfigFiles(File file, List<String> files) {
        File[] children = file == null ? null : file.listFiles();
        if (children != null && children.length > 0) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collectConfigFiles(child, files);
                } else {
                    String ext = getExtension(child.getName());
                    if (!StringUtils.isEmpty(ext)) {
                        if (".ofeffect".equals(ext)) {
                            files.add(child.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the service's message with its code appended in parentheses.
     */
    private static void showMessage(ImageEffectService.ImageEffectResult result) {
        String message = result.msg + "(" + result.code + ")";
        VeServices.getInstance().getToastService().showToast(message);
    }

    /**
     * 生成卡通图片并保存到指定路径
     *
     * @param oriBitmap 原图
     * @param newPath 保存路径
     */
    private void saveCartoon(Bitmap oriBitmap, String newPath) {
        ImageEffectService.ImageEffectResult cartoonResult
                = VeServices.getInstance().getImageEffectService().fetchCartoon(oriBitmap);
        // A null result only logs. A non-zero code or a null bitmap posts a toast of the service
        // message and writes nothing.
        if (cartoonResult == null) {
            Logger.warn(TAG, "replaceCartoonFile fetchCartoon = null");
            return;
        }

        if (cartoonResult.code == 0
                && cartoonResult.bitmap != null) {

            // The output is PNG when the path ends in ".png", in any case, and JPEG at quality 100
            // otherwise.
            FileUtils.ensureFile(new File(newPath));

            try (FileOutputStream out = new FileOutputStream(newPath)) {
                if (newPath.toLowerCase().endsWith(".png")) {
                    cartoonResult.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    cartoonResult.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } catch (Exception ex) {
                Logger.debug(TAG, "replaceCartoonFile failed");
                VeServices.getInstance().getExceptionReporter().report(ex);
            } finally {
                if (cartoonResult.bitmap != oriBitmap && !cartoonResult.bitmap.isRecycled()) {
                    cartoonResult.bitmap.recycle();
                }
            }
        } else {
            ThreadUtil.getHandler().post(() -> showMessage(cartoonResult));
            Logger.warn(TAG, "replaceCartoonFile fetchCartoon = null");
        }
    }

    /**
     * 生成漫画图片并保存到指定路径
     *
     * @param oriBitmap 原图
     * @param newPath 保存路径
     */
    private void saveComic(Bitmap oriBitmap, String newPath) {
        // Unlike saveCartoon, a failed comic only logs and shows no toast.
        Bitmap comicResult = VeServices.getInstance().getImageEffectService().fetchComic(oriBitmap);
        if (comicResult == null) {
            Logger.warn(TAG, "replaceComicFile fetchComic = null");
            return;
        }

        FileUtils.ensureFile(new File(newPath));

        try (FileOutputStream out = new FileOutputStream(newPath)) {
            if (newPath.toLowerCase().endsWith(".png")) {
                comicResult.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                comicResult.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "replaceComicFile failed");
            VeServices.getInstance().getExceptionReporter().report(ex);
        } finally {
            if (comicResult != oriBitmap && !comicResult.isRecycled()) {
                comicResult.recycle();
            }
        }
    }

    /**
     * The two lists are parallel, so index i pairs an old path with its new one. Example:
     * "img/a.jpg" → "img/a.png" replaces "\"img/a.jpg\"" and then "\"a.jpg\"". The quotes keep
     * names that are part of longer names intact. Any exception is logged and reported, and the
     * other config files are still processed.
     */
    private void replaceImageNames(String configPath, List<String> beforeRelace, List<String> afterReplace) {
        try {
            String allText = FileUtils.readFileToString(configPath);
            for (int i = 0; i < beforeRelace.size(); i++) {
                String beforePath = beforeRelace.get(i);
                String afterPath = afterReplace.get(i);
                if (beforePath.startsWith("/")) {
                    beforePath = stripPrefix(beforePath, "/");
                }
                if (afterPath.startsWith("/")) {
                    afterPath = stripPrefix(afterPath, "/");
                }

                String beforeString = "\"" + beforePath + "\"";//替换为带双引号的完整字符串，避免替换到其他名字中的部分字母
                String afterString = "\"" + afterPath + "\"";
                allText = allText.replace(beforeString, afterString);

                //只用文件名再替换一次
                beforePath = getFileName(beforeRelace.get(i));
                afterPath = getFileName(afterReplace.get(i));
                beforeString = "\"" + beforePath + "\"";
                afterString = "\"" + afterPath + "\"";
                allText = allText.replace(beforeString, afterString);
            }

            FileUtils.writeStringToFile(configPath, allText);
        } catch (Exception e) {
            Logger.error(TAG, "replaceImageName fail", e);
            VeServices.getInstance().getExceptionReporter().report(e);
        }
    }

    /**
     * Null or missing files give null, which is then passed on as a null landmark path.
     */
    private File getLandmarkFile(File targetFile) {
        if (targetFile != null && targetFile.exists()) {
            String landmarkPath = targetFile.getParentFile().getAbsolutePath()+ File.separator + ClickThrottle.digest(targetFile.getAbsolutePath()) + ".landmark";
            return new File(landmarkPath);
        }
        return null;
    }
}

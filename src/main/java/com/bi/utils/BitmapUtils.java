/*
 * Reads image formats and downscales images into files. getFileFormat and scaleAndSave decode only
 * the image header to learn its size and MIME type, which mimeTypeToFormat maps to a compress
 * format. scaleAndSave copies the source byte for byte when it already fits, and otherwise has
 * Glide decode a bitmap at the computed size and writes it out with IoUtils.saveBitmap.
 */
package com.bi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.dralavo.commonutil.util.FileUtils;
import com.bi.basesdk.util.IoUtils;
import com.yy.mobile.config.BasicConfig;
import com.dralavo.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtils {

    /**
     * A missing file falls back to PNG, but an empty or unknown MIME type yields null.
     */
    public static Bitmap.CompressFormat getFileFormat(String filePath) {
        Uri uri = Uri.fromFile(new File(filePath));
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(BasicConfig.getInstance().getAppContext().getContentResolver().openInputStream(uri));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            return mimeTypeToFormat(options.outMimeType);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(bis);
        }
        return Bitmap.CompressFormat.PNG;
    }

    /**
     * Matches only the end of the MIME type, so "image/png" gives PNG, "image/jpeg" gives JPEG,
     * and "image/gif" gives null.
     */
    public static Bitmap.CompressFormat mimeTypeToFormat(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        } else if (mimeType.endsWith("png")) {
            return Bitmap.CompressFormat.PNG;
        } else if (mimeType.endsWith("jpg") || mimeType.endsWith("jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (mimeType.endsWith("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return null;
    }

    /**
     *  缩放图片并保存到 dstPath
     *  keepSize 为 true 时宽高均不超过 maxSize，否则只限制宽度
     */
    public static boolean scaleAndSave(Uri srcUri, String dstPath, int maxSize, boolean keepSize, Bitmap.CompressFormat format, int quality) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            //先拿到图片尺寸
            bis = new BufferedInputStream(BasicConfig.getInstance().getAppContext().getContentResolver().openInputStream(srcUri));
            bis.mark(0);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);
            int oriWidth = options.outWidth;
            int oriHeight = options.outHeight;
            Bitmap.CompressFormat fileFormat = mimeTypeToFormat(options.outMimeType);

            int scaleWidth = oriWidth;
            int scaleHeight = oriHeight;
            if (keepSize) {
                // The copy path needs both sides within maxSize, the requested format, and at
                // least one side that is a multiple of 16. For example, a 640x480 PNG with maxSize
                // 1024 and PNG requested is copied as is.
                if (oriWidth <= maxSize && oriHeight <= maxSize && fileFormat == format && ((oriWidth % 16 == 0) || (oriHeight % 16 == 0))) {
                    //尺寸与格式已满足要求，直接复制原文件
                    bos = new BufferedOutputStream(new FileOutputStream(new File(dstPath)));
                    // The header decode has already read from the stream, so the source is
                    // reopened to copy it from the start; the finally block closes the new stream
                    // and bos.
                    IoUtils.closeQuietly(bis);
                    bis = new BufferedInputStream(BasicConfig.getInstance().getAppContext().getContentResolver().openInputStream(srcUri));
                    IoUtils.copy(bis, bos);
                    return true;
                }
                // Halving roughly keeps the aspect ratio: 3000x2000 with maxSize 1024 becomes
                // 1500x1000 and then 750x500.
                while (oriWidth > maxSize || oriHeight > maxSize) {//宽高减半直到不超过 maxSize
                    oriWidth = oriWidth >> 1;//二分之一
                    oriHeight = oriHeight >> 1;
                }
                float ratio = oriWidth * 1.0f /  oriHeight;
                // For landscape or square images, the width is rounded down to a multiple of 16
                // and the height follows the ratio, so 750x500 gives 736x490. Portrait sizes stay
                // as halved.
                if (oriWidth >= oriHeight) {
                    scaleWidth = oriWidth - (oriWidth % 16);
                    scaleHeight = (int) (scaleWidth / ratio);
                }  else {
                    scaleWidth = oriWidth;
                    scaleHeight = oriHeight;
                }
            } else {
                // Only the width is limited here. A source in the requested format is copied
                // unchanged, while a narrow one in another format keeps its size and is only
                // re-encoded.
                if (oriWidth <= maxSize && fileFormat == format) {
                    bos = new BufferedOutputStream(new FileOutputStream(new File(dstPath)));
                    IoUtils.closeQuietly(bis);
                    bis = new BufferedInputStream(BasicConfig.getInstance().getAppContext().getContentResolver().openInputStream(srcUri));
                    IoUtils.copy(bis, bos);
                    return true;
                } else if (oriWidth > maxSize) {
                    scaleWidth = maxSize;
                    scaleHeight = (int) ((float) oriHeight / ((float) oriWidth / (float) maxSize));
                }
            }
            // Caching is turned off so that each call decodes the URI fresh at the target size;
            // get() blocks the calling thread until decoding finishes.
            FutureTarget<Bitmap> futureTarget = Glide.with(BasicConfig.getInstance().getAppContext())
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(srcUri)
                    .submit(scaleWidth, scaleHeight);
            Bitmap srcBitmap = futureTarget.get();
            IoUtils.saveBitmap(srcBitmap, dstPath, format, quality);
            srcBitmap.recycle();
            return true;
        } catch (Exception e) {
            Logger.error("BitmapUtils", "scale error : " + e.getMessage());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(bis);
            IoUtils.closeQuietly(bos);
        }
        return false;
    }



    /**
     * The copy path applies only when the source is already a JPEG that fits the width.
     */
    public static boolean scaleToJpeg(String srcPath, String dstPath, int maxSize) {
        return scaleAndSave(Uri.fromFile(new File(srcPath)), dstPath, maxSize, false, Bitmap.CompressFormat.JPEG, 98);
    }

    public static boolean scaleToPng(String srcPath, String dstPath, int maxSize) {
        return scaleAndSave(Uri.fromFile(new File(srcPath)), dstPath, maxSize, false, Bitmap.CompressFormat.PNG, 98);
    }

}

/*
 * An image view that downsamples drawable resources and content or file uris to roughly its own
 * size before showing them. setImageResource and setImageURI pick a target size, which is the
 * view's size or the display size before layout. decodeResource and decodeUri then make two passes
 * on one Options object: a bounds-only decode, a sample-size search, and a full ARGB_8888 decode.
 * decodeBounds and decodeBitmap open streams only for content and file schemes. Bitmaps and
 * drawables set directly pass through unchanged.
 */
package com.yy.bi.videoeditor.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import com.dralavo.log.Logger;

public class FitBitmapSizeImageView extends VeCornerImageView {

    private static final String TAG = "FitSizeImageView";

    public FitBitmapSizeImageView(Context context) {
        super(context);
    }

    public FitBitmapSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitBitmapSizeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Decodes a content or file uri with the given options without keeping the result,
     * e.g. to read the image bounds.
     */
    public final void decodeBounds(Uri uri, BitmapFactory.Options options) {
        // A null uri returns at once and leaves the caller's options as they were.
        if (uri == null) return;
        String scheme = uri.getScheme();
        InputStream inputStream = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            try {
                inputStream = getContext().getContentResolver().openInputStream(uri);
                // With inJustDecodeBounds set, this only fills options.outWidth and outHeight, and
                // the returned value is dropped.
                BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Exception e) {
                Logger.error(TAG, "Unable to open content: " + uri, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.error("ImageView", "Unable to close content: " + uri, e);
                    }
                }
            }
        } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            // The android.resource scheme and every other scheme are only logged, so the options
            // keep their prior values.
            Logger.warn(TAG, "Unable to close content: " + uri);
        } else {
            Logger.warn(TAG, "Unable to close content: " + uri);
        }
    }

    /**
     * Decodes the bitmap of a content or file uri with the given options; null for other uris or on failure.
     */
    public final Bitmap decodeBitmap(Uri uri, BitmapFactory.Options options) {
        // A null uri or an unsupported scheme yields null, and so does an exception while opening
        // or decoding, since it is logged and swallowed.
        if (uri == null) return null;
        Bitmap bitmap = null;
        String scheme = uri.getScheme();
        InputStream inputStream = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            try {
                inputStream = getContext().getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Exception e) {
                Logger.error(TAG, "Unable to open content: " + uri, e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.error(TAG, "Unable to close content: " + uri, e);
                    }
                }
            }
        } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            Logger.warn(TAG, "Unable to close content: " + uri);
        } else {
            Logger.warn(TAG, "Unable to close content: " + uri);
        }
        return bitmap;
    }

    public Bitmap decodeResource(@DrawableRes int id, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: reads only the resource's dimensions so the sample size can be chosen
        // without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), id, options);

        int sampleSize = 1;
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            // Grows the sample size by one while either scaled side is more than 1.4 times its
            // target. For a 4000x3000 image with a 1080x1920 target, the width limit is 1512: 4000
            // and 2000 exceed it, 1333 does not, and 3000/3=1000 is under 2688, so sampleSize is
            // 3. A zero target keeps growing until that side divides to 0.
            if ((options.outWidth / sampleSize > targetWidth && (options.outWidth / sampleSize > (targetWidth * 1.4d)))
                    || (options.outHeight / sampleSize > targetHeight && (options.outHeight / sampleSize > (targetHeight * 1.4d)))) {
                sampleSize++;
            } else {
                break;
            }
        }
        // Second pass reuses the same options, now decoding real pixels at the chosen sample size.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), id, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap decodeUri(Uri uri, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the uri is null or cannot be opened, outWidth and outHeight stay 0, the loop stops at
        // sampleSize 1, and decodeBitmap then returns null.
        decodeBounds(uri, options);

        int sampleSize = 1;
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            // Same 1.4-times rule as decodeResource.
            if ((options.outWidth / sampleSize > targetWidth && (options.outWidth / sampleSize > (targetWidth * 1.4d)))
                    || (options.outHeight / sampleSize > targetHeight && (options.outHeight / sampleSize > (targetHeight * 1.4d)))) {
                sampleSize++;
            } else {
                break;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = null;
        try {
            bitmap = decodeBitmap(uri, options);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // getWidth and getHeight are 0 before layout, so the display size is the target then.
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        // The view receives a decoded bitmap instead of the resource id; a failed decode passes
        // null and clears the image.
        super.setImageBitmap(decodeResource(resId, w, h));
    }

    @Override
    public void setImageURI(Uri uri) {
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        // A null uri or a failed decode sets a null bitmap, clearing whatever was shown.
        super.setImageBitmap(decodeUri(uri, w, h));
    }
}

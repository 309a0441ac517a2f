/*
 * Extends BitmapTransformBase as a Glide bitmap transformation: transform returns null for any
 * resource and target size, and updateDiskCacheKey adds nothing to the digest, the same as the
 * base.
 */
package bitmaptransform;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public class BitmapTransformF extends BitmapTransformBase {
    @Override
    public Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {
        return null;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }
}

/*
 * Implements Glide's Transformation for bitmaps and is extended by the transforms in this package:
 * transform returns null for any resource and target size, and updateDiskCacheKey writes no bytes
 * into the digest.
 */
package bitmaptransform;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public class BitmapTransformBase implements Transformation<Bitmap> {
    @Override
    public Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {
        return null;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

    }
}

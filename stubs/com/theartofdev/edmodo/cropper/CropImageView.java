// Stands in for the image cropper library com.theartofdev.edmodo.cropper (not served by Maven
// Central): a view that loads an image and crops the largest centred window of the set aspect
// ratio (the whole image when no ratio is set), as the library's untouched crop window does.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.Executor;

public class CropImageView extends ImageView {
    private volatile Bitmap bitmap;
    private int aspectX;
    private int aspectY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Decodes the image on the executor and shows it when done. */
    public void setImageUriAsync(Uri uri, Executor executor) {
        executor.execute(() -> {
            Bitmap decoded = null;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            bitmap = decoded;
            Bitmap shown = decoded;
            post(() -> setImageBitmap(shown));
        });
    }

    public void setShowProgressBar(boolean show) {
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
    }

    /** Null until the image has loaded (or when it could not be decoded). */
    public Bitmap getCroppedImage() {
        Bitmap src = bitmap;
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = (int) ((long) h * aspectX / aspectY);
            } else {
                h = (int) ((long) w * aspectY / aspectX);
            }
        }
        return Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, Math.max(1, w), Math.max(1, h));
    }
}

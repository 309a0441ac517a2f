/*
 * Supplies the built-in watermark: a tagged ImageView badge for the preview and one sticker effect
 * for exports. createWatermarkEffects has writePicture render the watermark drawable into
 * watermark.png in the editor's temp cache folder. Later calls reuse that file. It then adds an
 * Orange effect spanning the whole duration to the timeline.
 */
package com.yy.bi.videoeditor.interfaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dralavo.log.Logger;
import com.yy.bi.videoeditor.R;
import com.yy.skymedia.SkyApi;
import com.yy.skymedia.SkyEffect;
import com.yy.skymedia.SkyEffectDescriptor;
import com.yy.skymedia.SkyTimeRange;
import com.yy.skymedia.SkyTimeline;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.athena.util.RuntimeInfo;

/** The editor's own watermark: the picture video_editor_watermark, shown as the badge and stamped as a sticker effect. */
class PictureWatermarkService implements WatermarkService {
    private static final String TAG = "watermark";

    @Override
    public View createWatermarkView(ViewGroup parent) {
        // The badge is found by tag, so repeated calls for one parent give back the same view; a
        // new view is returned without being added to parent.
        View badge = parent.findViewWithTag(TAG);
        if (badge == null) {
            ImageView image = new ImageView(parent.getContext());
            image.setImageResource(R.drawable.video_editor_watermark);
            image.setTag(TAG);
            badge = image;
        }
        return badge;
    }

    @Override
    public List<SkyEffect> createWatermarkEffects(SkyTimeline timeline, int durationMs) {
        List<SkyEffect> effects = new ArrayList<>();
        File picture = new File(VeServices.getInstance().getCache().getTempCacheDir(), "watermark.png");
        // An existing file is reused as it is; when writing fails, the partial file is removed and
        // an empty list is returned.
        if (!picture.exists() && !writePicture(picture)) {
            picture.delete();
            return effects;
        }
        SkyEffectDescriptor descriptor = new SkyEffectDescriptor();
        descriptor.effectClassName = SkyApi.OrangeEffectClassName;
        // The range is in seconds: 2500 ms gives 0 to 2.5.
        descriptor.timeRange = new SkyTimeRange(0, durationMs / 1000.0);
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", 7);
        params.put("effectPath", picture.getAbsolutePath());
        descriptor.params = params;
        SkyEffect effect = timeline.addEffect(descriptor);
        // addEffect may yield null, which leaves the list empty; otherwise the effect carries the
        // same name as the badge's tag.
        if (effect != null) {
            effect.setName(TAG);
            effects.add(effect);
        }
        return effects;
    }

    private static boolean writePicture(File file) {
        Drawable drawable = RuntimeInfo.getAppContext().getResources().getDrawable(R.drawable.video_editor_watermark, null);
        // Each size is at least 1, since a drawable with no intrinsic size reports -1 and
        // createBitmap rejects sizes below 1.
        int width = Math.max(1, drawable.getIntrinsicWidth()), height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Logger.e("PictureWatermarkService", "write watermark failed", e);
            return false;
        } finally {
            // The bitmap is recycled whether compress wrote the file or failed.
            bitmap.recycle();
        }
    }
}

/*
 * launch packs the inputs into intent extras and starts this screen for a result. onCreate checks
 * those extras, locks the crop frame to the slot's aspect and loads the image on a worker
 * executor. The done button runs save, which draws the crop, mask and background into one
 * slot-sized bitmap and writes it. A successful save is the only path that sets RESULT_OK; the
 * close button or bad extras finish without setting it, and a failed crop only shows a toast and
 * keeps the screen open.
 */
package com.yy.bi.videoeditor.ui.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dralavo.commonutil.thread.ThreadUtil
import com.theartofdev.edmodo.cropper.CropImageView
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.interfaces.VeServices
import java.io.FileOutputStream

/**
 * Crops an image to the aspect of the template slot (selectRect), scales it to the slot size,
 * keeps only what the mask covers and lays it over the mask background, and saves a PNG to the
 * output path. The segment type is passed through for the caller's handler.
 */
class VEMaskImageCropperActivity : AppCompatActivity() {
    companion object {
        fun launch(fragment: Fragment, input: Uri, mask: Uri?, maskBg: Uri?, selectRect: Rect, outputPath: String, segmentType: Int, requestCode: Int) {
            // When the fragment has no context, nothing is started and no result ever comes back.
            val context = fragment.context ?: return
            val intent = Intent(context, VEMaskImageCropperActivity::class.java)
                .putExtra("INPUT_URI", input).putExtra("MASK_URI", mask).putExtra("MASK_BG_URI", maskBg)
                .putExtra("RECT", selectRect).putExtra("OUTPUT_PATH", outputPath).putExtra("SEGMENT_TYPE", segmentType)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var cropImageView: CropImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_editor_3_image_cropper_activity)
        val input = intent.getParcelableExtra<Uri>("INPUT_URI")
        val rect = intent.getParcelableExtra<Rect>("RECT")
        // Finishes with no result when the image, slot or output path is missing or the slot has
        // zero area; save depends on all three being present.
        if (input == null || rect == null || rect.isEmpty || intent.getStringExtra("OUTPUT_PATH") == null) {
            finish()
            return
        }
        cropImageView = findViewById(R.id.cropImageView)
        // The aspect comes from the slot's pixel size, so a 720x1280 slot gives a 9:16 crop frame.
        cropImageView.setAspectRatio(rect.width(), rect.height())
        cropImageView.setImageUriAsync(input, ThreadUtil.getExecutor())
        findViewById<ImageView>(R.id.ve_image_crop_close).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.ve_image_crop_done).setOnClickListener { save(rect) }
    }

    private fun save(rect: Rect) {
        val cropped = cropImageView.croppedImage
        if (cropped == null) {
            VeServices.getInstance().toastService.showToast(R.string.video_editor_crop_image_fail)
            return
        }
        // The output always matches the slot size, whatever the crop's resolution; the crop is
        // stretched onto it with bitmap filtering.
        val out = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val full = Rect(0, 0, rect.width(), rect.height())
        canvas.drawBitmap(cropped, null, full, Paint(Paint.FILTER_BITMAP_FLAG))
        // DST_IN keeps the photo only where the mask, stretched to the slot, is opaque; without a
        // mask that decodes, the photo stays whole.
        decode(intent.getParcelableExtra("MASK_URI"))?.let { mask ->
            canvas.drawBitmap(mask, null, full, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
        }
        // DST_OVER paints only behind what is already drawn, so the background fills the areas the
        // mask cleared; this step has to come after the mask step or the background would be cut
        // away too.
        decode(intent.getParcelableExtra("MASK_BG_URI"))?.let { bg ->
            canvas.drawBitmap(bg, null, full, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER) })
        }
        // PNG keeps the transparency left by the mask when there is no background; PNG ignores the
        // quality value of 100.
        FileOutputStream(intent.getStringExtra("OUTPUT_PATH")!!).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The URI's path is decoded as a local file; anything that cannot be decoded gives null, and
     * save then skips that layer.
     */
    private fun decode(uri: Uri?): Bitmap? = uri?.path?.let { BitmapFactory.decodeFile(it) }
}

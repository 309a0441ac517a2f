/*
 * Loads an image from an input URI into a crop view, lets the user crop it (optionally at a fixed
 * aspect ratio), and writes the result to the output file path before returning RESULT_OK. Callers
 * launch it through start, which passes both URIs and a CropOption as intent extras; onCreate
 * reads them back. Tapping done runs one crop coroutine at a time: it takes the cropped bitmap on
 * the main thread, then scales and compresses it on the IO dispatcher. A loading dialog is shown
 * for the length of the crop.
 */
package com.ai.material.videoeditor3.ui.cropper

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ai.material.videoeditor3.R
import com.dralavo.commonutil.thread.ThreadUtil
import com.theartofdev.edmodo.cropper.CropImageView
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.widget.ButtonTouchListener
import com.yy.bi.videoeditor.widget.VeCommonLoadingDialog
import java.io.FileOutputStream
import java.io.Serializable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dralavo.log.Logger

class VEImageCropperActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "VEImageCropperActivity"

        /**
         * Returns without launching when the fragment or its context is null; the result comes
         * back to the fragment under requestCode.
         */
        fun start(fragment: Fragment?, inputUri: Uri, outputUri: Uri, option: CropOption?, requestCode: Int) {
            if (fragment == null) return
            if (fragment.context == null) return
            Logger.logFormat(
                "VEImageCropperActivity",
                "start inputUri=%s,outputUri=%s", inputUri.toString(), outputUri.toString()
            )
            val intent = Intent(fragment.context, VEImageCropperActivity::class.java)
            intent.putExtra("INPUT_URI", inputUri)
            intent.putExtra("OUTPUT_URI", outputUri)
            intent.putExtra("OPTION", option)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var closeView: ImageView
    private lateinit var doneView: ImageView
    private lateinit var cropImageView: CropImageView
    private lateinit var inputUri: Uri
    private lateinit var outputUri: Uri

    private lateinit var mOption: CropOption

    private val progressDialog: VeCommonLoadingDialog by lazy {
        VeCommonLoadingDialog()
    }

    private var cropJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_editor_3_image_cropper_activity)
        // A missing URI throws from the non-null assertion, and a missing or mistyped option
        // throws from the cast, so the activity finishes before initViews and no lateinit field is
        // read uninitialized.
        try {
            inputUri = intent.getParcelableExtra<Uri>("INPUT_URI")!!
            outputUri = intent.getParcelableExtra<Uri>("OUTPUT_URI")!!
            mOption = intent.getSerializableExtra("OPTION") as CropOption
        } catch (e: Exception) {
            finish()
            return
        }

        Logger.i(TAG, "onCreate mInputUri=$inputUri, mOutputUri=$outputUri")
        initViews()
    }


    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        closeView = findViewById(R.id.ve_image_crop_close)
        doneView = findViewById(R.id.ve_image_crop_done)
        cropImageView = findViewById(R.id.cropImageView)

        cropImageView.setImageUriAsync(inputUri, ThreadUtil.getExecutor())
        cropImageView.setShowProgressBar(true)

        val l = ButtonTouchListener()
        closeView.setOnTouchListener(l)
        doneView.setOnTouchListener(l)
        closeView.setOnClickListener {
            finish()
        }
        doneView.setOnClickListener {
            preDoCrop()
        }
        // The ratio is fixed only when both values are positive; the default of -1 leaves the crop
        // box free.
        if (mOption.aspectX > 0 && mOption.aspectY > 0) {
            cropImageView.setAspectRatio(mOption.aspectX, mOption.aspectY)
        }
    }


    /**
     * A tap while the previous job is still active is ignored; a finished or cancelled job is
     * simply replaced.
     */
    private fun preDoCrop() {
        Logger.i(TAG, "preDoCrop begin")
        val job = cropJob
        if (job != null && job.isActive) {
            Logger.d(TAG, "cropJob isActive")
            return
        }
        cropJob = doCrop()
    }

    private fun doCrop() = lifecycleScope.launch(Dispatchers.Main) {
        try {
            showProgressDialog()
            val cropped = cropImageView.croppedImage
            // A null bitmap shows the failure toast and keeps the activity open so the user can
            // retry.
            if (cropped == null) {
                Logger.d(TAG, "preDoCrop cropped == null")
                VeServices.getInstance().getToastService().showToast(R.string.video_editor_crop_image_fail)
            } else {
                saveCropBitmap(cropped)
                setResult(RESULT_OK)
                finish()
            }
        } catch (e: CancellationException) {
            Logger.d(TAG, "doCrop abort. cancel by user.")
        } catch (e: Exception) {
            Logger.e(TAG, "doCrop failed", e)
            VeServices.getInstance().getToastService().showToast(R.string.video_editor_crop_image_fail)
        } finally {
            dismissProgressDialog()
        }
    }

    private suspend fun saveCropBitmap(cropped: Bitmap) = withContext(Dispatchers.IO) {
        val startTs = System.currentTimeMillis()
        // Scaling happens only when both sizes are positive. For example, 720 and 1280 stretch any
        // crop to exactly 720x1280 without filtering, ignoring the crop's own aspect.
        val output = if (mOption.outputX > 0 && mOption.outputY > 0) {
            Bitmap.createScaledBitmap(cropped, mOption.outputX, mOption.outputY, false)
        } else cropped

        // Unknown format values fall back to PNG, the same as the default.
        val format = when (mOption.outputFormat) {
            CropOption.OUTPUT_FORMAT_JPG -> Bitmap.CompressFormat.JPEG
            CropOption.OUTPUT_FORMAT_WEBP -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.PNG
        }
        // The path is taken from the URI directly, so the output URI must carry a file path.
        // Quality 95 has no effect for PNG, which is lossless.
        FileOutputStream(outputUri.path).use { out ->
            output.compress(format, 95, out)
        }
        val step = System.currentTimeMillis() - startTs
        // Pads the save to at least one second. If saving took 300 ms, the IO thread sleeps 700
        // ms, so the dialog stays up for about a second in total.
        if (step < 1000) {
            SystemClock.sleep(1000 - step)
        }
    }


    private fun showProgressDialog() {
        // Exceptions while showing are printed and swallowed, so the crop proceeds even without a
        // dialog.
        if (isFinishing) {
            return
        }
        try {
            progressDialog.setLoadingText(getString(R.string.video_editor_progress_wait))
            progressDialog.showLoading(this, "ve image loading progress")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dismissProgressDialog() {
        if (progressDialog.showsDialog) {
            progressDialog.dismiss()
        }
    }

    /**
     * Serializable so it can travel as an intent extra. A value of -1 means unset for both the
     * sizes and the aspect.
     */
    class CropOption : Serializable {
        companion object {
            const val OUTPUT_FORMAT_PNG = 1
            const val OUTPUT_FORMAT_JPG = 2
            const val OUTPUT_FORMAT_WEBP = 3
        }

        var outputFormat: Int = OUTPUT_FORMAT_PNG
        var outputX = -1
        var outputY = -1
        var aspectX = -1
        var aspectY = -1
    }
}

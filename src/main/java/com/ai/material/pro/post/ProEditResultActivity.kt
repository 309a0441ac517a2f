/*
 * Result screen shown after a pro edit, offering save, share, live wallpaper and post. launch puts
 * a ProMaterialPostParam in the intent, and initData reads it back, adds the header fragment and
 * starts saveToDICM on a background task. saveToDICM sets hasSaved and saveFilePath, which the
 * wallpaper button needs before it opens the cropper with a path from getCropResultPath.
 * onActivityResult reads that same cropResultPath to set the wallpaper. The post button drives
 * ProEditPostViewModel, and its progress and result come back through the progress dialog and the
 * materialUploadResult observer.
 */
package com.ai.material.pro.post

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ai.fly.base.service.ABTestService
import com.ai.fly.base.service.CommonService
import com.ai.fly.base.widget.CommonProgressDialog
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.biz.base.BizBaseActivity
import com.ai.fly.material.edit.MaterialEditService
import com.ai.fly.share.StayInTTReceiver
import com.ai.fly.utils.ImageEffectService
import com.ai.fly.view.AppToolbar
import com.ai.material.pro.bean.ProMaterialPostParam
import com.ai.material.proeditorimpl.R
import com.ai.wallpaper.WallpaperService
import com.bi.basesdk.util.ScreenUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dralavo.commonutil.permission.PermissionHelper
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.commonutil.util.AppCacheFileUtil
import com.dralavo.commonutil.util.ToastUtil
import com.dralavo.log.Logger
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.mobile.config.BasicConfig
import media.MediaStoreHelper
import bireport.BiReporter
import tv.athena.core.axis.Axis
import tv.athena.util.common.FileHelper
import tv.athena.util.taskexecutor.CoroutinesTask
import tv.athena.util.taskexecutor.CoroutinesTaskBuilder
import java.io.File
import java.io.IOException

class ProEditResultActivity : BizBaseActivity() {

    companion object {
        @JvmStatic
        fun launch(context: Context, postParam: ProMaterialPostParam) {
            context.startActivity(
                Intent(
                    context,
                    ProEditResultActivity::class.java
                ).putExtra(EXT_POST_PARAM, postParam)
            )
        }

        /**
         * The key name mentions a path, but the whole ProMaterialPostParam is stored under it.
         */
        const val EXT_POST_PARAM = "video_local_path"
        const val REQUEST_CODE_SD = 925
        private const val MEDIA_VIDEO_CROP_REQUEST_CODE = 888
        /**
         * Cropper duration bounds in milliseconds: 30 000 ms maximum and 2 000 ms minimum.
         */
        private const val VIDEO_MAX_DURATION = 30L * 1000L
        private const val VIDEO_MIN_DURATION = 2L * 1000L
    }

    private val stayInTTReceiver = StayInTTReceiver()
    private var mPostProgressDialog: CommonProgressDialog? = null
    private val viewModel: ProEditPostViewModel by lazy {
        ViewModelProvider(this).get(
            ProEditPostViewModel::class.java
        )
    }
    private var momentWrap: MomentWrap? = null
    /**
     * Set only by saveToDICM; it stops a second save and gates the wallpaper button.
     */
    private var hasSaved = false
    private var saveFilePath: String? = null
    private var postParam: ProMaterialPostParam? = null
    private var mShareHelper: ProEditResultShareHelper? = null
    private var headerFragment: Fragment? = null

    private fun setShareListener() {
        mShareHelper?.setShareClickListener { v ->
            val platform = v?.tag as? String ?: ""
            val map = HashMap<String, String>()
            map["id"] = postParam?.bid ?: ""
            map["platform"] = platform
            map["from"] = "pro_edit"
            BiReporter.getInstance().onEvent("MaterialShareBtnClick", "content", map)
        }
    }

    private fun dicmSaveFail() {
        // Posted to the main handler because saveToDICM runs on a background task.
        ThreadUtil.getMainHandler().post { ToastUtil.showError(R.string.str_save_video_fail) }
    }

    private fun dismissPostProgressDialog() {
        // Guarded and exception-swallowing, so the observer, the cancel listener and onDestroy can
        // all call it, even when the dialog is already gone.
        if (mPostProgressDialog != null && mPostProgressDialog!!.isShowing) {
            try {
                mPostProgressDialog!!.dismiss()
            } catch (ignored: java.lang.Exception) {
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.pro_activity_edit_result
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        postParam =
            intent.getSerializableExtra(EXT_POST_PARAM) as ProMaterialPostParam?
        mShareHelper?.setShareVideoPath(postParam?.effectResultVideoPath)
        val service = Axis.getService(MaterialEditService::class.java)
        headerFragment =
            service?.getMaterialLocalVideoResultFragment(null, postParam?.effectResultVideoPath)
        supportFragmentManager.beginTransaction().add(R.id.headerFl, headerFragment!!)
            .commitAllowingStateLoss()

        // Copies the result video off the main thread
        CoroutinesTaskBuilder.create {
            saveToDICM()
        }.runOn(CoroutinesTask.BACKGROUND).start()
    }

    private val afDp: String
        private get() {
            if (momentWrap != null && momentWrap!!.lMomId > 0) {
                return "afshare://fly.ai.com?action=moment/preview^videoId=" + momentWrap!!.lMomId
            }
            return "afshare://fly.ai.com?action=main/main"
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the header fragment first; this activity then handles only its
        // own crop request code.
        headerFragment?.onActivityResult(requestCode, resultCode, data)

        /**
         * 挑选视频，裁剪视频结果
         */
        if (requestCode == MEDIA_VIDEO_CROP_REQUEST_CODE) {
            // Returns early if the picker service is absent or yields no result. The cropped file
            // is then read from cropResultPath, chosen by cropVideo before the cropper started.
            val cropResult = Axis.getService(
                IMediaPicker::class.java
            )?.parseVideoCropResult(requestCode, resultCode, data)
                ?: return
            if (!isDestroyed) {
                // Below Android 10 the wallpaper is set straight from the file path; on Android 10
                // and above the file goes through MediaStore first.
                if (MediaStoreHelper.isBelowAndroidTen()) {
                    val croppedPath = cropResultPath
                    if (croppedPath != null) {
                        Axis.getService(
                            WallpaperService::class.java
                        )?.setVideoWallpaper(this, croppedPath, 0f)
                    }
                } else {
                    //AndTen
                    Axis.getService(
                        WallpaperService::class.java
                    )?.let { andTenSetWallpaper(it) }
                }
            }
        }
    }

    /**
     * Inserts the cropped file into MediaStore on a background thread behind the loading view.
     * Then, on the main thread, it sets the wallpaper from the returned content URI, or from the
     * raw path when the insert returned null.
     */
    private fun andTenSetWallpaper(service: WallpaperService) {
        if (!TextUtils.isEmpty(cropResultPath)) {
            showLoadingView()
            ThreadUtil.runInBackground {
                val uri: Uri? =
                    MediaStoreHelper.saveToMediaStore(
                        cropResultPath,
                        File(cropResultPath!!).name,
                        ".wallpaperVideo"
                    )
                ThreadUtil.runOnMainThread {
                    hideLoadingView()
                    if (uri != null) {
                        service.setVideoWallpaper(
                            this@ProEditResultActivity,
                            uri.toString(),
                            0f
                        )
                    } else {
                        service.setVideoWallpaper(
                            this@ProEditResultActivity,
                            cropResultPath!!,
                            0f
                        )
                    }
                }
            }
        }
    }

    override fun initListener() {
        super.initListener()
        setShareListener()
        findViewById<View>(R.id.wallpaperTv).setOnClickListener { v: View? ->
            val map = HashMap<String, String>()
            map["uid"] = "0"
            map["country"] =
                Axis.getService(CommonService::class.java)?.country
                    ?: ""
            map["from"] = "pro_custom_template"
            BiReporter.getInstance().onEvent("VideoLiveWallpaperClick", "", map)
            val videoPath = saveFilePath
            // The click only proceeds after saveToDICM succeeded and the saved file still exists;
            // otherwise it shows an error toast.
            if (TextUtils.isEmpty(videoPath) || !hasSaved || !File(
                    videoPath!!
                ).exists()
            ) {
                ToastUtil.showError(R.string.str_live_wallpaper_fail)
            } else {
                cropVideo(videoPath)
            }
        }
        // Posts the material (cover, video, project package) with the progress dialog; the result
        // comes back through materialUploadResult.
        findViewById<View>(R.id.postTv).setOnClickListener {
            postParam?.let { param ->
                showPostProgress()
                viewModel.uploadProEditMaterial(param) { progress ->
                    ThreadUtil.runOnMainThread { onUpdatePostProgressDialog((progress * 100).toInt()) }
                }
            }
        }
        viewModel.materialUploadResult.observe(this) { result ->
            if (result == null) {
                dismissPostProgressDialog()
                return@observe
            }
            when (result.resultCode) {
                -11, -22, -33, -44, -55 -> {
                    showPostFail(result.resultCode)
                    dismissPostProgressDialog()
                }
                1 -> {
                    ToastUtil.showSuccess(
                        R.string.material_video_post_success
                    )
                    dismissPostProgressDialog()
                }
                else -> {
                    ToastUtil.showMessage(result.tmpPostServerMsg)
                    dismissPostProgressDialog()
                }
            }
        }
    }

    private fun showPostFail(code: Int) {
        val resources = resources
        val sb = java.lang.StringBuilder()
        sb.append(resources.getString(R.string.material_video_post_fail))
        // For code -22 the toast reads the fail text followed by " (-22)".
        sb.append(" ($code)")
        ToastUtil.showMessage(sb.toString())
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        findViewById<AppToolbar>(R.id.toolbarView).setTitle("Save & Share")
        initToolbar(findViewById(R.id.toolbarView))

        var wallpaperVideoVisibility = View.VISIBLE
        // The wallpaper button is hidden unless the A/B flag videoWallpaper equals 1.
        if (!isWallpaperShow) {
            wallpaperVideoVisibility = View.GONE
        }
        findViewById<View>(R.id.wallpaperTv).visibility = wallpaperVideoVisibility

        mShareHelper = ProEditResultShareHelper(this)
        mShareHelper?.setRecyclerView(findViewById<RecyclerView>(R.id.share_recycler))
        mShareHelper?.initViewAndData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册接收者
        registerReceiver(stayInTTReceiver, StayInTTReceiver.getIntentFilter())
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(stayInTTReceiver)
        dismissPostProgressDialog()
    }

    private val isWallpaperShow: Boolean
        get() {
            val abTestService = Axis.getService(
                ABTestService::class.java
            )!!
            return abTestService.curAbInfo.videoWallpaper == 1
        }

    /**
     * Written by cropVideo just before the cropper starts and read once the crop result returns.
     */
    private var cropResultPath: String? = null
    /**
     * An empty input gives an empty string. Below Android 10 the path is <cache
     * .wallpaperVideo>/<current millis>.mp4. Otherwise it is <millis>.mp4 in the temp cache dir,
     * which is created if missing, with the app's filesDir used when mkdirs fails.
     */
    private fun getCropResultPath(videoPath: String?): String {
        var videoCropResultPath = ""
        if (!TextUtils.isEmpty(videoPath)) {
            videoCropResultPath = if (MediaStoreHelper.isBelowAndroidTen()) {
                AppCacheFileUtil.getCacheDir(
                    ".wallpaperVideo"
                )!!.absolutePath + File.separator + System.currentTimeMillis() + ".mp4"
            } else {
                var dir =
                    AppCacheFileUtil.getCacheDir("temp")!!
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        dir = RuntimeContext.getApplicationContext().filesDir
                    }
                }
                File(dir, System.currentTimeMillis().toString() + ".mp4").absolutePath
            }
        }
        return videoCropResultPath
    }

    private fun cropVideo(videoPath: String) {
        val videoWH = Axis.getService(WallpaperService::class.java)?.getVideoOptionWH(
            ScreenUtils.getInstance().getScreenWidth(),
            ScreenUtils.getInstance().getScreenHeight()
        )
        // Fallback size of 554x960, used unless the wallpaper service returns at least two values,
        // which it computes from the screen size.
        var width = 554
        var height = 960
        videoWH?.let {
            if (videoWH.size > 1) {
                width = videoWH[0]
                height = videoWH[1]
            }
        }
        Logger.info(" VideoShareSetWallpaper crop final w = $width, h = $height")
        // Set before launching the cropper, so onActivityResult finds the same output path.
        cropResultPath = getCropResultPath(videoPath)
        Axis.getService(IMediaPicker::class.java)
            ?.startVideoCropperForResult(
                this@ProEditResultActivity,
                videoPath, cropResultPath,
                VIDEO_MIN_DURATION, VIDEO_MAX_DURATION,
                width, height, 0,
                3, MEDIA_VIDEO_CROP_REQUEST_CODE
            )
    }

    private fun showPostProgress() {
        // One dialog is created lazily and reused across posts; touching outside does not close
        // it.
        if (mPostProgressDialog == null) {
            mPostProgressDialog = CommonProgressDialog(this)
            mPostProgressDialog?.setCanceledOnTouchOutside(false)
        }
        mPostProgressDialog?.setMessage("Posting")
        // Cancelling the dialog also cancels the view model's upload call, so no later result
        // updates the screen for that post.
        mPostProgressDialog?.setOnCancelListener { dialog ->
            dismissPostProgressDialog()
            ToastUtil.showInfo("canceled~")
            viewModel.cancelPost()
        }
        if (mPostProgressDialog != null && !mPostProgressDialog!!.isShowing) {
            mPostProgressDialog?.show()
        }
    }

    private fun onUpdatePostProgressDialog(progress: Int) {
        // Late progress after a cancel, a dismiss or destroy is dropped.
        if (mPostProgressDialog == null || !mPostProgressDialog!!.isShowing || isDestroyed) {
            return
        }
        mPostProgressDialog?.setProgress(progress)
    }

    private fun saveToDICM() {
        // Without storage permission nothing is saved, and hasSaved stays false.
        if (!PermissionHelper.hasStoragePermission(
                this@ProEditResultActivity,
                REQUEST_CODE_SD
            )
        ) {
            return
        }
        // Below Android 10 the effect video is copied into the result_video cache dir under
        // BasicConfig's file name, then media-scanned. On Android 10 and above it is inserted into
        // MediaStore from its original path.
        if (MediaStoreHelper.isBelowAndroidTen()) {
            val bgmdir: File? =
                AppCacheFileUtil.getCacheDir("result_video")
            val path: String? = postParam?.effectResultVideoPath
            if (path != null && File(path).exists()) {
                if (bgmdir == null || !bgmdir.exists()) {
                    dicmSaveFail()
                } else {
                    // Prevents a second copy if saveToDICM runs again.
                    if (hasSaved) {
                        return
                    }
                    val saveFileName = BasicConfig.getVideoFilenName()
                    val saveFilePathFile = File(bgmdir, saveFileName)
                    val saveFilePaty = saveFilePathFile.absolutePath
                    try {
                        // saveFilePath is recorded only when copyFile reports success. On
                        // IOException, hasSaved is reset and a fail toast is shown.
                        hasSaved = FileHelper.copyFile(path, saveFilePaty)
                        if (hasSaved) {
                            val applicationContext: Context =
                                RuntimeContext.getApplicationContext()
                            ImageEffectService.scanFile(
                                applicationContext,
                                saveFilePathFile
                            )
                            saveFilePath = saveFilePaty
                        }
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e1)
                        hasSaved = false
                        dicmSaveFail()
                    }
                }
            } else {
                dicmSaveFail()
            }
        } else {
            // On Android 10 and above saveFilePath points at the original effect video, so the
            // wallpaper crop reads that file.
            saveFilePath = postParam?.effectResultVideoPath
            if (!MediaStoreHelper.isFileExists(saveFilePath)) {
                dicmSaveFail()
            } else {
                if (hasSaved) {
                    return
                }
                if (TextUtils.isEmpty(saveFilePath)) {
                    return
                }
                // hasSaved is set before the MediaStore insert, and the insert's result is not
                // checked.
                hasSaved = true
                MediaStoreHelper.saveToMediaStore(
                    saveFilePath,
                    File(saveFilePath!!).name,
                    "result_image"
                )
            }
        }
    }
}

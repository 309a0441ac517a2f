/*
 * Turns one WhatsApp share button in the video preview into an animated SVGA control and carries a
 * click through to sharing: a check that WhatsApp is installed, statistics events, a download
 * watched through the activity-scoped VideoShareBottomViewModel, and then a share of the local
 * file. bindShareView wires each newly shown moment, and it reuses one decoded drawable across
 * binds. The click handler sets download state 8 and starts the DownloadingDialog.
 * observeDownloads, registered at construction, drives the progress dialog from the LiveData and
 * shares only when the download completes while that state is still 8. Moment ids that were
 * clicked are kept so their animation does not restart.
 */
package com.ai.fly.video.preview

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.ai.fly.base.service.CommonService
import com.ai.fly.base.statistic.FileUtil
import com.ai.fly.base.statistic.StatisticReporter
import com.ai.fly.base.widget.CommonProgressDialog
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.video.R
import com.ai.fly.video.preview.guide.SvgaGuideLoader.DrawableCallback
import com.ai.fly.video.share.VideoShareBottomViewModel
import com.dralavo.commonutil.util.DimensionUtil
import com.dralavo.commonutil.util.AppUtils
import com.dralavo.commonutil.util.ToastUtil
import com.dralavo.log.Logger
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import download.DownloadingDialog
import bireport.BiReporter
import java.io.File
import tv.athena.core.axis.Axis

class WhatsappShareDialogController(
    private val activity: FragmentActivity,
) {
    /**
     * Created lazily by showProgress and reused for every later download.
     */
    private var progressDialog: CommonProgressDialog? = null
    /**
     * Last enterFrom passed to bindShareView, passed on to shareLocalVideo when a download
     * completes.
     */
    private var sourceFrom: String? = null
    private var shareSvgaView: SVGAImageView? = null
    /**
     * Decoded once from assets and then shared by every bound view, so later binds skip parsing.
     */
    private var svgaDrawable: SVGADrawable? = null
    private val svgaPath = "video_whatsapp_share.svga"
    /**
     * Checked only once in init, so an install made while this controller lives is not seen.
     */
    private var isWhatsappInstalled = true
    /**
     * Ids of moments whose button was clicked, and startShareAnimation stops rather than starts
     * for them.
     */
    private val sharedMomentIds = HashSet<Long>()

    /**
     * Scoped to the activity, so every component that asks the activity for this ViewModel shares
     * its moment and download state.
     */
    private var viewModel: VideoShareBottomViewModel = ViewModelProviders.of(activity).get(VideoShareBottomViewModel::class.java)
    private var svgaParser: SVGAParser? = SVGAParser(activity)

    init {
        checkWhatsappInstalled()
        observeDownloads()
    }

    private fun checkWhatsappInstalled(){
        isWhatsappInstalled = AppUtils.isAppInstalled("com.whatsapp", 0)
    }

    fun hideProgress() {
        dismissProgress()
    }

    /**
     * A failing dismiss (for example when the window has gone) is swallowed, so callers can
     * dismiss at any time.
     */
    private fun dismissProgress() {
        progressDialog?.let {
            if (it.isShowing) {
                try {
                    progressDialog?.dismiss()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * The LiveData is observed with the activity as owner, so updates stop when the activity is
     * destroyed.
     */
    private fun observeDownloads() {
        DownloadingDialog.attach(activity)
        viewModel.downloadStateLiveData().observe(activity) {
            if (it == null) return@observe
            when (it.status) {
                // Progress arrives as a fraction and is scaled to percent, so 0.42 becomes 42.
                1 -> updateProgress((it.progress * 100).toInt())
                3 -> showProgress()
                0 -> {
                    dismissProgress()
                    val path = it.path ?: return@observe
                    // Shares only when the state is still the 8 that the click handler set, and
                    // only if the downloaded file exists.
                    if (viewModel.currentDownloadState() == 8) {
                        if (File(path).exists()) {
                            viewModel.shareLocalVideo(activity, path, sourceFrom)
                        }
                    }
                }
                2 -> {
                    dismissProgress()
                    // Falls back to a generic retry message when the error has no message.
                    val errorMsg = it.error?.message ?: activity.getString(R.string.str_video_download_fail_please_retry)
                    ToastUtil.showToast(errorMsg)
                }
            }
        }
    }

    /**
     * Ignored when the dialog is not showing or the activity is destroyed, so progress that
     * arrives before showProgress is dropped.
     */
    private fun updateProgress(progress: Int) {
        progressDialog?.let {
            if (it.isShowing && !activity.isDestroyed) {
                it.setProgress(progress)
            }
        }
    }

    /**
     * Sends VideoShare with v1 (moment id, non-local only), v2/v4 (mapped source, and category for
     * the category source), v3 and v6. It then sends one second event: VideoLookStatusShare when
     * local, ServerVideoPlayShare when non-local with a moment, and none when non-local without a
     * moment.
     */
    fun reportShare(
        channel: String,
        isLocal: Boolean,
        momentWrap: MomentWrap?,
        enterFrom: String
    ) {
        val args = HashMap<String, String>()
        if (!isLocal) {
            momentWrap?.lMomId?.toString()?.let {
                args["v1"] = it
            }
        }
        // An unknown enterFrom maps to null, which leaves out both v2 and v4.
        mapEnterFrom(enterFrom)?.let {
            args["v2"] = it
            if (enterFrom == "enter_from_category") {
                args["v4"] = ViewModelProviders.of(activity).get(VideoPreviewViewModel::class.java)
                    .currentCategory().toString()
            }
        }

        args["v3"] = if (isLocal) "local" else FileUtil.getStatisticFromStr(momentWrap)
        args["v6"] = channel
        StatisticReporter.getInstance().onEvent(
            "VideoShare", "", args
        )
        var eventId = ""
        if (!isLocal && momentWrap != null) {
            eventId = "ServerVideoPlayShare"
        }

        if (isLocal) {
            eventId = "VideoLookStatusShare"
        }

        if (!TextUtils.isEmpty(eventId)) {
            StatisticReporter.getInstance().onEvent(
                eventId, "", args
            )
        }
    }

    /**
     * When the moment differs from the ViewModel's current one, the previously bound view is
     * stopped and set back to a 44dp width. The new view also gets the static icon until the
     * animation is ready.
     */
    fun bindShareView(shareIv: SVGAImageView?, momentWrap: MomentWrap?, enterFrom: String) {
        if (momentWrap?.lMomId != viewModel.currentMoment()?.lMomId) {
            shareIv?.stopAnimation()
            shareSvgaView?.stopAnimation()
            shareSvgaView?.clearAnimation()
            val params = shareSvgaView?.layoutParams
            params?.width = DimensionUtil.dp2px(44f)
            shareSvgaView?.layoutParams = params
            shareIv?.setImageResource(R.drawable.video_flow_abtest_whatsapp)
        }
        // Set only after the reset above, which has to act on the old view before it is replaced.
        shareSvgaView = shareIv
        sourceFrom = enterFrom
        viewModel.setCurrentMoment(momentWrap)
        shareIv?.apply {
            loops = -1
            val param = layoutParams
            if (svgaDrawable != null) {
                setImageDrawable(svgaDrawable)
                startShareAnimation(this,momentWrap)
            } else {
                // Runs only on the first bind. The layout params captured before loading are put
                // back once the drawable is set.
                loadSvga(this,svgaPath) { drawable ->
                    svgaDrawable = drawable
                    setImageDrawable(drawable)
                    startShareAnimation(this,momentWrap)
                    layoutParams = param
                }
            }
        }

        shareIv?.setOnClickListener {
            // When WhatsApp is missing, the user gets a toast and the dialog, but no events are
            // reported and no download state is set.
            if (!isWhatsappInstalled) {
                ToastUtil.showToast(activity.getString(R.string.str_whatsapp_is_not_installed))
                DownloadingDialog.start(activity)
                return@setOnClickListener
            }

            // The first share of a moment is reported as a server video and recorded with
            // markShared. Later shares are reported as local with no moment. A null moment reports
            // videoId 0, and a missing CommonService gives the string "null" as country.
            if (!viewModel.isSharedLook()) {
                val kv = HashMap<String, String>()
                kv["videoId"] = (momentWrap?.lMomId ?: 0L).toString()
                kv["shareType"] = "whatsapp"
                kv["country"] = Axis.getService(CommonService::class.java)?.country.toString()
                kv["sourceFrom"] = enterFrom
                BiReporter.getInstance().onEvent("VideoPreviewShare", "content", kv);

                viewModel.markShared(momentWrap,"whatsapp")
                reportShare("whatsapp", false, momentWrap, enterFrom)
            } else {
                val kv = HashMap<String, String>()
                kv["videoId"] = (momentWrap?.lMomId ?: 0L).toString()
                kv["shareType"] = "whatsapp"
                kv["country"] = Axis.getService(CommonService::class.java)?.country.toString()
                kv["sourceFrom"] = enterFrom
                BiReporter.getInstance().onEvent("videoLookShare", "content", kv);
                reportShare("whatsapp", true, null, enterFrom)
            }
            // This 8 is the marker that the download observer checks before it shares the file.
            viewModel.setDownloadState(8)

            //点击后不展示动画
            momentWrap?.apply {
                Logger.info("whs add mSharedMomentIdSet.hashCode:${sharedMomentIds.hashCode()}")
                sharedMomentIds.add(lMomId)
            }
            if (shareIv.isAnimating) {
                shareIv.stopAnimation()
            }

            DownloadingDialog.start(activity)
        }
    }

    private fun startShareAnimation(
        shareIv:SVGAImageView?,
        momentWrap: MomentWrap?
    ) {
        Logger.info("whs startAnimation 11 shareIv.hashCode:${shareIv?.hashCode() ?: 0}")
        // A null moment looks up a null id, which is never in the set, so its animation starts.
        if (!sharedMomentIds.contains(momentWrap?.lMomId)) {
            Logger.info("whs startAnimation 22 shareIv.hashCode:${shareIv?.hashCode() ?: 0}")

            shareIv?.startAnimation()
        } else {
            shareIv?.stopAnimation()
        }
    }

    fun stopAnimation() {
        shareSvgaView?.apply {
            stopAnimation()
        }
    }

    /**
     * Does nothing when the view is null or the path is empty. A parse error is ignored, so the
     * static icon stays.
     */
    private fun loadSvga(shareIv: SVGAImageView?, svgaPath: String, callback: DrawableCallback) {
        if (shareIv != null && !TextUtils.isEmpty(svgaPath)) {
            svgaParser!!.decodeFromAssets(svgaPath, object : SVGAParser.ParseCompletion {
                override fun onComplete(videoItem: SVGAVideoEntity) {
                    callback.onDrawableReady(SVGADrawable(videoItem))
                }

                override fun onError() {
                }
            })
        }
    }

    /**
     * Maps an enterFrom value to a report value, for example "enter_from_favor" gives "user" and
     * any value not listed gives null.
     */
    private fun mapEnterFrom(
        sourceFrom: String,
    ): String? {
        return when (sourceFrom) {
            "enter_from_status" -> {
                "status"
            }
            "enter_from_category" -> {
                "mixed"
            }
            "enter_from_popular" -> {
                "video"
            }
            "enter_from_me",
            "enter_from_favor",
            "enter_from_message" -> {
                "user"
            }
            "enter_from_push" -> {
                "push"
            }
            else -> {
                null
            }
        }
    }

    /**
     * The dialog is reused and its progress reset to 0 on each show. Touching outside does not
     * cancel it, but cancelling it resets the ViewModel's progress and cancels generation.
     */
    private fun showProgress() {
        if (progressDialog == null) {
            progressDialog = CommonProgressDialog(activity).apply {
                setCanceledOnTouchOutside(false)
            }
        }
        progressDialog?.apply {
            setMessage(R.string.loading)
            setProgress(0)
            setOnCancelListener {
                dismissProgress()
                ToastUtil.showToastRes(R.string.str_app_cancel_generate)
                viewModel.setDownloadProgress(0)
                viewModel.cancelGenerate()
            }
            if (!isShowing) {
                show()
            }
        }
    }
}

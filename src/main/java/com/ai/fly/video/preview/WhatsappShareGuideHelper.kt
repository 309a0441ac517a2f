/*
 * Gives a WhatsApp share button the same animated SVGA behaviour as the dialog controller, but
 * leaves what a click does to a listener supplied by the caller. bindShareView resets the
 * previously bound view when the ViewModel's current moment changes, reuses one decoded drawable,
 * and records clicked moment ids so those buttons stay still. setClickListener can be called
 * before or after binding, because the listener is read only when a click happens.
 */
package com.ai.fly.video.preview

import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.video.R
import com.ai.fly.video.preview.guide.SvgaGuideLoader.DrawableCallback
import com.ai.fly.video.share.VideoShareBottomViewModel
import com.dralavo.commonutil.util.DimensionUtil
import com.dralavo.log.Logger
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity

class WhatsappShareGuideHelper(
    activity: FragmentActivity
) {
    private var svgaView: SVGAImageView? = null
    private var drawable: SVGADrawable? = null
    /**
     * Read at click time, so if it is not set a click only stops the animation and records the
     * moment.
     */
    private var clickListener: View.OnClickListener? = null
    private val svgaPath = "video_whatsapp_share.svga"
    /**
     * Ids of moments clicked through this helper only, separate from the dialog controller's own
     * set.
     */
    private val sharedMomentIds = HashSet<Long>()

    private var viewModel: VideoShareBottomViewModel = ViewModelProviders.of(activity).get(VideoShareBottomViewModel::class.java)
    private var svgaParser: SVGAParser? = SVGAParser(activity)

    fun setClickListener(listener: View.OnClickListener) {
        this.clickListener = listener
    }

    fun bindShareView(shareIv: SVGAImageView?, momentWrap: MomentWrap?, enterFrom: String) {
        // Compares against the moment stored in the shared activity ViewModel, which the dialog
        // controller also sets.
        if (momentWrap?.lMomId != viewModel.currentMoment()?.lMomId) {
            shareIv?.stopAnimation()
            svgaView?.stopAnimation()
            svgaView?.clearAnimation()
            val params = svgaView?.layoutParams
            params?.width = DimensionUtil.dp2px(44f)
            svgaView?.layoutParams = params
            shareIv?.setImageResource(R.drawable.video_flow_abtest_whatsapp)
        }
        svgaView = shareIv
        viewModel.setCurrentMoment(momentWrap)
        shareIv?.apply {
            loops = -1
            val param = layoutParams
            if (this@WhatsappShareGuideHelper.drawable != null) {
                setImageDrawable(this@WhatsappShareGuideHelper.drawable)
                startShareAnimation(this,momentWrap)
            } else {
                // Runs only until the first decode succeeds, and puts back the layout params
                // captured before loading.
                loadSvga(this,svgaPath) { drawable ->
                    this@WhatsappShareGuideHelper.drawable = drawable
                    setImageDrawable(drawable)
                    startShareAnimation(this,momentWrap)
                    layoutParams = param
                }
            }
        }

        shareIv?.setOnClickListener {
            if (shareIv.isAnimating) {
                shareIv.stopAnimation()
            }

            //点击后不展示动画
            momentWrap?.apply {
                Logger.info("whs add mSharedMomentIdSet.hashCode:${sharedMomentIds.hashCode()}")
                sharedMomentIds.add(lMomId)
            }
            // Called after the moment is recorded, so the listener sees the animation already
            // stopped.
            clickListener?.onClick(shareIv)
        }
    }

    /**
     * Public here, so callers can restart the animation, and it still keeps clicked moments still.
     */
    fun startShareAnimation(
        shareIv:SVGAImageView?,
        momentWrap: MomentWrap?
    ) {
        Logger.info("whs startAnimation 11 shareIv.hashCode:${shareIv?.hashCode() ?: 0}")
        if (!sharedMomentIds.contains(momentWrap?.lMomId)) {
            Logger.info("whs startAnimation 22 shareIv.hashCode:${shareIv?.hashCode() ?: 0}")

            shareIv?.startAnimation()
        } else {
            shareIv?.stopAnimation()
        }
    }

    fun stopAnimation() {
        svgaView?.apply {
            stopAnimation()
        }
    }

    /**
     * Does nothing when the view is null or the path is empty. A failed decode leaves the static
     * icon and no drawable cached, so the next bind tries again.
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
}

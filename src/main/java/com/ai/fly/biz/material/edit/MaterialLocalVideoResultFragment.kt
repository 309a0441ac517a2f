/*
 * newInstance puts the video path in the arguments and filePath reads it back. initView plays the
 * video in a looping VideoView that pauses, resumes and is released with the fragment. Instagram
 * goes through the view model's watermarked copy, whose status initListener follows. The same path
 * can be set as a live wallpaper.
 */
package com.ai.fly.biz.material.edit

import android.os.Bundle
import android.widget.VideoView
import androidx.lifecycle.ViewModelProvider
import com.ai.fly.R
import com.ai.fly.share.ShareHelper
import com.ai.wallpaper.WallpaperService
import com.bi.basesdk.pojo.MaterialItem
import com.dralavo.commonutil.util.ToastUtil
import tv.athena.core.axis.Axis

/** The result screen's header for a made or recorded video: plays it and shares it. */
class MaterialLocalVideoResultFragment : MaterialFileResultFragment() {

    companion object {
        @JvmStatic
        fun newInstance(materialItem: MaterialItem?, videoPath: String?): MaterialLocalVideoResultFragment =
            MaterialLocalVideoResultFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("material_item", materialItem)
                    putString("video_path", videoPath)
                }
            }
    }

    override val filePath: String? get() = arguments?.getString("video_path")

    override val mimeType = "video/*"

    /**
     * Lazy and scoped to this fragment; it is first created when initListener observes
     * shareInsStatus.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(MaterialLocalVideoResultViewModel::class.java) }
    private var videoView: VideoView? = null

    override fun getRootLayoutId(): Int = R.layout.material_local_video_result_fragment

    override fun initView(savedInstanceState: Bundle?) {
        // Null when the layout has no result_video, and every later call uses videoView?., so they
        // then do nothing.
        videoView = findViewById<VideoView>(R.id.result_video)?.apply {
            setOnPreparedListener { it.isLooping = true }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            setOnErrorListener { _, _, _ -> true }
            setVideoPath(filePath)
            start()
        }
    }

    /**
     * status 1 shows msg as loading text, 0 means msg is the copy's path to share, and any other
     * status toasts msg.
     */
    override fun initListener() {
        // The watermarked copy for Instagram: loading while it is made, then shared.
        viewModel.shareInsStatus.observe(viewLifecycleOwner) { state ->
            when (state.status) {
                1 -> showLoadingView(state.msg)
                0 -> {
                    hideLoadingView()
                    share(state.msg, ShareHelper.PKG_INSTAGRAM)
                }
                else -> {
                    hideLoadingView()
                    ToastUtil.showToast(state.msg)
                }
            }
        }
    }

    /** Instagram gets the watermarked copy (made through the view model, then shared). */
    override fun shareToInstagram(): Boolean {
        if (checkInstagram()) return true
        // A null path sends nothing yet still returns false, so it is not a gray share.
        filePath?.let { viewModel.shareToInstagram(it) }
        return false
    }

    override fun setLiveWallpaper() {
        val path = filePath ?: return
        // Does nothing when the wallpaper service is not registered.
        Axis.getService(WallpaperService::class.java)?.setVideoWallpaper(requireContext(), path, 0f)
    }

    override fun onPause() {
        super.onPause()
        videoView?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoView?.start()
    }

    override fun onDestroyView() {
        videoView?.stopPlayback()
        // Drops the reference so the fragment no longer holds the destroyed view.
        videoView = null
        super.onDestroyView()
    }
}

/*
 * onCreateView builds the layout in code: a full-size cover loaded by Glide with a placeholder,
 * then, unless the option asks for the image only, a VideoView on top. The playlist is
 * preview_videos, or video_url alone when that list is empty. Each completion calls playNext,
 * which steps index round the list, and playback pauses, resumes and is released with the
 * fragment.
 */
package com.ai.fly.biz.material.edit

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.ai.fly.R
import com.bumptech.glide.Glide
import java.io.Serializable

/**
 * A material's preview before its package is ready: the cover image, and over it the preview
 * video(s) playing in turn, round and round. Picture materials show only the image.
 */
class MaterialPreviewFragment : Fragment() {

    /**
     * Serializable because it travels in the arguments; newInstance stores a default Option when
     * given null, so the cast in onCreateView finds one.
     */
    class Option : Serializable {
        var justForImagePreview: Boolean = false

        /** Shown on the result page rather than in the editor. */
        var resultPage: Boolean = false
    }

    companion object {
        @JvmStatic
        fun newInstance(videoUrl: String?, imgUrl: String?, option: Option?, previewVideos: List<String>?): MaterialPreviewFragment {
            return MaterialPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString("video_url", videoUrl)
                    putString("img_url", imgUrl)
                    putSerializable("option", option ?: Option())
                    putStringArrayList("preview_videos", previewVideos?.let { ArrayList(it) })
                }
            }
        }
    }

    private var videoView: VideoView? = null
    private var videos: List<String> = emptyList()
    private var index = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val root = FrameLayout(requireContext())
        val cover = ImageView(requireContext()).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(cover, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        Glide.with(this).load(args.getString("img_url")).placeholder(R.drawable.default_pic_material_library).into(cover)

        val option = args.getSerializable("option") as Option
        val videoUrl = args.getString("video_url")
        // Example: preview_videos [a, b, c] with video_url b plays b, c, a, b and so on. A missing
        // or empty list with video_url v plays v alone. No list and no url leave videos empty, so
        // no VideoView is made.
        videos = (args.getStringArrayList("preview_videos") ?: emptyList<String>()).ifEmpty { listOfNotNull(videoUrl) }
        // indexOf gives -1 when video_url is not in the list, and maxOf then starts at the first
        // video.
        index = maxOf(0, videos.indexOf(videoUrl))
        if (!option.justForImagePreview && videos.isNotEmpty()) {
            videoView = VideoView(requireContext()).apply {
                // Starts every clip once it is prepared, including each one set by playNext.
                setOnPreparedListener { it.start() }
                setOnCompletionListener { playNext() }
                setOnErrorListener { _, _, _ -> true }
            }
            root.addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            videoView?.setVideoURI(Uri.parse(videos[index]))
        }
        return root
    }

    /**
     * Reached only from the completion listener, which exists only when videos is non-empty, so
     * the modulo never divides by zero.
     */
    private fun playNext() {
        index = (index + 1) % videos.size
        videoView?.setVideoURI(Uri.parse(videos[index]))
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
        videoView = null
        super.onDestroyView()
    }
}

/*
 * A clip picker. A SeekBar sets the start in whole seconds, a label shows the start and end, and
 * done reports the start in milliseconds plus a loop count. The song and clip length live in the
 * arguments.
 */
package com.bi.musicstore.music.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bi.musicstore.R
import com.bi.musicstore.music.MusicItem
import java.util.Locale

/**
 * The clip dialog: the user slides the start of a [clipDurationS]-second clip over the song and
 * confirms. A song shorter than the clip is played several times to fill it.
 */
class MusicClipComponent : DialogFragment() {

    // Kept in the arguments, so a dialog the system recreates (e.g. on rotation) still has them.
    private val musicItem get() = requireArguments().getSerializable(ARG_MUSIC_ITEM) as MusicItem
    private val clipDurationS get() = requireArguments().getInt(ARG_CLIP_DURATION_S)
    /**
     * Falls back to the parent fragment's listener, because a recreated dialog loses the one
     * newInstance set.
     */
    private var listener: OnMusicActionListener? = null
        get() = field ?: (parentFragment as? MusicLocalFragment)?.mOnMusicActionListener
    private var startS = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.music_store_clip_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.clip_music_name).text = musicItem.name
        val range = view.findViewById<TextView>(R.id.clip_range)
        val seekBar = view.findViewById<SeekBar>(R.id.clip_seek_bar)
        // One step is one second. A 200 s song with a 15 s clip gives max 185, while a song
        // shorter than the clip gives 0, so it can only start at 0.
        seekBar.max = maxOf(0, musicItem.duration - clipDurationS)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                startS = progress
                range.text = rangeText()
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        range.text = rangeText()
        view.findViewById<View>(R.id.clip_done).setOnClickListener {
            // This is ceiling division: a 6 s song under a 15 s clip needs (15 + 5) / 6 = 3 plays.
            // A zero duration falls outside the range, which avoids dividing by zero and gives 1.
            val loopCount = if (musicItem.duration in 1 until clipDurationS) {
                (clipDurationS + musicItem.duration - 1) / musicItem.duration
            } else 1
            listener?.onMusicActionDone(musicItem, startS * 1000, loopCount)
            dismiss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back or an outside tap reports a close. dismiss() after done does not cancel, so done
        // never reaches this.
        listener?.onMusicActionClose(musicItem, 0)
    }

    private fun rangeText(): String {
        // A 6 s song with a 15 s clip shows 0:00 - 0:15 because it loops to fill the clip. Start
        // 65 with a 15 s clip shows 1:05 - 1:20.
        val end = minOf(startS + clipDurationS, maxOf(musicItem.duration, clipDurationS))
        return String.format(Locale.US, "%d:%02d - %d:%02d", startS / 60, startS % 60, end / 60, end % 60)
    }

    companion object {
        @JvmStatic
        fun newInstance(musicItem: MusicItem, clipDurationS: Int, listener: OnMusicActionListener): MusicClipComponent =
            MusicClipComponent().also {
                it.arguments = Bundle().apply {
                    putSerializable(ARG_MUSIC_ITEM, musicItem)
                    putInt(ARG_CLIP_DURATION_S, clipDurationS)
                }
                it.listener = listener
            }

        private const val ARG_MUSIC_ITEM = "music_item"
        private const val ARG_CLIP_DURATION_S = "clip_duration_s"
    }
}

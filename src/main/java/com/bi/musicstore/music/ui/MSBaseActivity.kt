/*
 * Hosts the local music list and returns the picked song to its caller. startForResult passes an
 * MSLaunchOption, and onCreate stores it as the global MSServices.launchOption, where it stays
 * until replaced. returnResult optionally cuts a clip with MusicClipper and finishes with
 * RESULT_OK.
 */
package com.bi.musicstore.music.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bi.musicstore.music.MSLaunchOption
import com.bi.musicstore.music.MSServices
import com.bi.musicstore.music.MusicItem
import com.bi.musicstore.music.utils.MusicClipper
import java.io.File

/**
 * The music store screen: the local music list. A song clipped there is sent back to the screen
 * that started it (see [returnResult] for the extras).
 */
open class MSBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (intent.getSerializableExtra(EXTRA_LAUNCH_OPTION) as? MSLaunchOption)?.let { MSServices.launchOption = it }
        // Only a fresh start adds the fragment. After recreation the fragment manager restores the
        // existing one, and adding it again would stack a second list.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MusicLocalFragment.newInstance())
                .commit()
        }
    }

    /**
     * Ends the screen with the song and its clip (start [loopPos] ms, played [loopCount] times), cut
     * into the cache when the song's format allows.
     */
    fun returnResult(musicItem: MusicItem, loopPos: Int, loopCount: Int) {
        // The same cache name is used on every call, and only the extension follows the source, so
        // song.mp3 gives music_store_clip.mp3. A song with no path yields no clip.
        val clip = musicItem.musicPath?.let { path ->
            File(cacheDir, "music_store_clip." + File(path).extension).takeIf {
                // The clip length is clipDurationS × 1000 as a Long, so 15 s gives 15000 ms.
                // takeIf keeps the file only when clip reports success; otherwise the clip path
                // extra is null.
                MusicClipper.clip(File(path), loopPos.toLong(), MSServices.launchOption.clipDurationS * 1000L, loopCount, it)
            }
        }
        val data = Intent()
            .putExtra(RESULT_MUSIC_ID, musicItem.id)
            .putExtra(RESULT_MUSIC_NAME, musicItem.name)
            .putExtra(RESULT_MUSIC_PATH, musicItem.musicPath)
            .putExtra(RESULT_CLIP_START_MS, loopPos)
            .putExtra(RESULT_LOOP_COUNT, loopCount)
            .putExtra(RESULT_CLIP_PATH, clip?.absolutePath)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val EXTRA_LAUNCH_OPTION = "music_store_launch_option"
        const val RESULT_MUSIC_ID = "music_store_music_id"
        const val RESULT_MUSIC_NAME = "music_store_music_name"
        const val RESULT_MUSIC_PATH = "music_store_music_path"
        const val RESULT_CLIP_START_MS = "music_store_clip_start_ms"
        const val RESULT_LOOP_COUNT = "music_store_loop_count"
        const val RESULT_CLIP_PATH = "music_store_clip_path"

        @JvmStatic
        fun startForResult(host: Fragment, option: MSLaunchOption, requestCode: Int) {
            val intent = Intent(host.requireContext(), MSBaseActivity::class.java)
                .putExtra(EXTRA_LAUNCH_OPTION, option)
            // The deprecated result API is called on the host fragment, so that fragment's
            // onActivityResult receives requestCode.
            @Suppress("DEPRECATION")
            host.startActivityForResult(intent, requestCode)
        }
    }
}

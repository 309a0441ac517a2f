/*
 * Shared test helpers for the input components. PickedFiles is a media picker whose launches do
 * nothing and whose image results are a fixed file list. ChainResult is the input callback the
 * tests read and await. hostFragment gives a fragment attached to a resumed activity, which the
 * components need before their pick handling runs. recordInTurn and idleUntil drive the recorder
 * screen by pressing record once per slot and stepping the main looper clock until each slot is
 * done.
 */
package com.yy.bi.videoeditor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.yy.bi.videoeditor.component.BaseInputComponent
import com.yy.bi.videoeditor.component.BaseInputHandler
import com.yy.bi.videoeditor.component.InputCallback
import com.yy.bi.videoeditor.mediapicker.IMediaPicker
import com.yy.bi.videoeditor.mediapicker.UriResource
import com.yy.bi.videoeditor.record.EffectRecordActivity
import com.yy.bi.videoeditor.record.ui.EffectRecordButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The picker screen's answer in tests: the files the user picked. */
class PickedFiles(private val files: List<File>) : IMediaPicker {
    /**
     * Every start method is a no-op: the tests call onPickResult themselves instead of waiting for
     * a picker screen.
     */
    override fun justSingleMediaPickerForResult(host: Fragment, requestCode: Int, extensions: Array<String>, maxLength: Int) {}
    /**
     * Ignores the request code, result code and data, and returns one UriResource per file with
     * its file URI and byte length.
     */
    override fun parseImageResults(requestCode: Int, resultCode: Int, data: Intent?) =
        files.map { UriResource(Uri.fromFile(it), it.length(), 1) }
    override fun startVideoCropperForResult(host: Fragment, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
                                            width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int) {}
    override fun startVideoCropperForResult(host: android.app.Activity, inputPath: String, outputPath: String?, minLength: Long, maxLength: Long,
                                            width: Int, height: Int, startTime: Int, aspectRatioType: Int, requestCode: Int) {}
    /**
     * Video crop and music results are always null here.
     */
    override fun parseVideoCropResult(requestCode: Int, resultCode: Int, data: Intent?) = null
    override fun startImagePickerForResult(host: Fragment, type: Int, requestCode: Int, multi: Boolean, tipsUrl: String?,
                                           thirdAvatar: Boolean, faceFlags: List<Boolean>) {}
    override fun startImagePickerForResult(host: Fragment, type: Int, mediaType: Int, tipsUrl: String?, requestCode: Int, faceFlags: List<Boolean>) {}
    override fun startMediaPickerForResult(host: Fragment, maxLength: Int, selectMax: Int, extensions: Array<String>, type: Int, requestCode: Int,
                                           multi: Boolean, mustAll: Boolean, min: Int, max: Int, selected: ArrayList<String>,
                                           cropOptions: ArrayList<com.yy.bi.videoeditor.mediapicker.MediaCropOption>?) {}
    override fun startImagePickerForResult(host: Fragment, type: Int, requestCode: Int, multi: Boolean, mustAll: Boolean, min: Int, max: Int,
                                           selected: ArrayList<String>, cropOptions: ArrayList<com.yy.bi.videoeditor.mediapicker.MediaCropOption>?,
                                           faceFlags: List<Boolean>) {}
    override fun startMusicPickerForResult(host: Fragment, maxLength: Long, extensions: Array<String>, requestCode: Int) {}
    override fun parseMusicResult(requestCode: Int, resultCode: Int, data: Intent?) = null
}

/** Records how an input's handler chain ended. */
class ChainResult : InputCallback {
    /**
     * Volatile so that await's loop on the test thread sees writes made by whichever thread runs
     * the callback.
     */
    @Volatile var completed = false
    @Volatile var error: VideoEditException? = null
    override fun onStart() {}
    /**
     * Holds the success flag itself, so a completion with success false leaves completed false.
     */
    override fun onComplete(component: BaseInputComponent<*>?, handler: BaseInputHandler<*>?, success: Boolean) { completed = success }
    /**
     * A stored error also stops await.
     */
    override fun onFail(component: BaseInputComponent<*>?, error: VideoEditException?) { this.error = error }
    override fun onProgress(percent: Int) {}
    override fun isCanceled() = false
    override fun onCancel() {}

    /** Runs the main looper until the chain ends or 20 s pass. */
    fun await() {
        // The deadline is 20 seconds. On timeout, await returns without failing, and the test's
        // own assertions then fail.
        val deadline = System.currentTimeMillis() + 20000
        while (!completed && error == null && System.currentTimeMillis() < deadline) {
            // idle() runs only the tasks due now. The sleep gives background work time to post its
            // callback.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/** A fragment attached to a started activity, to host input components. */
fun hostFragment(): Fragment {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    // commitNow attaches the fragment before returning, so requireActivity and requireContext work
    // at once.
    return Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow() }
}

/** Runs the recorder screen the intent opens, presses record once per slot, returns its result. */
fun recordInTurn(intent: Intent, slots: Int): Intent {
    val activity = Robolectric.buildActivity(EffectRecordActivity::class.java, intent).setup().get()
    repeat(slots) {
        // Waits until the button exists and is neither recording nor finished, so each click
        // starts a new recording.
        idleUntil { activity.findViewById<EffectRecordButton?>(R.id.effect_record_button)?.let { !it.recording && !it.recordFinish } == true }
        activity.findViewById<EffectRecordButton>(R.id.effect_record_button).performClick()
        // The slot index before the click. The next wait ends when it moves on, or when the last
        // slot finishes the activity.
        val index = activity.mViewModel.index
        idleUntil { activity.isFinishing || activity.mViewModel.index > index }
    }
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    return shadowOf(activity).resultIntent
}

/**
 * Unlike ChainResult.await, this advances the looper clock by 20 ms each round, so delayed tasks
 * run too. It gives up after 10 seconds.
 */
private fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

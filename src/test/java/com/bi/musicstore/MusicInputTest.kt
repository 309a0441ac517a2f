/*
 * Drives the local music screen and the editor's music input end to end on Robolectric, with
 * device songs served from an in-memory audio table. A test registers AudioProvider under the
 * MediaStore authority and inserts songs through the content resolver. It then opens the music
 * screen, either from the editor's music input or directly with a launch option. The main test
 * goes from the input, through the list and the clip dialog, back to the input, and checks the
 * template files written. The other tests check that the clip dialog survives activity recreation
 * and that the list shows its empty text when no song is long enough.
 */
package com.bi.musicstore

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ai.material.videoeditor3.ui.UserInputFragment
import com.ai.material.videoeditor3.ui.callback.ModificationListener
import com.ai.material.videoeditor3.ui.collector.ModificationCollector
import com.ai.material.videoeditor3.ui.component.InputMusicComponent
import com.bi.musicstore.music.MSLaunchOption
import com.bi.musicstore.music.ui.MSBaseActivity
import com.bi.musicstore.music.ui.vm.MusicLocalViewModel
import com.bi.musicstore.music.utils.MusicStoreUtils
import com.dralavo.widget.MultiStatusView
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusicInputTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Each test's clock starts anew, so the last test's clip tap would make its first one a fast repeat. */
    @After
    fun tearDown() = MusicStoreUtils::class.java.getDeclaredField("lastClickTime").run { isAccessible = true; setLong(null, -1_000_000L) }

    /** The device's MediaStore audio table. */
    class AudioProvider : ContentProvider() {
        /**
         * Created in onCreate; SQLiteDatabase.create(null) opens a database that lives only in
         * memory, so each registration starts empty.
         */
        private lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            // The column names match MediaStore's TITLE, DATA and DURATION constants (title,
            // _data, duration), so addSong's values land in them and queries by those names work.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, duration INTEGER)")
            return true
        }

        /**
         * The URI is ignored; projection, selection, arguments and sort order go straight to the
         * single table, with no grouping.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            db.query("audio", projection, selection, args, null, null, sort)

        /**
         * Returns the new row id appended to the URI; SQLiteDatabase.insert gives -1 when the row
         * is not stored.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("audio", null, values))
        override fun getType(uri: Uri): String? = null
        /**
         * delete and update change nothing and report zero rows.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Inserts through the app's content resolver, which reaches AudioProvider only after
     * setupContentProvider has registered it, so every caller registers the provider first.
     */
    private fun addSong(title: String, file: File, durationMs: Long) {
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.TITLE, title)
            put(MediaStore.Audio.Media.DATA, file.absolutePath)
            put(MediaStore.Audio.Media.DURATION, durationMs)
        })
    }

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted work and
     * LiveData updates run, then asserts the condition once more.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assert(condition())
    }

    @Test
    fun aSongPickedFromTheLocalListIsClippedIntoTheTemplateWithItsBeats() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // Setup order matters here: the permission and the provider come before the first addSong.
        Robolectric.setupContentProvider(AudioProvider::class.java, MediaStore.AUTHORITY)
        // 766 MP3 frames (MPEG-1 layer III, 128 kbps, 44.1 kHz: 417 bytes, 26.122 ms each): 20 s
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte() }
        val song = File(tmp.root, "long.mp3").apply { outputStream().use { out -> repeat(766) { out.write(frame) } } }
        addSong("Long song", song, 20000)
        // The short file holds a single frame and is listed with a 3000 ms duration, below the
        // 10000 ms slot length set below.
        addSong("Short song", File(tmp.root, "short.mp3").apply { writeBytes(frame) }, 3000)

        val resDir = tmp.newFolder("template")
        File(resDir, "bgm.mp3").writeText("template music")
        File(resDir, "bgm.lrc").writeText("template lyric")
        val bean = InputBean().apply {
            // maxLength 10000 ms is the clip length the test expects throughout: the single 20 s
            // song listed, the size of the written clip, and trimEndTimeMs. segmentRelativePath
            // names beats.json, the file read at the end.
            type = "music"; id = "m1"; title = "Music"; path = "bgm.mp3"; maxLength = 10000
            autoSegmenting = true; segmentRelativePath = "beats.json"
        }
        // Any MediaMetadataRetriever given this path in the template folder reports a 10000 ms
        // duration; the file name ends with the bean's id, m1.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(File(resDir, "music_wtp_music_m1.wav").absolutePath),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "10000"
        )

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val inputs = UserInputFragment()
        // commitNow attaches the fragment at once. The input list, video bean and resource path
        // are all set before init, which is expected to build exactly one component, a music one.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, inputs).commitNow()
        inputs.setInputList(listOf(bean))
        inputs.setVideoInputBean(VideoInputBean())
        inputs.setInputResourcePath(resDir.absolutePath)
        var changes: ModificationCollector? = null
        inputs.setOnUIChangedListener(object : ModificationListener {
            override fun preChanged() {}
            override fun onChanged(modificationCollector: ModificationCollector) { changes = modificationCollector }
            override fun onCancel() {}
        })
        inputs.init()
        val component = inputs.mInputComponentList.single() as InputMusicComponent

        // The music input opens the local music screen: only the song long enough for the slot
        component.getRootView().performClick()
        // Robolectric does not launch the started activity, so the request's intent is used to
        // build the music screen by hand.
        val started = shadowOf(activity).nextStartedActivityForResult
        val store = Robolectric.buildActivity(MSBaseActivity::class.java, started.intent).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.recyclerView)
        // Songs load asynchronously, so the test waits until the first row's name view has been
        // bound.
        waitFor { list.findViewById<TextView>(R.id.music_name) != null }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Long song", list.findViewById<TextView>(R.id.music_name).text.toString())

        // Clip it from 5 s
        list.findViewById<android.view.View>(R.id.music_clip).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The clip dialog lives in the child fragment manager of the screen's single fragment,
        // under the tag MusicClipComponent.
        val clipDialog = store.supportFragmentManager.fragments.single().childFragmentManager
            .findFragmentByTag("MusicClipComponent") as DialogFragment
        // Seek bar progress 5 becomes a 5000 ms clip start, as the clipStartTime assertion below
        // shows.
        clipDialog.requireView().findViewById<SeekBar>(R.id.clip_seek_bar).progress = 5
        clipDialog.requireView().findViewById<android.view.View>(R.id.clip_done).performClick()
        // Hands the music screen's result code and intent back to the host activity as the answer
        // to the original request. This is what leads to the change callback that waitFor then
        // awaits.
        shadowOf(activity).receiveResult(started.intent, shadowOf(store).resultCode, shadowOf(store).resultIntent)
        waitFor { changes != null }

        assertEquals("Long song", component.getRootView().findViewById<TextView>(com.ai.material.videoeditor3.R.id.title_tv).text.toString())
        assertEquals(5000L, component.musicBean!!.clipStartTime)
        // The slot's music is the 10 s clip: the frames starting from 5 s to 15 s
        assertEquals(383 * 417L, File(resDir, "bgm.mp3").length())
        assertEquals(10000L, changes!!.getModifications().single { it.dstPath.endsWith("bgm.mp3") }.trimEndTimeMs)
        // The local song has no lyric, so the template's lyric is emptied
        assertEquals("[]", File(resDir, "bgm.lrc").readText())
        // beats.json must hold a segments array; the test checks its count and the value of its
        // second entry.
        val beats = JSONObject(File(resDir, "beats.json").readText()).getJSONArray("segments")
        assertEquals(20, beats.length())
        assertEquals(0.5, beats.getDouble(1), 0.0)
        // takeIf yields null unless the backup's text is the original lyric, so assertNotNull
        // checks both that bgm.lrc.bak exists and what it holds.
        assertNotNull(File(resDir, "bgm.lrc.bak").takeIf { it.readText() == "template lyric" })
    }

    /** The local music screen opened with [option] on a device whose one song is [title], [durationMs] long. */
    private fun openStoreWithOneSong(title: String, durationMs: Long, option: MSLaunchOption): ActivityController<MSBaseActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(AudioProvider::class.java, MediaStore.AUTHORITY)
        addSong(title, File(tmp.root, "song.mp3").apply { writeText("song") }, durationMs)
        // The launch option travels as an extra, and setup() takes the screen through create,
        // start, resume and visible.
        val intent = Intent(RuntimeEnvironment.getApplication(), MSBaseActivity::class.java)
            .putExtra(MSBaseActivity.EXTRA_LAUNCH_OPTION, option)
        return Robolectric.buildActivity(MSBaseActivity::class.java, intent).setup()
    }

    @Test
    fun theClipDialogKeepsItsSongAndAnswersAfterTheScreenIsRecreated() {
        // The 20000 ms song is above minDurationMs 10000, so the list has a row to tap.
        val controller = openStoreWithOneSong("Long song", 20000, MSLaunchOption(minDurationMs = 10000, clipDurationS = 10))
        val list = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.findViewById<TextView>(R.id.music_name) != null }
        list.findViewById<android.view.View>(R.id.music_clip).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // As on a rotation: the dialog is rebuilt by the system from its saved state
        val store = controller.recreate().get()
        // The dialog is looked up again in the recreated screen, and it must show the same song
        // and still answer.
        val clipDialog = store.supportFragmentManager.fragments.single().childFragmentManager
            .findFragmentByTag("MusicClipComponent") as DialogFragment
        assertEquals("Long song", clipDialog.requireView().findViewById<TextView>(R.id.clip_music_name).text.toString())
        clipDialog.requireView().findViewById<SeekBar>(R.id.clip_seek_bar).progress = 5
        clipDialog.requireView().findViewById<android.view.View>(R.id.clip_done).performClick()
        // With no calling activity, the answer is read from the screen's own result intent;
        // progress 5 again gives 5000 ms.
        assertEquals(5000, shadowOf(store).resultIntent.getIntExtra(MSBaseActivity.RESULT_CLIP_START_MS, -1))
    }

    @Test
    fun withNoSongLongEnoughTheLocalMusicScreenKeepsItsEmptyText() {
        // The only song, at 3000 ms, is shorter than minDurationMs 10000.
        val store = openStoreWithOneSong("Short song", 3000, MSLaunchOption(minDurationMs = 10000)).get()
        val local = store.supportFragmentManager.fragments.single()
        // Waits on the view model's LiveData rather than on views, since no song row will ever
        // appear.
        waitFor { ViewModelProvider(local)[MusicLocalViewModel::class.java].localMusicListLiveData.value != null }

        // The empty state is the first child of the RecyclerView's first item view; its status
        // value and its first child's text are checked directly.
        val status = (store.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0) as ViewGroup).getChildAt(0) as MultiStatusView
        assertEquals(1, status.status)
        assertEquals("No music on this device", (status.getChildAt(0) as TextView).text.toString())
    }
}

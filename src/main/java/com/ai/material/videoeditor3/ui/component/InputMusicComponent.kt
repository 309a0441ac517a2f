/*
 * Lets the user replace a template's default music with a picked track, restore the default, and
 * show or hide that track's lyrics. A click first backs up the default audio (asynchronously), the
 * lyric file and the beat-segment file, then opens the music picker. onActivityResult hands the
 * parsed result to applyMusic, which copies the chosen or clipped file to a fixed wav path,
 * refreshes the view and dispatches a change event. It then loads lyrics asynchronously and
 * dispatches again when they arrive. resetMusic points musicFile at the backup copy and restores
 * the lyric and segment backups.
 */
package com.ai.material.videoeditor3.ui.component

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ai.material.videoeditor3.R
import com.ai.material.videoeditor3.lrc.LrcHelper
import com.dralavo.commonutil.util.DimensionUtil
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.mediapicker.MusicBean
import com.yy.bi.videoeditor.pojo.InputBean
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.dralavo.log.Logger
import saveme.Save
import tv.athena.util.common.FileHelper

/**
 * 可裁剪的音乐组件，组件数据bean为 [MusicBean]
 *
 */
open class InputMusicComponent(
    context: Context,
    container: ViewGroup
) : BaseInputComponent<MusicBean>(context, container) {
    /**
     * Views are assigned in createView and stay null before it, so every use goes through a
     * null-safe call.
     */
    private var titleTv: TextView? = null
    private var musicRootView: View? = null
    private var clearTv: TextView? = null
    private var chooseImage: ImageView? = null
    private var lyricBtn: TextView? = null

    /**
     * Non-null only after applyMusic accepts a pick, and resetMusic clears it; hasMusic and
     * updateView both key off this field.
     */
    @Save
    var musicBean: MusicBean? = null

    /**
     * The current music path: the music_wtp_ copy after applyMusic, or the default-music backup
     * after resetMusic; it is null until one of them runs.
     */
    @Save
    private var musicFile: String? = null

    /**
     * The picked file's own path, kept even when a clipPath copy is what actually gets used.
     */
    @Save
    private var originalPath: String? = null

    /**
     * 音乐歌词local path
     */
    @Save
    var lyricFilePath :String = ""

    /**
     * 歌词backup文件
     */
    @Save
    private var lyricBakFilePath: String = ""

    /**
     * 是否存在歌词
     */
    var hasLyricFile = false
    /**
     * The file name carries inputBean's type and id, so each input has its own backup; lazy, so
     * inputBean is first read when the backup is first needed.
     */
    private val backupMusicFile: File by lazy {
        val filePath = getResAbsolutePath("backup_original_wtp_${inputBean.type}_${inputBean.id}.wav")
        File(filePath)
    }

    /** 当前音乐歌词文件路*/
    private val currMusicLyricFile: File by lazy {
        // The backup below appends ".bak" to this same path, so the lyric file and its backup sit
        // side by side.
        File(inputBean.getMusicLyric(resourcePath))
    }

    /** 备份 音乐歌词文件路径  */
    private val backupMusicLyricFile: File by lazy {
        File(inputBean.getMusicLyric(resourcePath) + ".bak")
    }

    /** 当前 音乐节拍文件 */
    private val currMusicSegmentsFile: File? by lazy {
        // Null when segmentRelativePath is null or empty; the backup below uses the same test, so
        // the two are null together.
        val musicSegPath = inputBean.segmentRelativePath
        if (!musicSegPath.isNullOrEmpty()) {
            return@lazy File(getResAbsolutePath(musicSegPath))
        }
        null
    }

    /** 备份 音乐节拍文件 */
    private val backupMusicSegmentsFile: File? by lazy {
        val musicSegPath = inputBean.segmentRelativePath
        if (!musicSegPath.isNullOrEmpty()) {
            return@lazy File(getResAbsolutePath("${inputBean.segmentRelativePath}.bak"))
        }
        null
    }

    /** 获取组件音乐内容 */
    open fun getMusicFilePath(): String? = musicFile
    /**
     *获取 音乐歌词文件 路径
     */
    fun getLyricPath(): String = lyricFilePath

    /** 获取组件原始音乐内容 */
    fun getOriginalMusicPath(): String? = originalPath

    /** 是否存在音乐内容 */
    fun hasMusic(): Boolean = musicBean != null


    /**
     * hasLyricFile records whether the template ships a lyric file; updateLyricButton only shows
     * the lyric button when it is true.
     */
    override fun onBindInput(bean: InputBean) {
        hasLyricFile = FileHelper.isFileExists(inputBean.getMusicLyric(resourcePath))
        updateView()
    }

    override fun initViews() {
        // The backups run before the picker opens, so the template's files are saved before a pick
        // can replace them; the picker is started with request code firstId, which
        // onActivityResult matches.
        val onClickTakeMusic = object : View.OnClickListener {
            override fun onClick(v: View?) {
                backupDefaultMusicAsync()
                handleMusicLyric(false)
                handleMusicSegments(false)
                mediaPicker.startMusicPickerForResult(
                    fragment,
                    inputBean.maxLength.toLong(),
                    arrayOf("mp3", "aac"),
                    firstId
                )
                VeServices.getInstance().getEventReporter()
                    .reportEvent("MaterialLocalVideoSelectMusic", materialId)
            }
        }

        titleTv?.setOnClickListener(onClickTakeMusic)
        chooseImage?.setOnClickListener(onClickTakeMusic)
        musicRootView?.setOnClickListener(onClickTakeMusic)
        titleTv?.setOnClickListener(onClickTakeMusic)
        // Restores the template title and hands the rest of the reset to resetMusic.
        clearTv?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearTv?.visibility = View.GONE
                titleTv?.text = inputBean.title
                resetMusic()
                VeServices.getInstance().getEventReporter()
                    .reportEvent("MaterialLocalVideoRestoreDefaultMusic", materialId)
            }
        })
        // Tag 1 means lyrics are hidden, so a click shows them and sets the tag to 0;
        // updateLyricButton sets tag 0 whenever it shows the button.
        lyricBtn?.setOnClickListener {
            if (lyricBtn?.tag as Int == 1) {
                lyricBtn?.tag = 0
                lyricBtn?.setText(R.string.video_editor_hide_lyric)
                toggleLyric(true)
            } else {
                lyricBtn?.tag = 1
                lyricBtn?.setText(R.string.video_editor_show_lyric)
                toggleLyric(false)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        val view =
            inflater.inflate(R.layout.video_editor_3_input_music, container, false)
        titleTv = view.findViewById(R.id.title_tv)
        clearTv = view.findViewById(R.id.clear_tv)
        chooseImage = view.findViewById(R.id.choose_image)
        lyricBtn = view.findViewById(R.id.lyric_btn)
        musicRootView = view
        // Keeps 160dp free beside the title; if 160dp is 480px on a 1080px screen, the title can
        // be at most 600px wide.
        titleTv?.maxWidth =   DimensionUtil.getScreenWidth() - DimensionUtil.dipToPx(160F)
        return view
    }

    /**
     * Results for firstId or secondId are consumed by returning true, but only firstId results are
     * applied; any other code returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {

        if (requestCode == firstId || requestCode == secondId) {
            if (requestCode == firstId) {
                val musicBean = mediaPicker.parseMusicResult(requestCode, resultCode, data)
                // A null bean or an empty path skips applyMusic, so a cancelled pick changes
                // nothing.
                if (!musicBean?.path.isNullOrEmpty()) {
                    applyMusic(musicBean!!)
                }

            }
            return true
        }
        return false
    }

    /**
     * 备份默认音乐
     */
    fun backupDefaultMusicAsync() {
        //backupMusicFile 存在并且是个文件,走已存在  否则重新拷贝一份出来
        if (backupMusicFile.exists() && backupMusicFile.isFile) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Anything that is not a file at the backup path, such as a directory, is removed
                // first so copyTo can write a plain file.
                if (backupMusicFile.exists() && !backupMusicFile.isFile) {
                    backupMusicFile.deleteRecursively()
                }
                val path = getResAbsolutePath(inputBean.path)
                File(path).copyTo(backupMusicFile, true)
            } catch (e: Exception) {
                Logger.error(TAG, "backupDefaultMusic copyFile error", e)
                // A partial copy is deleted so the existence check above does not treat a failed
                // backup as done.
                try {
                    backupMusicFile.delete()
                }catch (e2:Exception){
                }
            }
        }
    }

    /**
     * 歌词处理
     * @param isResetConfig true 恢复歌词配置 false 备份歌词配置
     */
    fun handleMusicLyric(isResetConfig: Boolean) {
        // Restore copies .bak over the current lyric file. Backup runs only when the current file
        // exists and no .bak exists yet, so .bak keeps the first lyric file seen, even across
        // repeated picks.
        if (isResetConfig) {
            if (backupMusicLyricFile.exists()) {
                try {
                    backupMusicLyricFile.copyTo(currMusicLyricFile, true)
                } catch (ex: Exception) {
                    Logger.error(TAG, "restoreMusicLyric fail", ex)
                }
            } else {
                Logger.debug(TAG, "restoreMusicLyric fail: backupMusicLyricFile not found")
            }
        } else {
            // 备份
            if (currMusicLyricFile.exists() && !backupMusicLyricFile.exists()) {
                try {
                    currMusicLyricFile.copyTo(backupMusicLyricFile, true)
                } catch (ex: Exception) {
                    Logger.error(TAG, "backupMusicLyric fail", ex)
                }
            } else {
                Logger.debug(
                    TAG,
                    "backupMusicLyric fail: lrcFile not found | lrcBak is exist"
                )
            }
        }
    }

    /**
     * 处理卡点备份数据
     * @param isResetConfig true 恢复 false 备份
     */
    fun handleMusicSegments(isResetConfig: Boolean) {
        // Same pattern as handleMusicLyric, except that a backup here overwrites an existing .bak
        // on every call.
        if (isResetConfig) {
            if (backupMusicSegmentsFile?.exists() ?: false) {
                try {
                    backupMusicSegmentsFile?.copyTo(currMusicSegmentsFile!!, true)
                } catch (ex: Exception) {
                    Logger.error(TAG, "restoreMusicSegments fail", ex)
                }
            } else {
                Logger.debug(
                    TAG,
                    "restoreMusicSegments fail: bak not found"
                )
            }
        } else {
            // 备份
            if (currMusicSegmentsFile?.exists() ?: false) {
                currMusicSegmentsFile?.copyTo(backupMusicSegmentsFile!!, true)
            } else {
                Logger.debug(
                    TAG,
                    "backup MusicSegments fail: segmentsFile not found"
                )
            }
        }
    }

    /**
     * true 开启歌词  false 关闭歌词
     */
    fun toggleLyric(showLyric: Boolean) {
        // Swaps the path between lyricFilePath and lyricBakFilePath, for example "/a.lrc" → hide →
        // lyricFilePath "", bak "/a.lrc" → show → back to "/a.lrc". Readers of getLyricPath see an
        // empty path as no lyric.
        if (showLyric) {
            if (lyricBakFilePath.isNotEmpty()) {
                lyricFilePath = lyricBakFilePath
                lyricBakFilePath = ""
            } else {
                Logger.warn(
                    TAG,
                    "close music lyric fail: lrcBakFile not found"
                )
            }
        } else {
            if (lyricFilePath.isNotEmpty()) {
                lyricBakFilePath = lyricFilePath
                lyricFilePath = ""
            } else {
                Logger.warn(
                    TAG,
                    "close music lyric fail: lrcFile not found"
                )
            }
        }
        dispatchInputChangeEvent()
    }

    open fun updateLyricButton() {
        // applyMusic empties lyricFilePath, so the button stays hidden until the lyric download
        // callback sets a path.
        if (hasLyricFile && lyricFilePath.isNotEmpty()) {
            lyricBtn?.tag = 0
            lyricBtn?.setText(R.string.video_editor_hide_lyric)
            lyricBtn?.visibility = View.VISIBLE
            chooseImage?.visibility = View.GONE
        } else {
            lyricBtn?.visibility = View.GONE
            chooseImage?.visibility = View.VISIBLE
        }
    }

    /**
     * 处理音乐
     */
    fun applyMusic(musicBean: MusicBean) {
        val path = musicBean.path
        val file = File(path)
        // An invalid pick shows a toast and returns before any field changes.
        if (!file.exists() || !file.isFile) {
            VeServices.getInstance().getToastService()
                .showToast(getString(R.string.video_editor_music_path_error, musicBean.path))
            return
        }
        originalPath = musicBean.path

        // Clears the previous track's lyric so it is not paired with the new song while the new
        // lyric loads.
        lyricFilePath = ""

        // A non-empty clipPath, the trimmed audio, takes precedence over the original file.
        val useFile = if (musicBean.clipPath.isNullOrEmpty()) {
            file
        } else {
            File(musicBean.clipPath)
        }
        if (!useFile.exists() || !useFile.isFile) {
            VeServices.getInstance().getToastService()
                .showToast(getString(R.string.video_editor_music_path_error, musicBean.path))
            return
        }
        this.musicBean = musicBean
        // The destination is fixed per input type and id, so each pick overwrites the last copy. A
        // failed copy is only printed, and musicFile still names the destination.
        this.musicFile =
            getResAbsolutePath("music_wtp_${inputBean.type}_${inputBean.id}.wav")
        try {
            useFile.copyTo(File(this.musicFile!!), true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        updateView()
        dispatchInputChangeEvent()
        // The load is tagged so onDestroy can cancel it. Its callback stores the lyric path,
        // refreshes the button and dispatches a second change event.
        LrcHelper.getInstance().load("load_lyric_tag", musicBean.lyricUrl) {
            this.lyricFilePath = it
            updateLyricButton()
            Logger.info("InputMusicComponent", "download Lyric complete(2)")
            dispatchInputChangeEvent()
        }
    }

    /**
     * 重置音乐到默认值
     */
    fun resetMusic() {
        // Restoring the lyric and segment backups returns the template's own configuration along
        // with its audio.
        musicFile = backupMusicFile.absolutePath
        lyricFilePath = ""
        musicBean = null
        handleMusicLyric(true)
        handleMusicSegments(true)
        updateLyricButton()
        dispatchInputChangeEvent()
    }

    override fun updateView() {
        updateMusicName(musicBean)
    }

    open fun updateMusicName(musicBean: MusicBean?) {
        // Display order: a non-empty name; otherwise, since name is then null or empty, the file
        // name of path; otherwise the input title, with the clear button hidden.
        if (musicBean?.name != null && musicBean.name?.isNotEmpty() == true) {
            titleTv?.text = musicBean.name
            clearTv?.visibility = View.VISIBLE
        } else if (musicBean?.path != null) {
            val file = File(musicBean.path)
            titleTv?.text = if (TextUtils.isEmpty(musicBean.name)) {
                file.name
            } else {
                musicBean.name
            }
            clearTv?.visibility = View.VISIBLE
        } else {
            titleTv?.text = inputBean.title
            clearTv?.visibility = View.GONE
        }
        // A visible clear button means music was chosen, which is the only case where the lyric
        // button may appear.
        if (clearTv?.visibility == View.VISIBLE) {
            updateLyricButton()
        } else {
            lyricBtn?.visibility = View.GONE
            chooseImage?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns true for every call and ignores showTips.
     */
    override fun onInterceptInput(showTips: Boolean): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a lyric load still pending under the tag applyMusic used.
        LrcHelper.getInstance().cancel("load_lyric_tag")
    }

    companion object {
        private const val TAG = "InputMusicComponent"
    }
}

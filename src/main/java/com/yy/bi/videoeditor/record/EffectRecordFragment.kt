/*
 * Drives a camera recording screen: it builds a NewVideoRecord on the surface view, applies an
 * effect filter, and turns presses of the record button into a permission request, an optional
 * countdown and then a video or photo capture. State shared with the rest of the screen lives in
 * the activity-scoped EffectRecordModel, and LiveData observers on its lists and recordState
 * redraw the buttons, tips and snapshot strip. Callbacks this fragment implements post to a
 * main-looper Handler, whose message codes 0 to 4 cover the camera-open timeout, the face-detect
 * hint, progress and filter events. Setup must run initData before initViews, which reads mModel,
 * and onDestroy undoes the registrations initViews makes.
 */
package com.yy.bi.videoeditor.record

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.dralavo.commonutil.thread.ThreadUtil
import com.dralavo.commonutil.util.SpUtil
import com.ycloud.api.config.AspectRatioType
import com.ycloud.api.config.ResolutionType
import com.ycloud.api.videorecord.CameraDataUtils
import com.ycloud.api.videorecord.NewVideoRecord
import com.ycloud.api.videorecord.f_2
import com.ycloud.api.videorecord.h_2
import com.ycloud.api.videorecord.j_2
import com.ycloud.api.videorecord.k_2
import com.ycloud.gpuimagefilter.filter.s_2
import com.ycloud.gpuimagefilter.utils.m_2
import com.ycloud.gpuimagefilter.utils.p_2
import com.ycloud.mediarecord.VideoRecordException
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.bean.EffectConfigBean
import com.yy.bi.videoeditor.bean.VideoEditBean
import com.yy.bi.videoeditor.bean.VideoEditOptions
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.orangefilter.OrangeFilterMessages
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.uiinfo.UIInfoConf
import com.yy.bi.videoeditor.record.ui.EffectRecordButton
import com.yy.bi.videoeditor.record.ui.RecordSnapshotAdapter
import com.yy.bi.videoeditor.record.ui.RecordTips
import com.yy.bi.videoeditor.record.ui.ScaleVideoSurfaceView
import com.yy.bi.videoeditor.util.ImageListUtil
import com.yy.bi.videoeditor.util.PermissionDeniedDialog
import com.yy.bi.videoeditor.util.VePermissionUtils
import com.yy.bi.videoeditor.utils.ClickThrottle
import com.yy.bi.videoeditor.utils.FileUtils
import com.yy.bi.videoeditor.widget.CameraFocusAnimatorView
import com.yy.bi.videoeditor.widget.VeCommonLoadingDialog

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToLong

import sdk.YCloudSdk

import com.dralavo.log.Logger

import tv.athena.util.RuntimeInfo
import tv.athena.util.common.FileHelper
import tv.athena.util.common.ScreenUtils

/**
 * description: 滤镜录制界面
 *
 */
class EffectRecordFragment :
        Fragment(),
        com.ycloud.api.videorecord.a_2,
        j_2,
        f_2,
        k_2,
        com.ycloud.facedetection.b_2,
        com.ycloud.toolbox.camera.core.k_2,
        View.OnClickListener{

    /**
     * Activity-scoped model, so its lists, index and recordState are shared with the host
     * activity; it is set first thing in initData and read by almost every method below.
     */
    private lateinit var mModel: EffectRecordModel

    private lateinit var loadingDialog : VeCommonLoadingDialog
    /**
     * Guards onDestroy so its teardown runs only once.
     */
    var destroyed = false
    /**
     * False until the first onResume; after that, onResume calls y() and the cameraInfo observer
     * reapplies the effect.
     */
    var resumedOnce = false
    var recordStarted = false
    /**
     * When prepareRecorder's onStart sees this set, it clears it and replays a click on the record
     * button.
     */
    var pendingRecordClick = false //是否有等待处理的打开相机并点击时间
    private var tipsDisposable : Disposable? = null
    /**
     * Highest progress seen for the current take, on the 0 to 1 scale used by message 3; only
     * raised there, and reset to 0 when a fake-progress ticker starts.
     */
    private var progress : Float = 0f
    private lateinit var snapshotAdapter : RecordSnapshotAdapter
    // 进度定时器
    private var progressDisposable : Disposable? = null
    // 避免重复录制
    internal val countingDown = AtomicBoolean()
    // 视频宽高设置
    private var outputWidth = 544
    private var outputHeight = 960

    /**
     * Runs on the main looper so every what-code below touches views and the filter on the UI
     * thread; 0 is queued by prepareRecorder, 1 and 2 by T, 3 by onProgress and the fake-progress
     * ticker, 4 by sendFilterMessage.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            // Fires 30 s after prepareRecorder unless onStart or onPause removes it first, and
            // then closes the screen.
            0 -> { // timeout camera open
                loadingDialog.hide()
                recordStarted = false
                VeServices.getInstance().getToastService().showToast(R.string.video_editor_can_not_open_camera)
                activity?.finish()
            }
            1->{
                view?.findViewById<View>(R.id.effect_record_face_detect)?.apply {
                    visibility = View.VISIBLE
                }
            }
            2->{
                view?.findViewById<View>(R.id.effect_record_face_detect)?.apply {
                    visibility = View.INVISIBLE
                }
            }
            3 -> {
                // arg1 carries progress times 1000, so 450 becomes 0.45; taking the max keeps the
                // bar from moving back when a real update lags a fake one, e.g. a stored 0.5 stays
                // 0.5.
                val progress = msg.arg1 / 1000f
                this@EffectRecordFragment.progress = maxOf(this@EffectRecordFragment.progress, progress)
                mModel.updateProgress(this@EffectRecordFragment.progress)
                Logger.verbose("EffectRecordFragment", "current progress = ${this@EffectRecordFragment.progress}")

            }
            4 -> {
                val properties = HashMap<String, String>()
                // Wraps the event code as JSON under key p_2.w inside the map stored at key 8 and
                // hands it to C for the current filterId; when s() returns null nothing is sent.
                val ofEvent = OrangeFilterMessages(msg.arg1)
                properties[p_2.w] = ofEvent.json()
                val params = HashMap<Int, Any>()
                params[8] = properties
                videoRecord.s()?.C(filterId, params)
            }
        }
        return@Callback true
    })
    private var cameraFacing : CameraDataUtils.CameraFacing = CameraDataUtils.CameraFacing.FacingUnknown
    override fun n0(faceCount: Int, ts: Int) {}

    /**
     * Time of the last accepted T callback; calls within 200 ms of it are dropped.
     */
    private var lastCallbackTime = 0L
    /**
     * Maps state 1 to message 2 (hide the face-detect hint) and state 2 to message 1 (show it);
     * e.g. calls at 0, 150 and 250 ms let only the first and the third through.
     */
    override fun T(state: Int) {
        val now = System.currentTimeMillis()
        if (now > lastCallbackTime + 200) {
            lastCallbackTime = now
            when (state) {
                1 -> handler.sendEmptyMessage(2)
                2 -> handler.sendEmptyMessage(1)
            }
        }
    }

    /**
     * Receives a captured image path. For mp4 or gif the path becomes the take's first frame while
     * recordState is RECORDING and its shadow otherwise; for photos the same path is stored as
     * video, first frame and shadow once the fake progress below completes.
     */
    override fun h(code: Int, path: String?) {
        if (mModel.isMp4OrGif()) {
            ThreadUtil.runOnMainThread(Runnable {
                if (mModel.recordState.value == RecordState.RECORDING) {
                    mModel.addFirstFrame(path)
                } else {
                    mModel.addShadow(path)
                }
            })
        } else {
            // 拍照模式下模拟进度
            progressDisposable?.dispose()
            // ProgressScaler turns tick n into 0.06·n every 16 ms, so tick 17 gives 1.02 and ends
            // the animation about 288 ms in.
            progressDisposable = Flowable.interval(16, TimeUnit.MILLISECONDS)
                    .map(ProgressScaler)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mModel.updateProgress(it)
                        // Completion runs once: the ticker is disposed before the lists are
                        // updated, and countingDown is cleared so the next press is accepted.
                        if (it >= 1f) {
                            progressDisposable?.dispose()
                            countingDown.set(false)
                            mModel.addVideo(path)
                            mModel.addFirstFrame(path)
                            mModel.addShadow(path)
                            notifyRecordFinished()
                        }
                    }, RealProgressErrorHandler)
        }
    }

    // Filter
    private var filterId : Int = m_2.a
    private var effectSelectListener: EffectSelectListener? = null
    private var videoDir = ""
    /**
     * 8 by default, 22 for a merged-video effect and 20 for a video-list effect, as decided by
     * applyEffect; startRecord takes the prepare path only for 22.
     */
    private var filterType = 8
    /**
     * Post-incremented in each merged-video prepare callback, so the first take sends 0 under key
     * 128 and the next sends 1.
     */
    private var filterIndex = 0

    private lateinit var videoRecord : NewVideoRecord

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.video_editor_effect_record_fragment, container, false)
    }

    /**
     * initData must precede initViews because initViews reads mModel; initListener then wires the
     * views both have configured.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        initViews()
        initListener()
    }

    // region 初始化
    /* ui */
    private fun initViews() {
        view?.findViewById<SurfaceView>(R.id.effect_record_surfaceview)?.apply {
            setZOrderOnTop(true)
            setZOrderMediaOverlay(true)
        }

        // Shown at most once while the preference keeps its value: the flag is cleared before the
        // tip appears, only open_camera inputs show it, and a 3 s timer hides it again.
        if (SpUtil.getBoolean("sharedpref_show_tips1", true)) {
            if (mModel.inputBean?.type.equals("open_camera")) {
                SpUtil.putBoolean("sharedpref_show_tips1", false)

                requireView().findViewById<RecordTips>(R.id.effect_record_tips1).apply {
                    setText(getString(R.string.video_editor_click_to_shot))
                    visibility = View.VISIBLE
                }
                tipsDisposable?.dispose()
                tipsDisposable = Flowable.timer(3, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { _ ->
                            requireView().findViewById<RecordTips>(R.id.effect_record_tips1).apply {
                                visibility = View.INVISIBLE
                            }
                            tipsDisposable?.dispose()
                        }
            }
        }
        // The loading dialog stays up until onCameraOpenSuccess, onCameraOpenFail,
        // prepareRecorder's onStart or the camera-open timeout hides it.
        loadingDialog = VeCommonLoadingDialog()
        activity?.let {
            loadingDialog.showLoading(it, "EffectRecord Dialog")
        }

        /* video record */
        videoRecord = NewVideoRecord(context, requireView().findViewById(R.id.effect_record_surfaceview), ResolutionType.R540P)
        videoRecord.apply {
            // Size comes from the camera info, else the screen; a zero in either dimension falls
            // back to 540×960, e.g. outputWidth 0 with outputHeight 1280 yields 540×960.
            outputWidth = mModel.currentCameraInfo?.outputWidth ?: ScreenUtils.getScreenWidth()
            outputHeight = mModel.currentCameraInfo?.outputHeight ?: ScreenUtils.getScreenHeight()
            if  ((outputWidth == 0) || (outputHeight == 0)) {
                outputWidth = 540
                outputHeight = 960
            }
            D()
            // Because && binds tighter than ||, k is called when there is no camera info or when
            // both configured dimensions are non-zero; an info with a zero dimension keeps the
            // 540×960 fallback in the fields without passing it to k.
            if ((mModel.currentCameraInfo == null) || (mModel.currentCameraInfo?.outputWidth != 0) && (mModel.currentCameraInfo?.outputHeight != 0)) {
                k(outputWidth, outputHeight)
            }
            F(AspectRatioType.ASPECT_RATIO_OTHER, 0, 0)
            // Registers this fragment with six methods; onDestroy passes null to the same six.
            T(this@EffectRecordFragment)
            H(this@EffectRecordFragment)
            S(this@EffectRecordFragment)
            Q(this@EffectRecordFragment)
            N(this@EffectRecordFragment)
            K(this@EffectRecordFragment)
            n(mModel.isMp4OrGif())
            X(ClickThrottle.getRecordMode())

            // The record button's max is recordDuration in video modes and 1000 for photos,
            // matching the divisor the durationList observer uses.
            if (mModel.isMp4OrGif()) {
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    max = mModel.currentCameraInfo?.recordDuration ?: 1000f
                }
            } else {
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    max = 1000f
                }
            }

            // Front camera unless an info explicitly sets frontCamera to something other than
            // true.
            if(mModel.currentCameraInfo == null || mModel.currentCameraInfo?.frontCamera == true) {
                L(CameraDataUtils.CameraFacing.FacingFront)
            }else{
                L(CameraDataUtils.CameraFacing.FacingBack)
            }

            // The switch button is shown only when the info allows switching; no info counts as
            // not allowed.
            val switchCamera = mModel.currentCameraInfo?.switchCamera ?: false
            if (switchCamera) {
                view?.findViewById<ImageView>(R.id.effect_record_switch_camera)?.apply {
                    visibility = View.VISIBLE
                }
            }else{
                view?.findViewById<ImageView>(R.id.effect_record_switch_camera)?.apply {
                    visibility = View.INVISIBLE
                }
            }
            // Passes the reciprocal of speed, e.g. speed 2 gives 0.5 and a missing speed gives 1.
            U(1.div(mModel.currentCameraInfo?.speed ?: 1f))

            // The effect is applied here on first setup; the cameraInfo observer repeats it only
            // after the first onResume.
            applyEffect()
            YCloudSdk.init()
            YCloudSdk.setOption(true)
            prepareRecorder()
        }
    }

    private fun initData() {
        mModel = ViewModelProvider(requireActivity()).get(EffectRecordModel::class.java)

        // Picks the duration entry for the current index and scales it to the button's range, e.g.
        // 1500 of a 3000 recordDuration gives 0.5; photos divide by 1000 like the button max.
        mModel.durationList.observe(viewLifecycleOwner, Observer {
            val progress = it?.getOrNull(mModel.index) ?: 0f
            Logger.verbose("EffectRecordFragment", "progress = $progress")
            if (mModel.isMp4OrGif()) {
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    this.progress = progress / (mModel.currentCameraInfo?.recordDuration ?: 1000f)
                }
            } else {
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    this.progress = progress / 1000f
                }
            }

        })

        // Drives the controls from recordState: NONE reveals switch and delete, RECORDING hides
        // navigation, FINISH stops the recorder.
        mModel.recordState.observe(viewLifecycleOwner, Observer {
            // delete button show/hide
            if (it == RecordState.NONE){
                // In NONE the switch button returns only when the info allows it, since RECORDING
                // hid it in video modes.
                if (mModel.currentCameraInfo != null) {
                    if (mModel.currentCameraInfo?.switchCamera == true) {
                        view?.findViewById<ImageView>(R.id.effect_record_switch_camera)
                                ?.apply {
                                    visibility = View.VISIBLE
                                }
                    }

                }
                // The delete button needs a finished take, i.e. any index other than 0.
                if (mModel.index != 0) {
                    view?.findViewById<ImageView>(R.id.effect_record_delete_button)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                }
                else{
                    view?.findViewById<ImageView>(R.id.effect_record_delete_button)?.apply {
                        visibility = View.INVISIBLE
                    }
                }

            } else {
                view?.findViewById<ImageView>(R.id.effect_record_delete_button)?.apply {
                    visibility = View.INVISIBLE
                }
            }

            // record state
            val isRecording = it == RecordState.RECORDING

            requireView().findViewById<EffectRecordButton>(R.id.effect_record_button).recording = isRecording
            if (isRecording) {
                videoRecord.E(0)
                requireView().findViewById<ImageView>(R.id.effect_record_shadow_img).visibility = View.INVISIBLE
                // Only user-opened cameras in video mode get the cancel text, whose click ends the
                // take through mModel.finish().
                val isUserOpenCamera = mModel.inputBean?.type == "open_camera"
                if (isUserOpenCamera && mModel.isMp4OrGif()) {
                    requireView().findViewById<TextView>(R.id.effect_record_cancel_text).visibility = View.VISIBLE
                }
                // hide these buttons
                if (mModel.isMp4OrGif()) {
                    view?.findViewById<ImageView>(R.id.effect_record_switch_camera)?.apply {
                        visibility = View.INVISIBLE
                    }
                    view?.findViewById<ImageView>(R.id.effect_record_back_button)?.apply {
                        visibility = View.INVISIBLE
                    }
                    view?.findViewById<ImageView>(R.id.effect_record_switch_camera)?.apply {
                        visibility = View.INVISIBLE
                    }
                    view?.findViewById<RecyclerView>(R.id.effect_record_recyclerview)?.apply {
                        visibility = View.INVISIBLE
                    }
                }
            } else {
                // Leaving RECORDING restores the shadow overlay, hides the cancel text and brings
                // back the back button for open_camera inputs.
                view?.findViewById<ImageView>(R.id.effect_record_shadow_img)?.apply {
                    visibility = View.VISIBLE
                }
                view?.findViewById<TextView>(R.id.effect_record_cancel_text)?.apply {
                    visibility = View.INVISIBLE
                }
                if (mModel.inputBean?.type.equals("open_camera")) {
                    view?.findViewById<ImageView>(R.id.effect_record_back_button)?.apply {
                        visibility = View.VISIBLE
                    }

                }
                // A missing multiCameraInfo counts as one take, so the snapshot strip returns only
                // when there is more than one.
                if ((mModel.inputBean?.multiCameraInfo?.size ?: 1) > 1) {
                    view?.findViewById<RecyclerView>(R.id.effect_record_recyclerview)?.apply {
                        visibility = View.VISIBLE
                    }
                }
            }
            // Entering FINISH marks the button finished and stops the recorder; any other state
            // clears that mark.
            if (it == RecordState.FINISH) {
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    recordFinish = true
                }
                stopRecording()
            } else
                // disable finish
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    recordFinish = false
                }
        })

        // Rebuilds the snapshot strip with exactly one entry per camera info; takes without a
        // first frame get an empty string, e.g. three infos and one frame give the frame followed
        // by two empty entries.
        mModel.shadowList.observe(viewLifecycleOwner, Observer {
            // update photo ui
            if (mModel.currentCameraInfo?.enableShadow == true) {
                // Only the latest shadow is shown, and only when enableShadow is true.
                Glide.with(this)
                        .load(it?.lastOrNull())
                        .fitCenter()
                        .into(requireView().findViewById<ImageView>(R.id.effect_record_shadow_img))
            }

            var snapShotList = ArrayList<String>()
            mModel.inputBean?.multiCameraInfo?.forEachIndexed { index: Int, _: InputBean.CameraInfo ->
                val shotUrl = mModel.firstFrameList.value?.getOrNull(index)
                if (shotUrl == null) {
                    snapShotList.add("")
                }
                else
                    snapShotList.add(shotUrl)
            }
            // snapshotAdapter is assigned further down in initData, but LiveData delivers values
            // only once the view lifecycle is started, which is after this method has returned.
            snapshotAdapter.setNewData(snapShotList)
            view?.findViewById<RecyclerView?>(R.id.effect_record_recyclerview)?.apply {
                // Scrolls to the adapter's selected position so the current take stays in view.
                scrollToPosition(snapshotAdapter.selectedPosition)
            }
        })

        // Reconfigures the recorder whenever the current take's camera info changes: button range,
        // camera facing, speed, tips, music, output size and effect.
        mModel.cameraInfo.observe(viewLifecycleOwner, Observer {
            if(mModel.isMp4OrGif()) {
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    max = mModel.currentCameraInfo?.recordDuration ?: 1000f
                }
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    takeVideo = true
                }
            }else{
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    max = 1000f
                }
                view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.apply {
                    takeVideo = false
                }
            }

            if (mModel.currentCameraInfo == null || mModel.currentCameraInfo?.frontCamera == true) {
                // cameraFacing is FacingUnknown until the first onCameraOpenSuccess; b0() is
                // called only when a known facing differs from the one this info asks for.
                if (cameraFacing != CameraDataUtils.CameraFacing.FacingUnknown 
                        && cameraFacing != CameraDataUtils.CameraFacing.FacingFront) {
                    videoRecord.b0()
                }
            }
            else {
                if (cameraFacing != CameraDataUtils.CameraFacing.FacingUnknown
                        && cameraFacing != CameraDataUtils.CameraFacing.FacingBack) {
                    videoRecord.b0()
                }
            }
            val switchCamera = mModel.currentCameraInfo?.switchCamera ?: false
            if (switchCamera) {
                view?.findViewById<ImageView>(R.id.effect_record_switch_camera)?.apply {
                    visibility = View.VISIBLE
                }
            }else{
                view?.findViewById<ImageView>(R.id.effect_record_switch_camera)?.apply {
                    visibility = View.INVISIBLE
                }
            }
            videoRecord.U(1.div(mModel.currentCameraInfo?.speed ?: 1f))
            // The second tip appears once, for an open_camera input when the index reaches 1, and
            // replaces the first tip for 3 s.
            if (SpUtil.getBoolean("sharedpref_show_tips2", true)) {
                if ((mModel.inputBean?.type.equals("open_camera"))
                        && (mModel.index == 1)){
                    SpUtil.putBoolean("sharedpref_show_tips2", false)
                    view?.findViewById<RecordTips>(R.id.effect_record_tips2)?.apply {
                        visibility = View.VISIBLE
                    }
                    view?.findViewById<RecordTips>(R.id.effect_record_tips1)?.apply {
                        visibility = View.INVISIBLE
                    }

                    tipsDisposable = Flowable.timer(3, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { _ ->
                                view?.findViewById<RecordTips>(R.id.effect_record_tips2)?.apply {
                                    visibility = View.INVISIBLE
                                }
                                tipsDisposable?.dispose()
                            }
                }
            }
            videoRecord.B()

            // Music setup runs on a worker thread: without a background music path only M(false)
            // is called, otherwise I(path, 0, -1, true, 0) and then M(true).
            ThreadUtil.execute {
                if (mModel.backgroundMusicPath() == null) {
                    videoRecord.M(false)
                } else {
                    videoRecord.I(mModel.backgroundMusicPath(), 0, -1, true, 0)
                    videoRecord.M(true)
                }
            }
            // Same size rule as initViews: info, else screen, else 540×960 when either value is
            // zero.
            outputWidth = mModel.currentCameraInfo?.outputWidth ?: ScreenUtils.getScreenWidth()
            outputHeight = mModel.currentCameraInfo?.outputHeight ?: ScreenUtils.getScreenHeight()
            if  ((outputWidth == 0) || (outputHeight == 0)) {
                outputWidth = 540
                outputHeight = 960
            }
            videoRecord.D()
            if ((mModel.currentCameraInfo == null) || (mModel.currentCameraInfo?.outputWidth != 0) && (mModel.currentCameraInfo?.outputHeight != 0)) {
                videoRecord.k(outputWidth, outputHeight)
            }

            view?.findViewById<ScaleVideoSurfaceView>(R.id.effect_record_surfaceview)?.resetZoom()

            // Same delete-button rule as the NONE branch of the recordState observer, reapplied
            // after the index has changed.
            if (mModel.index != 0) {
                view?.findViewById<ImageView>(R.id.effect_record_delete_button)?.apply {
                    visibility = View.VISIBLE
                }
            }
            else{
                view?.findViewById<ImageView>(R.id.effect_record_delete_button)?.apply {
                    visibility = View.INVISIBLE
                }
            }

            // Message 2 hides the face-detect hint until T reports otherwise.
            handler.sendEmptyMessage(2)

            // The first delivery comes at onStart, before onResume sets resumedOnce, when
            // initViews has already applied the effect; only later changes reapply it.
            if (resumedOnce)
                applyEffect()
        })



        // Seeds the strip with one empty entry per camera info before any frame exists; the
        // adapter created here is the one the shadowList observer refills.
        view?.findViewById<RecyclerView>(R.id.effect_record_recyclerview)?.apply {
            var snapShotList = ArrayList<String>()
            mModel.inputBean?.multiCameraInfo?.forEach {
                snapShotList.add("")
            }
            setHasFixedSize(true)
            snapshotAdapter = RecordSnapshotAdapter(snapShotList)
            adapter = snapshotAdapter
            layoutManager = LinearLayoutManager(context,
                RecyclerView.HORIZONTAL, false)
        }
        // The strip is visible only with more than one camera info; a null list leaves its
        // visibility untouched.
        mModel.inputBean?.multiCameraInfo?.let {
            if (it.size > 1) {
                view?.findViewById<RecyclerView>(R.id.effect_record_recyclerview)?.apply {
                    visibility = View.VISIBLE
                }
            }else{
                view?.findViewById<RecyclerView>(R.id.effect_record_recyclerview)?.apply {
                    visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun initListener() {
        view?.findViewById<ImageView?>(R.id.effect_record_delete_button)?.apply {
            setOnClickListener(this@EffectRecordFragment)
        }

        view?.findViewById<TextView?>(R.id.effect_record_cancel_text)?.apply {
            setOnClickListener(this@EffectRecordFragment)
        }

        requireView().findViewById<RecordTips>(R.id.effect_record_tips1).apply {
            setOnClickListener(this@EffectRecordFragment)
        }

        view?.findViewById<RecordTips?>(R.id.effect_record_tips2)?.apply {
            setOnClickListener(this@EffectRecordFragment)
        }

        view?.findViewById<ImageView?>(R.id.effect_record_back_button)?.apply {
            setOnClickListener(this@EffectRecordFragment)
        }

        view?.findViewById<ImageView?>(R.id.effect_record_switch_camera)?.apply {
            setOnClickListener(this@EffectRecordFragment)
        }

        view?.findViewById<EffectRecordButton?>(R.id.effect_record_button)?.apply {
            // A press is ignored while a countdown or capture is under way; otherwise it starts
            // with the permission request.
            pressListener = object : EffectRecordButton.PressListener {
                override fun onPress() {
                    if (!countingDown.get())
                        requestRecordPermissions()
                }

                override fun onPressCancel() {
                    // Cancelling the press hands the take to mModel.finish().
                    mModel.finish()
                }
            }
        }

        view?.findViewById<ScaleVideoSurfaceView?>(R.id.effect_record_surfaceview)?.apply {
            setVideoViewListener(object : ScaleVideoSurfaceView.VideoViewListener {
                override fun onScale(scale: Float) {
                    // Scales r()'s value by the gesture scale and truncates, e.g. scale 0.5 with
                    // r() returning 30 passes 15; a zero from r() skips Y.
                    val maxZoom = videoRecord.r()
                    if (maxZoom == 0)
                        return
                    val zoomValue = scale * maxZoom
                    videoRecord.Y(zoomValue.toInt())
                }

                override fun onDoubleTap(event: MotionEvent?) {
                    // Double tap calls b0(), as the switch button does, but only when switching is
                    // allowed and the input is open_camera.
                    if ((mModel.currentCameraInfo?.switchCamera == true)) {
                        if (mModel.inputBean?.type.equals("open_camera")) {
                            videoRecord.b0()
                        }
                    }
                }

                override fun onSingleTapConfirmed(event: MotionEvent?) {
                    // set focus point
                    if (event != null) {
                        videoRecord.o(event.x, event.y, false)
                        view?.findViewById<CameraFocusAnimatorView?>(R.id.effect_record_focus_view)?.run {
                            (layoutParams as ViewGroup.MarginLayoutParams?)?.let {
                                // Centers the focus view on the tap, e.g. a tap at (300, 500) with
                                // a 100×100 view sets margins 250 and 450.
                                it.setMargins(event.x.toInt() - width/2, event.y.toInt() - height/2, 0, 0)
                                layoutParams = it
                                startFocusAnimation()
                            }

                        }
                    }
                }

            })
        }
    }
    // endregion


    /**
     * 拷贝内置的滤镜模板
     */
    private fun copyTemplateFilterIfMissing() {
        // Only the directory's existence is checked, so the archive is unzipped at most once while
        // that directory exists.
        if (!FileHelper.isFileExists(templateFilterDir)) {
            FileUtils.unzipAsset(context, "template_filter.zip", templateFilterDir)
        }
    }

    /**
     * 录制相关的权限
     */
    private fun requestRecordPermissions() {
        // RECORD_AUDIO is requested only when there is no camera info or the info is a video take;
        // photos ask for camera and storage only.
        VePermissionUtils.permission(true, *if (mModel.currentCameraInfo == null || mModel.currentCameraInfo?.isTakeVideo() == true)
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) else
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ))
            .callback(object : VePermissionUtils.PermissionListener {
                override fun onGranted(permissionsGranted: List<String?>?) {
                    // Granted permissions lead straight to the countdown or recording.
                    startCountdownThenRecord()
                }

                override fun onDenied(permissionsDeniedForever: List<String?>?, permissionsDenied: List<String?>?) {
                    // A non-null empty denied list returns without a dialog; a null list still
                    // shows it.
                    if (permissionsDenied != null && permissionsDenied.isEmpty())
                        return
                    PermissionDeniedDialog(activity as Activity).show()
                }
            })
            .request()
    }

    /**
     * 开始录制前先倒计时
     */
    private fun startCountdownThenRecord() {
        // Set before any branch so a second press during the countdown or capture is ignored by
        // onPress.
        countingDown.set(true)
        view?.findViewById<RecordTips>(R.id.effect_record_tips1)?.apply {
            visibility = View.INVISIBLE
        }
        view?.findViewById<RecordTips>(R.id.effect_record_tips2)?.apply {
            visibility = View.INVISIBLE
        }
        // No camera info or a countdown of 0 starts at once; otherwise a CountdownFragment is
        // added over the preview and CountdownCallback either calls startRecord or clears this
        // flag.
        val countDown = mModel.currentCameraInfo?.countDown ?: 0
        if (countDown == 0) {
            startRecord()
        } else {
            val countdownFragment = CountdownFragment.newInstance(mModel.currentCameraInfo?.countDown ?: 1)
            countdownFragment.setCountdownListener(CountdownCallback(countdownFragment, this))
            // commitAllowingStateLoss lets the add go through even after the state has been saved,
            // where a plain commit would throw.
            fragmentManager?.beginTransaction()?.add(R.id.effect_record_count_down, countdownFragment)?.commitAllowingStateLoss()
        }
    }

    /**
     * 开始录制
     * 1. 先启动Filter 然后 Record
     */
    internal fun startRecord() {
        // Video modes open the output file with R and send START_RECORD; every path ends with d0
        // writing the first-frame image at the output size.
        if (mModel.isMp4OrGif()) {
            videoRecord.R(mModel.createVideoPath())
            // Merged-video effects wait for the filter's onPrepared before starting, then return
            // so the d0 below is not called a second time.
            if (filterId != m_2.a && filterType == 22) {
                videoRecord.s().x(filterId, object : s_2.b_2 {
                    override fun onPrepared() {
                        val params = HashMap<Int, Any>()
                        params[64] = 0
                        params[32] = 1
                        params[128] = filterIndex++

                        videoRecord.s().C(filterId, params)

                        videoRecord.E(0)
                        videoRecord.a0()
                        videoRecord.d0(mModel.createFirstFramePath(), outputWidth, outputHeight, 0, 100, false)
                        sendFilterMessage(OrangeFilterMessages.START_RECORD)
                    }
                })
                return
            } else {
                videoRecord.E(0)
                videoRecord.a0()
                sendFilterMessage(OrangeFilterMessages.START_RECORD)
            }
        }
        // Photo mode reaches only this call; the non-merged video branch also falls through to it.
        videoRecord.d0(mModel.createFirstFramePath(), outputWidth, outputHeight, 0, 100, false)
    }

    /**
     * Resolves the effect file, derives filterType from its uiinfo.conf, creates the filter once
     * and loads the file into it, then sets the voice change mode and sends LOAD_EFFECT.
     */
    private fun applyEffect() {
        val filter = videoRecord.s()

        // 录制阶段设置滤镜
        val path: String? = if (mModel.currentCameraInfo?.effectPath.equals("NORMAL_EFFECT")) {
            // The NORMAL_EFFECT marker selects the bundled template, unzipped on first use into
            // the app's files directory.
            copyTemplateFilterIfMissing()
            defaultEffectPath
        }
        else{
            // Any other value resolves against the input resource path.
            VideoEditOptions.getResAbsolutePath(mModel.inputResourcePath, mModel.currentCameraInfo?.effectPath)
        }
        // A missing path or file leaves the filter and filterType as they were.
        if (path == null || !FileHelper.isFileExists(path)) {
            Logger.verbose(TAG, "effect path is null or not exist, please check it.")
            return
        }
        Logger.debug(TAG, "record effect path is $path")

        val filterFolder = getParentPath(path)
        var conf: UIInfoConf? = null
        // A missing or unreadable uiinfo.conf leaves conf null, so videoType is null and
        // filterType stays 8.
        try {
            conf = UIInfoConf.fromFile(File("$filterFolder/uiinfo.conf"))
        } catch (e: Exception) {
        }

        val videoType = conf?.let { ImageListUtil.getVideoType(it.videoConfig) }
        val params = HashMap<Int, Any>()
        filterType = 8
        if (videoType == VideoEditBean.VideoType.MERGED_VIDEO) {
            //合拍类型的滤镜
            filterType = 22
        } else if (videoType == VideoEditBean.VideoType.VIDEO_LIST) {
            // Video-list effects get each listed video path made absolute under the effect folder,
            // then the whole list serialized to JSON under key 64.
            filterType = 20
            val videoList = conf?.let { ImageListUtil.getVideoList(it.videoConfig) }
            videoList?.let { videoList.forEach { videoEffectConfig ->
                videoEffectConfig.videoPath=(filterFolder + File.separator + videoEffectConfig.videoPath)
            }
                val series = Gson().toJson(videoList)
                params[64] = series
            }
        }
        // The filter is created only while filterId is still m_2.a, so a() receives the filterType
        // of the first successful call; later calls reuse that id even when filterType changes.
        if (filterId == m_2.a) {
            filterId = filter.a(filterType, "-1")
        }
        Logger.debug(TAG, "filterID is $filterId")
        val originalPath = params[1]
        if (originalPath != null && originalPath == path)
            return
        // Key 1 carries the effect path in the same C call that delivers any video list.
        params[1] = path
        filter.C(filterId, params)

        // The voice change mode comes from the config in the effect's directory and is passed to
        // c.
        val voiceChangeMode = EffectConfigBean.beanWithDirectory(File(path).parent)
            .voiceChangeMode
        filter.c(voiceChangeMode)
        sendFilterMessage(OrangeFilterMessages.LOAD_EFFECT)
    }

    /**
     * Queues the 30 s camera timeout before starting; onStart removes it, hides the loading dialog
     * and replays a pending record click.
     */
    private fun prepareRecorder() {
        handler.sendEmptyMessageDelayed(0, 30000)

        try {
            videoRecord.Z(object:h_2{
                override fun onStart() {
                    handler.removeMessages(0)
                    loadingDialog.hide()
                    recordStarted = true
                    if(pendingRecordClick){
                        pendingRecordClick = false
                        ThreadUtil.runOnMainThread(Runnable {
                            requireView().findViewById<EffectRecordButton>(R.id.effect_record_button).performClick()
                        })
                    }
                }
            })

        } catch (e: VideoRecordException) {
            // On failure only the dialog is hidden; message 0 stays queued, so the timeout still
            // closes the screen after 30 s unless onPause removes it.
            Logger.error(TAG, e.message.toString())
            loadingDialog.hide()
            e.printStackTrace()
        }
    }

    private fun getParentPath(effect: String): String {
        return File(effect).parent
    }


    /**
     * Called when recordState becomes FINISH: z() first, then a shadow frame for video takes
     * unless the model is finished, then the ticker and queued progress messages are dropped so
     * the button stops moving.
     */
    private fun stopRecording() {
        videoRecord.z()
        if (mModel.isMp4OrGif()) {
            if (!mModel.isFinished)
                videoRecord.d0(mModel.createShadowPath(), outputWidth, outputHeight, 0, 100, false)
        }
        progressDisposable?.dispose()
        handler.removeMessages(3)
    }

    /**
     * Bundled effects live under the app's private files directory; defaultEffectPath points at
     * effect0.ofeffect inside it.
     */
    private val templateFilterDir: String
        get() = "${RuntimeInfo.sAppContext.filesDir.path}/template_filter"
    private val defaultEffectPath: String
        get() = "$templateFilterDir/effect0.ofeffect"

    /**
     * 向滤镜发送消息
     */
    private fun sendFilterMessage(event: Int) {
        // Routing through message 4 keeps filter calls on the main looper, in order after earlier
        // messages.
        val message = Message()
        message.what = 4
        message.arg1 = event
        handler.sendMessage(message)
    }


    // fake progress between real progress callbacks
    private fun startFakeProgress(realProgress: Float) {
        // Only one ticker runs at a time: later calls return here, so realProgress stays the value
        // from the first call of the take.
        if (progressDisposable?.isDisposed == false)
            return
        progress = 0f
        // The period shrinks with speed, e.g. speed 2 gives a 50 ms tick and speed 0.5 a 200 ms
        // tick.
        progressDisposable = Flowable.interval((100f / (mModel.currentCameraInfo?.speed ?: 1f)).roundToLong(), TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(Schedulers.computation())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The ticker stops itself and clears queued progress once recordState leaves
                    // RECORDING.
                    if (mModel.recordState.value != RecordState.RECORDING) {
                        progressDisposable?.dispose()
                        handler.removeMessages(3)
                        return@subscribe
                    }
                    handler.sendMessage(Message().apply {
                        what = 3
                        // Tick n adds (n + 1)·100 to the real value times 1000, e.g. real 0.3 and
                        // tick 0 give 400, which message 3 reads as 0.4.
                        val fakeProgress = (it + 1) * 100
                        arg1 = (realProgress * 1000 + fakeProgress).toInt()
                    })
                    Logger.verbose(TAG, "fake progress = ${it * 100}")
                }, FakeProgressErrorHandler)
    }

    /**
     * Each real update makes sure the fake ticker runs and sends the real value as message 3; the
     * handler's max drops it if a fake value already passed it.
     */
    override fun onProgress(realProgress: Float) {
        startFakeProgress(realProgress)
        Logger.verbose(TAG, "real progress = $realProgress")

        val msg = Message()
        msg.what = 3
        msg.arg1 = (realProgress * 1000).toInt()
        msg.obj = true
        handler.sendMessage(msg)
    }
    // endregion

    fun onBackPressed(): Boolean {
        // Acts as a tap on the back button, so the confirmation rules in onClick apply; always
        // returns false.
        view?.findViewById<ImageView>(R.id.effect_record_back_button)?.performClick()
        return false
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Logger.verbose(TAG, "onHiddenChanged, hidden = $hidden")
    }

    override fun onStart(isVideo: Boolean) {
    }

    /**
     * Only a stop that ends a take in FINISH while countingDown is still true is handled, and
     * countingDown is cleared so it is handled once.
     */
    override fun onStop(success: Boolean) {
        val wasCountingDown = countingDown.get()
        if (mModel.recordState.value == RecordState.FINISH && wasCountingDown) {
            countingDown.set(false)
            // A finished session is reset without notifying the listener.
            if (mModel.isFinished) {
                mModel.reset()
                return
            }

            // GIF output needs a transcode step, with the loading dialog shown meanwhile.
            if (mModel.isGif()) {
                loadingDialog.showLoading(requireActivity(), "video to gif")
                // Success and failure both hide the dialog and notify, so the listener hears about
                // the take either way.
                mModel.transcodeGif(object : RecordCallback {
                    override fun onSuccess() {
                        loadingDialog.hide()
                        notifyRecordFinished()
                    }

                    override fun onError(errorCode: Int, errorMsg: String) {
                        loadingDialog.hide()
                        notifyRecordFinished()
                    }
                })
            }
            else
                notifyRecordFinished()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.effect_record_back_button -> {
                // Leaving needs confirmation once a take exists or a countdown or capture is under
                // way; the recording case only changes the message text.
                if (mModel.index != 0 || countingDown.get()) {
                    val message = context?.getString(R.string.video_editor_delete_last_video)
                    val negative = context?.getString(R.string.video_editor_give_up_cancel)
                    val positive = context?.getString(R.string.video_editor_give_up_sure)
                    if (mModel.recordState.value == RecordState.RECORDING) {
                        val message = context?.getString(R.string.video_editor_request_give_up_record)
                        activity?.let {
                            // No dialog is shown on an activity that is finishing or destroyed.
                            if (!it.isFinishing && !it.isDestroyed)
                                AlertDialog.Builder(it)
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setNegativeButton(negative, null)
                                        .setPositiveButton(positive, FinishActivityOnClick(it))
                                        .show()
                        }
                    } else {
                        activity?.let {
                            if (!it.isFinishing && !it.isDestroyed)
                                AlertDialog.Builder(it)
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setNegativeButton(negative, null)
                                        .setPositiveButton(positive, FinishActivityOnClick(it))
                                        .show()
                        }
                    }
                }
                else
                    activity?.finish()
            }
            R.id.effect_record_delete_button -> {
                val message = context?.getString(R.string.video_editor_delete_last_video)
                val negative = context?.getString(R.string.video_editor_give_up_cancel)
                val positive = context?.getString(R.string.video_editor_give_up_sure)
                activity?.let {
                    if (!it.isFinishing && !it.isDestroyed)
                        AlertDialog.Builder(it)
                                .setMessage(message)
                                .setCancelable(false)
                                .setNegativeButton(negative, null)
                                .setPositiveButton(positive, object : DialogInterface.OnClickListener{
                                    override fun onClick(di: DialogInterface, which: Int) {
                                        mModel.undo()
                                    }
                                })
                                .show()
                }
            }
            R.id.effect_record_tips1 -> view?.findViewById<RecordTips>(R.id.effect_record_tips1)?.apply {
                visibility = View.INVISIBLE
            }
            R.id.effect_record_tips2 -> view?.findViewById<RecordTips>(R.id.effect_record_tips2)?.apply {
                visibility = View.INVISIBLE
            }
            R.id.effect_record_cancel_text -> {
                // 避免连续点击
                if (!ClickThrottle.isFastClick(500)) {
                    mModel.finish()
                }
            }

            R.id.effect_record_switch_camera -> videoRecord.b0()
        }
    }

    /**
     * Hides the loading dialog opened in initViews.
     */
    override fun onCameraOpenSuccess(cameraId: CameraDataUtils.CameraFacing) {
        loadingDialog.hide()
        Logger.verbose(TAG, "onCameraOpenSuccess, cameraId = $cameraId")
        // Stored so the cameraInfo observer can tell whether the open camera already faces the
        // wanted way.
        cameraFacing = cameraId
        val startDetector = if (mModel.inputBean?.type.equals("open_camera")) {
            true
        } else
            false
    }

    override fun onCameraPreviewParameter(cameraId: CameraDataUtils.CameraFacing, cameraParam: com.ycloud.toolbox.camera.core.h_2?) {
        Logger.verbose(TAG, "onCameraPreviewParameter, cameraId = $cameraId")
    }

    /**
     * A failed open only hides the dialog; the screen stays until the user leaves or the 30 s
     * timeout fires.
     */
    override fun onCameraOpenFail(cameraId: CameraDataUtils.CameraFacing, errorMsg: String?) {
        loadingDialog.hide()
        Logger.verbose(TAG, "onCameraOpenFail, cameraId = $cameraId")
    }

    override fun onCameraRelease(cameraId: CameraDataUtils.CameraFacing) {
        Logger.verbose(TAG, "onCameraRelease, cameraId = $cameraId")
    }

    override fun onVideoRecordError(error: Int, msg: String?) {
        Logger.error(TAG, "record error, message = $msg")
    }

    interface EffectSelectListener {
        fun onEffectSelected(index: Int, videoPath: String?)
    }

    /**
     * 滤镜选择回调
     */
    fun setEffectSelectListener(listener: EffectSelectListener?) {
        // The listener receives the index and video path of each finished take from
        // notifyRecordFinished.
        effectSelectListener = listener
    }

    /**
     * Re-posts itself onto the handler's looper when called from another thread, then sends
     * FINISH_RECORD and reports the index with the video path at that index, null if the list is
     * shorter.
     */
    private fun notifyRecordFinished() {
        if (Looper.myLooper() != handler.looper) {
            handler.post {
                notifyRecordFinished()
            }
            return
        }

        sendFilterMessage(OrangeFilterMessages.FINISH_RECORD)
        effectSelectListener?.onEffectSelected(mModel.index,
                mModel.videoList.value?.getOrNull(mModel.index))
    }

    fun setFilterFolder(filterFolder: String) {
        videoDir = filterFolder
    }

    override fun onResume() {
        super.onResume()
        // Hides the face hint; every resume after the first calls y(), while the first only sets
        // resumedOnce.
        handler.sendEmptyMessage(2)
        YCloudSdk.init()
        if (resumedOnce) {
            try {
                Logger.info(TAG, "onResume")
                videoRecord.y()
            } catch (e: VideoRecordException) {
                Logger.errorWithCause(TAG, "record onResume() error:", e)
            }
        } else
            resumedOnce = true

        // Returning to a screen that left NONE clears countingDown and resets a finished session.
        if (mModel.recordState.value != RecordState.NONE) {
            countingDown.set(false)
            if (mModel.isFinished)
                mModel.reset()
        }
    }

    override fun onPause() {
        super.onPause()
        // The record button gets its own pause call before the recorder's x().
        view?.findViewById<EffectRecordButton>(R.id.effect_record_button)?.onPause()
        videoRecord.x()
        // Drops messages 0 to 3, including the camera timeout, which onResume does not queue
        // again; filter messages (4) stay queued.
        handler.removeMessages(0)
        handler.removeMessages(2)
        handler.removeMessages(1)
        handler.removeMessages(3)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs once; later calls return here.
        if (destroyed)
            return
        destroyed = true
        // Filter messages are dropped here, unlike in onPause.
        handler.removeMessages(4)
        tipsDisposable?.dispose()
        progressDisposable?.dispose()
        loadingDialog.hide()
        // The six registrations from initViews are cleared before A() is called last.
        videoRecord.B()
        videoRecord.n(false)
        videoRecord.H(null)
        videoRecord.T(null)
        videoRecord.N(null)
        videoRecord.K(null)
        videoRecord.S(null)
        videoRecord.Q(null)
        videoRecord.A()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "EffectRecordFragment"
    }
}

/*
 * Runs a recording flow that steps through the camera entries of an InputBean and returns the
 * collected recording state to the caller. onCreate restores EffectRecordModel from a
 * "recode_data" extra, or from empty defaults. Saved instance state then overrides that, and only
 * after this are permissions requested. Once they are granted, an EffectRecordFragment is added,
 * and its onEffectSelected callback either advances the model's index or finishes with the model's
 * EffectRecordData as the result. The same "recode_data" key is used for the launch extra, the
 * result and the saved state, so a caller can feed a result back in to resume.
 */
package com.yy.bi.videoeditor.record

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.gyf.barlibrary.BarHide
import com.gyf.barlibrary.ImmersionBar
import com.yy.bi.videoeditor.R
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.util.PermissionDeniedDialog
import com.yy.bi.videoeditor.util.VePermissionUtils

class EffectRecordActivity : FragmentActivity(), EffectRecordFragment.EffectSelectListener {
    /**
     * Assigned in initData. onCreate runs that before checkPermissions, so the model exists by the
     * time the fragment or any later callback reads it.
     */
    lateinit var mViewModel: EffectRecordModel
    /**
     * Rebuilt on every onResume and released in onDestroy.
     */
    private lateinit var immersionBar: ImmersionBar
    /**
     * Stays null until permissions are granted, so onBackPressed and onPause use safe calls.
     */
    private var fragment: EffectRecordFragment? = null

    /**
     * If there are three camera entries and the model's index is 1, then 2 < 3, so the state
     * resets and index 2 is selected. At index 2, 3 < 3 is false, so the result is returned. A
     * missing multiCameraInfo counts as 0 entries and returns at once.
     */
    override fun onEffectSelected(index: Int, videoPath: String?) {
        if (mViewModel.index + 1 < (mViewModel.inputBean?.multiCameraInfo?.size ?: 0)) {
            mViewModel.recordState.value = RecordState.NONE
            mViewModel.selectIndex(mViewModel.index + 1)
        } else {
            val intent = Intent()
            intent.putExtra("recode_data", mViewModel.toEffectRecordData())
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onBackPressed() {
        // A null fragment yields null, which is not false, so the activity finishes. Only an
        // explicit false from the fragment keeps it open.
        if (fragment?.onBackPressed() != false) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun launch(activity: Activity, requestCode: Int, inputBean: InputBean, sourceFrom: String?) {
            val intent = Intent(activity, EffectRecordActivity::class.java)
            intent.putExtra("input_bean", inputBean)
            intent.putExtra("request_code", requestCode)
            intent.putExtra("source_from", sourceFrom)
            activity.startActivityForResult(intent, requestCode)
        }

        @JvmStatic
        fun launchFromFragment(fragment: Fragment?, requestCode: Int, resourcePath: String?, inputBean: InputBean?, recordData: EffectRecordData?, sourceFrom: String?) {
            fragment?.apply {
                context?.apply {
                    val intent = Intent(this, EffectRecordActivity::class.java)
                    intent.putExtra("input_bean", inputBean)
                    intent.putExtra("input_resource_path", resourcePath)
                    intent.putExtra("request_code", requestCode)
                    intent.putExtra("recode_data", recordData)
                    intent.putExtra("source_from", sourceFrom)
                    fragment.startActivityForResult(intent, requestCode)
                }
            }
        }
    }

    private fun checkPermissions() {
        val permissionListener: VePermissionUtils.PermissionListener = object : VePermissionUtils.PermissionListener {
            override fun onGranted(granted: List<String>?) {
                addRecordFragment()
            }

            override fun onDenied(deniedForever: List<String>?, denied: List<String>?) {
                // A null or non-empty denied list shows the dialog and closes. An empty list
                // leaves the activity open with no fragment added.
                if (denied == null || denied.isNotEmpty()) {
                    PermissionDeniedDialog(this@EffectRecordActivity).show()
                    finish()
                }
            }
        }
        // A null currentCameraInfo counts as video, so RECORD_AUDIO is requested unless
        // isTakeVideo returns false.
        val permissions = if (mViewModel.currentCameraInfo?.isTakeVideo() != false) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        } else {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        VePermissionUtils.permission(true, *permissions).callback(permissionListener).request()
    }

    private fun addRecordFragment() {
        fragment = EffectRecordFragment()
        // The source_from extra becomes the fragment's filter folder, and null is turned into an
        // empty string.
        val path = intent.getStringExtra("source_from")
        fragment?.setFilterFolder(path ?: "")
        fragment?.apply {
            setEffectSelectListener(this@EffectRecordActivity)
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            // replace keeps a single fragment in the container. commitAllowingStateLoss lets the
            // commit go through even when the permission callback arrives after state was saved.
            ft.replace(R.id.effect_record_container, this).commitAllowingStateLoss()
        }
    }

    private fun initImmersionBar() {
        immersionBar = ImmersionBar.with(this)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .transparentBar()
        immersionBar.init()
    }

    private fun initData(savedInstanceState: Bundle?) {
        // ViewModelProvider returns the same model for this activity across configuration changes.
        mViewModel = ViewModelProvider(this).get(EffectRecordModel::class.java)
        // An extra that is not an InputBean is ignored, and the model keeps its own value.
        val inputBean = intent.getSerializableExtra("input_bean")
        if (inputBean is InputBean) {
            mViewModel.inputBean = inputBean
        }

        mViewModel.inputResourcePath = intent.getStringExtra("input_resource_path")
        (intent.getSerializableExtra("recode_data") as? EffectRecordData)?.apply {
            mViewModel.recordState.value = RecordState.fromValue(state)
            mViewModel.videoList.value = videoList
            mViewModel.durationList.value = durationList?.toMutableList() as ArrayList<Float>
            mViewModel.selectIndex(index)
            mViewModel.shadowList.value = shadowList
            mViewModel.replaceIndex = replaceIndex
            mViewModel.firstFrameList.value = firstFrameList
        } ?: run {
            mViewModel.recordState.value = RecordState.NONE
            mViewModel.videoList.value = arrayListOf()
            mViewModel.durationList.value = arrayListOf()
            mViewModel.selectIndex(0)
            mViewModel.shadowList.value = arrayListOf()
            mViewModel.replaceIndex = -1
            mViewModel.firstFrameList.value = arrayListOf()
        }
        // This runs after the intent branch, so on recreation the saved state takes precedence
        // over the launch extra for the same fields.
        if (savedInstanceState != null) {
            savedInstanceState.getSerializable("recode_data").let { savedRecordData ->
                savedRecordData as EffectRecordData
                mViewModel.apply {
                    recordState.value = RecordState.fromValue(savedRecordData.state)
                    videoList.value = savedRecordData.videoList
                    durationList.value = savedRecordData.durationList?.toMutableList() as ArrayList<Float>
                    selectIndex(savedRecordData.index)
                    shadowList.value = savedRecordData.shadowList
                    replaceIndex = savedRecordData.replaceIndex
                    firstFrameList.value = savedRecordData.firstFrameList
                }

            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            // When the activity is finishing, the fragment's onDestroy is invoked here at pause
            // time.
            fragment?.onDestroy()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionBar.destroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs again on every resume so the bars stay hidden after returning to the activity.
        initImmersionBar()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_editor_effect_record_activity)
        initImmersionBar()
        // Must come before checkPermissions, because the permission set reads currentCameraInfo
        // from the model.
        initData(savedInstanceState)
        checkPermissions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key that initData reads from savedInstanceState.
        outState.putSerializable("recode_data", mViewModel.toEffectRecordData())
    }
}

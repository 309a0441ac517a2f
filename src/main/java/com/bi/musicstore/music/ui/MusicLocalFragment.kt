/*
 * Shows the device's local music in a vertical list and lets the user open a clip dialog for a
 * track. onViewCreated builds the adapter, attaches a status view as the adapter's empty view,
 * starts observing the view model's LiveData and then asks for storage read permission. The
 * permission callback either starts the load or shows an error state. Each LiveData emission
 * switches the status view between empty and content and hands the list to the adapter. Tapping a
 * track with a non-empty path opens MusicClipComponent, whose done callback passes the item and
 * loop values to the hosting activity.
 */
package com.bi.musicstore.music.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.PermissionChecker
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bi.musicstore.R
import com.bi.musicstore.music.MSServices
import com.bi.musicstore.music.MusicItem
import com.bi.musicstore.music.ui.adapter.LocalMusicAdapter
import com.bi.musicstore.music.ui.adapter.OnMusicClipListener
import com.bi.musicstore.music.ui.vm.MusicLocalViewModel
import com.bi.musicstore.music.utils.MusicStoreUtils
import com.dralavo.widget.MultiStatusView
import tv.athena.util.RuntimeInfo

/**
 * **描述:** 本地音乐界面
 */
class MusicLocalFragment : MSBaseFragment() {

    companion object {
        fun newInstance(): MusicLocalFragment = MusicLocalFragment()

        private const val TAG = "LocalMusicFragment"
        private const val PERMISSION_CODE = 8
    }

    /**
     * Inflated in onCreateView but not returned as the fragment's view; it only reaches the screen
     * as the adapter's empty view, set in initListeners.
     */
    private var mMultiStatusView: MultiStatusView? = null
    private var visibleToUser = false

    private var mAdapter: LocalMusicAdapter? = null
    private val mViewModel by viewModels<MusicLocalViewModel>()

    /**
     * Passed to each MusicClipComponent. Closing does nothing, while done forwards the chosen item
     * with its loop position and count to the activity when it is an MSBaseActivity, and does
     * nothing otherwise.
     */
    internal val mOnMusicActionListener = object : OnMusicActionListener {
        override fun onMusicActionClose(musicItem: MusicItem, openFrom: Int) {
        }

        override fun onMusicActionDone(
            musicItem: MusicItem,
            currentLoopPos: Int,
            loopCount: Int,
        ) {
            (activity as? MSBaseActivity)?.returnResult(musicItem, currentLoopPos, loopCount)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // This must happen before onViewCreated, because initListeners and the permission callback
        // both use this view.
        mMultiStatusView = inflater.inflate(
            R.layout.music_store_multi_status,
            container,
            false
        ) as MultiStatusView

        //提供自己的contentView
        return inflater.inflate(R.layout.music_store_fragment_local, container, false)
    }

    /**
     * The order matters: initListeners needs the adapter built by initViews, and initData starts
     * the load whose results the observer must already be registered to receive.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initListeners()
        initData()
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter?.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode and grantResults are not read; the current permission state is checked
        // again, so the outcome depends only on whether read access is granted now.
        val permissionCheck =
            PermissionChecker.checkSelfPermission(RuntimeInfo.sAppContext, READ_EXTERNAL_STORAGE)
        if (permissionCheck == PermissionChecker.PERMISSION_GRANTED) {
            // The duration bounds for the load come from the shared launch option.
            mViewModel.loadLocalMusic(
                MSServices.launchOption.minDurationMs,
                MSServices.launchOption.maxDurationMs
            )
        } else {
            mMultiStatusView?.setErrorText(R.string.music_store_external_permission)
            // 2: error status
            mMultiStatusView?.setStatus(2)
        }
    }


    private fun initViews() {
        // The activity is cast directly, so the host must be an MSBaseActivity or this throws
        // ClassCastException.
        mAdapter =
            LocalMusicAdapter(activity as MSBaseActivity, object : OnMusicClipListener {
                override fun onClipClick(musicItem: MusicItem) {
                    this@MusicLocalFragment.onMusicClip(musicItem)
                }
            })
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .let {
                it.adapter = mAdapter
            }
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .let {
                it.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            }
    }

    private fun initListeners() {
        mAdapter?.setEmptyView(mMultiStatusView?.apply {
            setEmptyText(R.string.music_store_local_no_data)
            // 1: empty status
            setStatus(1)
        })
        // Bound to viewLifecycleOwner so the observer stops with the view; a null list and an
        // empty list both show the empty status.
        mViewModel.localMusicListLiveData.observe(viewLifecycleOwner, Observer { result ->
            // 0: content status, 1: empty status
            mMultiStatusView?.setStatus(if (result.isNullOrEmpty()) 1 else 0)
            mAdapter?.setNewData(result)
        })
    }

    private fun initData() {
        requestPermissions(
            arrayOf(READ_EXTERNAL_STORAGE),
            PERMISSION_CODE
        )
    }

    private fun onMusicClip(musicItem: MusicItem) {
        // Taps that MusicStoreUtils.isFastClick reports as too close together are dropped.
        if (MusicStoreUtils.isFastClick()) {
            return
        }
        musicItem.musicPath?.takeIf {
            it.isNotEmpty()
        }?.let {
            // The fixed tag keeps a second clip dialog from being stacked while one is already
            // showing.
            if (childFragmentManager.findFragmentByTag("MusicClipComponent") == null) {
                MusicClipComponent.newInstance(
                    musicItem,
                    MSServices.launchOption.clipDurationS,
                    mOnMusicActionListener
                ).let {
                    it.show(childFragmentManager, "MusicClipComponent")
                }
            }
        }
    }
}

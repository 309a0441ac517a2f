package com.ai.fly.biz.main.viewmodel

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import bireport.BiReporter
import com.ai.wallpaper.EBSetWallpaperAgain
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The home screen's state: which tab is shown (restored from the saved state, else the intent's
 * "ext_target_tab", else the home tab) and the wallpaper event that sends the app home.
 */
class MainViewModel : ViewModel() {
    private val targetTab = MutableLiveData<String?>()
    private val wallpaperAgain = MutableLiveData<EBSetWallpaperAgain>()
    private var curTabTag: String? = null

    fun init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun getTargetTabLiveData(): LiveData<String?> = targetTab

    fun getWallpaperAgainLiveData(): LiveData<EBSetWallpaperAgain> = wallpaperAgain

    fun handleIntent(intent: Intent?, savedInstanceState: Bundle?) {
        val tab = savedInstanceState?.getString("cur_tab_tag_key")
            ?: intent?.getStringExtra("ext_target_tab")
            ?: curTabTag
            ?: "tab_home"
        switchTab(tab)
    }

    fun getCurTabTag(): String? = curTabTag

    fun switchTab(tag: String) {
        curTabTag = tag
        targetTab.value = tag
    }

    fun onTabReselected() {
        BiReporter.getInstance().onEvent("MainTabReselected", curTabTag ?: "")
    }

    /** Reports the time from the process start to the home screen's first resume. */
    fun onFirstResume(resumeTimeMs: Long) {
        val sinceStart = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        val startTimeMs = System.currentTimeMillis() - sinceStart
        BiReporter.getInstance().onEvent("AppLaunchTime", (resumeTimeMs - startTimeMs).toString())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetWallpaperAgain(event: EBSetWallpaperAgain) {
        wallpaperAgain.value = event
    }

    override fun onCleared() {
        EventBus.getDefault().unregister(this)
    }
}

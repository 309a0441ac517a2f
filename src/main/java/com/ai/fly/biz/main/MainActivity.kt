/*
 * Hosts the main screen, which shows one of two tab fragments and waits for a set of required
 * model resources to finish loading. During creation it parses the launch intent, starts its view
 * models and startup work, asks for calendar and then notification permissions, and starts loading
 * the models named in requiredModels behind a progress dialog. A nested listener tracks each
 * model's progress, drives that dialog and resets the activity's loadingVenus flag when the load
 * completes or fails. Intents received at launch or through onNewIntent can switch tabs and
 * navigate to an action route. The back button asks for confirmation before the activity finishes.
 */
package com.ai.fly.biz.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.ai.bfly.calendar.CalendarService
import com.ai.fly.R
import com.ai.fly.base.BaseFragment
import com.ai.fly.base.widget.CommonProgressDialog
import com.ai.fly.biz.base.BizBaseActivity
import com.ai.fly.biz.main.viewmodel.MainIntentHelper
import com.ai.fly.biz.main.viewmodel.MainViewModel
import com.ai.fly.biz.main.viewmodel.PredicationViewModel
import com.ai.fly.biz.material.edit.MaterialEditActivity
import com.ai.fly.biz.material.edit.SystemSendToHelper
import com.ai.fly.biz.widget.AppExitDialog
import com.ai.fly.commopt.CommOptExtService
import com.ai.fly.material.home.MaterialHomeService
import com.ai.fly.settings.SettingService
import com.ai.fly.utils.ActivityHelper
import com.ai.fly.utils.SdkVersionUtil
import com.ai.fly.video.VideoService
import com.ai.wallpaper.EBSetWallpaperAgain
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bi.baseui.dialog.ConfirmDialog
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.commonutil.util.SpUtil
import com.dralavo.commonutil.util.ToastUtil
import com.dralavo.log.Logger
import com.dralavo.router.RouterHelper
import com.dralavo.venus.VenusListener
import com.dralavo.venus.VenusResourceService
import com.dralavo.widget.MainTabItemLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.push.vfly.PushService
import hook.MainResumeHook
import java.util.HashMap
import java.util.Locale
import bireport.BiReporter
import startup.StartupTask
import tv.athena.core.axis.Axis

/**
 * 首页Activity
 * <p>
 * 通过fragment进行切换几大分支
 */
@Route(path = "/main/main")
class MainActivity : BizBaseActivity(), MainTabItemLayout.OnTabItemChangedListener {

    companion object {
        /**
         * Shared across instances: set true in onCreate and false in onDestroy.
         */
        var alive = false
        /**
         * Set by handleActionUrl from the push service's check of the latest action URL, and keeps
         * that value until the next action URL is handled.
         */
        var hasPushTag = false
        /**
         * Stays true until the end of the first onResume of any instance.
         */
        var firstLaunch: Boolean = true
        /**
         * Model types that must be loaded before the screen is ready. There is one entry, so in
         * computeTotalProgress it carries the full weight of 1.
         */
        val requiredModels =
            arrayOf("venus")

        /**
         * An empty action is not put into the intent, so handleIntent falls back to parsing share
         * (send-to) data. NEW_TASK is added only for non-Activity contexts, which cannot start an
         * activity without a task. The fade transition is applied only when the caller is an
         * Activity.
         */
        fun launch(context: Context, action: String) {
            val intent = Intent(context, MainActivity::class.java)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            if (!TextUtils.isEmpty(action)) {
                intent.putExtra("action", action)
            }
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(
                    R.anim.activity_anim_fade_in,
                    R.anim.activity_anim_fade_out
                )
            }
        }
    }

    /**
     *  目标Tab
     */
    @JvmField
    @Autowired(name = "ext_target_tab")
    var targetTab: String? = null


    /**
     * Kept so unregisterVenusListener can remove this exact listener from the service, for example
     * when the dialog is cancelled or in onDestroy.
     */
    var venusListener: VenusListener? = null

    /**
     * 是否正在加载venus资源
     */
    private var loadingVenus = false

    /** 当前 fragment */
    private var currentFragment: Fragment? = null

    /**
     * Held so the negative button and onDestroy can dismiss the dialog if it is still showing.
     */
    private var exitDialog: AppExitDialog? = null

    /**
     * Makes sure onFirstResume is reported only once for each activity instance.
     */
    private var timeReported = false

    /**
     * Registered with observeForever, which is not tied to the lifecycle, so the reference is kept
     * for removal in onDestroy.
     */
    private var wallpaperObserver: Observer<EBSetWallpaperAgain>? = null

    /**
     * Created lazily in loadVenusModels and reused on each retry.
     */
    private var progressDialog: CommonProgressDialog? = null

    private val mainViewModel: MainViewModel by viewModels()
    private val predicationViewModel: PredicationViewModel by viewModels()

    /**
     * 清理掉venus资源的监听
     */
    private fun unregisterVenusListener() {
        // Does nothing unless both the service and a listener exist. Clearing the field makes a
        // second call a no-op.
        val resService = Axis.getService(VenusResourceService::class.java)
        if (resService != null && venusListener != null) {
            resService.unRegister(venusListener!!)
            venusListener = null
        }
    }


    /**
     * 监听venus资源的加载进度辅助类
     */
    class VenusLoadListener(
        service: VenusResourceService,
        private val activity: MainActivity
    ) : VenusListener {

        /**
         * Highest percentage pushed to the dialog so far. It only ever increases.
         */
        private var progress: Int = 0
        /**
         * Fraction loaded for each model type, from 0 to 1.
         */
        private val modelProgress = HashMap<String, Float>()
        /**
         * Weighted total across the required models, kept monotonic by the Math.max calls.
         */
        private var totalProgress: Float = 0f

        override fun validModelTypeList(): Array<String>? {
            return MainActivity.requiredModels
        }

        override fun onSingleVenusSuccess(modelType: String, filePath: Array<String>?) {
            modelProgress[modelType] = 1.0f
            // Math.max keeps the total from moving backwards if a later report is lower.
            totalProgress = Math.max(computeTotalProgress(), totalProgress)
            val service = Axis.getService(VenusResourceService::class.java)
            // A total of 1 alone does not finish the load. The service must also confirm that
            // every required model is loaded before the listener unregisters and the dialog
            // closes.
            if (service != null && totalProgress >= 1) {
                if (service.isHadLoadListSuccess(*MainActivity.requiredModels)) {
                    service.unRegister(this)
                    updateProgress(100)
                    activity.dismissProgressDialog()
                    activity.loadingVenus = false
                }
            }
        }

        /**
         * Any single model failure ends this load attempt: the listener unregisters, the dialog
         * closes, and a toast plus a retry dialog appear. Retry calls loadVenusModels, which
         * registers a fresh listener.
         */
        override fun onSingleVenusFail(modelType: String, error: Throwable?) {
            val service = Axis.getService(VenusResourceService::class.java)
            if (service != null) {
                service.unRegister(this)
                activity.dismissProgressDialog()
                activity.loadingVenus = false
                var message = ""
                if (error != null) {
                    message += error.message
                }
                // The message is lowercased with Locale.US so the match does not depend on the
                // device's locale.
                if (message.lowercase(Locale.US).contains("no space left")) {
                    ToastUtil.show(R.string.str_venus_model_load_fail_no_space)
                } else {
                    ToastUtil.show(R.string.str_venus_model_load_fail)
                }

                // Retry reloads the models. The negative button only closes the dialog.
                activity.showAlertDialog(message, { _, _ ->
                    activity.loadVenusModels()
                }, neutralClick = { _, _ -> })
            }
            // 上报Crashlytics
            if (error != null) {
                // The error is recorded even when the service lookup returns null.
                FirebaseCrashlytics.getInstance().recordException(error)
            }
        }

        /**
         * Example: "venus" reports 0.4, so the total becomes 0.4 and the dialog shows 40.
         */
        override fun onSingleVenusLoading(modelType: String, progress: Float) {
            modelProgress[modelType] = progress
            totalProgress = Math.max(computeTotalProgress(), totalProgress)
            updateProgress((totalProgress * 100).toInt())
        }

        /**
         * Updates happen only while the dialog is showing; otherwise the stored progress stays
         * unchanged.
         */
        private fun updateProgress(progressVal: Int) {
            val dialog = activity.progressDialog
            if (dialog != null && dialog.isShowing) {
                progress = Math.max(progressVal, progress)
                dialog.progress = progress
            }
        }

        /**
         * Each model is weighted 1/n, and a model with no entry counts as 0. With n = 1, a
         * progress of 0.4 gives a total of 0.4.
         */
        private fun computeTotalProgress(): Float {
            var totalProgress = 0f
            for (modelName in MainActivity.requiredModels) {
                val progress = modelProgress[modelName] ?: 0f
                totalProgress += progress * (1.0f / MainActivity.requiredModels.size)
            }
            return totalProgress
        }

        /**
         * This block comes after the property declarations, so the map already exists here. Models
         * the service already has loaded count as 1, so the dialog starts from their share before
         * any callback arrives.
         */
        init {
            val preloadRes = service.getVenusModelHadLoadList(*MainActivity.requiredModels)
            for (res in preloadRes.keys) {
                modelProgress[res] = 1f
            }
            totalProgress = computeTotalProgress()
            updateProgress((totalProgress * 100).toInt())
        }
    }

    /**
     * 加载Venus资源
     */
    private fun loadVenusModels(): Boolean {
        // Returns true only when every required model is already loaded. It returns false both
        // when the service is missing and when a new load was just started.
        val service = Axis.getService(VenusResourceService::class.java)
        if (service != null) {
            // 确认资源是否有加载
            if (service.isHadLoadListSuccess(*requiredModels)) {
                return true
            }
            if (progressDialog == null) {
                progressDialog = CommonProgressDialog(this)
                if (progressDialog != null) {
                    progressDialog!!.setCanceledOnTouchOutside(false)
                }
            }
            if (progressDialog != null) {
                progressDialog!!.setMessage(R.string.str_app_download_venus)
                progressDialog!!.progress = 0
                // Cancelling the dialog hides it and drops the listener, so later progress is no
                // longer reflected on screen.
                progressDialog!!.setOnCancelListener {
                    dismissProgressDialog()
                    unregisterVenusListener()
                }
                progressDialog!!.show()
            }
            // The listener is built before it is registered so its init can set the starting
            // progress on the dialog that is already showing.
            val listener = VenusLoadListener(service, this)
            this.venusListener = listener
            service.register(listener)
            service.startLoad(*requiredModels)
        } else {
            return false
        }
        return false
    }

    /**
     * Any exception thrown by dismiss is swallowed.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            try {
                progressDialog!!.dismiss()
            } catch (e: Exception) {
            }
        }
    }

    private val layoutId: Int = R.layout.activity_main

    override fun getLayoutId(): Int {
        return layoutId
    }

    /**
     * Runs the intent handling, startup task, permission chain and model load in this order. The
     * model load starts last.
     */
    override fun initData(savedInstanceState: Bundle?) {
        mainViewModel.init()
        val service = Axis.getService(CommOptExtService::class.java)
        service?.init(this)
        handleIntent(this.intent)
        StartupTask().run(this)
        checkIndiaFestival()
        loadVenusModels()
    }

    override fun initListener() {
        // Each tab tag posted by the view model switches the fragment. A null tag is ignored.
        mainViewModel.getTargetTabLiveData().observe(this) { tab -> tab?.let { switchTabFragment(it) } }
        wallpaperObserver = Observer<EBSetWallpaperAgain> { goHome() }

        wallpaperObserver?.let { mainViewModel.getWallpaperAgainLiveData().observeForever(it) }
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The view model receives the saved state, which carries the tab tag stored under
        // "cur_tab_tag_key" in onSaveInstanceState.
        mainViewModel.handleIntent(intent, savedInstanceState)
        ActivityHelper.setup(this, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded only to the currently visible fragment.
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The default back handling is never called, so the activity finishes only through the exit
     * dialog's positive button.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the views created during
        // creation.
        setTheme(R.style.VFlyAppTheme)
        super.onCreate(savedInstanceState)
        MainIntentHelper.parseIntent(intent)
        predicationViewModel.load()
        alive = true
        // Paired with unregisterReceiver in onDestroy.
        registerScreenReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        alive = false
        if (exitDialog != null && exitDialog!!.isShowing) {
            exitDialog!!.dismiss()
        }
        unregisterReceiver(screenReceiver)
        unregisterVenusListener()
        wallpaperObserver?.let {
            mainViewModel.getWallpaperAgainLiveData().removeObserver(it)
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * If super.onResume throws, markActivityCalled sets the framework's mCalled flag so the
     * Activity check that the super call ran does not fail. The rest of the method then continues.
     */
    override fun onResume() {
        try {
            super.onResume()
        } catch (e: Exception) {
            markActivityCalled()
            Logger.error("mainactivity", "resume e" + e.printStackTrace())
        }
        if (!timeReported) {
            // Passes the timestamp of the first resume of this instance.
            mainViewModel.onFirstResume(System.currentTimeMillis())
            timeReported = true
        }
        MainResumeHook.onResume()
        firstLaunch = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("cur_tab_tag_key", mainViewModel.getCurTabTag())
    }

    /**
     * Feature flags handed to the base class.
     */
    override fun requestActivityFeature(): Int {
        // 交给基类处理的 Activity 特性标记
        return 192
    }

    /**
     * Sends the user to the launcher without finishing this activity. It is triggered by the
     * wallpaper-again event.
     */
    fun goHome() {
        val intent = Intent().addCategory(Intent.CATEGORY_HOME)
            .setAction(Intent.ACTION_MAIN)
        startActivity(intent)
    }

    private fun markActivityCalled() {
        try {
            Logger.info("mainactivity", "callUpActivity")
            // Reflection on the private Activity field. Any failure is only logged.
            val declaredField = Activity::class.java.getDeclaredField("mCalled")
            declaredField.isAccessible = true
            declaredField.setBoolean(this, true)
        } catch (e: Exception) {
            Logger.error("mainactivity", "callUpActivity e" + e.printStackTrace())
        }
    }


    /**
     * Tapping an unselected tab asks the view model to switch to it. Tapping the selected tab
     * reports a reselect instead.
     */
    override fun onTabItemChanged(layout: MainTabItemLayout?) {
        val selected = layout!!.isSelected
        if (!selected) {
            val strTab = layout.getTabTag()
            mainViewModel.switchTab(strTab)
        } else {
            mainViewModel.onTabReselected()
        }
    }

    private fun checkIndiaFestival() {
        // Whether the calendar permission is granted or denied, the flow ends by requesting the
        // notification permission. A grant first adds the festival calendar entries.
        requestPermission(
            arrayOf(
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR
            ),
            925,
            granted = {
                BiReporter.getInstance().onEvent("AddIndiaFestival")
                Axis.getService(CalendarService::class.java)?.addIndiaFestival(RuntimeContext.getApplicationContext())
                requestNotificationPermission()
            }, denied = {
                BiReporter.getInstance().onEvent("FestivalCalendarPermissionDialog")
                showPermissionDialog("request calendar permission") {
                    requestNotificationPermission()
                }
            }
        )
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (Tiramisu), so earlier
        // versions skip the request.
        if (SdkVersionUtil.isTiramisuOrLater()) {
            requestPermission(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                926,
                granted =
                {
                },
                denied =
                {
                    if (!SpUtil.getBoolean(R.string.pref_key_show_notify_tip, false)) {
                        // The preference is set in showNotifyPermissionTip, so the tip appears at
                        // most once.
                        showNotifyPermissionTip()
                    }
                }
            )
        }
    }

    fun switchTabFragment(tag: String) {
        // An existing fragment is found by its tag and reused. The lookup casts the result to
        // BaseFragment.
        var target: Fragment? = supportFragmentManager.findFragmentByTag(tag) as BaseFragment?
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { f ->
            fragmentTransaction.hide(f)
        }

        when {
            // A new fragment is created only for "tab_home" or "tab_me". Any other unknown tag
            // leaves the target null, so nothing is added and currentFragment becomes null after
            // the old fragment is hidden.
            target == null -> {
                when (tag) {
                    "tab_home" -> {
                        target =
                            Axis.getService(MaterialHomeService::class.java)?.materialHomeFragment
                    }
                    "tab_me" -> {
                        target =
                            Axis.getService(VideoService::class.java)?.videoHomeFragment
                    }
                }
                target?.let {
                    fragmentTransaction.add(R.id.content_fl, it, tag)
                }
            }
            else -> fragmentTransaction.show(target)
        }
        currentFragment = target
        // commitAllowingStateLoss lets tab switches run even after the state has been saved, for
        // example from onNewIntent.
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun registerScreenReceiver() {
        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(screenReceiver, screenFilter)
    }

    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (Intent.ACTION_SCREEN_OFF == intent?.action) {
                Logger.info("Intent.ACTION_SCREEN_OFF")
                Axis.getService(PushService::class.java)?.apply {
                    this.onScreenAction(this@MainActivity, Intent.ACTION_SCREEN_OFF)
                }
            }
        }
    }

    /**
     * The action URL is handled first, which may switch tabs, and is then routed. Without an
     * action, share (send-to) data, if present, opens the material editor.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        val actionUrl = intent.getStringExtra("action")
        handleActionUrl(actionUrl)
        if (!TextUtils.isEmpty(actionUrl)) {
            RouterHelper.navigate(this, actionUrl)
        } else {
            val params = SystemSendToHelper.parseSendToParams(intent)
            if (null != params) {
                MaterialEditActivity.startWithSendTo(this, params)
            }
        }
    }

    fun showAlertDialog(
        message: String,
        positiveClick: DialogInterface.OnClickListener?,
        neutralClick: DialogInterface.OnClickListener?
    ) {
        // The dialog is shown only while the activity is at least STARTED. It cannot be cancelled,
        // so the user must pick a button.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, neutralClick)
                .setPositiveButton(R.string.retry, positiveClick)
                .setCancelable(false)
                .show()
        }
    }

    private fun handleActionUrl(actionUrl: String?) {
        Logger.info("SystemSendToHelper.parseSendToParams(this, intent)mainActivity actionUrl = $actionUrl")
        if (actionUrl == null) return
        val debug = Axis.getService(SettingService::class.java)?.isAutoTesting ?: false
        hasPushTag = Axis.getService(PushService::class.java)?.actionHasPushTag(actionUrl) ?: false
        // Tabs switch only for URLs carrying a push tag or while auto-testing is on.
        if (hasPushTag || debug) {
            val uri = Uri.parse(actionUrl)
            if (!TextUtils.isEmpty(uri.scheme)
                && !TextUtils.isEmpty(uri.host)
            ) {
                var action = uri.getQueryParameter("action")
                if (action != null && !action.startsWith("/")) {
                    action = "/$action"
                }
                Logger.info("mainActivity action = $action")
                when (action) {
                    "/main/main" -> {
                        val fragmentTag = uri.getQueryParameter("ext_target_tab")
                        if (fragmentTag != null) {
                            switchTabFragment(fragmentTag)
                        }
                    }
                    "/material/edit" -> {
                        switchTabFragment("tab_home")
                    }
                    "/moment/preview" -> {
                        switchTabFragment("tab_me")
                    }
                }
            }
        }
    }

    private fun showExitDialog() {
        // A new dialog is built on each back press. Its positive button finishes the activity.
        exitDialog = AppExitDialog(this).apply {
            setBtnClickListener { _, button ->
                when (button) {
                    AlertDialog.BUTTON_POSITIVE -> {
                        finish()
                    }
                    AlertDialog.BUTTON_NEGATIVE -> {
                        if (exitDialog != null) {
                            exitDialog!!.dismiss()
                        }
                    }
                }
            }
        }
        exitDialog!!.show()
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun showNotifyPermissionTip() {
        // Confirming requests the notification permission again with the same code, 926, and empty
        // callbacks.
        ConfirmDialog.Builder()
            .title(getString(R.string.notify_permission_tip))
            .cancelText(getString(R.string.deny))
            .confirmText(getString(R.string.allow))
            .confirmListener(object : ConfirmDialog.Builder.ConfirmListener {
                override fun onConfirm() {
                    requestPermission(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 926,
                        {},
                        {
                        }
                    )
                }
            }).canceledOnTouchOutside(false).showFullScreen(true)
            .build().show(this)
        // Marked after the tip is shown, so later denials in requestNotificationPermission do not
        // show it again.
        SpUtil.putBoolean(R.string.pref_key_show_notify_tip, true)
    }

}

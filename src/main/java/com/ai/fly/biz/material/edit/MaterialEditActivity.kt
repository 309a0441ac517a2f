/*
 * Runs the material edit screen. It takes a material from the launch intent as a full item, a
 * material id, send-to params or a routed bi_id, and asks the view model to load it when only an
 * id is known. The screen then picks an edit fragment from the item's category type and engine and
 * adds a recommended-materials fragment below it. Non-members get a bottom banner ad, which is
 * removed after certain successful activity results. The activity registers with EventBus in init
 * and unregisters on back, on the toolbar back button and in onDestroy.
 */
package com.ai.fly.biz.material.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.viewModels
import androidx.fragment.app.Fragment

import adprovider.AdServiceProvider

import bannerad.BannerAdLoader

import cache.EditSessionCache

import com.ai.fly.R
import com.ai.fly.base.report.ReportHelper
import com.ai.fly.base.report.ReportType
import com.ai.fly.base.service.IndiaCheckService
import com.ai.fly.biz.base.BizBaseActivity
import com.ai.fly.biz.material.edit.SystemSendToHelper.SendToParams
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.pay.PayService
import com.ai.fly.settings.SettingService
import com.dralavo.commonutil.util.DimensionUtil
import com.ai.fly.view.ChoiceDialog
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.bi.basesdk.pojo.MaterialItem
import com.bi.baseui.utils.DebugHint
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dralavo.ad.AdService
import com.dralavo.commonutil.system.RuntimeContext
import com.dralavo.commonutil.util.SpUtil
import com.dralavo.commonutil.util.ToastUtil
import com.dralavo.log.Logger
import com.dralavo.venus.VenusNativeHandles
import com.dralavo.widget.MultiStatusView

import adconfig.AdConfigManager
import helper.EventBusHelper

import kotlinx.android.synthetic.main.activity_material_edit.*


import network.NetworkUtil

import pay.PayState

import bireport.BiReporter

import tv.athena.config.manager.AppConfig
import tv.athena.core.axis.Axis

/**
 * ARouter opens this screen by path; its bi_id extra reaches the bid field only through the inject
 * call in init.
 */
@Route(path = "/material/edit")
class MaterialEditActivity : BizBaseActivity() {

    /**
     * Each launcher puts exactly one extra, and init reads these same keys, so a renamed key would
     * silently leave the screen without data.
     */
    companion object {

        @JvmStatic
        fun startWithSendTo(context: Context, sendToParams: SendToParams) {
            val intent = Intent(context, MaterialEditActivity::class.java)
            intent.putExtra("key_send_to_params", sendToParams)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startWithItem(context: Context, materialItem: MaterialItem) {
            val intent = Intent(context, MaterialEditActivity::class.java)
            intent.putExtra("key_material_item", materialItem)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startWithId(context: Context, materialId: String) {
            val intent = Intent(context, MaterialEditActivity::class.java)
            intent.putExtra("key_material_id", materialId)
            context.startActivity(intent)
        }
    }

    /**
     * Scoped to this activity; loadMaterial results come back through getMaterialItem and
     * getStateEvent, which initListener observes.
     */
    val viewModel: MaterialEditViewModel by viewModels()

    private val multiStatusView: MultiStatusView by lazy {
        multi_status_view
    }

    /**
     * Starts as the routed bi_id, but init can replace it with key_material_id, initData with the
     * send-to material id, and showMaterial with the shown item's biId.
     */
    @JvmField
    @Autowired(name = "bi_id")
    var bid: String? = null

    var materialItem: MaterialItem? = null
        private set
    private var sendToParams: SendToParams? = null
    /**
     * Holds the last chosen edit fragment; an unsupported category type keeps the previous one.
     */
    private var currentFragment: Fragment? = null
    private var recommendedFragment: MaterialRecommendedFragment? = null
    private var actionProDialog: ActionProDialog? = null

    private var bannerAdLoader: BannerAdLoader? = null

    override fun getLayoutId() = R.layout.activity_material_edit

    /**
     * Injection has to run before the id check so that an explicit key_material_id wins: routed
     * bi_id "A" with id "B" gives bid "B", while an empty or missing id keeps "A".
     */
    override fun init(): Boolean {
        ARouter.getInstance().inject(this)
        val materialId = intent.getStringExtra("key_material_id")
        bid = if (TextUtils.isEmpty(materialId)) bid else materialId
        materialItem = intent.getSerializableExtra("key_material_item") as MaterialItem?
        sendToParams = intent.getSerializableExtra("key_send_to_params") as SendToParams?
        EventBusHelper.register(this)
        return super.init()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // The send-to params serve as a fallback only when neither an item nor an id arrived.
        if (materialItem == null && bid == null) {
            bid = sendToParams?.materialId
        }
        // With no source at all the screen shows a toast and stops, so no load, permission request
        // or ad-times sync happens.
        if (materialItem == null && bid == null) {
            ToastUtil.showText(getString(R.string.app_param_require_bi_id_or_material_item))
            // 数据不足，无法预览
            return
        }
        // The item's id is preferred over bid when stored; this line is reached only with an item
        // or a non-null bid.
        SpUtil.putString("key_material_id", materialItem?.id?.toString() ?: bid.toString())

        // When both an item and an id exist, the item shows at once and the loaded result shows
        // again later through the observer.
        bid?.let {
            viewModel.loadMaterial(it)
        }

        materialItem?.also { showMaterial(it) }

        requestStoragePermission(3434, ::onStoragePermissionGranted, ::onStoragePermissionDenied)
        syncPlayInterAdTimes()
    }

    override fun initListener() {
        viewModel.getMaterialItem().observe(this) { onMaterialChanged(it) }
        viewModel.getStateEvent().observe(this, ::onLoadStateChanged)
        // Taps act only in the error state set by onLoadStateChanged.
        multiStatusView.setOnClickListener(::onRetryClicked)
        toolbarView?.findViewById<View>(R.id.backBtn)?.setOnClickListener(::onBackButtonClicked)
        toolbarView?.findViewById<View>(R.id.rightMenuIv)?.setOnClickListener(::onRightMenuClicked)
    }

    override fun initView(savedInstanceState: Bundle?) {
        initToolbar(toolbarView)
        toolbarView.setNavigationIcon(null)
        hideActionPro()
        loadBottomBannerAd()
    }

    private fun onBackButtonClicked(view: View) {
        EventBusHelper.unregister(this)
        finish()
    }

    private fun onRightMenuClicked(view: View) {
        showFeedbackDialog()
    }

    private fun onRetryClicked(view: View) {
        // status 2 is the error state
        if (multiStatusView.status == 2) {
            bid?.let {
                viewModel.loadMaterial(it)
            }
        }
    }

    private fun onMaterialChanged(item: MaterialItem?) {
        if (item != null) {
            showMaterial(item)
        }
    }

    /**
     * Status 1 makes the view visible with status 1, 0 hides it, and 2 switches it to the error
     * text with a toast without changing visibility. A null state or any other status is ignored.
     */
    private fun onLoadStateChanged(state: UiState?) {
        when (state?.status) {
            1 -> {
                multiStatusView.visibility = View.VISIBLE
                multiStatusView.status = 1
            }
            0 -> {
                multiStatusView.visibility = View.GONE
            }
            2 -> {
                multiStatusView.status = 2
                multiStatusView.setErrorText(getString(R.string.app_load_material_info_failed))
                ToastUtil.showRes(R.string.app_load_material_info_failed)
            }
            else -> Unit
        }
    }

    /**
     * Reports only the first grant after the stored flag was false, so repeated grants send one
     * event.
     */
    private fun onStoragePermissionGranted() {
        if (!StoragePermissionStore.isRequested()) {
            StoragePermissionStore.setRequested(true)
            BiReporter.getInstance().onEvent("MaterialRequestStoragePermission", "否转是")
        }
    }

    /**
     * Clearing the flag lets the next grant report again.
     */
    private fun onStoragePermissionDenied() {
        StoragePermissionStore.setRequested(false)
        BiReporter.getInstance().onEvent("MaterialRequestStoragePermission", "否")

        val message = getString(R.string.no_permission_to_access_external_storage)
        showPermissionDialog(message)
    }

    fun isFeatureEnabled(useSkyMedia: Boolean): Boolean {
        return true
    }

    /**
     * Sets bid to the item's biId, so retry, the recommended fragment and feedback all use the
     * shown material's id from here on.
     */
    private fun showMaterial(item: MaterialItem) {
        this.materialItem = item
        hideActionPro()
        bid = item.biId
        multiStatusView.visibility = View.GONE

        // statistical event.
        val params = HashMap<String, String>()
        params["material_id"] = bid.toString()
        BiReporter.getInstance().onEventWithParams("MaterialShow", "", params)

        toolbarView?.let { toolbar ->
            toolbar.setTitle(item.biName ?: "")
            toolbar.setSubtitle(null)
        }

        FirebaseCrashlytics.getInstance().setCustomKey("素材ID", item.biId)
        FirebaseCrashlytics.getInstance().setCustomKey("素材名称", item.biName)
        FirebaseCrashlytics.getInstance().setCustomKey("素材URL", item.resourceURL())
        FirebaseCrashlytics.getInstance().setCustomKey("素材引擎", item.sdkEngine)

        Logger.i("MaterialEditActivity", "MaterialShow bi_id=${item.biId}, bi_name=${item.biName}")


        ReportHelper.report(ReportType.MaterialEditPageShow, hashMapOf("bi_id" to item.biId, "bi_name" to item.biName))

        // Four category types open a video edit fragment. Engine 1, or the forced preference,
        // selects MaterialLocalVideoEditFragment2; otherwise MaterialLocalVideoEditFragment is
        // used. A fragment already registered under its class-name tag is reused, so a recreated
        // activity does not build a duplicate.
        currentFragment = when (item.biCateType) {
            // 图片
            "local_sdk_pic",
            // gif
            "local_sdk_gif",
            // local video
            "user_sky_media",
            "local_sdk_video" -> {

                val forceUseSkyMedia = SpUtil.getBoolean(R.string.pre_force_use_sky_media, false)
                if (item.sdkEngine == 1 || forceUseSkyMedia) {
                    val fragment = supportFragmentManager.findFragmentByTag(MaterialLocalVideoEditFragment2::class.java.name)
                            ?: MaterialLocalVideoEditFragment2.newInstance(item, 0, sendToParams)
                    if (forceUseSkyMedia) {
                        DebugHint.show("forceUseSkyMedia")
                    }
                    fragment
                } else {
                    supportFragmentManager.findFragmentByTag(MaterialLocalVideoEditFragment::class.java.name)
                            ?: MaterialLocalVideoEditFragment.newInstance(item, 0, sendToParams)
                }
            }
            else -> {
                // Warns with the raw type; the old fragment, if any, is committed again below.
                ToastUtil.showWarn(getString(R.string.material_unsupported_type, item.biCateType))
                currentFragment
            }
        }

        // The class-name tag matches the lookups above. commitAllowingStateLoss lets the swap run
        // even after state was saved, at the cost of the transaction not being restored.
        currentFragment?.let {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, it, it.javaClass.name)
                    .commitAllowingStateLoss()
            ensureRecommendedFragment()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            // On success a fresh PayState goes to the view model.
            925 -> {
                if (resultCode == Activity.RESULT_OK) {
                    ToastUtil.showTip("pay success")
                    viewModel.onPositionSelected(PayState.create())
                }
            }

            // On success the current fragment is refreshed by its concrete type and the banner ad
            // container is cleared and hidden. Code 926 is the one startSubscription uses.
            7,
            926,
            1077 -> {
                if (resultCode == Activity.RESULT_OK) {

                    val fragment = currentFragment
                    when (fragment) {
                        is MaterialLocalVideoEditFragment -> {
                            fragment.refreshWatermarkState()
                        }

                        is MaterialLocalVideoEditFragment2 -> {
                            fragment.unregisterWhatsAppShare()
                        }
                    }
                    //付款成功要处理逻辑，不显示广告
                    adContainerFl.removeAllViews()
                    adContainerFl.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns false when no PayService is registered, so a missing service never asks for payment.
     */
    fun needsPayment(): Boolean {
        return Axis.getService(PayService::class.java)?.let {
            !it.isMember()
        } ?: false
    }

    /**
     * Without a PayService this path still calls startSubscription, which then starts nothing.
     */
    fun checkPayAndStart(source: Int) {
        val payService = Axis.getService(PayService::class.java)
        if (payService != null && payService.isMember()) {
            ToastUtil.showTip("already paid")
        } else {
            startSubscription(source)
        }
    }


    override fun onBackPressed() {
        EventBusHelper.unregister(this)
        finish()
    }


    /**
     * Without a network the attempt only logs and returns, with no message to the user.
     */
    private fun startSubscription(source: Int) {
        if (!NetworkUtil.isNetworkAvailable(RuntimeContext.getApplicationContext())) {
            Logger.log(getString(R.string.str_error_null_network))
            return
        }
        val payService = Axis.getService(PayService::class.java)
        payService?.startInAppSubsActivityForResult(this, 926, source)
    }

    private fun hideActionPro() {
        toolbarView.showActionProView(false)
    }

    /**
     * Position 0 opens feedback with type 2 and position 1 with type 3, both passing the current
     * bid.
     */
    private fun showFeedbackDialog() {
        val list = listOf(getString(R.string.fb_title_bar_text), getString(R.string.fb_title_bar_text2))
        ChoiceDialog(this, list).apply {
            show { position, txt ->
                when (position) {
                    0 -> Axis.getService(SettingService::class.java)?.gotoFeedback(this@MaterialEditActivity, 2, bid)
                    1 -> Axis.getService(SettingService::class.java)?.gotoFeedback(this@MaterialEditActivity, 3, bid)
                }
            }
        }
    }

    /**
     * Checks the cached field first, then the fragment manager by tag (as after recreation), and
     * only then builds a new fragment. If bid is null, nothing is added.
     */
    fun ensureRecommendedFragment() {
        if (recommendedFragment == null)
            recommendedFragment = supportFragmentManager.findFragmentByTag(MaterialRecommendedFragment::class.java.name) as MaterialRecommendedFragment?
        if (recommendedFragment == null) {
            recommendedFragment = bid?.let {
                MaterialRecommendedFragment.newInstance(it)
            }
            recommendedFragment?.let {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.recommended_container, it, MaterialRecommendedFragment::class.java.name)
                        .commitAllowingStateLoss()
            }
        }
    }


    /**
     * Besides the dialog and ad loader, this clears the shared edit session cache and every native
     * handle in VenusNativeHandles, so nothing from the editing session outlives the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        actionProDialog?.dismiss()
        bannerAdLoader?.destroy()
        EventBusHelper.unregister(this)
        EditSessionCache.clear()

        VenusNativeHandles.destroyAll()
    }


    /**
     * Members get no ad, and none loads when IndiaCheckService disables AdMob loading. The view is
     * full width and 55 dp tall converted to pixels. If createAdView returns null, nothing is
     * added, and a missing container skips loading while the loader is still kept for destroy.
     */
    private fun loadBottomBannerAd() {
        val service = Axis.getService(PayService::class.java)
        if (service != null && service.isMember()) return
        if (Axis.getService(IndiaCheckService::class.java)?.admobAdLoadDisable() == true) return
        val ids = AdConfigManager.gpAdIds
        val admobAdId = ids.materialEditBottomBannerAdId
        val adService: AdService? = AdServiceProvider.instance.getAdService()
        bannerAdLoader = adService?.createBannerAdLoader()
        bannerAdLoader?.let { bannerAdLoader ->
            val adView = bannerAdLoader.createAdView(this, adId = admobAdId) ?: return@let
            adView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtil.dip2px(this, 55F))
            adContainerFl?.let {
                it.addView(adView)
                bannerAdLoader.loadAd()
            }
        }
    }

    /**
     * Copies the remote value into preferences whenever the two differ. Both default to -1, so a
     * missing remote key writes -1 over a stored local count.
     */
    private fun syncPlayInterAdTimes() {
        val osPlayInterAdTimes = SpUtil.getInt("PlayInterAdTimes", -1)
        val cloudPlayInterAdTimes = AppConfig.getInt("PlayInterAdTimes", -1)
        if (osPlayInterAdTimes != cloudPlayInterAdTimes) {
            SpUtil.putInt("PlayInterAdTimes", cloudPlayInterAdTimes)
        }
    }
}

/*
 * Drives a material editing screen: it fetches the material package, plus the fonts and Venus
 * models its inputs need, shows either a preview player or an editor child fragment, and exports
 * the result as video, GIF or JPEG. getSubmitState folds lock state and the presence of local
 * files into one code. The submit button, refreshSubmitLayout and every download callback re-read
 * that code, so each finished step starts the next missing one. The package download runs in the
 * activity-scoped view model and is followed through its export status LiveData. A finished export
 * waits in outputPath and pendingSave until the fragment is resumed and any required reward ad has
 * been earned.
 */
package com.ai.fly.biz.material.edit;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.ad.admob.GpAdIds;
import com.ai.fly.R;
import com.ai.fly.base.bean.ABTestData;
import com.ai.fly.base.bean.RestResponse;
import com.ai.fly.base.bean.WhatsAppShareListener;
import com.ai.fly.base.report.ReportHelper;
import com.ai.fly.base.report.ReportType;
import com.ai.fly.base.service.ABTestService;
import com.ai.fly.base.service.CommonService;
import com.ai.fly.base.service.IndiaCheckService;
import com.ai.fly.base.service.ShareService;
import com.ai.fly.base.service.VFlyApkService;
import com.ai.fly.base.widget.CommonProgressDialog;
import com.ai.fly.biz.material.edit.localvideoedit.FontBean;
import com.ai.fly.biz.material.edit.localvideoedit.LocalVideoEditUtil;
import com.ai.fly.biz.material.edit.localvideoedit.UnZipException;
import com.ai.fly.biz.material.view.MaterialShareDialog;
import com.ai.fly.biz.material.view.MaterialSubmitLayout;
import com.ai.fly.biz.widget.DownloadProgressDialog;
import com.ai.fly.common.mvvm.UiState;
import com.ai.fly.commopt.CommOptExtService;
import com.ai.fly.material.edit.MaterialEditService;
import com.ai.fly.pay.PayService;
import com.ai.fly.utils.FileProviderUtil;
import com.ai.fly.utils.FontNameUtil;
import com.ai.fly.utils.InterstitialAdUtil;
import com.ai.fly.utils.MaterialLockUtil;
import com.ai.fly.utils.StorageUtil;
import com.bi.baseapi.service.image.IImageService;
import com.bi.basesdk.pojo.MaterialItem;
import com.bi.basesdk.pojo.MaterialLockRequiredInfo;
import com.bi.baseui.dialog.RetryDialog;
import com.bi.utils.HiicatReporter;
import com.bi.utils.ViewSizeUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dralavo.ad.AdService;
import com.dralavo.commonutil.system.RuntimeContext;
import com.dralavo.commonutil.thread.ThreadUtil;
import com.dralavo.commonutil.util.AppCacheFileUtil;
import com.dralavo.commonutil.util.DimensionUtil;
import com.dralavo.commonutil.util.SpUtil;
import com.dralavo.commonutil.util.ToastUtil;
import com.dralavo.log.Logger;
import com.dralavo.storage.downloader.DownloadItem;
import com.dralavo.storage.downloader.DownloadListener;
import com.dralavo.storage.downloader.DownloadManager;
import com.dralavo.storage.downloader.DownloadProgress;
import com.dralavo.venus.VenusListener;
import com.dralavo.venus.VenusResourceService;
import com.ycloud.api.process.MediaProcessListener;
import com.yy.bi.videoeditor.VideoEditException;
import com.yy.bi.videoeditor.VideoEditor;
import com.yy.bi.videoeditor.bean.VideoEditOptions;
import com.yy.bi.videoeditor.export.ExportCallback;
import com.yy.bi.videoeditor.interfaces.PreviewController;
import com.yy.bi.videoeditor.mediapicker.MusicBean;
import com.yy.bi.videoeditor.pojo.InputBean;
import com.yy.bi.videoeditor.record.EffectRecordModel;
import com.yy.bi.videoeditor.record.RecordState;
import com.ai.material.videoeditor3.ui.VideoEditFragment;
import com.yy.bi.videoeditor.util.MediaTranscoder;
import com.yy.biu.biz.edit.localvideoedit.event.PreviewFragmentChanged;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;

import adconfig.AdConfigManager;
import d.DialogHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import network.NetworkUtil;
import bireport.BiReporter;
import adprovider.AdServiceProvider;
import r.InputBeanHelper;
import t5.AdLoadListener;
import tv.athena.core.axis.Axis;
import tv.athena.core.sly.Sly;
import tv.athena.util.NetworkUtils;
import tv.athena.util.RuntimeInfo;
import tv.athena.util.common.DpUtil;
import v.AppInstallLockInfo;
import v5.RewardAdListener;
import v5.RewardAdService;

/**
 * Implements WhatsAppShareListener so the share service can report back through onShareSuccess and
 * onShareFail. The fragment registers itself just before launching a share intent and unregisters
 * on a "WA" result or in onDestroy.
 */
public class MaterialLocalVideoEditFragment extends MaterialEditBaseFragment implements WhatsAppShareListener {

    private static final String TAG = "MaterialLocalVideoEdit";

    /**
     * Argument and saved-state keys. BUNDLE_RESOURCE_HASH holds viewModel.computeResourceHash()
     * only when resources were ready at save time. onCreate reads a missing value as 0 and treats
     * it as not recovered.
     */
    private static final String ARG_MATERIAL_ITEM = "arg_material_item";
    private static final String BUNDLE_PREVIEW_STATE = "bundle_preview_state";
    private static final String BUNDLE_VIDEO_EDIT_OPTIONS = "bundle_video_edit_options";
    private static final String BUNDLE_RESOURCE_HASH = "bundle_resource_hash";

    /**
     * Built on the first switch to the editor in switchVideoPlayer and saved in
     * onSaveInstanceState, so a recreated fragment reuses these options instead of rebuilding
     * them.
     */
    public VideoEditOptions editOptions;
    public MaterialItem materialItem;
    /**
     * The single child in video_play_container: a MaterialPreviewFragment while previewState is
     * false, or the fragment from VideoEditor.createEditFragment once the editor is requested.
     * cancelGenerate, showAppInstallLock and ExportListener.onSubscribe cast it to
     * VideoEditFragment or PreviewController, so they expect the editor child.
     */
    public Fragment videoFragment;
    public MaterialSubmitLayout submitLayout;
    // 素材包下载地址
    public String videoSource;
    // 下载文件的存放路径
    public File localVideoFile;
    // 素材解压都路径
    public String inputDir;
    // 字体下载路径
    public String fontDir;
    /**
     * Derived from videoSource by LocalVideoEditUtil in setVideoSource and passed to the submit
     * button through refreshSubmitLayout.
     */
    public float videoDuration;

    /**
     * Busy flag for the package pipeline. unzipResources sets it, and so does showProgressDialog
     * when a download starts; only resetUnzipping clears it. While it is true, unzipResources and
     * retryDownload return at once and submitMaterial refuses to export.
     */
    public boolean unzipping = false;
    /**
     * True once the package is unzipped, or when initData takes the restore path; submitMaterial
     * and refreshDownloadState check it.
     */
    public boolean resourcesReady = false;
    /**
     * Mirrors the last isPreviewEdit that switchVideoPlayer acted on: true means the editor was
     * requested, false means the preview player.
     */
    public boolean previewState = false;
    /**
     * fontLoading stops loadFonts from starting a second metadata query while one runs.
     * fontsLoaded starts true and initData sets it false only when a font file is missing, which
     * is the only case in which loadFonts queries. fontDownloading guards downloadFonts the same
     * way.
     */
    public boolean fontLoading = false;
    public boolean fontsLoaded = true;
    public boolean fontDownloading = false;

    public CommonProgressDialog fontProgressDialog;
    public DownloadProgressDialog downloadProgressDialog;

    /**
     * fontNames lists each distinct font name from the input list in first-seen order. fontBeans
     * starts as one bean per name and is replaced as a whole by the list
     * LocalVideoEditUtil.loadFontBeans returns.
     */
    public List<String> fontNames;
    public List<FontBean> fontBeans;
    /**
     * loadDisposable tracks the font query so clearFontLoad can take it out of disposables. Every
     * subscription added to disposables is disposed together in onDestroy.
     */
    public Disposable loadDisposable;
    public final CompositeDisposable disposables = new CompositeDisposable();

    public View proLayout;
    public View proFlowView;
    public ObjectAnimator progressAnimator;

    /**
     * Activity-scoped; initListener observes its record state so the cover image hides once
     * recording starts.
     */
    public EffectRecordModel recordModel;

    /**
     * True only when onCreate found a saved hash equal to the view model's current one; initData
     * then skips the unzip and reuses the files already on disk.
     */
    public boolean recovered = false;

    /**
     * saveInProgress chooses the save dialog's message. saveStartTime is the elapsedRealtime at
     * which that dialog opened, and cancelGenerate uses it to report the seconds spent.
     */
    public boolean saveInProgress = false;

    public SaveProgressDialog saveProgressDialog;
    public long saveStartTime = 0L;

    /**
     * Non-null when the screen was opened through a system send-to. It routes unzipping to a
     * separate directory, presets the editor input, and makes initData press submit on the restore
     * path.
     */
    public SystemSendToHelper.SendToParams sendToParams;

    /**
     * Model types to ensure are loaded; collectVenusModels always adds "venus", so the set is
     * non-empty once initData has run. venusDownloading guards downloadVenusModels, and
     * venusListener stays registered until releaseVenusListener or a finish or failure callback
     * removes it.
     */
    public HashSet<String> venusModelNames;
    public boolean venusDownloading = false;
    public CommonProgressDialog venusProgressDialog;
    public VenusModelListener venusListener;

    public ImageView coverImage;
    /**
     * resumed is set in onResume and cleared in onPause. pendingSave and outputPath hold a
     * finished export that still needs exportByType. startTime marks, in ms, the start of a
     * package download for the cancel and give-up reports.
     */
    public boolean resumed;
    public boolean pendingSave;
    public long startTime;
    public String outputPath;
    public MaterialShareDialog shareDialog;

    /**
     * whatsAppSharing makes reportWhatsAppShareResult report once per launched share. rewardEarned
     * and rewardAdOpen follow the reward ad through its callbacks. interAdLimit is the daily make
     * count after which a reward ad is required, with -1 meaning no limit, and makeClickCount is
     * today's count.
     */
    public boolean whatsAppSharing = false;
    public boolean rewardEarned = false;
    public boolean rewardAdOpen = false;
    public int interAdLimit = -1;
    public int makeClickCount = 0;

    // 点击去除水印
    public View.OnClickListener watermarkBtnListener = view -> onWaterCloseClick(view);

    /**
     * adRequired is set by onMakeClick and updateMakeClickCount when the daily limit is reached;
     * it makes getSubmitState return 5 until rewardEarned. interAdShown records that an
     * interstitial loaded on demand for a type-0 call was shown.
     */
    public boolean adRequired = false;
    public boolean interAdShown = false;

    @Nullable
    public MaterialLocalVideoEditViewModel viewModel;

    public View.OnClickListener waterClickListener = view -> onWaterClick(view);

    public View.OnClickListener noWaterClickListener = view -> onNoWaterClick(view);

    /**
     * Latched true by any loadFonts(true) call and not reset here. From then on, a successful font
     * load continues into unzip or download instead of only calling refreshDownloadState.
     */
    public boolean fontLoadRequested = false;

    /**
     * Run once, then cleared, on the next onResume.
     */
    public Runnable pendingAction = null;

    // 底部提交按钮回调
    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        // The gates run in order: the leave-page check, then the subscription, comment,
        // app-install and share locks, each tried only when submitState is 0. The first lock that
        // applies opens its flow and stops the click. Only when none applies does the state choose
        // between making (0, 2, 4, 5) and fetching missing resources (-1); other states, such as
        // 3, do nothing here.
        @Override
        public void onClick(View view) {
            // 判断购买
            int submitState = getSubmitState();
            if (!canLeavePage(!MaterialLockUtil.isAllUnlocked(materialItem))) {
                return;
            }
            // Subscription lock: it needs an activity for the pay screen and a positive material
            // id for the request. Request code 7 goes to both pay entry points, and the A/B flag
            // getMaterialSubLock() == 1 picks the general subscription screen over the
            // per-material one.
            if (submitState == 0
                && MaterialLockUtil.needSubLock(materialItem)
                && !MaterialLockUtil.isSubLockUnlocked(materialItem)
                && getActivity() != null
            ) {
                Logger.info(TAG, "onSubmitClickListener PayService");
                PayService service = Axis.Companion.getService(PayService.class);
                if (!isAdded() || service == null || materialItem == null || materialItem.id <= 0) {
                    return;
                }
                ABTestService abTestService = Axis.Companion.getService(ABTestService.class);
                if (abTestService != null) {
                    ABTestData info = abTestService.getCurAbInfo();
                    if (info != null && info.getMaterialSubLock() == 1) {
                        service.startInAppSubsActivityForResult(getActivity(), 7, 3);
                        return;
                    }
                }
                service.startMaterialSubPayForResult(getActivity(), 7,
                        materialItem.id,
                        materialItem.biId);
                return;
            }
            if (submitState == 0 && MaterialLockUtil.needCommentLock(materialItem) && !MaterialLockUtil.isCommentUnlocked(materialItem)) {
                Logger.info(TAG, "onSubmitClickListener showCommentLockDialog");
                showCommentLock();
                return;
            }
            if (submitState == 0 && MaterialLockUtil.needAppInstallLock(materialItem) && !MaterialLockUtil.isAppInstalled(getActivity(), materialItem)) {
                Logger.info(TAG, "onSubmitClickListener showAppInstallLockDialog");
                showAppInstallLock();
                return;
            }
            if (submitState == 0 && viewModel.canShareToWhatsApp()) {
                Logger.info(TAG, "onSubmitClickListener showShareLockDialog");
                showShareDialog();
                return;
            }

            Logger.info(TAG, "Submit Click:" + materialItem.biId);
            if (submitState != -1) {
                if (submitState == 0 || submitState == 2 || submitState == 4 || submitState == 5) {
                    // 视频切到预览
                    if (videoFragment == null || !(videoFragment instanceof VideoEditFragment)) {
                        // The editor is requested here, but it is created only after the
                        // asynchronous AI config fetch. The submitMaterial call that follows then
                        // finds no VideoEditFragment and shows the preparing hint instead of
                        // exporting.
                        refreshSubmitLayout();
                        switchVideoPlayer(true, true);
                    }

                    // 判断是否有水印
                    submitMaterial(materialItem.watermark > 0 && !isMember2());
                }
            } else {
                // submitState is -1 here, meaning a resource is missing. Models are fetched first,
                // then fonts (querying font metadata first if it was never loaded), and only then
                // the package with three attempts. Each of those flows re-checks the state on
                // success and continues the chain, so one tap can drive all three steps.
                BiReporter.getInstance().onEvent("MaterialLocalVideoDownloadBtnClick", materialItem.biId);
                DialogHelper.INSTANCE.notifyClick(getActivity());

                if (hasPendingVenusModels()) {
                    downloadVenusModels(getVenusModelArray());
                } else if (submitState == -1) {
                    if (hasUndownloadedFont() && !fontsLoaded) {
                        loadFonts(true);
                    } else if (hasUndownloadedFont()) {
                        downloadFonts();
                    } else {
                        retryDownload(3, 0);
                    }
                } else if (!resourcesReady && (submitState == 0 || submitState == 2 || submitState == 4 || submitState == 3)) {
                    unzipResources(true);
                }
            }
        }
    };

    /**
     * Callbacks for the reward ad started by loadRewardAd; onAdLoaded shows the ad at once, so
     * loading and showing happen as one step.
     */
    public RewardAdListener rewardAdListener = new RewardAdListener() {
        @Override
        public void onAdLoadFailed(@Nullable String adId, @NonNull String adName, @Nullable String reason) {
            Logger.info(TAG, "rewardAdServiceListener onAdLoadFailed adId:" + adId + " errorMessage:" + reason);
        }

        @Override
        public void onAdOpened(@Nullable String adId) {
            Logger.debug(TAG, "rewardAdServiceListener onAdOpened adId:$adId");
            // rewardEarned is reset for each showing, so only a reward earned in this ad counts
            // when it closes.
            rewardEarned = false;
            rewardAdOpen = true;
        }

        @Override
        public void onAdLoaded(@Nullable String adId) {
            Logger.info(TAG, "rewardAdServiceHelperListener onAdLoaded adId:$adId");
            RewardAdService rewardAdService = getRewardAdService();
            if (rewardAdService != null) {
                rewardAdService.show(requireActivity(), adId);
            }
        }

        // Settles a held export. With a reward and a pending result, the export is delivered and
        // the ad requirement cleared. With a pending result but no reward, the file at outputPath
        // is deleted and the result dropped. With nothing pending and no reward, the save is
        // cancelled. A reward earned before the export finished leaves rewardEarned true, so
        // ExportListener.onSuccess delivers the result later.
        @Override
        public void onAdClosed(@Nullable String adId) {
            Logger.debug(TAG, "rewardAdServiceListener onClosed adId:$adId");
            rewardAdOpen = false;

            if (rewardEarned && pendingSave) {
                exportByType();
                rewardEarned = false;
                adRequired = false;
            } else {
                if (pendingSave) {
                    File file = new File(outputPath);
                    file.delete();
                    pendingSave = false;
                } else if (!rewardEarned) {
                    cancelGenerate();
                }
            }

            // The ad service is released after every close, so the next required reward goes
            // through loadRewardAd again.
            RewardAdService rewardAdService = getRewardAdService();
            if (rewardAdService != null) {
                rewardAdService.release();
            }
        }

        @Override
        public void onAdFailedToShow(@Nullable String adId, @Nullable String errorMessage, @NonNull String errorCode) {
            ToastUtil.showText(RuntimeContext.getContext().getString(R.string.load_failed));
            Logger.info(TAG, "rewardAdServiceListener onAdFailedToShow adId:" + adId + " errorMessage:" + errorMessage);
        }

        // Resets the stored daily count to 0, so updateMakeClickCount on the next resume clears
        // adRequired. Refreshing the layout now lets the button leave state 5, because
        // rewardEarned is already true.
        @Override
        public void onUserEarnedReward(@Nullable String adId) {
            Logger.info(TAG, "rewardAdServiceListener onUserEarnedReward adId:$adId");
            SpUtil.putInt("MakeClick", 0);
            rewardEarned = true;
            refreshSubmitLayout();
        }
    };

    /**
     * One ExportListener serves every export; startPreviewExport stops its timer and resets its
     * flag before each run.
     */
    public ExportListener exportListener = new ExportListener();

    /**
     * Does what a successful share does, dismissing the share dialog and unlocking sharing for the
     * item, but reports nothing. onResume and onDestroy remove it from the main handler.
     */
    public Runnable delayedCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }

            shareDialog = null;

            if (viewModel != null && materialItem != null) {
                viewModel.unlockShare(materialItem);
            }
        }
    };

    /**
     * Packs the item, the from_flag value and the send-to params into the arguments. onCreate
     * reads the item and params back and returns early with a toast if the item is missing.
     */
    public static MaterialLocalVideoEditFragment newInstance(MaterialItem materialItem, int activityFlag, SystemSendToHelper.SendToParams params) {
        MaterialLocalVideoEditFragment fragment = new MaterialLocalVideoEditFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_MATERIAL_ITEM, materialItem);
        arguments.putInt("from_flag", activityFlag);
        arguments.putSerializable("ext_key_send_to_params", params);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getRootLayoutId() {
        return R.layout.material_local_video_edit_fragment;
    }

    /**
     * The pro banner and its moving highlight appear only for non-members. interAdLimit is read
     * from preferences here (-1 when unset) before onMakeClick first uses it.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        submitLayout = findViewById(R.id.submit_btn);
        proLayout = findViewById(R.id.proRl);
        proFlowView = findViewById(R.id.proFlow);
        if (isMember2()){
            proLayout.setVisibility(View.GONE);
        }else{
            proLayout.setVisibility(View.VISIBLE);
            BiReporter.getInstance().onEvent("MaterialProActionShow", "bottom");
            startSubmitAnimation();
        }
        initCoverImage();
        interAdLimit = SpUtil.getInt("PlayInterAdTimes", -1);
    }

    /**
     * Order matters. Directories come first, and any that can't be reached shows a permission
     * dialog and stops. Venus models and the video source come next, because getSubmitState inside
     * refreshSubmitLayout reads venusModelNames and localVideoFile. fontNames must exist before
     * createFontBeans. A fresh start whose state allows making shows the cover and unzips;
     * otherwise resourcesReady is set and the player is restored from previewState.
     */
    @Override
    public void initData() {
        File localVideoLib = AppCacheFileUtil.getCacheDir("localVideoEdit");
        if (localVideoLib == null) {
            Log.i(TAG, "initData: LOCALVIDEOEDIT 不可访问");
            showPermissionDialog(getString(R.string.ve_can_not_access_cache_dir));
            return;
        }
        // Send-to sessions unzip into a sibling directory with a _for_sendTo suffix, e.g.
        // .../localVideoEdit becomes .../localVideoEdit_for_sendTo, so the two kinds of session
        // don't share unpacked files.
        inputDir = sendToParams != null ? new File(localVideoLib.getAbsolutePath() + "_for_sendTo").getAbsolutePath() : localVideoLib.getAbsolutePath();

        File localVideoFont = AppCacheFileUtil.getCacheDir(".localVideoLibFont");
        // .localVideoLibFont is used only if it already exists; otherwise the secondary font
        // directory is used.
        localVideoFont = localVideoFont != null && localVideoFont.exists() ? localVideoFont : AppCacheFileUtil.getCacheDir("localVideoLibFont_Secondary");
        if (localVideoFont == null) {
            Log.i(TAG, "initData: LOCALVIDEOLIBFONT 不可访问");
            showPermissionDialog(getString(R.string.ve_can_not_access_storage));
            return;
        }
        fontDir = localVideoFont.getAbsolutePath();

        File waterEffect = AppCacheFileUtil.getCacheDir(".waterEffect");
        if (waterEffect == null) {
            Log.i(TAG, "initData: WATEREFFECT 不可访问");
            showPermissionDialog(getString(R.string.ve_can_not_access_storage));
            return;
        }
        waterEffect.getAbsolutePath();

        venusModelNames = collectVenusModels();

        setVideoSource(materialItem.videoSource);

        submitLayout.setSubmitText(materialItem.biSubmitName);

        fontNames = collectFontNames();
        fontBeans = createFontBeans();
        // A missing font file marks fonts as not loaded and starts a metadata query without the
        // user-request follow-up.
        if (hasUndownloadedFont()) {
            fontsLoaded = false;
            loadFonts(false);
            Log.i(TAG, "initData: isNeedLoadFonts=true");
        }

        refreshSubmitLayout();

        submitLayout.setSubmitClickListener(submitClickListener);
        submitLayout.setWaterListener(waterClickListener);
        submitLayout.setNoWaterListener(noWaterClickListener);

        int state = getSubmitState();
        if (!recovered && (state == 0 || state == 2 || state == 4 || state == 3)) {
            showPreviewCover();
            unzipResources(true);
        } else {
            resourcesReady = true;
            switchVideoPlayer(previewState, true);

            // On this path a send-to launch presses submit in code, so the user goes straight into
            // the make or download flow.
            if(sendToParams != null){
                submitClickListener.onClick(submitLayout);
            }
        }
    }

    /**
     * Sizes the cover to the screen width minus 20dp, with a 1:1 height; e.g. a 1080px-wide screen
     * at density 3 gives 1080 - 60 = 1020px square.
     */
    public final void initCoverImage() {
        coverImage = findViewById(R.id.iv_cover);
        float width = DimensionUtil.getScreenWidth() - DimensionUtil.dpToPxF(20.0F);
        float height = width * (16 / 16.0f);
        ViewSizeUtil.setSize(coverImage, width, height);
    }

    /**
     * Shown while the package is prepared; onRecordStateChanged hides it when recording starts.
     * The view is made visible even when there is no URL or image service.
     */
    public final void showPreviewCover() {
        String imgUrl = materialItem.getPreviewImgUrl();
        if (!TextUtils.isEmpty(imgUrl)) {
            IImageService imageService = Axis.Companion.getService(IImageService.class);
            if (imageService != null) {
                imageService.universalLoadUrl(
                        imgUrl,
                        coverImage,
                        R.drawable.default_pic_material_library,
                        -1
                );
            }
        }
        coverImage.setVisibility(View.VISIBLE);
    }

    /**
     * Both observers are bound to this fragment's lifecycle. viewModel and recordModel come from
     * onCreate, which sets them only when an activity is attached.
     */
    @Override
    public void initListener() {
        recordModel.getRecordState().observe(this, this::onRecordStateChanged);

        // Status codes handled: 3 start, 1 progress, 0 success, 2 failure, 4 cancel; any other
        // code is reported as a generic failure. data[0] is the elapsed time, which the reports
        // pass both cast to int and multiplied by 1000. data[1] is the remaining attempt count on
        // failure, and data[2] is the progress to resume from on start.
        viewModel.getExportStatus().observe(this, new Observer<UiState>() {

            // Kept across updates for this one observer: curProgress keeps the dialog from moving
            // backwards across retries, and consumeTime keeps the last time received for the
            // default branch.
            public int curProgress;
            public long consumeTime;

            @Override
            public void onChanged(UiState state) {

                if (state == null) {
                    return;
                }

                switch (state.status) {
                    case 0:
                        Logger.info(TAG, "download res status: SUCCESS");

                        resetUnzipping();
                        dismissDownloadProgress();
                        refreshSubmitLayout();

                        resourcesReady = true;

                        // Success moves to the editor with autoplay.
                        switchVideoPlayer(true, true);

                        {
                            Object[] data = state.data;
                            consumeTime = ((Long) data[0]);
                            viewModel.reportSourceDownload(
                                    materialItem.biId,
                                    1,
                                    (int) consumeTime,
                                    consumeTime * 1000,
                                    videoSource,
                                    "success");
                        }
                        break;
                    case 2:
                        Object[] data = state.data;

                        consumeTime = ((Long) data[0]);

                        Logger.errorFormat(TAG, state.error, "MaterialDownload:url=%s ,consumeTime=%d ,curProgress=%d", videoSource, consumeTime, curProgress);

                        // An unzip failure is final: the file arrived but could not be unpacked,
                        // so this branch does not retry.
                        if (state.error instanceof UnZipException) {

                            BiReporter.getInstance().onEventWithParams("MaterialLocalVideoLoadingResourceFail", "解压素材包失败", buildReportParams(state.error.getMessage()));

                            viewModel.reportSourceDownload(
                                    materialItem.biId,
                                    3,
                                    (int) consumeTime,
                                    consumeTime * 1000,
                                    videoSource,
                                    state.error != null ? state.error.getMessage() : "null-1");

                            resetUnzipping();
                            dismissDownloadProgress();
                            if (NetworkUtil.getNetworkType() == -1) {
                                ToastUtil.show(R.string.str_null_network);
                            } else {
                                ToastUtil.show(R.string.str_app_download_fail);
                            }
                        } else {

                            // With a network, another attempt uses the backup URL and one fewer
                            // try, and resumes the dialog from curProgress; e.g. data[1] = 3 gives
                            // retryDownload(2, curProgress). Only the videoSource field changes,
                            // so localVideoFile still names the same target. When the count
                            // reaches 0, retryDownload reports the failure. Without a network the
                            // failure is reported at once.
                            if (NetworkUtils.isNetworkAvailable(RuntimeContext.getContext())) {
                                // This reset must come before retryDownload, which returns at once
                                // while unzipping is set.
                                resetUnzipping();
                                int retry = (int) state.data[1];
                                videoSource = LocalVideoEditUtil.getBackupUrl(videoSource);
                                retryDownload(retry - 1, curProgress);
                            } else {
                                BiReporter.getInstance().onEventWithParams("MaterialLocalVideoLoadingResourceFail", "下载素材包失败", buildReportParams(state.error != null ? state.error.getMessage() : "下载素材包失败"));

                                viewModel.reportSourceDownload(
                                        materialItem.biId,
                                        2,
                                        (int) consumeTime,
                                        consumeTime * 1000,
                                        videoSource,
                                        state.error != null ? state.error.getMessage() : "null-2");

                                resetUnzipping();
                                dismissDownloadProgress();
                                if (NetworkUtil.getNetworkType() == -1) {
                                    ToastUtil.show(R.string.str_null_network);
                                } else {
                                    ToastUtil.show(R.string.str_app_download_fail);
                                }
                            }
                        }
                        break;
                    case 3:
                        Logger.info(TAG, "download res status: START");

                        // startTime feeds the cancel and give-up reports, and showProgressDialog
                        // also sets unzipping so no parallel unzip or download starts. curProgress
                        // is taken from data[2] before setProgressValue(10), so a retry that
                        // resumes at 40 still shows 40.
                        startTime = System.currentTimeMillis();

                        showProgressDialog();

                        Object[] objArray = state.data;

                        curProgress = ((int) objArray[2]);

                        setProgressValue(10);

                        break;
                    case 1:
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing() && getActivity() != null && isAdded()) {
                            // state.progress is a fraction: 0.35 becomes 35, which is shown only
                            // if it is above curProgress.
                            float downloadPercent = state.progress;
                            setProgressValue((int) (downloadPercent * 100));
                        }
                        break;
                    case 4:
                        // Elapsed time is measured here from startTime in ms; e.g. 4500 ms is
                        // reported as 4 s and 4500 ms.
                        long curTime = System.currentTimeMillis();
                        long cancelConsumeTime = (int) (curTime - startTime);
                        viewModel.reportSourceDownload(
                                materialItem.biId,
                                0,
                                (int) (cancelConsumeTime / 1000),
                                cancelConsumeTime,
                                videoSource,
                                "cancel");

                        resetUnzipping();
                        dismissDownloadProgress();

                        ToastUtil.showHint(R.string.str_app_cancel_down_material);

                        BiReporter.getInstance().onEvent("MaterialLocalVideoDownloadCancelClick", materialItem.biName);
                        break;
                    default:
                        viewModel.reportSourceDownload(
                                materialItem.biId,
                                3,
                                (int) consumeTime,
                                consumeTime * 1000,
                                videoSource,
                                state.error != null ? state.error.getMessage() : "null-3");
                        ToastUtil.show(R.string.str_app_download_fail);
                        BiReporter.getInstance().onEventWithParams("MaterialLocalVideoLoadingResourceFail", "defaultError",
                                buildReportParams(state.error == null ? "defaultError" : state.error.toString()));
                        break;
                }

            }

            // Keeps the bar from moving backwards; e.g. with curProgress at 40, a value of 20
            // still shows 40. Does nothing once the dialog is gone or the fragment is detached.
            public final void setProgressValue(int value) {
                if (downloadProgressDialog != null && downloadProgressDialog.isShowing() && getActivity() != null && isAdded()) {
                    int maxValue = Math.max(value, curProgress);
                    curProgress = maxValue;
                    downloadProgressDialog.setProgress(maxValue);
                }
            }

        });

        // The banner acts only inside MaterialEditActivity, which handles payment for entry 1; the
        // watermark close button uses entry 2.
        proLayout.setOnClickListener(view -> {
            if(getActivity() instanceof MaterialEditActivity){
                BiReporter.getInstance().onEvent("MaterialProActionClick", "bottom");
                ((MaterialEditActivity)getActivity()).checkPayAndStart(1);
            }
        });

    }

    /**
     * Re-applies membership to the pro banner, its animation and the editor's watermark button. A
     * show event for the button is reported whenever it stays visible.
     */
    public void refreshWatermarkState() {
        if (proLayout != null){
            proLayout.setVisibility(isMember2() ? View.GONE : View.VISIBLE);
            if(isMember2()){
                cancelPreviewAnimation();
            }else{
                startSubmitAnimation();
            }
        }
        if (videoFragment instanceof VideoEditFragment) {
            ((VideoEditFragment) videoFragment).setWatermarkBtnVisible(!isMember2(), watermarkBtnListener);
            if (!isMember2()){
                BiReporter.getInstance().onEvent("MaterialProActionShow", "waterClose");
            }
        }
    }

    /**
     * Asks the pay service to preload subscription-lock goods only for items with a positive id
     * whose sub lock is still closed, the same checks the submit listener makes before opening
     * payment.
     */
    public final void preLoadSubLockGoods() {
        if (materialItem != null && materialItem.id > 0 &&
                MaterialLockUtil.needSubLock(materialItem) &&
                !MaterialLockUtil.isSubLockUnlocked(materialItem)) {
            PayService service = Axis.Companion.getService(PayService.class);
            if (service != null) {
                service.preLoadMaterialSubLockGoods(1, materialItem.id);
            }
        }
    }

    /**
     * Subscribes to both event buses before any early return, so onDestroy's unregister has a
     * matching registration. recovered first reflects only whether there is saved state; the
     * resource hash check below narrows it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Sly.Companion.subscribe(this);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        recovered = savedInstanceState != null;

        Bundle args = getArguments();

        if (args == null) {
            ToastUtil.show(R.string.str_app_param_error);
            Logger.error(TAG, "MaterialLocalVideoEditFragment Args null");
            return;
        }

        if (args.containsKey(ARG_MATERIAL_ITEM)) {
            materialItem = (MaterialItem) getArguments().getSerializable(ARG_MATERIAL_ITEM);
        }

        if (materialItem == null) {
            ToastUtil.show(R.string.str_app_param_error);
            Logger.error(TAG, "MaterialLocalVideoEditFragment MaterialItem NULL");
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            recordModel = (new ViewModelProvider(activity)).get(EffectRecordModel.class);
            // Both view models are scoped to the activity, so they survive recreation of this
            // fragment along with their download state and resource hash.
            viewModel = (new ViewModelProvider(activity)).get(MaterialLocalVideoEditViewModel.class);
        }

        if (savedInstanceState != null) {
            // 0 means no hash was saved, so it never matches. The child is looked up by its tag,
            // which only the editor gets; a preview child is not found, videoFragment stays null,
            // and initData creates a new one.
            long hash = savedInstanceState.getLong(BUNDLE_RESOURCE_HASH, 0);
            recovered = hash != 0 && hash == viewModel.computeResourceHash();
            videoFragment = getChildFragmentManager().findFragmentByTag("tag_video_fragment");
            editOptions = (VideoEditOptions) savedInstanceState.getSerializable(BUNDLE_VIDEO_EDIT_OPTIONS);
            previewState = savedInstanceState.getBoolean(BUNDLE_PREVIEW_STATE, false);
            Logger.info(TAG, "is Recover Fragment: %s", recovered);
        }

        Logger.info(TAG, "MaterialItem " + materialItem.biId);
        sendToParams = (SystemSendToHelper.SendToParams) args.getSerializable("ext_key_send_to_params");
        if (viewModel != null) {
            // The share lock is checked on creation, before any submit tap can reach
            // canShareToWhatsApp.
            viewModel.checkShareLock(materialItem);
        }
        preLoadSubLockGoods();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The downloadRes flag written by downloadResourcesOnCreate stays in the arguments, so
        // after recreation the download starts again here.
        if (getArguments() != null && getArguments().getBoolean("downloadRes")) {
            downloadResourcesOnCreate();
        }
    }

    /**
     * Acts like a user tap: it clicks the submit button's inner layout, but only when the state is
     * -1. The flag is stored before the isAdded check, so a call made too early is repeated by
     * onActivityCreated.
     */
    public final void downloadResourcesOnCreate() {
        if (getArguments() != null) {
            getArguments().putBoolean("downloadRes", true);
        }

        if (!isAdded()) {
            Logger.warn(TAG, "download but is not added");
            return;
        }

        if (getSubmitState() == -1) {
            if (submitLayout != null && submitLayout.mSubmitLayout != null) {
                submitLayout.mSubmitLayout.performClick();
            }
        }
    }

    /**
     * First of the editor's temporary image paths, or null when there are none or the editor isn't
     * the child, since getVideoFragmentIds then returns an empty list.
     */
    public final String getFirstVideoFrame() {
        List<String> ids = getVideoFragmentIds();
        if (ids != null && ids.size() > 0) {
            return ids.get(0);
        }
        return null;
    }

    public final List<String> getVideoFragmentIds() {
        if (videoFragment instanceof VideoEditFragment) {
            return ((VideoEditFragment) videoFragment).getTmpImagePaths();
        }
        return new ArrayList<>(0);
    }

    /**
     * State -1 (something to download) gets a 20dp top margin and every other state 10dp. lockShow
     * is true for make-kit share and share-locked items. The margin is written into the existing
     * LayoutParams before the button state is set.
     */
    public final void refreshSubmitLayout() {
        if (submitLayout != null) {
            int state = getSubmitState();

            boolean lockShow = MaterialLockUtil.isMakeKitShare(materialItem) || MaterialLockUtil.isShareLock(materialItem);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) submitLayout.getLayoutParams();
            if (state == -1) {
                lp.topMargin = DimensionUtil.dpToPx(20.0F);
            } else {
                lp.topMargin = DimensionUtil.dpToPx(10.0F);
            }
            submitLayout.setSubmitBtnState(state, materialItem.price, materialItem.displayPrice, videoDuration, lockShow);
        }
    }

    /**
     * Refines MaterialLockUtil's state with local facts. From 0: a missing package file, a missing
     * font or a pending model gives -1; a required but unearned reward gives 5; otherwise
     * MaterialLockUtil.getUnlockedSubmitState decides. From 2 only the missing-resource checks
     * apply, and other states pass through. E.g. an unlocked item with its package on disk but one
     * font missing returns -1.
     */
    public final int getSubmitState() {
        int state = MaterialLockUtil.getSubmitState(materialItem);
        if (state == 0) {
            if (localVideoFile == null || !localVideoFile.exists()) {
                state = -1;
            } else if (hasUndownloadedFont() || hasPendingVenusModels()) {
                state = -1;
            } else if (adRequired && !rewardEarned) {
                // Reading the state has a side effect here: it switches to the editor with
                // autoplay while the ad gate applies. Because refreshSubmitLayout calls this
                // method, refreshing the button can change the player.
                switchVideoPlayer(true, true);
                state = 5;
            } else {
                state = MaterialLockUtil.getUnlockedSubmitState(materialItem);
            }
        } else if (state == 2) {
            if (localVideoFile == null || !localVideoFile.exists()) {
                state = -1;
            } else if (hasUndownloadedFont() || hasPendingVenusModels()) {
                state = -1;
            }
        }
        return state;
    }

    public final RewardAdService getRewardAdService() {
        AdService service = AdServiceProvider.Companion.getInstance().getAdService();
        return service != null ? service.rewardAdService() : null;
    }

    /**
     * False when fontBeans is null, which createFontBeans returns for an item with no fonts.
     */
    public final boolean hasUndownloadedFont() {
        if (fontBeans != null) {
            for (FontBean fontBean : fontBeans) {
                if (!fontBean.downloaded) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the model service whether every listed type has loaded; without the service nothing
     * counts as pending.
     */
    public final boolean hasPendingVenusModels() {
        if (venusModelNames.isEmpty()) {
            return false;
        }
        VenusResourceService service = Axis.Companion.getService(VenusResourceService.class);
        if (service != null) {
            return !service.isHadLoadListSuccess(getVenusModelArray());
        }
        return false;
    }

    public final String[] getVenusModelArray() {
        if (venusModelNames.isEmpty()) {
            return new String[0];
        }
        String[] modelArray = new String[venusModelNames.size()];
        return venusModelNames.toArray(modelArray);
    }

    public final void setVideoSource(String videoSource) {
        materialItem.videoSource = videoSource;
        this.videoSource = videoSource;
        videoDuration = LocalVideoEditUtil.getVideoDuration(videoSource);
        File dir = AppCacheFileUtil.getCacheDir(".localVideo");
        localVideoFile = new File(dir, materialItem.id + "_" + materialItem.biId + File.separator + LocalVideoEditUtil.getFileName(this.videoSource));
    }

    /**
     * Runs LocalVideoEditUtil.unzipResource with the source URL, the downloaded file and the
     * target directory, observed on the main thread. The unzipping flag drops repeat calls until
     * onNext or onError resets it. autoPlay reaches the editor only when switchVideoPlayer builds
     * new options.
     */
    public final void unzipResources(boolean autoPlay) {
        if (unzipping) {
            return;
        }

        unzipping = true;

        Logger.info(TAG, "unzip Begin:" + localVideoFile.getAbsolutePath());

        LocalVideoEditUtil.unzipResource(videoSource, localVideoFile.getAbsolutePath(), inputDir)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept in disposables so onDestroy also stops an unzip that is still
                        // running.
                        addLoadDisposable(d);
                    }

                    @Override
                    public void onNext(Object object) {
                        resetUnzipping();
                        resourcesReady = true;
                        switchVideoPlayer(true, autoPlay);
                        Logger.info(TAG, "unzip Success:" + localVideoFile.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        BiReporter.getInstance().onEventWithParams("MaterialLocalVideoLoadingResourceFail", "unZipResource failed", buildReportParams(e.getMessage()));
                        resetUnzipping();
                        ToastUtil.show(R.string.str_app_prepare_material_fail);
                        Logger.error(TAG, "unzip Failed:" + localVideoFile.getAbsolutePath(), e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Adds the network type name to the message, or "netDisable" when no network is available.
     */
    public final HashMap<String, String> buildReportParams(String msg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("result_msg", msg);
        String type = NetworkUtils.getNetworkTypeName(RuntimeContext.getContext());
        if (!NetworkUtils.isNetworkAvailable(RuntimeContext.getContext())) {
            type = "netDisable";
        }
        params.put("net_type", type);
        return params;
    }

    public final void resetUnzipping() {
        unzipping = false;
    }

    /**
     * count is the number of attempts left. At 0 or below it gives up: it reports using ms since
     * startTime, resets the busy flag, closes the dialog and toasts. Otherwise it calls
     * viewModel.startExport, unless a download or unzip is marked busy, there is no network, or
     * there is no activity. The observer passes data[1] - 1 back here after each networked
     * failure.
     */
    public final void retryDownload(int count, int lastProgress) {

        if (count <= 0) {
            BiReporter.getInstance().onEventWithParams(
                    "MaterialLocalVideoLoadingResourceFail",
                    "下载素材包失败",
                    buildReportParams("retryCount <= 0"));
            long curTime = System.currentTimeMillis();
            long consumeTime = (int) (curTime - startTime);
            viewModel.reportSourceDownload(materialItem.biId, 2, (int) (consumeTime / 1000), consumeTime, videoSource, "retryCount <= 0");
            resetUnzipping();
            dismissDownloadProgress();
            if (NetworkUtil.getNetworkType() == -1) {
                ToastUtil.show(R.string.str_null_network);
            } else {
                ToastUtil.show(R.string.str_app_download_fail);
            }
            Logger.warn(TAG, "retry count = " + count + ", downloadProgress = " + lastProgress);
            return;
        }

        if (unzipping) {
            return;
        }

        if (NetworkUtil.getNetworkType() == -1) {
            ToastUtil.show(R.string.str_null_network);
            dismissDownloadProgress();
            return;
        }

        if (getActivity() == null) {
            return;
        }

        viewModel.startExport(count, lastProgress, videoSource, localVideoFile.getAbsolutePath(), inputDir);
    }

    /**
     * False when no pay service is available.
     */
    public final boolean isMember2() {
        PayService service = Axis.Companion.getService(PayService.class);
        if (service == null) {
            return false;
        }
        return service.isMember();
    }

    /**
     * Acts only when there is no child yet or the requested mode differs from previewState. Edit
     * mode builds editOptions once, then fetches the AI extension config on an IO thread and
     * creates the editor on the main thread. On success the config is applied first; on error it
     * is skipped. Preview mode replaces the child at once with a MaterialPreviewFragment.
     */
    public final void switchVideoPlayer(boolean isPreviewEdit, boolean isAutoPlay) {
        Log.i(TAG, "switchVideoPlayer isPreviewEdit=" + isPreviewEdit + ",isAutoPlay=" + isAutoPlay);
        boolean switchPlayer = videoFragment == null || previewState != isPreviewEdit;
        if (switchPlayer) {
            previewState = isPreviewEdit;
            if (isPreviewEdit) {
                if (this.editOptions == null) {
                    editOptions = new VideoEditOptions();
                    editOptions.materialId = materialItem.biId;
                    editOptions.materialName = materialItem.biName;

                    editOptions.materialUrl = materialItem.getVideoSource();
                    editOptions.inputResourcePath = inputDir;
                    editOptions.fontResourcePath = fontDir;

                    File cacheFile = AppCacheFileUtil.getCacheDir("data");
                    if (cacheFile == null) {
                        Log.e(TAG, "switchVideoPlayer: cacheFile is null");
                        return;
                    }
                    String outputVideoPath = cacheFile.getAbsolutePath();
                    checkFolderExists(outputVideoPath);

                    // The trailing separator makes the editor receive a directory prefix rather
                    // than a bare folder name.
                    editOptions.outputVideoPath = outputVideoPath + File.separator;
                    editOptions.coverUrl = materialItem.getPreviewImgUrl();


                    editOptions.setInputBeanList(materialItem.inputList);

                    editOptions.videoInputBean = materialItem.videoInput;
                    editOptions.videoOutputBean = materialItem.videoOutput;

                    editOptions.isAutoPlay = isAutoPlay;
                    editOptions.presetInputData = SystemSendToHelper.getPresetInputData(sendToParams);

                    editOptions.isTestMaterial = materialItem.extSetting != null
                            && materialItem.extSetting.getTestMaterial() == 1;

                    // Non-members see the watermark close button, which leads to payment through
                    // watermarkBtnListener.
                    editOptions.isShowWaterMaterBtn = !isMember2();
                    editOptions.watermarkBtnListener = watermarkBtnListener;
                    if (!isMember2()){
                        BiReporter.getInstance().onEvent("MaterialProActionShow", "waterClose");
                    }

                    // Picture and GIF materials get disableControlButtons; exportByType sends the
                    // same two categories to exportImage and exportGif.
                    if ("local_sdk_pic".equals(materialItem.biCateType) || "local_sdk_gif".equals(materialItem.biCateType)) {
                        editOptions.disableControlButtons = Boolean.TRUE;
                    }
                }
                if (videoFragment == null || !(videoFragment instanceof VideoEditFragment)) {
                    Axis.Companion.getService(MaterialEditService.class)
                            .getAiExtConf()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new io.reactivex.Observer<RestResponse<Object>>() {
                                @Override
                                public void onSubscribe(@NotNull Disposable disposable) {
                                }

                                @Override
                                public void onNext(@NotNull RestResponse<Object> objectRestResponse) {
                                    onAiExtConfLoaded(objectRestResponse.data);
                                }

                                @Override
                                public void onError(@NotNull Throwable throwable) {
                                    showVideoFragment();
                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                }

            } else {
                BiReporter.getInstance().onEvent("MaterialLocalVideoEditPreview", materialItem.biId == null ? "null" : materialItem.biId);

                String videoUrl = materialItem.getPreviewVideo();
                if (videoFragment == null || !(videoFragment instanceof MaterialPreviewFragment)) {
                    MaterialPreviewFragment.Option option = null;
                    // Picture and GIF items use the preview fragment in image-only mode, not as a
                    // result page.
                    if ("local_sdk_pic".equals(materialItem.biCateType) || ("local_sdk_gif").equals(materialItem.biCateType)) {
                        option = new MaterialPreviewFragment.Option();
                        option.setJustForImagePreview(true);
                        option.setResultPage(false);
                    }
                    videoFragment = MaterialPreviewFragment.newInstance(videoUrl, materialItem.getPreviewImgUrl(), option, materialItem.previewVideos);
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(R.id.video_play_container, videoFragment)
                            .commitAllowingStateLoss();
                }
                Sly.Companion.postMessage(new PreviewFragmentChanged(true));

            }
        }

    }

    /**
     * Applies the fetched config to editOptions.inputBeanList before the editor is created, so the
     * editor starts with the adjusted inputs.
     */
    public final void onAiExtConfLoaded(Object configMap) {
        InputBeanHelper.applyAiExtConf(configMap, editOptions.inputBeanList);
        showVideoFragment();
    }

    /**
     * Creates the editor from editOptions and tags it tag_video_fragment so onCreate can find it
     * after recreation. commitAllowingStateLoss lets this run from the asynchronous callback even
     * after state is saved. A creation error is shown (for VideoEditException) and reported, and
     * the previous child stays in place.
     */
    public final void showVideoFragment() {
        try {
            if (getActivity() != null && editOptions != null) {
                videoFragment = VideoEditor.createEditFragment(getActivity(), editOptions);
                getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_alpha, R.anim.slide_out_alpha)
                        .replace(R.id.video_play_container, videoFragment, "tag_video_fragment")
                        .commitAllowingStateLoss();
                Sly.Companion.postMessage(new PreviewFragmentChanged(false));
            }
        } catch (VideoEditException e) {
            onVideoEditError(e);
        } catch (Exception e) {
            onVideoEditError(e);
        }
    }

    /**
     * Reached only from showVideoFragment inside the branch where editOptions is non-null, which
     * the report fields below read.
     */
    public final void onVideoEditError(Exception e) {
        if (e instanceof VideoEditException) {
            ToastUtil.showText(((VideoEditException) e).getUiTips());
        }
        FirebaseCrashlytics.getInstance().recordException(e);
        BiReporter.getInstance().onEventWithParams("MaterialLocalVideoLoadingResourceFail", "初始化本地素材编辑功能失败", buildReportParams(e.toString()));
        HiicatReporter.INSTANCE.reportError(HiicatReporter.Hiicat_ErrorType.LOAD_TEMPLATE_FAIL,
                e.getLocalizedMessage(),
                editOptions.materialId,
                editOptions.materialName,
                editOptions.materialUrl);
    }

    /**
     * Queries font metadata for fontNames and replaces fontBeans with the result. It queries only
     * when a font is missing and metadata hasn't loaded; a call during a running query just
     * latches fontLoadRequested. On success, a user-requested load continues the resource chain,
     * while a background load calls refreshDownloadState, which unzips only if the state already
     * allows it.
     */
    public final void loadFonts(boolean needUnzipIfDownloaded) {
        if (needUnzipIfDownloaded && !fontLoadRequested) {
            fontLoadRequested = true;
        }

        if (fontLoading) {
            return;
        }

        if (NetworkUtil.getNetworkType() == -1) {
            ToastUtil.show(R.string.str_null_network);
            Log.e(TAG, "initFontBean 网络不可用");
            return;
        }

        if (getActivity() == null) {
            return;
        }

        if (hasUndownloadedFont() && !fontsLoaded) {
            showLoadingView(getActivity().getString(R.string.str_app_font_prepare_tips));

            fontLoading = true;
            LocalVideoEditUtil.loadFontBeans(
                    fontDir,
                    fontNames
            ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.Observer<ArrayList<FontBean>>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            loadDisposable = d;
                            addLoadDisposable(d);
                        }

                        @Override
                        public void onNext(ArrayList<FontBean> result) {
                            clearFontLoad();
                            hideLoadingView();

                            fontsLoaded = true;
                            if (result != null) {
                                fontBeans = result;
                                refreshSubmitLayout();
                                if ( fontLoadRequested) {
                                    int state = getSubmitState();
                                    if (state == 0 || state == 2 || state == 4 || state == 3) {
                                        unzipResources(false);
                                    } else if (state == -1) {
                                        if (hasUndownloadedFont()) {
                                            downloadFonts();
                                        } else {
                                            retryDownload(3, 0);
                                        }
                                    }
                                } else {
                                    refreshDownloadState();
                                }
                            }
                            Logger.info(TAG, "init Font Bean Success");
                        }

                        @Override
                        public void onError(Throwable e) {
                            clearFontLoad();
                            hideLoadingView();
                            ToastUtil.show(R.string.str_app_prepare_font_fail);
                            Logger.error(TAG, "init Font Bean Failed", e);
                        }

                        @Override
                        public void onComplete() {
                            Logger.info(TAG, "getFont complete");
                        }
                    });
        } else {
            fontLoading = false;
        }
    }

    /**
     * Takes the finished query out of disposables without disposing it and allows another
     * loadFonts.
     */
    public final void clearFontLoad() {
        removeDisposable(loadDisposable);

        loadDisposable = null;
        fontLoading = false;
    }

    /**
     * Skips when the package is ready and the editor was requested; otherwise it unzips with
     * autoplay when the state allows making. It is called after background font loads and lock
     * events, so an unlock can start preparation.
     */
    public final void refreshDownloadState() {
        if (resourcesReady && previewState) {
            return;
        }
        int state = getSubmitState();
        if (state == 0 || state == 2 || state == 3 || state == 4) {
            unzipResources(true);
        }
    }

    /**
     * Downloads every missing bean that has a URL as one batch keyed by this fragment's hashCode,
     * so cancelFontDownload can stop it. With nothing to fetch it goes straight to the package
     * download. Cancelling the progress dialog stops the batch.
     */
    public final void downloadFonts() {
        List<FontBean> undownloadedFonts = getUndownloadedFonts();
        if (undownloadedFonts == null || undownloadedFonts.size() <= 0) {
            retryDownload(3, 0);
            return;
        }

        if (fontDownloading) {
            return;
        }

        if (NetworkUtil.getNetworkType() == -1) {
            ToastUtil.show(R.string.str_null_network);
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (fontProgressDialog == null) {
            fontProgressDialog = new CommonProgressDialog(activity);
            fontProgressDialog.setCanceledOnTouchOutside(false);
        }

        fontProgressDialog.setMessage(R.string.str_app_download_font);
        fontProgressDialog.setProgress(0);
        fontProgressDialog.setOnCancelListener(this::onFontDialogCancel);

        fontDownloading = true;
        fontProgressDialog.show();

        List<String> urls = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (FontBean font : undownloadedFonts) {
            urls.add(font.url);
            paths.add(font.path);
        }

        // The first listener gets batch progress and the final result. The second gets each
        // finished file, so markFontDownloaded flags its bean before the batch completes; that is
        // what stops getSubmitState returning -1 for fonts.
        DownloadManager.download(hashCode(), urls, paths, new DownloadListener<DownloadProgress>() {

            public long startMs = 0L;
            public int curProgress = 0;

            @Override
            public void onSubscribe(Object key, Disposable d) {
                // Progress starts at 10 so the dialog moves at once; later values can only raise
                // it.
                setProgressValue(10);
                startMs = SystemClock.elapsedRealtime();
            }

            @Override
            public void onSuccess(Object key, DownloadProgress e) {
                Logger.info(TAG, "onMultiSuccess");
                // cancelFontDownload here clears fontDownloading and the manager entry before the
                // chain moves on, to unzip if the state allows or to the package download
                // otherwise.
                cancelFontDownload();
                dismissFontProgress();
                refreshSubmitLayout();
                int state = getSubmitState();
                if (state == 0 || state == 2 || state == 4 || state == 3) {
                    unzipResources(false);
                } else if (state == -1) {
                    retryDownload(3, 0);
                }

                fontLoading = false;
            }

            @Override
            public void onFailure(Object key, DownloadProgress e) {
                // Seconds since subscribe; the URLs are joined with " # " for the log line.
                long spend = (SystemClock.elapsedRealtime() - startMs) / 1000L;
                String url = "";
                for (String s : urls) {
                    url += " # " + s;
                }
                Logger.errorFormat(TAG, e.error, "Download Fonts failed: url=%s ,consumeTime=%d ,curProgress=%d", url, spend, curProgress);
                cancelFontDownload();
                dismissFontProgress();

                BiReporter.getInstance().onEventWithParams(
                        "MaterialLocalVideoLoadingResourceFail", "下载字体失败",
                        buildReportParams(e.error == null ? "下载字体失败" : e.error.getMessage()));
                if (NetworkUtil.getNetworkType() == -1) {
                    ToastUtil.show(R.string.str_null_network);
                } else {
                    ToastUtil.show(R.string.str_app_download_fail);
                }

            }

            @Override
            public void onLoading(Object key, DownloadProgress e) {
                setProgressValue((int) (e.progress * 100));
            }

            public final void setProgressValue(int value) {
                if (fontProgressDialog != null && fontProgressDialog.isShowing() && getActivity() != null && isAdded()) {
                    curProgress = Math.max(value, curProgress);
                    fontProgressDialog.setProgress(curProgress);
                }
            }

        }, new DownloadListener<DownloadItem>() {

            @Override
            public void onSuccess(Object key, DownloadItem item) {
                markFontDownloaded(item.url, item.path);
            }

            @Override
            public void onFailure(Object key, DownloadItem item) {
            }
        });
    }

    public final void cancelFontDownload() {
        DownloadManager.cancel(hashCode());
        this.fontDownloading = false;
    }

    public final void dismissFontProgress() {
        if (fontProgressDialog != null && fontProgressDialog.isShowing()) {
            try {
                fontProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancelling also reports a download-cancel click under the item name.
     */
    private void onFontDialogCancel(DialogInterface dialog) {
        cancelFontDownload();
        dismissFontProgress();
        ToastUtil.showHint(R.string.str_app_cancel_down_font);
        BiReporter.getInstance().onEvent("MaterialLocalVideoDownloadCancelClick", materialItem.biName);
    }

    /**
     * delete removes the disposable from the composite without disposing it.
     */
    public final void removeDisposable(Disposable disposable) {
        if (disposable != null) {
            disposables.delete(disposable);
        }
    }

    public final void addLoadDisposable(Disposable d) {
        disposables.add(d);
    }

    /**
     * Disposes the composite; anything added afterwards is disposed immediately.
     */
    public final void releaseRxSubscriptions() {
        disposables.dispose();
    }

    /**
     * Returns null when there are no beans, and leaves out missing fonts that have no URL, since
     * they can't be downloaded.
     */
    public final List<FontBean> getUndownloadedFonts() {
        if (fontBeans != null && fontBeans.size() > 0) {
            List<FontBean> undownloadedFonts = new ArrayList<>();
            for (FontBean fontBean : fontBeans) {
                if (!fontBean.downloaded) {
                    if (!TextUtils.isEmpty(fontBean.url)) {
                        undownloadedFonts.add(fontBean);
                    }
                }
            }
            return undownloadedFonts;
        }
        return null;
    }

    /**
     * Marks a bean as downloaded when <fontDir>/<name>.ttf already exists; e.g. name A maps to
     * <fontDir>/A.ttf. Returns null for no names, so hasUndownloadedFont is false.
     */
    public final List<FontBean> createFontBeans() {
        if (fontNames == null || fontNames.isEmpty()) {
            return null;
        }

        List<FontBean> fontBeans = new ArrayList<>();
        for (int i = 0; i < fontNames.size(); i++) {
            FontBean fontBean = new FontBean();
            fontBean.name = fontNames.get(i);
            fontBean.path = fontDir + File.separator + fontBean.name + ".ttf";
            if (new File(fontBean.path).exists()) {
                fontBean.downloaded = true;
            }
            fontBeans.add(fontBean);
        }
        return fontBeans;
    }

    /**
     * Distinct non-empty names in the order the inputs list them.
     */
    public final List<String> collectFontNames() {
        List<String> fontNames = new ArrayList<>();
        if (materialItem.inputList != null && materialItem.inputList.size() > 0) {
            for (InputBean inputBean : materialItem.inputList) {
                String fontName = inputBean.fontName;
                if (!TextUtils.isEmpty(fontName) && !fontNames.contains(fontName)) {
                    fontNames.add(fontName);
                }
            }
        }
        return fontNames;
    }

    /**
     * Unions the model types each input needs and always adds "venus".
     */
    public final HashSet<String> collectVenusModels() {
        HashSet<String> modelTypes = new HashSet<>();
        if (materialItem != null && materialItem.inputList != null) {
            for (InputBean inputBean : materialItem.inputList) {
                modelTypes.addAll(FontNameUtil.getVenusTypes(inputBean, null));
            }
        }

        modelTypes.add("venus");
        return modelTypes;
    }

    // 处理字体下载完成的逻辑
    public final void markFontDownloaded(String url, String path) {
        if (fontBeans != null) {
            // Matches on both URL and path and marks only the first match.
            for (FontBean font : fontBeans) {
                if (TextUtils.equals(font.url, url) && TextUtils.equals(font.path, path)) {
                    font.downloaded = true;
                    break;
                }
            }
        }
    }

    public final String getFirstVideoPath() {
        if (videoFragment instanceof VideoEditFragment) {
            return ((VideoEditFragment) videoFragment).getFirstVideoPath();
        }
        return null;
    }

    /**
     * Returns false only when the model service is absent. true means the request was handled,
     * including when it was skipped because a download is running, the network is off or the
     * activity is going away. Models already loaded count as complete in the new listener's
     * starting progress before startLoad runs.
     */
    public final boolean downloadVenusModels(String... modelTypes) {
        VenusResourceService service = Axis.Companion.getService(VenusResourceService.class);
        if (service == null) {
            return false;
        }

        if (venusDownloading) {
            return true;
        }

        if (NetworkUtil.getNetworkType() == -1) {
            ToastUtil.show(R.string.str_null_network);
            return true;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return true;
        }

        if (venusProgressDialog == null) {
            venusProgressDialog = new CommonProgressDialog(getActivity());
            venusProgressDialog.setCanceledOnTouchOutside(false);
        }

        venusProgressDialog.setMessage(R.string.str_app_download_venus);
        venusProgressDialog.setProgress(0);
        venusProgressDialog.setOnCancelListener(this::onVenusDialogCancel);

        venusDownloading = true;
        venusProgressDialog.show();
        venusListener = new VenusModelListener(modelTypes, service.getVenusModelHadLoadList(modelTypes));
        service.register(venusListener);

        service.startLoad(modelTypes);
        return true;
    }

    /**
     * Clears the busy flag even when no listener was registered.
     */
    public final void releaseVenusListener() {
        venusDownloading = false;
        VenusResourceService service = Axis.Companion.getService(VenusResourceService.class);
        if (service != null && venusListener != null) {
            service.unRegister(venusListener);
            venusListener = null;
        }
    }

    public final void dismissVenusProgress() {
        if (venusProgressDialog != null && venusProgressDialog.isShowing()) {
            try {
                venusProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancelling only stops listening and closes the dialog; no cancel is sent to the service.
     */
    private void onVenusDialogCancel(DialogInterface dialog) {
        dismissVenusProgress();
        releaseVenusListener();
    }

    /**
     * Turns per-model progress into one dialog value: each model weighs 1/n, and maxProgress only
     * increases. E.g. with three models, one already loaded (1.0), one at 0.5 and one at 0,
     * progress is (1 + 0.5 + 0) / 3 = 0.5, shown as 50.
     */
    public class VenusModelListener implements VenusListener {

        public HashMap<String, Float> modelProgressMap = new HashMap<>();
        public int shownProgress = 0;
        public String[] modelNames;
        public float maxProgress;

        public VenusModelListener(String[] modelNames, HashMap<String, String[]> hadLoad) {
            this.modelNames = modelNames;
            if (hadLoad != null) {
                // Only the keys of the already-loaded map are used; each marks its model as
                // complete.
                for (String model : hadLoad.keySet()) {
                    modelProgressMap.put(model, 1f);
                }
            }

            maxProgress = computeProgress();
            updateProgress((int) (maxProgress * 100));
        }

        public final void updateProgress(int value) {
            if (venusProgressDialog != null && venusProgressDialog.isShowing() && getActivity() != null && isAdded()) {
                shownProgress = Math.max(value, shownProgress);
                venusProgressDialog.setProgress(shownProgress);
            }
        }

        public float computeProgress() {
            float percentage = 1f / modelNames.length;

            float progress = 0f;
            for (String name : modelNames) {
                progress += (modelProgressMap.get(name) != null ? modelProgressMap.get(name) : 0f) * percentage;
            }
            return progress;
        }

        @Override
        public void onSingleVenusFail(@NotNull String modelName, Throwable e) {
            // A single model failure ends the whole batch: the listener unregisters, the dialog
            // closes and the busy flag clears.
            VenusResourceService service = Axis.Companion.getService(VenusResourceService.class);
            if (service != null) {
                service.unRegister(this);
                dismissVenusProgress();
                venusDownloading = false;
                // "" + e.getMessage() turns a null message into "null", and lower-casing with
                // Locale.US keeps the match independent of the device language.
                if ((e != null ? "" + e.getMessage() : "").toLowerCase(Locale.US).contains("no space left")) {
                    ToastUtil.show(R.string.str_venus_model_load_fail_no_space);
                } else {
                    ToastUtil.show(R.string.str_venus_model_load_fail);
                }
            }
            if (e != null) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        @Override
        public void onSingleVenusLoading(@NotNull String modelName, float progress) {
            modelProgressMap.put(modelName, progress);
            maxProgress = Math.max(computeProgress(), maxProgress);

            updateProgress((int) (maxProgress * 100));
        }

        @Override
        public void onSingleVenusSuccess(@NotNull String modelName, @NotNull String[] resPaths) {
            modelProgressMap.put(modelName, 1f);
            maxProgress = Math.max(computeProgress(), maxProgress);

            VenusResourceService service = Axis.Companion.getService(VenusResourceService.class);
            if (service != null) {
                // Finishes only when the combined progress reaches 1 and the service confirms
                // every model. It then continues the same chain as the submit button: unzip if the
                // state allows, otherwise fonts, otherwise the package.
                if (maxProgress >= 1f && service.isHadLoadListSuccess(modelNames)) {
                    service.unRegister(this);
                    updateProgress(100);
                    dismissVenusProgress();
                    venusDownloading = false;

                    int state = getSubmitState();
                    if (state == 0 || state == 2 || state == 4 || state == 3) {
                        unzipResources(false);
                    } else if (hasUndownloadedFont() && !fontsLoaded) {
                        loadFonts(true);
                    } else if (hasUndownloadedFont()) {
                        downloadFonts();
                    } else {
                        retryDownload(3, 0);
                    }
                }
            }
        }

        @org.jetbrains.annotations.Nullable
        @Override
        public String[] validModelTypeList() {
            return modelNames;
        }
    }

    /**
     * Confirming the low-storage dialog finishes the host activity.
     */
    private void onNoSpaceConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().finish();
    }

    /**
     * Requires an activity, no running unzip, resourcesReady and the editor requested; otherwise
     * the preparing hint shows. With under 10 MB free, a dialog replaces the export.
     */
    public final void submitMaterial(boolean isNeedWatermark) {
        boolean notReady = getActivity() == null || unzipping || !resourcesReady || !previewState;
        if (notReady) {
            ToastUtil.showHint(R.string.str_app_material_prepare);
            return;
        }

        if (StorageUtil.getAvailableSizeMb() < 10) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.no_enough_available_size);
            builder.setPositiveButton(R.string.determine, this::onNoSpaceConfirm);
            builder.create().show();
            return;
        }

        startPreviewExport(isNeedWatermark);
    }

    /**
     * Creates the non-cancelable dialog once. Its close button, shown when
     * materialItem.showCloseBtn is set, cancels the save through cancelGenerate.
     */
    public final void showSaveProgress() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (saveProgressDialog == null) {
            saveProgressDialog = new SaveProgressDialog(activity);
            saveProgressDialog.setCancelable(false);
            saveProgressDialog.setShowCloseBtn(materialItem.showCloseBtn);
        }

        if (!saveInProgress) {
            saveProgressDialog.setMessage(R.string.str_app_generate_ing);
        } else {
            saveProgressDialog.setMessage(R.string.str_app_save_ing);
        }

        saveProgressDialog.setProgress(0);

        saveProgressDialog.setOnCloseClickListener(this::onSaveCancelClick);

        saveProgressDialog.show();

        // Start of this save, read by cancelGenerate for its report.
        saveStartTime = SystemClock.elapsedRealtime();
    }

    private void onSaveCancelClick(View view) {
        cancelGenerate();
    }

    public final void dismissSaveProgressDialog() {
        if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
            try {
                saveProgressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ignored once the dialog is closed or the fragment detached, so timer ticks after dismissal
     * do nothing.
     */
    public final void onUpdateSaveProgressDialog(int progress) {
        if (saveProgressDialog != null && saveProgressDialog.isShowing() && getActivity() != null && isAdded()) {
            saveProgressDialog.setProgress(progress);
        }
    }

    /**
     * Casts videoFragment to VideoEditFragment to cancel the export, so the editor must be the
     * child. Stops the fake progress timer and reports whole seconds since showSaveProgress.
     */
    public final void cancelGenerate() {
        dismissSaveProgressDialog();
        ToastUtil.showHint(R.string.str_app_cancel_generate);

        HashMap<String, String> params = new HashMap<>();
        params.put("material_id", materialItem.biId);
        params.put("material_name", materialItem.biName);
        params.put("from", "material_edit");
        params.put("sdkEngine", materialItem.sdkEngine + "");
        BiReporter.getInstance().onEventWithParams("MaterialLocalVideoSaveCancelClick", "", params);

        saveInProgress = false;
        ((VideoEditFragment) videoFragment).cancelExport();
        if (exportListener != null) {
            exportListener.stopProgress();
        }

        long consumeTime = (SystemClock.elapsedRealtime() - saveStartTime) / 1000;
        viewModel.reportMakeDetailEnd(materialItem.biId, (int) consumeTime);
    }

    /**
     * Pauses playback, stops any leftover timer and resets watermarkRequired before each export;
     * isNeedWatermark is passed to the editor's export.
     */
    public final void startPreviewExport(boolean isNeedWatermark) {
        if (videoFragment instanceof VideoEditFragment) {
            ((VideoEditFragment) videoFragment).pausePreview();

            exportListener.stopProgress();
            exportListener.watermarkRequired = false;
            ((VideoEditFragment) videoFragment).export(isNeedWatermark, exportListener);
        } else
            ToastUtil.showHint(R.string.str_app_material_prepare);
    }

    /**
     * Combines the editor's real progress with a timed fake one: a main-looper Handler raises
     * progressValue by one per tick, more slowly as it rises, and onProgress can push it further
     * ahead. The display stays at most 99 until a delivery path sets 100.
     */
    public class ExportListener extends ExportCallback<String> {

        public boolean watermarkRequired;
        public int progressValue = 0;
        public int reportedProgress = 0;
        public long exportStartTime = 0L;

        public Handler progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Removing pending ticks first keeps a single tick chain even if
                        // scheduleProgress runs twice; Math.min keeps the value at or below 100.
                        progressHandler.removeMessages(0);
                        progressValue = Math.min(++progressValue, 100);
                        onUpdateSaveProgressDialog(progressValue);
                        scheduleProgress();
                        break;
                }
            }
        };

        /**
         * A retry from the failure dialog re-submits with the same watermark rule as the submit
         * button.
         */
        private void updateWatermarkState() {
            submitMaterial(materialItem.watermark > 0 && !isMember2());
        }

        /**
         * Crash keys are recorded before the detached check, so the failure is logged even after
         * the screen has gone; the UI work and result reports below happen only while the fragment
         * is added.
         */
        @Override
        public void onFailure(Throwable e) {
            CommonService service = Axis.Companion.getService(CommonService.class);
            String guid = "null";
            if (service != null) {
                guid = service.getGuid();
            }

            if (materialItem != null) {
                Logger.error(TAG, "material id =:" + materialItem.biName);
                Logger.error(TAG, "guid = " + guid);
                Logger.error(TAG, "合成失败:" + e.getMessage());
                FirebaseCrashlytics.getInstance().setCustomKey("素材ID", materialItem.biId);
                FirebaseCrashlytics.getInstance().setCustomKey("素材名称", materialItem.biName);
                FirebaseCrashlytics.getInstance().setCustomKey("素材URL", materialItem.resourceURL());
                FirebaseCrashlytics.getInstance().setCustomKey("海度ID", guid);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (!isAdded()) {
                return;
            }

            stopProgress();
            dismissSaveProgressDialog();

            Logger.errorFormat(TAG, e, "ExportVideo Failed");

            if (materialItem != null && materialItem.biId != null) {
                viewModel.reportMakeLogResult(materialItem.biId, false);

                HashMap<String, String> params = new HashMap<>();
                params.put("material_id", materialItem.biId);
                params.put("material_name", materialItem.biName);
                params.put("from", "material_edit");
                params.put("sdkEngine", "" + materialItem.sdkEngine);
                params.put("reason", e.getMessage());
                BiReporter.getInstance().onEventWithParams("MaterialLocalVideoSaveFailed", "", params);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("bi_id", materialItem.biId);
                params1.put("bi_name", materialItem.biName);
                params1.put("bi_cate_type", materialItem.biCateType);
                params1.put("reason", e.getMessage());
                ReportHelper.INSTANCE.report(ReportType.MaterialMakeFailed, params1);
            }


            if (getActivity() != null && getFragmentManager() != null && materialItem != null && isAdded()) {
                String biIdOrMateriaId = materialItem.getBiIdOrMateriaId();
                // The retry action re-submits through updateWatermarkState; the cancel action does
                // nothing.
                new RetryDialog().showDialog(
                        getFragmentManager(),
                        this::updateWatermarkState,
                        this::onRetryCancel,
                        RuntimeInfo.getAppContext().getString(R.string.export_error_title),
                        RuntimeInfo.getAppContext().getString(R.string.export_error_btn),
                        2, 1, -1L, biIdOrMateriaId);
            }
        }

        @Override
        public void onProgress(int progress) {
            // reportedProgress keeps the raw value, so scheduleProgress can tell whether the timer
            // has run ahead of the real export.
            reportedProgress = progress;
            progressValue = Math.max(progress, progressValue);
            if (progressValue >= 100) {
                onUpdateSaveProgressDialog(99); // keep progress below 100 before export success
            } else {
                onUpdateSaveProgressDialog(progressValue);
            }
        }

        public void stopProgress() {
            progressHandler.removeMessages(0);
        }

        /**
         * Once the fragment is added, the result is stored first so it isn't lost. When paused,
         * onResume delivers it. When a reward is required but not yet earned, onAdClosed delivers
         * or discards it.
         */
        @Override
        public void onSuccess(String path, Map<String, String> resultMap) {
            if (!isAdded()) {
                return;
            }
            outputPath = path;
            pendingSave = true;
            if (!resumed) {
                return;
            }

            if (!adRequired) {
                exportByType();
            } else {
                if (rewardEarned) {
                    exportByType();
                    rewardEarned = false;
                    adRequired = false;
                }
            }
        }

        /**
         * Tick delays are 100–399 ms below 50, 2 s below 75 and 3 s below 95, and then the timer
         * stops. From 0 that is about 50 × 250 ms ≈ 12 s to reach 50, 25 × 2 s = 50 s more to 75,
         * and 20 × 3 s = 60 s more to 95. Reaching 95 while the real progress is lower reports an
         * export timeout event.
         */
        public final void scheduleProgress() {
            if (progressValue < 50) {
                progressHandler.sendEmptyMessageDelayed(0, ((int) (Math.random() * 300)) + 100);
            } else if (progressValue < 75) {
                progressHandler.sendEmptyMessageDelayed(0, 2000);
            } else if (progressValue < 95) {
                progressHandler.sendEmptyMessageDelayed(0, 3000);
            } else {
                if (reportedProgress < progressValue) {
                    if (materialItem != null) {
                        HashMap<String, String> eventArgs = new HashMap<>();
                        eventArgs.put("remark1", materialItem.biId);
                        eventArgs.put("remark2", materialItem.biName);
                        HiicatReporter.INSTANCE.reportEvent(HiicatReporter.Hiicat_EventType.EXPORT_TEMPLATE_OUT_OF_TIME, eventArgs);
                    }
                }
                progressHandler.removeMessages(0);
            }
        }

        /**
         * The export has started. onMakeClick decides the ad for this make (an interstitial or a
         * required reward), then the fake timer and save dialog start from 0. videoFragment is
         * cast to PreviewController to pause it.
         */
        @Override
        public void onSubscribe(Disposable subscriber) {
            onMakeClick();
            exportStartTime = SystemClock.elapsedRealtime();
            ((PreviewController) videoFragment).pausePreview();

            progressValue = 0;
            scheduleProgress();
            showSaveProgress();

            HashMap<String, String> params = new HashMap<>();
            params.put("material_id", materialItem.biId);
            params.put("material_name", materialItem.biName);
            params.put("sdkEngine", materialItem.sdkEngine + "");
            params.put("from", "material_edit");
            BiReporter.getInstance().onEventWithParams("MaterialLocalVideoSaveBtnClick", "", params);
            DialogHelper.INSTANCE.notifyClick(getActivity());

            viewModel.reportMakeDetail(materialItem.biId, 0);
        }

        private void onRetryCancel() {
        }

        @Override
        public void onExportMessage(String event) {
        }

    }

    /**
     * Picks the deliverable from the category: pictures become a JPEG frame, GIF items a GIF,
     * everything else the video itself. pendingSave is cleared after dispatch, so each result is
     * delivered once.
     */
    public final void exportByType() {
        if ("local_sdk_pic".equals(materialItem.biCateType)) {
            exportImage(outputPath);
        } else if ("local_sdk_gif".equals(materialItem.biCateType)) {
            exportGif(outputPath);
        } else {
            exportVideo(outputPath);
        }
        pendingSave = false;
    }

    /**
     * Writes the GIF beside the video by swapping the extension; e.g. /x/out.mp4 gives /x/out.gif.
     * A path without a dot makes substring throw, and the catch turns that into the same failure
     * toast. Transcoder callbacks post their UI work to the main thread through ThreadUtil.
     */
    public final void exportGif(String videoPath) {
        try {
            String path = videoPath.substring(0, videoPath.lastIndexOf("."));
            final String gifPath = path + ".gif";
            final MediaTranscoder transcoder = new MediaTranscoder();
            MediaProcessListener listener = new MediaProcessListener() {
                @Override
                public void onProgress(float progress) {
                }

                @Override
                public void onError(int errorCode, String msg) {
                    ThreadUtil.runOnMainThread(this::onExportFailed);
                    viewModel.reportSaveFailed(materialItem);
                    Logger.info(TAG, "ExportGif Failed! Item: %s error code %s msg %s", materialItem.biId, errorCode, msg);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("ExportImage Failed:" + errorCode + ", " + msg));
                    HashMap<String, String> params = new HashMap<>();
                    params.put("bi_id", materialItem.biId);
                    params.put("bi_name", materialItem.biName);
                    params.put("bi_cate_type", materialItem.biCateType);
                    params.put("ffmpeg_command", transcoder.getCommand());
                    params.put("reason", "videoToGif failed:" + errorCode + ", " + msg);
                    ReportHelper.INSTANCE.report(ReportType.MaterialMakeFailed, params);
                    // The transcoder is released in both onError and onEnd.
                    transcoder.release();
                }

                @Override
                public void onExtraInfo(int code, String msg) {

                }

                @Override
                public void onEnd() {
                    transcoder.release();
                    ThreadUtil.runOnMainThread(() -> onExportSuccess(gifPath));
                    viewModel.reportExportSpendTime(exportListener.exportStartTime, materialItem.biId, materialItem.sdkEngine);
                    Logger.info(TAG, "ExportGif Success! Item: %s File: %s", materialItem.biId, gifPath);
                }

                private void onExportSuccess(String target) {
                    exportListener.stopProgress();
                    onUpdateSaveProgressDialog(100);
                    dismissSaveProgressDialog();

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        MaterialEditResultActivity.start(activity, materialItem, target);
                    }
                }

                private void onExportFailed() {
                    exportListener.stopProgress();
                    dismissSaveProgressDialog();
                    ToastUtil.show(R.string.str_app_local_gif_error_retry);
                }

            };
            transcoder.setMediaListener(listener);
            transcoder.videoToGif(videoPath, gifPath);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            exportListener.stopProgress();
            dismissSaveProgressDialog();
            ToastUtil.show(R.string.str_app_local_gif_error_retry);
            viewModel.reportSaveFailed(materialItem);
            Logger.info(TAG, "ExportGif Failed! Item: %s Exception: %s", materialItem.biId, e.getMessage());
        }
    }

    /**
     * Delivers the video only if the path names an existing, non-empty file. It then opens the
     * result screen with request code 100, passing the first frame, first video path and input
     * music read from the editor, reports the time spent, and deletes the temporary images in the
     * background.
     */
    public final void exportVideo(String videoPath) {
        exportListener.stopProgress();
        if (TextUtils.isEmpty(videoPath)) {
            dismissSaveProgressDialog();
            ToastUtil.show(R.string.str_app_local_video_error_retry);
            return;
        }
        File file = new File(videoPath);
        if (file.exists() && file.isFile() && file.length() > 0) {
            // The host is cast to MaterialEditActivity, so this path expects that activity.
            MaterialEditActivity activity = (MaterialEditActivity) getActivity();
            if (activity == null) {
                return;
            }
            onUpdateSaveProgressDialog(100);
            dismissSaveProgressDialog();

            Logger.info(TAG, "ExportVideo Success! Item: %s File: %s", materialItem.biId, file.getAbsolutePath());
            MaterialEditResultActivity.startForResultWithVideo(activity, materialItem, videoPath, getFirstVideoFrame(), getFirstVideoPath(), getInputMusic(), 100);
            viewModel.reportExportSpendTime(exportListener.exportStartTime, materialItem.biId, materialItem.sdkEngine);
            Logger.info(TAG, "合成耗时:" + (SystemClock.elapsedRealtime() - exportListener.exportStartTime));
            exportAfterCleanup();
        } else {
            Logger.info(TAG, "Video File is Not Exists! " + file.getAbsolutePath());
            ToastUtil.show(R.string.str_app_local_video_error);
            viewModel.reportSaveFailed(materialItem);
            dismissSaveProgressDialog();
        }

    }

    /**
     * Extracts frame 0 of the rendered video into a .jpg beside it, using the same extension swap
     * as exportGif; e.g. /x/out.mp4 gives /x/out.jpg.
     */
    public final void exportImage(String videoPath) {
        exportListener.stopProgress();
        try {
            String path = videoPath.substring(0, videoPath.lastIndexOf("."));
            final String imagePath = path + ".jpg";
            final MediaTranscoder transcoder = new MediaTranscoder();
            MediaProcessListener listener = new MediaProcessListener() {
                @Override
                public void onProgress(float progress) {
                }

                @Override
                public void onError(int errorCode, String msg) {
                    ThreadUtil.runOnMainThread(this::onExportFailed);
                    viewModel.reportSaveFailed(materialItem);
                    Logger.info(TAG, "ExportImage Failed! Item: %s error code %s msg %s", materialItem.biId, errorCode, msg);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("ExportImage Failed:" + errorCode + ", " + msg));
                    HashMap<String, String> params = new HashMap<>();
                    params.put("bi_id", materialItem.biId);
                    params.put("bi_name", materialItem.biName);
                    params.put("bi_cate_type", materialItem.biCateType);
                    params.put("ffmpeg_command", transcoder.getCommand());
                    params.put("reason", "videoToImage failed:" + errorCode + ", " + msg);
                    ReportHelper.INSTANCE.report(ReportType.MaterialMakeFailed, params);
                    transcoder.release();
                }

                @Override
                public void onExtraInfo(int code, String msg) {

                }

                @Override
                public void onEnd() {
                    transcoder.release();
                    ThreadUtil.runOnMainThread(() -> onExportSuccess(imagePath));
                    viewModel.reportExportSpendTime(exportListener.exportStartTime, materialItem.biId, materialItem.sdkEngine);
                    Logger.info(TAG, "ExportImage Success! Item: %s File: %s", materialItem.biId, imagePath);
                }

                private void onExportSuccess(String target) {
                    exportListener.stopProgress();
                    onUpdateSaveProgressDialog(100);
                    dismissSaveProgressDialog();

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        MaterialEditResultActivity.start(activity, materialItem, target);
                    }
                }

                private void onExportFailed() {
                    exportListener.stopProgress();
                    dismissSaveProgressDialog();
                    ToastUtil.show(R.string.str_app_local_image_error_retry);
                }

            };
            transcoder.setMediaListener(listener);
            transcoder.videoToImage(videoPath, 0, imagePath);
        } catch (Exception e) {
            ToastUtil.show(R.string.str_app_local_image_error_retry);
            viewModel.reportSaveFailed(materialItem);
            Logger.info(TAG, "ExportImage Failed! Item: %s Exception: %s", materialItem.biId, e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Deletes the temporary images of the export in the background.
     */
    public final void exportAfterCleanup() {
        ThreadUtil.execute(this::deleteTmpImages);
    }

    private void deleteTmpImages() {
        MaterialTmpImgUtilsKt.deleteImages(getVideoFragmentIds());
    }

    @SuppressWarnings("ConstantConditions")
    private void onWaterCloseClick(View view) {
        if (getActivity() instanceof MaterialEditActivity){
            BiReporter.getInstance().onEvent("MaterialProActionClick", "waterClose");
            ((MaterialEditActivity)getActivity()).checkPayAndStart(2);
        }
    }

    /**
     * The with-watermark choice exports with a watermark once canLeavePage(false) allows it.
     */
    private void onWaterClick(View view) {
        if (canLeavePage(false)) {
            submitMaterial(true);
        }
    }

    /**
     * The no-watermark choice leaves payment to MaterialEditActivity.
     */
    private void onNoWaterClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MaterialEditActivity) {
            ((MaterialEditActivity) activity).needsPayment();
        }
    }

    @Override
    public void onSubmit(HashMap<String, String> inputMap) {
    }

    public MusicBean getInputMusic() {
        if (videoFragment instanceof VideoEditFragment) {
            return ((VideoEditFragment) videoFragment).getInputMusic();
        }
        return null;
    }

    /**
     * Starts only when no animation is running. Posting to the text view delays the start until
     * after layout, so startProgressAnimation reads measured widths.
     */
    public final void startSubmitAnimation() {
        View tvtxt = findViewById(R.id.proText);
        if (progressAnimator == null || !progressAnimator.isRunning()) {
            if (proFlowView != null && tvtxt != null) {
                tvtxt.post(() -> startProgressAnimation(tvtxt));
            }
        }
    }

    /**
     * Slides the highlight from just off the left edge to 52dp past the text's right edge every
     * 1.5 s, repeating without end; e.g. a 40px highlight, 200px text and 52dp = 156px at density
     * 3 run translationX from -40 to 356.
     */
    private void startProgressAnimation(View tvtxt) {
        proFlowView.setVisibility(View.VISIBLE);
        progressAnimator = ObjectAnimator.ofFloat(proFlowView, "translationX", -proFlowView.getWidth(), tvtxt.getWidth() + DpUtil.dp2px(52.0F));
        progressAnimator.setDuration(1500);
        progressAnimator.setRepeatMode(ObjectAnimator.RESTART);
        progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Stops the banner highlight; the animator is kept, and startSubmitAnimation builds a new one
     * next time.
     */
    public final void cancelPreviewAnimation(){
        if(progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.cancel();
        }
    }

    /**
     * Pauses the child through PreviewController before the dialog and builds the lock info from
     * the item's biRequiredExt. The result callback only reports which button was pressed.
     */
    public final void showAppInstallLock() {
        PreviewController controller = (PreviewController) videoFragment;
        controller.pausePreview();
        BiReporter.getInstance().onContextEvent(getContext(), "MaterialLocalVideoAppInstallLockShow", materialItem.biId);
        MaterialLockRequiredInfo info = materialItem.biRequiredExt;
        AppInstallLockInfo lockInfo = new AppInstallLockInfo(info.app, info.icon, info.title, info.desc, info.url, info.packageName);
        CommOptExtService optExtService = Axis.Companion.getService(CommOptExtService.class);
        optExtService.showAppInstallLockDialog(
                getActivity(),
                lockInfo,
                MaterialLocalVideoEditFragment.this::onAppInstallLockResult);
    }

    /**
     * Keeps the dialog in shareDialog so the share callbacks and delayedCheckRunnable can dismiss
     * it; its share click goes to shareToWhatsApp.
     */
    public final void showShareDialog() {
        shareDialog = new MaterialShareDialog(getActivity(), materialItem);
        shareDialog.setOnShareClickListener(this::shareToWhatsApp);
        shareDialog.show();
    }

    private void onAppInstallLockResult(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            BiReporter.getInstance().onContextEvent(getContext(), "MaterialLocalVideoAppInstallLockConfirmClick", materialItem.biId);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            BiReporter.getInstance().onContextEvent(getContext(), "MaterialLocalVideoAppInstallLockCancelClick", materialItem.biId);
        }
    }

    /**
     * Clearing resumed makes ExportListener.onSuccess hold its result for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * The dialog is built with the download ad id from the ad config. dismissDownloadProgress
     * nulls it, so the next start builds a new one. Setting unzipping here blocks unzips and
     * retries until the observer resets it.
     */
    public final void showProgressDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (downloadProgressDialog == null) {
            GpAdIds gpAdIds = AdConfigManager.INSTANCE.getGpAdIds();
            String adId = gpAdIds != null ? gpAdIds.getMaterialEditDownloadAdId() : null;
            downloadProgressDialog = new DownloadProgressDialog(activity, adId);
            downloadProgressDialog.setCanceledOnTouchOutside(false);
        }

        downloadProgressDialog.setProgress(0);
        downloadProgressDialog.setOnCancelListener(this::onDownloadCancel);
        unzipping = true;
        downloadProgressDialog.show();
    }

    public final void dismissDownloadProgress() {
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            try {
                downloadProgressDialog.dismiss();
            } catch (Exception e) {
            }

            downloadProgressDialog = null;
        }
    }

    /**
     * Asks the view model to cancel; cleanup and the report happen when the observer receives
     * status 4.
     */
    private void onDownloadCancel(DialogInterface dialog) {
        viewModel.cancelExport();
    }

    /**
     * Counts makes per calendar day: the stored MMdd date is compared with today, and the count
     * restarts on a new day. Below the limit, or with no limit (-1), the count is raised and saved
     * and an interstitial shown. At the limit a reward ad becomes required. E.g. with a limit of
     * 3, makes one to three show interstitials and the fourth requires a reward.
     */
    public final void onMakeClick () {
        // upDate ClickCount
        String date = new SimpleDateFormat("MMdd", Locale.getDefault()).format(System.currentTimeMillis());
        String dateClick = SpUtil.getString("MakeClickDate", date);
        if (!date.equals(dateClick)) {
            makeClickCount = 0;
            SpUtil.putString("MakeClickDate", date);
        }
        if (makeClickCount >= interAdLimit && interAdLimit != -1) {
            adRequired = true;
            loadRewardAd(AdConfigManager.INSTANCE.getGpAdIds().getMaterialEditRewardAdId());
        } else {
            ++makeClickCount;
            adRequired = false;
            showInterstitialAd(AdConfigManager.INSTANCE.getGpAdIds().getMaterialEditInterAdId(), 0);
            SpUtil.putInt("MakeClick", makeClickCount);
        }
    }

    /**
     * Order: the pending action runs first, then the delayed share check is cancelled, then a held
     * export is delivered. Last, the daily count is re-read, which also refreshes the button.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }

        ThreadUtil.getMainHandler().removeCallbacks(delayedCheckRunnable);

        // Delivers an export result that finished while the fragment was paused. While a reward
        // ad is open, its onAdClosed delivers or discards it.
        if (pendingSave && !rewardAdOpen) {
            exportByType();
        }
        updateMakeClickCount();
    }

    /**
     * Permission results go on to whichever child is showing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (videoFragment != null) {
            videoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public final void showCommentLock(){
        Axis.Companion.getService(CommOptExtService.class)
                .showCommentLockDialog(getActivity(), materialItem.biId);
    }

    /**
     * The cover stays up while the package is prepared and hides only when recording starts.
     */
    private void onRecordStateChanged(RecordState state) {
        if (state == RecordState.RECORDING) {
            coverImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The resource hash is stored only when the package is ready and no unzip is running, so a
     * fragment recreated mid-download isn't treated as recovered.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_PREVIEW_STATE, previewState);
        outState.putSerializable(BUNDLE_VIDEO_EDIT_OPTIONS, editOptions);
        if (!unzipping && resourcesReady) {
            outState.putSerializable(BUNDLE_RESOURCE_HASH, viewModel.computeResourceHash());
        }
    }

    /**
     * Dialogs are closed and the download, model and ad listeners released before super.onDestroy.
     * Rx work and the progress timer stop after it, and the bus subscriptions go last.
     */
    @Override
    public void onDestroy() {
        dismissFontProgress();
        dismissDownloadProgress();
        dismissSaveProgressDialog();
        dismissVenusProgress();
        releaseVenusListener();
        cancelFontDownload();
        RewardAdService rewardAdService = getRewardAdService();
        if (rewardAdService != null) {
            rewardAdService.release();
        }
        ThreadUtil.getMainHandler().removeCallbacks(delayedCheckRunnable);
        super.onDestroy();
        releaseRxSubscriptions();
        if (exportListener != null) {
            exportListener.stopProgress();
        }

        Logger.info(TAG, "MaterialLocalVideo Destroy");

        Sly.Companion.unSubscribe(this);
        EventBus.getDefault().unregister(this);

        unregisterWhatsAppShare();

        cancelPreviewAnimation();
    }

    /**
     * Resets the button text when the event names this item by biId or by its water-pay id.
     */
    @Subscribe
    public void onEventMainThread(y.SubmitTextEvent event) {
        if (submitLayout != null && event != null && materialItem != null
                && (event.materialId.equals(materialItem.biId) || event.materialId.equals(materialItem.getWaterPayBiId()))) {
            submitLayout.setSubmitText(materialItem.biSubmitName);
        }
    }

    /**
     * Lock changes for this item, for its water-pay id, or for any id MaterialLockUtil marks as
     * lock-related refresh the button. They may also start preparation through
     * refreshDownloadState.
     */
    @Subscribe
    public void onEventMainThread(y.MaterialEvent event) {
        if (event != null && materialItem != null && (event.materialId.equals(materialItem.biId) || event.materialId.equals(materialItem.getWaterPayBiId())|| MaterialLockUtil.isLockRelated(event.materialId))) {
            refreshSubmitLayout();
            refreshDownloadState();
        }
    }

    /**
     * Only "WA" results count: the dialog is closed, the share lock unlocked, the listener
     * unregistered and a result of 1 reported.
     */
    @Override
    public void onShareSuccess(int request, @NotNull String platform) {
        if ("WA".equals(platform)) {
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }

            shareDialog = null;

            if (viewModel != null && materialItem != null) {
                viewModel.unlockShare(materialItem);
            }
            unregisterWhatsAppShare();
            reportWhatsAppShareResult(1);
        }
    }

    public final void unregisterWhatsAppShare() {
        ShareService shareService = Axis.Companion.getService(ShareService.class);
        if (shareService != null) {
            shareService.unRegisterWhatsAppShareListener(this);
        }
    }

    /**
     * A "WA" failure unregisters the listener and reports code -99; the share lock stays as it
     * was.
     */
    @Override
    public void onShareFail(int request, @NotNull String platform) {
        if ("WA".equals(platform)) {
            unregisterWhatsAppShare();
            reportWhatsAppShareResult(-99);
        }
    }

    public final void registerWhatsAppShare() {
        ShareService shareService = Axis.Companion.getService(ShareService.class);
        if (shareService != null) {
            shareService.registerWhatsAppShareListener(this);
        }
    }

    private void shareToWhatsApp(MaterialItem item, String inviteCode, @Nullable File shareImage) {
        try {
            boolean share = false;
            Intent appRecommendIntent = new Intent();
            appRecommendIntent.setAction(Intent.ACTION_SEND);
            appRecommendIntent.setPackage("com.whatsapp");
            if (!TextUtils.isEmpty(inviteCode)) {
                appRecommendIntent.setType("text/plain");
                appRecommendIntent.putExtra(Intent.EXTRA_TEXT, inviteCode);
                share = true;
            }

            if (shareImage != null && shareImage.exists()) {
                appRecommendIntent.setType("image/*");
                appRecommendIntent.putExtra(Intent.EXTRA_STREAM, FileProviderUtil.getUri(RuntimeContext.getContext(), shareImage));
                appRecommendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share = true;
            }
            if (share) {
                // When an APK is to be attached, the intent becomes a multi-item send.
                attachApkToIntent(appRecommendIntent, shareImage);
                Activity activity = getActivity();
                // must be host activity is not null and fragment have added to it.
                if (activity != null && isAdded()) {
                    registerWhatsAppShare();
                    activity.startActivityForResult(appRecommendIntent, 2020);
                    whatsAppSharing = true;
                    reportWhatsAppShareClick();
                }
            } else {
                ToastUtil.show(R.string.str_share_fail);
                shareDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.errorFormat(TAG, e, "shareLockDialog deal click fail");
        }
    }

    /**
     * apk is "true" only when the item asks to share the APK and the APK service returns a
     * non-empty path.
     */
    public final void reportWhatsAppShareClick() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", materialItem != null ? materialItem.biId : "");
        params.put("name", materialItem != null ? materialItem.biName : "");
        VFlyApkService apkService = Axis.Companion.getService(VFlyApkService.class);
        MaterialLockRequiredInfo requiredInfo = materialItem.biRequiredExt;
        if (requiredInfo != null
                && requiredInfo.shareWidthVFlyApkFile > 0
                && apkService != null
                && !TextUtils.isEmpty(apkService.fetchApkPath())
        ) {
            params.put("apk", "true");
        } else {
            params.put("apk", "false");
        }
        BiReporter.getInstance().onEventWithParams("MaterialEditWAShareClick", "", params);
        Logger.info("whatsAppShare share click 1 " + params.get("apk"));
    }

    /**
     * Reports once per launched share: whatsAppSharing is cleared after sending, so a later
     * callback is ignored.
     */
    public final void reportWhatsAppShareResult(int code) {
        if (whatsAppSharing) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", materialItem != null ? materialItem.biId : "");
            params.put("code", String.valueOf(code));
            params.put("name", materialItem != null ? materialItem.biName : "");
            VFlyApkService apkService = Axis.Companion.getService(VFlyApkService.class);
            MaterialLockRequiredInfo requiredInfo = materialItem.biRequiredExt;
            if (requiredInfo != null
                    && requiredInfo.shareWidthVFlyApkFile > 0
                    && apkService != null
                    && !TextUtils.isEmpty(apkService.fetchApkPath())
            ) {
                params.put("apk", "true");
            } else {
                params.put("apk", "false");
            }
            BiReporter.getInstance().onEventWithParams("MaterialEditWAShareResult", "", params);
            whatsAppSharing = false;
            Logger.info("whatsAppShare onShareSuccess 1 " + params.get("apk") + ",code = " + code);
        }
    }

    public final void attachApkToIntent(Intent intent, File file) {
        MaterialLockRequiredInfo requiredInfo = materialItem.biRequiredExt;
        if (requiredInfo != null && requiredInfo.shareWidthVFlyApkFile > 0 && file != null) {
            VFlyApkService service = Axis.Companion.getService(VFlyApkService.class);
            if (service != null) {
                String apkPath = service.fetchApkPath();
                if (!TextUtils.isEmpty(apkPath)) {
                    intent.removeExtra(Intent.EXTRA_STREAM);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("*/*");
                    intent.putExtra("skip_preview", true);
                    ArrayList<Uri> uris = new ArrayList<>();
                    uris.add(FileProviderUtil.getUri(RuntimeContext.getContext(), file));
                    uris.add(FileProviderUtil.getUri(RuntimeContext.getContext(), new File(apkPath)));
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
            }
        }
    }

    /**
     * Reloads the count from preferences, where onUserEarnedReward may have reset it to 0, and
     * restarts it on a new day. It recomputes adRequired with the same rule as onMakeClick and
     * refreshes the button, so state 5 appears or clears.
     */
    public final void updateMakeClickCount() {
        makeClickCount = SpUtil.getInt("MakeClick", 0);
        String date = new SimpleDateFormat("MMdd", Locale.getDefault()).format(System.currentTimeMillis());
        String dateClick = SpUtil.getString("MakeClickDate", date);
        if (!date.equals(dateClick)) {
            makeClickCount = 0;
            SpUtil.putString("MakeClickDate", date);
        }
        if (makeClickCount >= interAdLimit && interAdLimit != -1 ) {
            adRequired = true;
        } else {
            adRequired = false;
        }

        refreshSubmitLayout();
    }

    /**
     * Skipped when IndiaCheckService disables ad loading, when there is no ad id, and for members.
     * An ad already loaded is shown and the service released right away; otherwise the load
     * reports to rewardAdListener, which shows the ad when it loads.
     */
    public final void loadRewardAd(String adId) {
        IndiaCheckService service = Axis.Companion.getService(IndiaCheckService.class);
        if (service!= null && service.admobAdLoadDisable()){
            return;
        }
        if (adId == null) {
            return;
        }
        if (!((PayService) Axis.Companion.getService(PayService.class)).isMember()) {
            RewardAdService rewardAdService = getRewardAdService();
            if (rewardAdService != null) {
                if (rewardAdService.isLoaded(adId)) {
                    rewardAdService.show(requireActivity(), adId);
                    rewardAdService.release();
                } else {
                    rewardAdService.load(requireActivity(), adId, rewardAdListener);
                }
            }
        }
    }

    /**
     * mkdir creates only the last path segment, so a missing parent makes it fail; that failure is
     * reported as FOLDER_NOT_EXISTS.
     */
    public final void checkFolderExists(String folderPath) {
        if (TextUtils.isEmpty(folderPath)) {
            Logger.error(TAG, "checkFolderExists empty");
            return;
        }
        File dir = new File(folderPath);
        if (!dir.exists() && !dir.mkdir()) {
            Logger.error(TAG, "checkFolderExists mkdir failed path=" + folderPath);
            HiicatReporter.INSTANCE.reportError(HiicatReporter.Hiicat_ErrorType.FOLDER_NOT_EXISTS, folderPath, "", "", "");
            return;
        }
        Log.i(TAG, "checkFolderExists exists path=" + folderPath);
        Logger.info(TAG, "checkFolderExists exists path=" + folderPath);
    }

    /**
     * A type-1 call is skipped once interAdShown is set; any other call clears that mark, and
     * onMakeClick passes 0. Members and disabled ad loading skip the ad. An ad already loaded
     * shows at once; otherwise it is loaded and shown from onAdLoaded.
     */
    public final void showInterstitialAd(String adId, int type) {
        if (type == 1 && interAdShown) {
            return;
        } else {
            interAdShown = false;
        }

        IndiaCheckService service = Axis.Companion.getService(IndiaCheckService.class);
        if (service!= null && service.admobAdLoadDisable()){
            return;
        }

        if (((PayService) Axis.Companion.getService(PayService.class)).isMember()) {
            return;
        }


        if (!TextUtils.isEmpty(adId)) {

            if (InterstitialAdUtil.isAdLoaded(adId)) {
                InterstitialAdUtil.showAd(getActivity(), adId);
            } else {
                InterstitialAdUtil.loadAd(adId, new AdLoadListener() {

                    @Override
                    public void onAdLoaded(String loadedAdId) {
                        InterstitialAdUtil.showAd(getActivity(), loadedAdId);
                        if (type == 0) {
                            interAdShown = true;
                        }
                    }

                    @Override
                    public void onAdLoadFailed(@Nullable String failedAdId, @NonNull String adName, @Nullable String errorMessage) {

                    }

                    @Override
                    public void onAdOpened(@Nullable String openedAdId) {

                    }

                    @Override
                    public void onAdClosed(@Nullable String closedAdId) {

                    }

                    @Override
                    public void onAdFailedToShow(@Nullable String failedAdId, @NonNull String errorMessage) {

                    }
                });
            }
        }
    }

}

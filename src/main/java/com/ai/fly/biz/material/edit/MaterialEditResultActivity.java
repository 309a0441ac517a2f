/*
 * Shows the finished result of a material edit (a video or an image) with a horizontal list of
 * share targets and an optional live-wallpaper button. Static starters put the result type,
 * MaterialItem, paths and MusicBean into the Intent, and init reads them back. An image editor
 * result found in the Intent overrides all of these. initView builds the toolbar and share list
 * and may auto-post the video, while initData adds the fragment that renders the result and
 * performs shares. Share clicks are sent to that fragment and reported through BiReporter and the
 * view model. The StayInTTReceiver is registered in onCreate and unregistered in onDestroy.
 */
package com.ai.fly.biz.material.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ai.fly.R;
import com.ai.fly.base.service.ABTestService;
import com.ai.fly.base.service.CommonService;
import com.ai.fly.base.service.ShareService;
import com.ai.fly.base.wup.VF.MaterialInfo;
import com.ai.fly.base.wup.VF.MusicInfo;
import com.ai.fly.biz.base.BizBaseActivity;
import com.ai.fly.share.StayInTTReceiver;
import com.ai.fly.utils.InterstitialAdUtil;
import com.ai.fly.view.AppToolbar;
import com.bi.basesdk.pojo.MaterialItem;
import com.gouad.imageeditor.ImageEditorResultParser;
import com.dralavo.commonutil.util.ActivityUtil;
import com.dralavo.commonutil.util.AppCacheFileUtil;
import com.dralavo.commonutil.util.FileHashUtil;
import com.dralavo.davinci.DavinciResult;
import com.yy.bi.videoeditor.mediapicker.MusicBean;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import ads.AdManager;

import adconfig.AdConfigManager;

import bireport.BiReporter;

import videopost.PostVideoParams;

import com.dralavo.log.Logger;

import org.jetbrains.annotations.Nullable;

import tv.athena.core.axis.Axis;

public class MaterialEditResultActivity extends BizBaseActivity implements View.OnClickListener {

    /**
     * 3 and 4 are video results, 5 is an image result, and 1 is accepted by init and getFromTag; 0
     * is the default when the extra is missing.
     */
    public int resultType = 0;

    public MaterialItem materialItem;
    public String videoPath;
    public String imagePath;
    public String firstImagePath;
    public String firstVideoPath;

    public RecyclerView recyclerView;
    public MaterialEditResultShareAdapter shareAdapter;
    public AppToolbar toolbar;
    public MaterialEditResultBaseFragment resultFragment;
    public MaterialEditResultViewModel viewModel;
    public MusicBean musicBean;
    public TextView wallpaperButton;

    public StayInTTReceiver stayInTTReceiver = new StayInTTReceiver();

    @Override
    public int getLayoutId() {
        return R.layout.material_edit_result_activity;
    }

    /**
     * Image entry point, type 5; a null context silently does nothing.
     */
    public static void start(Activity context, MaterialItem meItem,
                             String imagePath) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, MaterialEditResultActivity.class);
        intent.putExtra("ext_result_type", 5);
        intent.putExtra("ext_material_item", meItem);
        intent.putExtra("ext_image_path", imagePath);
        context.startActivity(intent);
    }

    /**
     * Video entry point, type 3, started for a result; the caller gets RESULT_OK when the user
     * leaves with back.
     */
    public static void startForResultWithVideo(Activity context, MaterialItem meItem, String videoPath, String firstImagePath, String firstVideoPath, MusicBean musicBean, int requestCode) {
        Intent intent = new Intent(context, MaterialEditResultActivity.class);
        intent.putExtra("ext_result_type", 3);
        intent.putExtra("ext_material_item", meItem);
        intent.putExtra("ext_video_path", videoPath);
        intent.putExtra("ext_first_image_path", firstImagePath);
        intent.putExtra("ext_first_video_path", firstVideoPath);
        intent.putExtra("ext_music_bean", musicBean);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Local video entry point, type 4, with a synthetic MaterialItem whose biId is empty, so
     * postVideoIfNeeded later sends no MaterialInfo and an empty id; NEW_TASK is added when the
     * context is not an Activity, as Android requires.
     */
    public static void startLocalVideo(Context context, String videoPath, MusicBean musicBean, String fromType) {
        if (context == null) {
            return;
        }
        MaterialItem materialItem = new MaterialItem();
        materialItem.biName = context.getResources().getString(R.string.local_video_default_name);
        materialItem.biId = "";

        Intent intent = new Intent(context, MaterialEditResultActivity.class);
        intent.putExtra("ext_result_type", 4);
        intent.putExtra("ext_moment_id", -1);
        intent.putExtra("ext_material_item", materialItem);
        intent.putExtra("is_client_edit", true);
        intent.putExtra("ext_video_path", videoPath);
        intent.putExtra("ext_music_bean", musicBean);
        intent.putExtra("ext_local_video_from", fromType);

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public boolean init() {
        Intent intent = getIntent();
        resultType = intent.getIntExtra("ext_result_type", 0);
        materialItem = (MaterialItem) intent.getSerializableExtra("ext_material_item");
        videoPath = intent.getStringExtra("ext_video_path");
        imagePath = intent.getStringExtra("ext_image_path");

        firstImagePath = intent.getStringExtra("ext_first_image_path");
        firstVideoPath = intent.getStringExtra("ext_first_video_path");
        intent.getStringExtra("ext_local_video_from");

        // Read as Serializable and assigned only when it really is a MusicBean, so a wrong or
        // missing extra leaves musicBean null.
        Serializable musicSer = intent.getSerializableExtra("ext_music_bean");


        DavinciResult davinciResult = ImageEditorResultParser.parseResult(intent);
        // An image editor result only wins when its output file exists; it then replaces the
        // material, forces type 5 and preloads the back interstitial that comeBack and
        // onBackPressed show.
        if (davinciResult != null && new File(davinciResult.getResultPath()).exists()) {
            materialItem = new MaterialItem();

            materialItem.biId = "image_editor_bi_id";
            materialItem.biName = "ImageEditor";
            imagePath = davinciResult.getResultPath();
            resultType = 5;

            InterstitialAdUtil.preloadAd(AdConfigManager.INSTANCE.getGpAdIds().getResultPageBackInterAdId(), null);
        }

        if (musicSer instanceof MusicBean) {
            musicBean = (MusicBean) musicSer;
        }

        // This check runs after the editor override, so an editor result passes even when the
        // Intent carried no MaterialItem.
        if (null == materialItem && (1 == resultType || 3 == resultType || 5 == resultType)) {
            return false;
        }
        if (TextUtils.isEmpty(videoPath) && TextUtils.isEmpty(imagePath)) {
            Logger.error("video path or image path is null!");
            return false;
        }
        return true;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        toolbar = findViewById(R.id.toolbarView);
        recyclerView = findViewById(R.id.share_recycler);
        // Relies on init having set materialItem, since biName is read without a null check.
        toolbar.setTitle(materialItem.biName);
        shareAdapter = new MaterialEditResultShareAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(shareAdapter);
        initToolbar(toolbar);
        setupShareList();
        // The view model must exist before postVideoIfNeeded, which calls postMoment on it.
        viewModel = ViewModelProviders.of(this).get(MaterialEditResultViewModel.class);

        postVideoIfNeeded();
    }

    @Override
    public void initData(Bundle bundle) {
        // The fragment that matches resultType is added here; the share and wallpaper handlers
        // call into it.
        addResultFragment();
    }

    @Override
    public void initListener() {
        shareAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            String item = shareAdapter.getItem(position);
            // Only the Facebook, Instagram, Messenger, Tiktok and WhatsApp cases set isGrayShare
            // from the fragment's return value; Other never does.
            boolean isGrayShare = false;
            String platform = null;
            switch (item) {
                case "Facebook":
                    isGrayShare = resultFragment.shareToFacebook();
                    platform = "Facebook";
                    break;
                case "Instagram":
                    isGrayShare = resultFragment.shareToInstagram();
                    platform = "Instagram";
                    break;
                case "Messenger":
                    isGrayShare = resultFragment.shareToMessenger();
                    platform = "Messenger";
                    break;
                case "Tiktok":
                    isGrayShare = resultFragment.shareToTiktok();
                    platform = "Tiktok";
                    break;
                case "WhatsApp":
                    isGrayShare = resultFragment.shareToWhatsApp();
                    platform = "WhatsApp";
                    break;
                case "Other":
                    resultFragment.shareToOther();
                    platform = "Other";
                    break;
            }

            // The clicked item is saved as a share choice even when it matched no case.
            ShareService shareService = Axis.Companion.getService(ShareService.class);
            if (null != shareService) {
                shareService.saveShareList(item);
            }

            // Editor results report DavinciShareEvent. Other materials report
            // MaterialGrayShareBtnClick for a gray share, or otherwise MaterialShareBtnClick with
            // from=material_edit plus a server report through the view model. An unknown item
            // leaves platform null and reports nothing.
            if (null != platform && "image_editor_bi_id".equals(materialItem.biId)) {
                HashMap<String, String> pars = new HashMap<>();
                pars.put("id", materialItem.biId);
                pars.put("platform", platform);
                BiReporter.getInstance().onEvent("DavinciShareEvent", "content", pars);
            } else if (null != platform) {
                HashMap<String, String> pars = new HashMap<>();
                pars.put("id", materialItem.biId);
                pars.put("platform", platform);
                if (isGrayShare) {
                    BiReporter.getInstance().onEvent("MaterialGrayShareBtnClick", "content", pars);
                } else {
                    pars.put("from", "material_edit");
                    BiReporter.getInstance().onEvent("MaterialShareBtnClick", "content", pars);
                    viewModel.reportShareMaterial(materialItem.biId, platform);
                }
            }
        });
    }

    @Override
    public void comeBack() {
        // Unlike onBackPressed, this path sets no result code before showing the back interstitial
        // and finishing.
        ActivityUtil.beforeFinish(this);
        AdManager.INSTANCE.showAd(this, AdConfigManager.INSTANCE.getGpAdIds().getResultPageBackInterAdId(), false);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the result fragment only when one was added.
        if (resultFragment != null) {
            resultFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // RESULT_OK is set before the ad and the normal back handling, so a caller using
            // startForResultWithVideo sees OK; any exception on this path is printed and
            // swallowed.
            setResult(Activity.RESULT_OK);
            AdManager.INSTANCE.showAd(this, AdConfigManager.INSTANCE.getGpAdIds().getResultPageBackInterAdId(), false);
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isWallpaperShow() {
        ABTestService service = Axis.Companion.getService(ABTestService.class);
        // Shown only when the AB service exists, its videoWallpaper flag is 1, and the result is a
        // video (type 3 or 4).
        boolean enable = null != service && 1 == service.getCurAbInfo().getVideoWallpaper();

        return enable && (3 == resultType || 4 == resultType);
    }

    public final void setupShareList() {
        wallpaperButton = findViewById(R.id.material_live_wallpaper);
        wallpaperButton.setVisibility(isWallpaperShow() ? View.VISIBLE : View.GONE);
        wallpaperButton.setOnClickListener(this);
        ShareService shareService = Axis.Companion.getService(ShareService.class);
        if (null != shareService) {
            // When the upper-cased country is IN, Tiktok is taken out of the list before the
            // adapter gets it; with no ShareService the adapter keeps no data.
            List<String> list = shareService.getShareList(null);
            if (Axis.Companion.getService(CommonService.class).getCountry().toUpperCase().equals("IN")) {
                list.remove("Tiktok");
            }
            shareAdapter.setNewData(list);
        }
    }

    /**
     * Gives the from value for the wallpaper click event: 3 → local_video, 4 → record_video, 1 →
     * remote_video, 5 → local_pic, anything else → normal.
     */
    public final String getFromTag() {
        String value = "normal";
        if (resultType == 3) {
            value = "local_video";
        } else if (resultType == 4) {
            value = "record_video";
        } else if (resultType == 1) {
            value = "remote_video";
        } else if (resultType == 5) {
            value = "local_pic";
        }
        return value;
    }

    public final void addResultFragment() {
        // Video types get MaterialLocalVideoResultFragment and type 5 gets
        // MaterialImageResultFragment, both in header_layout; any other type adds no fragment.
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        if (resultType == 3 || resultType == 4) {
            resultFragment = MaterialLocalVideoResultFragment.newInstance(materialItem, videoPath);
            getSupportFragmentManager().beginTransaction().add(R.id.header_layout, resultFragment).commitAllowingStateLoss();
        } else if (resultType == 5) {
            resultFragment = MaterialImageResultFragment.newInstance(materialItem, imagePath);
            getSupportFragmentManager().beginTransaction().add(R.id.header_layout, resultFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.material_live_wallpaper) {
            // Nothing happens, and no event is sent, when no result fragment was added.
            if (resultFragment == null) {
                return;
            }
            HashMap<String, String> pars = new HashMap<>();
            // The event is sent with uid fixed to 0 and the current country, then the fragment
            // sets the wallpaper.
            pars.put("uid", "0");
            String country = Axis.Companion.getService(CommonService.class).getCountry();
            pars.put("country", country);
            pars.put("from", getFromTag());
            BiReporter.getInstance().onEvent("VideoLiveWallpaperClick", "", pars);
            resultFragment.setLiveWallpaper();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        // From Android 14 (target 34) a receiver of another app's broadcast must say it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED is passed on SDK 33 and up; older versions use the two-argument
            // overload.
            registerReceiver(stayInTTReceiver, StayInTTReceiver.getIntentFilter(), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(stayInTTReceiver, StayInTTReceiver.getIntentFilter());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stayInTTReceiver);
    }

    public final String getPreviewImagePath() {
        // Builds a cache path "vfly_<md5>.jpg" in the temp cache dir, with md5 taken from
        // FileHashUtil.md5(videoPath). It returns null when the dir is missing or videoPath is
        // empty, and it does not check that the jpg itself exists.
        File cacheFile = AppCacheFileUtil.getCacheDir("temp");
        if (cacheFile != null && cacheFile.exists()) {
            if (!TextUtils.isEmpty(videoPath)) {
                String md5 = FileHashUtil.md5(videoPath);
                String imgPathName = "vfly_" + md5 + ".jpg";
                return new File(cacheFile, imgPathName).getAbsolutePath();
            }
        }
        return null;
    }

    public void postVideoIfNeeded() {
        // Auto-posting needs the material's autoPostVideo flag.
        if (!materialItem.autoPostVideo) return;

        // The rate is per mille: a random integer from 0 to 999 must not exceed postVideoRate, so
        // a rate of 250 posts in 251 of 1000 cases and a rate of 999 or more always posts.
        if ((int) (Math.random() * 1000) > materialItem.postVideoRate)
            return;

        String previewPath = getPreviewImagePath();
        // Posting also needs both the video path and a preview path.
        if (TextUtils.isEmpty(videoPath) || TextUtils.isEmpty(previewPath)) {
            return;
        }
        // Without a MusicBean the MusicInfo is sent with default fields.
        MusicInfo musicInfo = new MusicInfo();
        if (musicBean != null) {
            musicInfo.lMusicId = musicBean.musicId;
            musicInfo.sMusicName = musicBean.name;
        }
        // recorded videos are marked with source 1
        int source = resultType == 4 ? 1 : 0;


        MaterialInfo materialInfo = null;
        // MaterialInfo with icon and name is sent only for materials with a non-empty biId, so
        // local videos from startLocalVideo send null.
        if (materialItem != null && !TextUtils.isEmpty(materialItem.biId)) {
            materialInfo = new MaterialInfo();
            materialInfo.sMaterialIconUrl = materialItem.biImg;
            materialInfo.sMaterialName = materialItem.biName;
        }
        // Empty biId or type are sent as empty strings; the first-frame paths may be null for
        // results not started through startForResultWithVideo.
        PostVideoParams params = new PostVideoParams(materialItem == null || TextUtils.isEmpty(materialItem.biId) ? "" : materialItem.biId,
                materialItem == null || TextUtils.isEmpty(materialItem.type) ? "" : materialItem.type,
                source, videoPath, previewPath, firstImagePath, firstVideoPath, musicInfo, materialInfo);
        viewModel.postMoment(params);
    }
}

/*
 * Holds the home screen's data as LiveData and starts each request through BaseViewModel.newCall.
 * A private handler per request turns the CallResult into the LiveData value. The language list,
 * the kept status video list and the status lists each go to their own LiveData, and syncStatus
 * chains a sync with a reload of the kept list. It also answers small platform questions: whether
 * a package is installed, whether the country is India, which icon fits a language code, and how
 * to launch WhatsApp.
 */
package com.ai.fly.video.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.ai.fly.base.service.CommonService;
import com.ai.fly.base.wup.VF.MultiLangRsp;
import com.ai.fly.video.R;
import com.ai.fly.video.StatusVideoService;
import com.ai.fly.video.VideoService;
import com.ai.fly.video.VideoServiceImpl;
import com.ai.fly.video.VideoRepository;
import com.dralavo.arch.viewmodel.BaseViewModel;
import com.dralavo.arch.viewmodel.CallResult;
import com.dralavo.log.Logger;
import com.dralavo.net.wup.converter.WupResponse;

import java.util.Collections;
import java.util.List;

import status.StatusInfo;
import status.StatusItem;

import tv.athena.core.axis.Axis;
import tv.athena.util.RuntimeInfo;

import paging.PagedResult;

public class VideoListViewModel extends BaseViewModel {

    public final MutableLiveData<PagedResult<StatusInfo>> statusLiveData = new MutableLiveData<>();
    public final MutableLiveData<List<StatusItem>> videoListLiveData = new MutableLiveData<>();
    public final MutableLiveData<MultiLangRsp> langLiveData = new MutableLiveData<>();
    public VideoRepository videoRepository;
    public VideoServiceImpl videoService;
    public StatusVideoService statusVideoService;

    public VideoListViewModel() {
        // This cast throws ClassCastException if the registered VideoService is a different
        // implementation.
        videoService = (VideoServiceImpl) Axis.Companion.getService(VideoService.class);
        statusVideoService = Axis.Companion.getService(StatusVideoService.class);
        videoRepository = new VideoRepository();
    }

    private void onLangResult(CallResult result) {
        if (result != null && result.data != null) {
            // The payload is unwrapped from the WupResponse; a null result or null payload posts
            // null instead.
            langLiveData.setValue((MultiLangRsp) ((WupResponse) result.data).response);
        } else {
            langLiveData.setValue(null);
        }
    }

    private void onVideoListResult(CallResult result) {
        // A missing payload posts an empty list rather than null.
        if (result.data == null) {
            videoListLiveData.setValue(Collections.emptyList());
        } else {
            videoListLiveData.setValue((List<StatusItem>) result.data);
        }
    }

    private void onStatusResult(CallResult result) {
        // A result without data leaves the previous value in place.
        if (result.data != null) {
            statusLiveData.setValue((PagedResult<StatusInfo>) result.data);
        }
    }

    /**
     * Handled the same way as onStatusResult, but used for page requests.
     */
    private void onStatusPageResult(CallResult result) {
        if (result.data != null) {
            statusLiveData.setValue((PagedResult<StatusInfo>) result.data);
        }
    }

    public final boolean isPackageInstalled(String packageName) {
        PackageInfo packageInfo = null;
        try {
            // For a missing package, getPackageInfo throws NameNotFoundException, which leaves
            // packageInfo null and makes the method return false.
            packageInfo = RuntimeInfo.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    public void clearNewFlags() {
        // No callback is given, so the result is not observed.
        newCall(statusVideoService.clearAllNewFlag(), null);
    }

    public int getLanguageIcon(String language) {
        if (!TextUtils.isEmpty(language)) {
            // Codes are matched case-insensitively; "eg" maps to English, and any unknown, null or
            // empty code also falls back to English.
            switch (language.toLowerCase()) {
                case "eg":
                    return R.drawable.language_icon_english;
                case "hi":
                    return R.drawable.language_icon_hindi;
                case "mr":
                    return R.drawable.language_icon_marathi;
                case "ta":
                    return R.drawable.language_icon_tamil;
                case "te":
                    return R.drawable.language_icon_telugu;
                case "bn":
                    return R.drawable.language_icon_bengali;
                case "gu":
                    return R.drawable.language_icon_gujarati;
                case "kn":
                    return R.drawable.language_icon_kannada;
                case "ml":
                    return R.drawable.language_icon_malayalam;
                case "pa":
                    return R.drawable.language_icon_punjabi;
            }
        }
        return R.drawable.language_icon_english;
    }

    public void requestLanguage() {
        newCall(videoRepository.requestMultiLang(), response -> onLangResult(response));
    }

    public void requestVideoList() {
        newCall(statusVideoService.getVideoList(), response -> onVideoListResult(response));
    }

    public void requestStatusList(long id, int page, boolean isTop) {
        // A negative page requests the unpaged status list; page 0 and above use the paged query.
        // Both post to statusLiveData.
        if (page < 0) {
            newCall(videoService.queryStatusList(id, isTop), response -> onStatusResult(response));
        } else {
            newCall(videoService.queryStatusListPage(id, page, isTop), response -> onStatusPageResult(response));
        }
    }

    public void openWhatsapp(Activity activity) {
        PackageManager pm = RuntimeInfo.getAppContext().getPackageManager();
        if (isPackageInstalled("com.whatsapp")) {
            Intent whatsappIntent = pm.getLaunchIntentForPackage("com.whatsapp");
            // The launch intent must exist, carry an action and resolve to an activity; otherwise
            // the same not-installed toast is shown as when the package is missing.
            if (whatsappIntent != null && whatsappIntent.getAction() != null && whatsappIntent.resolveActivity(pm) != null) {
                try {
                    activity.startActivity(whatsappIntent);
                } catch (Exception e) {
                    Logger.log("VideoListViewModel", "open whatsapp error");
                }
            } else {
                Toast.makeText(RuntimeInfo.getAppContext(), R.string.str_whatsapp_is_not_installed, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(RuntimeInfo.getAppContext(), R.string.str_whatsapp_is_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isIndia() {
        CommonService commonService = Axis.Companion.getService(CommonService.class);
        String countryName = commonService.getCountry();
        // The comparison ignores case, so "IN" and "in" both count; a null country gives false.
        return countryName != null && countryName.equalsIgnoreCase("in");
    }

    public void syncStatus() {
        StatusVideoService statusService = Axis.Companion.getService(StatusVideoService.class);
        // The kept list is read again once the sync has saved it, so the status row shows the synced videos.
        newCall(statusService.synchronize(), response -> requestVideoList());
    }
}

package com.yy.bi.videoeditor.interfaces;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.dralavo.log.Logger;
import com.dralavo.venus.VenusService;
import com.yy.bi.videoeditor.R;
import com.yy.bi.videoeditor.serverapi.ServerAPIService;
import com.yy.bi.videoeditor.serviceimage.ServerImageService;

import java.io.File;

import bireport.BiReporter;
import tv.athena.core.axis.Axis;
import tv.athena.util.RuntimeInfo;
import unlock.StandInRewardedAds;
import unlock.UnlockService;

/**
 * The services the editor module uses and the app provides. Toast, error and event reporting,
 * cache folder and theme work out of the box; the image-effect and server services are set by
 * the app.
 */
public class VeServices {
    private static final VeServices INSTANCE = new VeServices();

    public static VeServices getInstance() {
        return INSTANCE;
    }

    private ToastService toastService = new ToastService() {
        @Override
        public void showToast(String message) {
            Toast.makeText(RuntimeInfo.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void showToast(int message) {
            Toast.makeText(RuntimeInfo.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }
    };

    private ExceptionReporter exceptionReporter = error -> Logger.e("VeServices", "editor error", error);

    private EventReporter eventReporter = new EventReporter() {
        @Override
        public void reportEvent(String event, String value) {
            BiReporter.getInstance().onEvent(event, value == null ? "" : value);
        }

        @Override
        public void onEvent(String event) {
            BiReporter.getInstance().onEvent(event);
        }

        @Override
        public void onEvent(String event, java.util.Map<String, String> params) {
            BiReporter.getInstance().onEvent(event, "", params);
        }
    };

    private ImageEffectService imageEffectService;
    private ServerAPIService serverAPIService;
    private ServerImageService serverImageService;
    private Cache cache;
    private UnlockService unlockService;
    private EditRouter editRouter;
    private int themeRes = R.style.VideoEditorTheme;

    public ToastService getToastService() {
        return toastService;
    }

    public void setToastService(ToastService toastService) {
        this.toastService = toastService;
    }

    public ExceptionReporter getExceptionReporter() {
        return exceptionReporter;
    }

    public void setExceptionReporter(ExceptionReporter exceptionReporter) {
        this.exceptionReporter = exceptionReporter;
    }

    public EventReporter getEventReporter() {
        return eventReporter;
    }

    public void setEventReporter(EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    /** The one the app set, else one over the app's Venus service (null when that is missing). */
    public ImageEffectService getImageEffectService() {
        if (imageEffectService == null) {
            VenusService venus = getVenus();
            if (venus != null) imageEffectService = new VenusImageEffectService(venus);
        }
        return imageEffectService;
    }

    /** The app's face and segmentation service. */
    public VenusService getVenus() {
        return Axis.getService(VenusService.class);
    }

    public void setImageEffectService(ImageEffectService imageEffectService) {
        this.imageEffectService = imageEffectService;
    }

    public ServerAPIService getServerAPIService() {
        return serverAPIService;
    }

    public void setServerAPIService(ServerAPIService serverAPIService) {
        this.serverAPIService = serverAPIService;
    }

    public ServerImageService getServerImageService() {
        return serverImageService;
    }

    public void setServerImageService(ServerImageService serverImageService) {
        this.serverImageService = serverImageService;
    }

    private WatermarkService watermarkService = new PictureWatermarkService();

    public WatermarkService getWatermarkService() {
        return watermarkService;
    }

    public void setWatermarkService(WatermarkService watermarkService) {
        this.watermarkService = watermarkService;
    }

    /** Work files of the editor, under the app's cache folder unless the app sets another. */
    public Cache getCache() {
        if (cache == null) {
            cache = new Cache(new File(RuntimeInfo.getAppContext().getCacheDir(), "video_editor"));
        }
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public int getThemeRes() {
        return themeRes;
    }

    public void setThemeRes(int themeRes) {
        this.themeRes = themeRes;
    }

    /** The drawable the editor's theme sets for attr, or null when it sets none. */
    public android.graphics.drawable.Drawable getThemeDrawable(int attr) {
        android.content.res.TypedArray a = new ContextThemeWrapper(RuntimeInfo.getAppContext(), themeRes).obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** The fragment's inflater (its <fragment> tags become its child fragments) with the editor's theme. */
    public LayoutInflater getLayoutInflater(androidx.fragment.app.Fragment fragment) {
        return fragment.getLayoutInflater().cloneInContext(new ContextThemeWrapper(fragment.requireContext(), themeRes));
    }

    /** An inflater that inflates with the editor's theme. */
    public LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context).cloneInContext(new ContextThemeWrapper(context, themeRes));
    }

    /** Unlocks ad-gated inputs; the rewarded-ad stand-in unless the app sets another. */
    public UnlockService getUnlockService() {
        if (unlockService == null) {
            unlockService = new StandInRewardedAds();
        }
        return unlockService;
    }

    public void setUnlockService(UnlockService unlockService) {
        this.unlockService = unlockService;
    }

    private final ExportProgressDialog.Factory dialogFactory = ExportProgressDialog::new;

    public ExportProgressDialog.Factory getDialogFactory() {
        return dialogFactory;
    }

    /** The app's pro-editor entry; set by the app. */
    public EditRouter getEditRouter() {
        return editRouter;
    }

    public void setEditRouter(EditRouter editRouter) {
        this.editRouter = editRouter;
    }

    public static class Cache {
        private final File tempCacheDir;

        public Cache(File tempCacheDir) {
            this.tempCacheDir = tempCacheDir;
        }

        /** Created on first use. */
        public File getTempCacheDir() {
            if (!tempCacheDir.exists()) {
                tempCacheDir.mkdirs();
            }
            return tempCacheDir;
        }
    }
}

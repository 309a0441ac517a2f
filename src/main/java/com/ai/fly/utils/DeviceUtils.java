package com.ai.fly.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

import tv.athena.util.RuntimeInfo;

/** Facts about the app and the device that the request headers and reports carry. */
public final class DeviceUtils {

    private static final String PREFS = "device_utils";
    private static final String KEY_GUID = "guid";
    private static String guid;

    private DeviceUtils() {
    }

    private static Context context() {
        return RuntimeInfo.getAppContext();
    }

    private static PackageInfo packageInfo() {
        try {
            return context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's version name, e.g. "1.0.0". */
    public static String getVersion() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    /** The country of the system language setting, e.g. "IN". */
    public static String getSysCountry() {
        return Locale.getDefault().getCountry();
    }

    /** The Android release, e.g. "14". */
    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /** "<app name>/<version> (Android <release>; <model>)". */
    public static String getUA() {
        CharSequence appName = context().getApplicationInfo().loadLabel(context().getPackageManager());
        return appName + "/" + getVersion() + " (Android " + getSysVersion() + "; " + getDeviceModel() + ")";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** A random id made on first use and kept for the life of the install. */
    public static synchronized String getGuid() {
        if (guid == null) {
            SharedPreferences prefs = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            guid = prefs.getString(KEY_GUID, null);
            if (TextUtils.isEmpty(guid)) {
                guid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_GUID, guid).apply();
            }
        }
        return guid;
    }

    /** The SIM's country, else the network's, else the locale's; upper case. */
    public static String getCountry() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(country) ? CountryUtil.defaultCountry() : country.toUpperCase(Locale.US);
    }

    /** The system language, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** "<width>x<height>" in pixels. */
    public static String getScreenSize() {
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }
}

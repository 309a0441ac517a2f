package com.ai.fly.base.service;

public interface VFlyApkService {
    /** The path of the app's own APK file to share, or empty when there is none. */
    String fetchApkPath();
}

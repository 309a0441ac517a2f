package com.bi.basesdk.pojo;

import java.io.Serializable;

/** What unlocks a locked material: the app to install (name, icon, texts, link, package) or the share that carries the app's apk. */
public class MaterialLockRequiredInfo implements Serializable {
    public String app;
    public String icon;
    public String title;
    public String desc;
    public String url;
    public String packageName;
    public int shareWidthVFlyApkFile;
}

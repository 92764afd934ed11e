/*
 * Holds one installed app's label, package name, icon and version code as a plain mutable bean.
 * Each field stays null or 0 until its setter runs, so readers must cope with a partly filled
 * object.
 */
package com.zaltevo.app_downloader.bean;

import android.graphics.drawable.Drawable;

/**
 * An app installed on this device.
 */
public class LocalApp {
    private String appName;
    private String packageName;
    private Drawable icon;
    private int versionCode;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}

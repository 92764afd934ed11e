/*
 * Carries one server record's package name and version code. With no setters, the fields stay null
 * and 0 unless set by reflection.
 */
package com.zaltevo.app_downloader.bean;

/**
 * An app the server knows, filled by Gson from the server's JSON.
 */
public class ServerApp {
    private String packageName;
    private int versionCode;

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}

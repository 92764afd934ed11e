/*
 * Sets up process-wide services once at startup: MMKV storage, Bugly crash reporting, the shared
 * status layouts and Baidu statistics.
 */
package com.zaltevo.app_downloader;

import android.app.Application;

import com.baidu.mobstat.StatService;
import com.fengchen.uistatus.UiStatusManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

public class AppDownloaderApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // MMKV must be initialized before any defaultMMKV() call, such as the update-channel read
        // in the update list adapter.
        MMKV.initialize(this);
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        // Screens switch among these codes, e.g. MainActivity uses 1 for the loading layout, 3 for
        // the load-error layout and 4 for the empty layout.
        UiStatusManager.getInstance()
                .addUiStatusConfig(1, R.layout.ui_status_layout_loading)
                .addUiStatusConfig(3, R.layout.ui_status_layout_load_error, R.id.tv_failed, null)
                .addUiStatusConfig(4, R.layout.ui_status_layout_empty, R.id.tv_empty, null)
                .addUiStatusConfig(8, R.layout.ui_status_layout_widget_elfin);
        StatService.setAuthorizedState(this, true);
        StatService.start(this);
    }
}

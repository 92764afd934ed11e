/*
 * Shows which installed third-party apps have a newer version on the server, and lets the user
 * upload app details. onCreate builds the views, then initData scans installed packages on a
 * worker thread, getServerData fetches the server list through ApiTool, and checkVersion fills
 * updateAppList, which the list adapter holds by reference. The three lists are activity fields
 * shared by these steps and the upload dialog, and the retry listener reruns the whole chain. A
 * UiStatusController bound to rl_content switches the status overlay as each step succeeds or
 * fails.
 */
package com.zaltevo.app_downloader;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltevo.app_downloader.adapter.LocalUpdateAppRvAdapter;
import com.zaltevo.app_downloader.bean.LocalApp;
import com.zaltevo.app_downloader.bean.ServerApp;
import com.zaltevo.app_downloader.tool.ApiTool;
import com.zaltevo.app_downloader.tool.DialogTool;
import com.zaltevo.app_downloader.tool.NoDoubleClickTool;
import com.zaltevo.app_downloader.tool.ToastTool;
import com.fengchen.uistatus.UiStatusController;
import com.fengchen.uistatus.controller.IUiStatusController;
import com.fengchen.uistatus.listener.OnCompatRetryListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private RecyclerView recyclerView;
    private LocalUpdateAppRvAdapter localUpdateAppRvAdapter;
    /**
     * Installed apps without FLAG_SYSTEM; rebuilt on each scan and shrunk as apps are uploaded.
     */
    private ArrayList<LocalApp> noSystemAppList = new ArrayList<>();
    /**
     * The same list object the adapter holds, so it is only cleared and refilled, never replaced.
     */
    private ArrayList<LocalApp> updateAppList = new ArrayList<>();
    //所有服务器上的apps
    private ArrayList<ServerApp> serverAppList = new ArrayList<>();
    private UiStatusController uiStatusController;
    private LinearLayout ll_is_new;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is locked on every API level except 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                DialogTool.getInstance().showMoreMenuDialog(MainActivity.this);
            }
        });
        RelativeLayout rl_content = findViewById(R.id.rl_content);
        uiStatusController = UiStatusController.get().bind(rl_content);
        uiStatusController.setOnCompatRetryListener(new OnCompatRetryListener() {
            @Override
            public void onUiStatusRetry(int status, Object data, IUiStatusController controller, View v) {
                // Shows status 1, the loading layout, before rescanning; getLocalAppLists clears
                // noSystemAppList first, so a retry does not duplicate entries.
                uiStatusController.changeUiStatusIgnore(1);
                initData();
            }
        });
        ll_is_new = findViewById(R.id.ll_is_new);
        recyclerView = findViewById(R.id.rv);
        localUpdateAppRvAdapter = new LocalUpdateAppRvAdapter(MainActivity.this, updateAppList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(localUpdateAppRvAdapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(MainActivity.this, RecyclerView.VERTICAL);
        itemDecoration.setDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.darker_gray)));
        recyclerView.addItemDecoration(itemDecoration);
        findViewById(R.id.iv_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                // The upload dialog needs both lists; until a non-empty server list has arrived,
                // serverAppList is empty and the tap does nothing.
                if (noSystemAppList.size() > 0 && serverAppList.size() > 0) {
                    DialogTool.getInstance().showUploadAppDialog(MainActivity.this, serverAppList, noSystemAppList, new DialogTool.StateCallBackListener() {
                        @Override
                        public void uploadSuccess(LocalApp localApp) {
                            // Drops the uploaded app so the next dialog no longer offers it;
                            // contains and remove match by LocalApp equality.
                            if (noSystemAppList.contains(localApp)) {
                                noSystemAppList.remove(localApp);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Package scanning runs off the main thread, and getLocalAppLists and getServerData then
     * continue on that worker thread.
     */
    private void initData() {
        //Read the installed apps, then compare them with the server's app list
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("TAG", "2");
                getLocalAppLists();
            }
        }).start();
    }

    private void getLocalAppLists() {
        noSystemAppList.clear();
        PackageManager packageManager = getPackageManager();
        //All installed apps
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos != null && packageInfos.size() > 0) {
            for (PackageInfo packageInfo : packageInfos) {
                LocalApp localApp = new LocalApp();
                String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                localApp.setAppName(appName);
                localApp.setPackageName(packageInfo.applicationInfo.packageName);
                localApp.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // getLongVersionCode returns a long; the cast keeps only its low 32 bits,
                    // which equals versionCode for values within int range.
                    localApp.setVersionCode((int) packageInfo.getLongVersionCode());
                } else {
                    localApp.setVersionCode(packageInfo.versionCode);
                }
                //根据flag是否等于FLAG_SYSTEM  如果等于就是系统应用，如果不等于就是第三方应用
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    noSystemAppList.add(localApp);
                }
            }
        }
        Log.e("TAG", "3");
        // With no third-party apps the server is never queried; the toast and status 3 (load-error
        // layout) are posted to the UI thread.
        if (noSystemAppList.size() > 0) {
            getServerData(noSystemAppList);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastTool.getInstance().show(MainActivity.this, "No apps");
                    uiStatusController.changeUiStatusIgnore(3);
                }
            });
        }
    }

    /**
     * A failed call and a null list both show status 3 (load-error layout), an empty list shows
     * status 4 (empty layout), and only a non-empty list is kept and compared.
     */
    private void getServerData(ArrayList<LocalApp> noSystemAppList) {
        //查询所有的apps信息
        ApiTool.getInstance().queryAllApps(MainActivity.this, new ApiTool.AppCallBackListener() {
            @Override
            public void returnApps(List<ServerApp> allAppList) {
                if (allAppList == null) {
                    uiStatusController.changeUiStatusIgnore(3);
                } else {
                    if (allAppList.size() == 0) {
                        uiStatusController.changeUiStatusIgnore(4);
                    } else {
                        // Kept for the upload dialog opened from iv_upload.
                        serverAppList.clear();
                        serverAppList.addAll(allAppList);
                        checkVersion(allAppList, noSystemAppList);
                    }
                }
            }

            @Override
            public void returnFail() {
                uiStatusController.changeUiStatusIgnore(3);
            }
        });
    }

    /**
     * An installed app is listed when a server entry has the same package name and a strictly
     * higher versionCode: server 12 against installed 10 is listed, 10 against 10 is not. An
     * installed app matched by several such server entries is added once per entry.
     */
    private void checkVersion(List<ServerApp> allAppList, ArrayList<LocalApp> localAppList) {
        //获取比较版本号之后更新的apps
        updateAppList.clear();
        for (ServerApp serverApp : allAppList) {
            for (LocalApp localApp : localAppList) {
                if (serverApp.getPackageName().equals(localApp.getPackageName())) {
                    if (serverApp.getVersionCode() > localApp.getVersionCode()) {
                        updateAppList.add(localApp);
                    }
                }
            }
        }
        // With nothing to update, the list is hidden and ll_is_new is shown instead; otherwise the
        // adapter redraws from the refilled shared list.
        if (updateAppList.size() > 0) {
            localUpdateAppRvAdapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
            ll_is_new.setVisibility(View.VISIBLE);
        }
        // Status 6 is set whether or not any update was found.
        uiStatusController.changeUiStatusIgnore(6);
    }

}

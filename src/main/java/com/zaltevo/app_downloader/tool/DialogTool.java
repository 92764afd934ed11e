/*
 * Builds the app's bottom-sheet and alert dialogs from a singleton. The settings menu's rows open
 * this app's permission settings, pick an update channel, open the store listing, share the app,
 * open the developer's store page, or copy a contact address. The upload sheet lists local apps
 * that the server lacks or holds only at an older version. Every menu row first checks
 * NoDoubleClickTool, so a tap within 500 ms of the last accepted tap anywhere is dropped. Failures
 * when starting outside activities are reported to CrashReport instead of crashing, and upload
 * results from UploadAppRvAdapter go back to the caller through StateCallBackListener.
 */
package com.zaltevo.app_downloader.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltevo.app_downloader.R;
import com.zaltevo.app_downloader.adapter.UploadAppRvAdapter;
import com.zaltevo.app_downloader.bean.LocalApp;
import com.zaltevo.app_downloader.bean.ServerApp;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

public class DialogTool {
    private DialogTool() {
    }

    private static class DialogToolInstance {
        private static final DialogTool instance = new DialogTool();
    }

    public static DialogTool getInstance() {
        return DialogToolInstance.instance;
    }

    /**
     * 显示更多菜单的弹窗
     */
    public void showMoreMenuDialog(Activity context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_more_set, null);
        dialog.setContentView(v);
        dialog.show();
        TextView tvUserGuidance = v.findViewById(R.id.tv_user_guidance);
        // The permission guidance row is made visible and clickable only on API 30 and above.
        // Below that, it keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tvUserGuidance.setVisibility(View.VISIBLE);
            tvUserGuidance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NoDoubleClickTool.isFastDoubleClick()) {
                        return;
                    }
                    // Offers two exits: open this app's system details page to change permissions,
                    // or finish the activity and kill the process so the next launch starts with
                    // the current grants.
                    AlertDialog permissionDialog = new MaterialAlertDialogBuilder(context)
                            .setMessage("①  If you agree to view application permissions, it is recommended to restart the application\n②  If you have denied the permission to view the application, please agree to the permission")
                            .setPositiveButton("Go set", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    try {
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // A "package" URI holding this app's package name opens
                                        // the details page of this app rather than the list of all
                                        // apps.
                                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                        context.startActivity(intent);
                                    } catch (Exception e) {
                                        CrashReport.postCatchedException(e);
                                    }

                                }
                            }).setNegativeButton("Restart app", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    try {
                                        context.finish();
                                        // Killing our own pid ends every component in this process
                                        // at once, so finish() must come first to close the
                                        // activity in order.
                                        Process.killProcess(Process.myPid());
                                    } catch (Exception e) {
                                        CrashReport.postCatchedException(e);
                                    }
                                }
                            })
                            .setCancelable(true).show();
                    // Buttons can be styled only after show(), because getButton returns them only
                    // once the dialog has been created.
                    permissionDialog.setCanceledOnTouchOutside(true);
                    permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }
            });
        }
        View tvUpdateChannel = v.findViewById(R.id.tv_update_channel);
        tvUpdateChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                updateChannel(context);
            }
        });
        // The view with id tv_update_app opens the store listing through aboutApp, not an update
        // flow.
        View tvAbout = v.findViewById(R.id.tv_update_app);
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                aboutApp(context);
            }
        });
        View tvShareApp = v.findViewById(R.id.tv_share_app);
        tvShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                shareApp(context);
            }
        });
        View myOtherApplication = v.findViewById(R.id.tv_my_other_application);
        myOtherApplication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                clickMyProduces(context);
            }
        });

        View tvConnect = v.findViewById(R.id.tv_connect);
        tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                // Copies a fixed contact address as plain text and confirms the copy with a toast.
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("Label", "contact@developer.example");
                cm.setPrimaryClip(mClipData);
                ToastTool.getInstance().show(context, "copied");
            }
        });
    }

    /**
     * 我的其他应用
     */
    private void clickMyProduces(Context context) {
        // Tries the Play Store app's developer search first. If starting it throws, for example
        // because no store app is installed, the exception is reported and the same page is opened
        // as a web URL instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:Example Apps Team"));
            // setPackage limits the intent to the Play Store app, so other market handlers are not
            // offered.
            intent.setPackage("com.android.vending");
            context.startActivity(intent);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example Apps Team"));
            context.startActivity(web);
        }
    }

    /**
     * 分享 APP
     */
    private void shareApp(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            String value = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            intent.putExtra(Intent.EXTRA_TEXT, value);
            intent.setType("text/plain");
            // The chooser lets the user pick a target on every share, with an empty title.
            Intent chooser = Intent.createChooser(intent, "");
            context.startActivity(chooser);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * 关于 APP
     */
    private void aboutApp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            intent.setPackage("com.android.vending");
            // resolveActivity checks beforehand whether the store app can handle the market URI.
            // If it can't, the web listing is tried, and nothing happens if no app can open that
            // either.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {

                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                if (intent2.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent2);
                }
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * 上传APP的弹窗
     */
    public void showUploadAppDialog(Activity activity, List<ServerApp> serverApps, ArrayList<LocalApp> localApps, final StateCallBackListener stateCallBackListener) {
        // The copy is what gets trimmed, while the loop iterates localApps. Removing from
        // localApps inside its own for-each would throw ConcurrentModificationException.
        List<LocalApp> localAppsTemp = new ArrayList<>();
        localAppsTemp.addAll(localApps);
        // 排除服务器已存在且版本不低于本地的应用
        for (ServerApp s : serverApps) {
            for (LocalApp l : localApps) {
                if (s.getPackageName().equals(l.getPackageName())) {
                    // A server version that is equal or higher drops the local entry. For example,
                    // server 5 with local 5 or 4 is removed, while local 6 stays because it is
                    // newer than the server's copy.
                    if (s.getVersionCode() >= l.getVersionCode()) {
                        localAppsTemp.remove(l);
                    }
                }
            }
        }

        // An empty list means every local app is already on the server at the same or a newer
        // version, so only a toast appears.
        if (localAppsTemp.size() > 0) {
            BottomSheetDialog dialog = new BottomSheetDialog(activity);
            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_upload_app, null);
            dialog.setContentView(v);
            dialog.show();
            RecyclerView recyclerView = v.findViewById(R.id.rv);
            final UploadAppRvAdapter uploadAppRvAdapter = new UploadAppRvAdapter(activity, localAppsTemp);
            // Passes each row's upload success on to the caller's listener, which may be null.
            uploadAppRvAdapter.setStateCallBackListener(new UploadAppRvAdapter.StateCallBackListener() {
                @Override
                public void uploadSuccess(LocalApp localApp) {
                    if (stateCallBackListener != null) {
                        stateCallBackListener.uploadSuccess(localApp);
                    }
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(uploadAppRvAdapter);
            // Draws a dark gray line between rows instead of the default divider drawable.
            DividerItemDecoration mDivider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(activity, android.R.color.darker_gray));
            mDivider.setDrawable(colorDrawable);
            recyclerView.addItemDecoration(mDivider);
        } else {
            ToastTool.getInstance().show(activity, "All Is New");
        }
    }

    /**
     * 切换更新的渠道
     */
    private void updateChannel(Context context) {
        // The position in this array is what gets stored, so reordering or inserting entries
        // changes which channel a saved value means.
        final String[] str = new String[]{"System", "Google Play", "Amazon Appstore", "APKPure"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select update channel");
        //先判断是否选中
        MMKV mmkv = MMKV.defaultMMKV();
        // Preselects the saved choice, which is 0 ("System") when nothing has been stored yet.
        int index = mmkv.decodeInt("update_channel", 0);
        builder.setSingleChoiceItems(str, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The tapped index is saved at once and the dialog closes; there is no confirm
                // button.
                mmkv.encode("update_channel", which);
            }
        });
        builder.create().show();
    }

    /**
     * Implemented by the caller of showUploadAppDialog to learn which LocalApp finished uploading.
     */
    public interface StateCallBackListener {
        void uploadSuccess(LocalApp localApp);
    }
}

package com.zaltevo.app_downloader.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zaltevo.app_downloader.R;
import com.zaltevo.app_downloader.bean.LocalApp;
import com.zaltevo.app_downloader.tool.NoDoubleClickTool;
import com.zaltevo.app_downloader.tool.ToastTool;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import java.util.List;

public class LocalUpdateAppRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held by reference; the owner refills it and calls notifyDataSetChanged.
     */
    private List<LocalApp> allAppList;

    public LocalUpdateAppRvAdapter(Context context, List<LocalApp> allAppList) {
        this.context = context;
        this.allAppList = allAppList;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_update_app_rv, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        Glide.with(context).load(allAppList.get(position).getIcon()).into(appViewHolder.iv);
        appViewHolder.tv_app_name.setText(allAppList.get(position).getAppName());
        appViewHolder.iv_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                // The channel is 0 when never saved; 0 and any value other than 1, 2 or 3 leave
                // downloadChannel empty, so no store package is set and any app handling market
                // links may open the page.
                int type = MMKV.defaultMMKV().decodeInt("update_channel", 0);
                String downloadChannel = "";
                switch (type) {
                    case 1:
                        downloadChannel = "com.android.vending";
                        break;
                    case 2:
                        downloadChannel = "com.amazon.venezia";
                        break;
                    case 3:
                        downloadChannel = "com.apkpure.aegon";
                        break;
                }
                launchAppDetail(allAppList.get(position).getPackageName(), downloadChannel);
            }
        });
    }

    /**
     * Opens the Play Store details page for the package, or the Play web page in a browser when
     * the Play Store cannot handle the intent.
     */
    private void updateApp(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }

    /**
     * Returns silently on an empty package name. marketPkg must be non-null, because the fallback
     * branch calls equals on it; an empty string means no specific store.
     */
    private void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                // The flag starts the store in its own task; starting from a non-Activity context
                // requires it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // The toast shows for every unresolved channel, but only the Play channel gets the
                // https fallback; e.g. channel 2 with no Amazon store installed just shows the
                // toast.
                ToastTool.getInstance().show(context, "No market");
                if (marketPkg.equals("com.android.vending")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPkg));
                    if (intent.resolveActivity(context.getPackageManager()) != null) { //可以接收
                        context.startActivity(intent);
                    } else {
                        ToastTool.getInstance().show(context, "No browser");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is posted to Bugly, so the tap ends without crashing the app.
            CrashReport.postCatchedException(e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return allAppList == null ? 0 : allAppList.size();
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private TextView tv_app_name;
        private ImageView iv_update;

        public AppViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            iv_update = itemView.findViewById(R.id.iv_update);
            tv_app_name = itemView.findViewById(R.id.tv_app_name);
        }
    }
}

/*
 * Lists installed apps that can be uploaded and sends the tapped app's versionCode and package
 * name to the server through ApiTool. On a successful reply the app is removed from this adapter's
 * list and the optional StateCallBackListener is told, so the owner can drop it from its own list
 * too. The list is held by reference and changed here.
 */
package com.zaltevo.app_downloader.adapter;

import android.app.Activity;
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
import com.zaltevo.app_downloader.bean.ServerApp;
import com.zaltevo.app_downloader.tool.ApiTool;
import com.zaltevo.app_downloader.tool.NoDoubleClickTool;

import java.util.List;

public class UploadAppRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<LocalApp> allAppList;
    /**
     * Optional; when null, a success only changes this adapter's list.
     */
    private StateCallBackListener stateCallBackListener;

    public UploadAppRvAdapter(Activity activity, List<LocalApp> allAppList) {
        this.activity = activity;
        this.allAppList = allAppList;
    }

    public void setStateCallBackListener(StateCallBackListener stateCallBackListener) {
        this.stateCallBackListener = stateCallBackListener;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_upload_app_rv, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        Glide.with(activity).load(allAppList.get(position).getIcon()).into(appViewHolder.iv);
        appViewHolder.tv_app_name.setText(allAppList.get(position).getAppName());
        appViewHolder.iv_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NoDoubleClickTool.isFastDoubleClick()) {
                    return;
                }
                // The upload sends empty mode and icon strings.
                uploadAppInformationToServer(allAppList.get(position), "", "");
            }
        });
    }

    /**
     * The reply arrives through ApiTool's callback; returnFail changes nothing, so the row stays
     * and can be tapped again.
     */
    private void uploadAppInformationToServer(LocalApp localApp, String mode, String iconBase64) {
        ApiTool.getInstance().uploadAppInformation(activity, localApp.getVersionCode(), localApp.getPackageName(), mode, iconBase64, new ApiTool.AppCallBackListener() {
            @Override
            public void returnApps(List<ServerApp> allAppList) {
                //从该list里面移除一格app
                // Another row's answer may have shifted this app's row since the tap, so it is
                // looked up again; it is gone already when its row was tapped twice.
                int index = UploadAppRvAdapter.this.allAppList.indexOf(localApp);
                if (index >= 0) {
                    UploadAppRvAdapter.this.allAppList.remove(index);
                    // notifyItemRangeChanged rebinds the rows after index, whose click listeners
                    // captured their old positions.
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(index, UploadAppRvAdapter.this.allAppList.size());
                }
                // The listener is told even when the row was already gone from this list.
                if (stateCallBackListener != null) {
                    stateCallBackListener.uploadSuccess(localApp);
                }
            }

            @Override
            public void returnFail() {

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return allAppList == null ? 0 : allAppList.size();
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv;
        private ImageView iv_upload;
        private TextView tv_app_name;

        public AppViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            iv_upload = itemView.findViewById(R.id.iv_upload);
            tv_app_name = itemView.findViewById(R.id.tv_app_name);
        }
    }

    public static interface StateCallBackListener {
        public void uploadSuccess(LocalApp localApp);
    }
}

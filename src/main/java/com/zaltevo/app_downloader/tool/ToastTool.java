/*
 * Shows long, centered toasts with a custom layout from a singleton, and skips empty text or a
 * null context. If building the custom view throws, the error goes to CrashReport and the plain
 * toast from makeText is still shown.
 */
package com.zaltevo.app_downloader.tool;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltevo.app_downloader.R;
import com.tencent.bugly.crashreport.CrashReport;

public class ToastTool {
	private ToastTool() {
	}

	private static class ToastToolInstance {
		private static final ToastTool instance = new ToastTool();
	}

	public static ToastTool getInstance() {
		return ToastTool.ToastToolInstance.instance;
	}
	public void show(Context context, String text) {
		if (TextUtils.isEmpty(text)){
			return;
		}
		if (context==null){
			return;
		}
		Toast toast = null;
		try {
			toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
			View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
			TextView tv = view.findViewById(R.id.tv_toast);
			tv.setText(text);
			toast.setView(view);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
			// toast is null only when makeText itself threw, and then nothing is shown.
			if (toast != null) {
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}
}

/*
 * Runs the app once on demand and prints its state instead of asserting. An upload is attempted
 * only after loading has settled, so the sheet reflects the server's answer.
 */
package com.zaltevo.app_downloader;

import static com.zaltevo.app_downloader.AppTestSupport.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test: surefire runs it only when named (-Dtest=RunApp).
 * Installs -Dinstalled=package:versionCode,... as third-party apps, starts the app against
 * -Dserver.url and prints what it shows; -Dupload=package then uploads that app from the sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Each entry is package:versionCode, e.g. com.example.a:3 installs com.example.a at
        // version 3. An empty property yields one empty entry, which is skipped, and an entry
        // without a colon throws.
        for (String app : System.getProperty("installed", "").split(",")) {
            if (!app.isEmpty()) {
                String[] parts = app.split(":");
                install(parts[0], Integer.parseInt(parts[1]));
            }
        }
        Activity activity = start();
        // Any status other than loading ends the wait, including a load error.
        waitUntil(() -> !status(activity).equals("loading"));
        RecyclerView rv = activity.findViewById(R.id.rv);
        System.out.println("Status: " + status(activity));
        for (String name : rowNames(rv)) {
            System.out.println("  update available: " + name);
        }
        String upload = System.getProperty("upload", "");
        if (!upload.isEmpty()) {
            // The true condition only idles the looper once, so the sheet or a toast can appear.
            click(activity.findViewById(R.id.iv_upload));
            waitUntil(() -> true);
            Dialog sheet = ShadowDialog.getLatestDialog();
            RecyclerView sheetRows = sheet == null ? null : sheet.findViewById(R.id.rv);
            // -1 when no sheet opened or no row carries that label; rows show labels, which for
            // faked installs equal package names.
            int row = sheetRows == null ? -1 : rowNames(sheetRows).indexOf(upload);
            if (row < 0) {
                System.out.println("Upload: " + upload + " is not offered; toast: " + ShadowToast.getTextOfLatestToast());
                return;
            }
            click(sheetRows.getChildAt(row).findViewById(R.id.iv_upload));
            // The toast is the only sign that the upload answer came back.
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            System.out.println("Upload " + upload + ": " + ShadowToast.getTextOfLatestToast());
        }
    }
}

/*
 * Shared helpers for the Robolectric tests and RunApp. They fake installed packages through the
 * shadow PackageManager, launch MainActivity, run the main looper until HTTP callbacks land, read
 * which status layout is on screen and upload records straight to the server. HttpTool answers on
 * a background thread and posts to the main looper, so every check after a network call must go
 * through waitUntil. PORT comes from Configure.SERVER_URL, so tests start their server on the same
 * port the app calls.
 */
package com.zaltevo.app_downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests and the launcher: installs third-party apps, waits for the app's
 * answers on the main looper and reads what the screen shows.
 */
public class AppTestSupport {
    /**
     * getPort gives -1 when the URL names no explicit port.
     */
    public static final int PORT = URI.create(Configure.SERVER_URL).getPort();

    /** Installs a non-system app whose label is its package name. */
    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // With this label loadLabel returns the package name, which is why rowNames can be
        // compared against package names.
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the app as Android does: the manifest's Application, then MainActivity. */
    public static Activity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task already queued on the main looper, including runOnUiThread
            // posts from HttpTool threads, and the condition is checked only after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds at the last
            // poll still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The sleep gives background request threads time to finish before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** loading, load error, empty, up to date or list. */
    public static String status(Activity activity) {
        // Each status layout is found by a view only it holds, and these are tested before the
        // content's visibility, since content is hidden while they show as well.
        if (activity.findViewById(R.id.tv_failed) != null) {
            return "load error";
        }
        if (activity.findViewById(R.id.tv_empty) != null) {
            return "empty";
        }
        if (activity.findViewById(R.id.rl_content).getVisibility() != View.VISIBLE) {
            return "loading";
        }
        // With content visible, ll_is_new decides between up to date and the update list.
        return activity.findViewById(R.id.ll_is_new).getVisibility() == View.VISIBLE ? "up to date" : "list";
    }

    public static List<String> rowNames(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Only attached child views are read, so rows not yet laid out are missing; callers wait
        // on getChildCount first.
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString());
        }
        return names;
    }

    /** Waits out NoDoubleClickTool's 500 ms guard, then clicks. */
    public static void click(View view) throws InterruptedException {
        // 10 ms past the guard, so a click right after another is not swallowed; every click
        // through here costs this delay.
        Thread.sleep(510);
        view.performClick();
    }

    /** Uploads an app to the server the way the app does, to fill it for a test. */
    public static void putOnServer(String packageName, int versionCode) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Configure.SERVER_URL + "/api/uploadAppInformation").openConnection();
        // setDoOutput alone makes HttpURLConnection send a POST; the values go in unencoded, which
        // suits plain package names such as com.example.app.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("packageName=" + packageName + "&versionCode=" + versionCode).getBytes(StandardCharsets.UTF_8));
        }
        // The request is sent here, and only a 200 answer passes.
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("upload refused");
        }
    }
}

/*
 * Covers the upload sheet, which offers installed third-party apps that the server lacks or holds
 * at a lower version and removes each row once an upload is accepted. One test runs the real
 * AppServer and checks rows, toasts and stored records, including taps whose requests overlap. The
 * other serves a JSON code other than 200 from a JDK HttpServer to show that a failed upload keeps
 * its row. The order of rows is taken from the sheet itself rather than assumed.
 */
package com.zaltevo.app_downloader;

import static com.zaltevo.app_downloader.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Starts the app, waits for its lists and opens the upload sheet; null when no sheet opens. */
    private RecyclerView openSheet(Activity activity) throws Exception {
        // getLatestDialog keeps returning the last dialog shown, so comparing with the earlier one
        // tells a new sheet apart from none.
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity.findViewById(R.id.iv_upload));
        waitUntil(() -> true);
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet == before ? null : sheet.findViewById(R.id.rv);
    }

    private Activity startLoaded() {
        Activity activity = start();
        waitUntil(() -> !status(activity).equals("loading"));
        return activity;
    }

    private void uploadRow(RecyclerView rows, int row, String toast) throws Exception {
        // Cleared so the wait below sees only this upload's toast.
        ShadowToast.reset();
        click(rows.getChildAt(row).findViewById(R.id.iv_upload));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Waiting out the removal animation lets rowNames see the final children.
        waitUntil(() -> !rows.isAnimating());
    }

    @Test
    public void uploadsEachOfferedAppAndStopsOfferingIt() throws Exception {
        AppServer server = AppServer.start(PORT);
        try {
            // behind (3 here, 5 on the server) and same are not offered; ahead (4 against 2) is
            // newer locally, and missing and new are absent from the server.
            install("com.example.behind", 3);
            install("com.example.same", 3);
            install("com.example.ahead", 4);
            install("com.example.missing", 1);
            install("com.example.new", 2);
            putOnServer("com.example.behind", 5);
            putOnServer("com.example.same", 3);
            putOnServer("com.example.ahead", 2);
            Activity activity = startLoaded();

            // This app itself is a third-party app the server lacks, so it is offered too.
            RecyclerView rows = openSheet(activity);
            waitUntil(() -> rows.getChildCount() == 4);
            List<String> offered = rowNames(rows);
            // Compared as sets because the row order is not fixed; App Downloader is this app's
            // own label.
            assertEquals(new HashSet<>(Arrays.asList("com.example.ahead", "com.example.missing", "com.example.new", "App Downloader")), new HashSet<>(offered));

            // Uploading the first row drops it and leaves the rest in order.
            uploadRow(rows, 0, "Upload succeeded");
            assertEquals(offered.subList(1, 4), rowNames(rows));
            // Two rows tapped before the first answer comes: each answer removes its own row.
            click(rows.getChildAt(0).findViewById(R.id.iv_upload));
            click(rows.getChildAt(1).findViewById(R.id.iv_upload));
            // One row left after both answers shows each answer removed its own row, even though
            // positions shifted after the first removal.
            waitUntil(() -> rows.getChildCount() == 1 && !rows.isAnimating());
            assertEquals(offered.subList(3, 4), rowNames(rows));
            Map<String, String> onServer = new HashMap<>();
            onServer.put("com.example.ahead", "{\"packageName\":\"com.example.ahead\",\"versionCode\":4}");
            onServer.put("com.example.missing", "{\"packageName\":\"com.example.missing\",\"versionCode\":1}");
            onServer.put("com.example.new", "{\"packageName\":\"com.example.new\",\"versionCode\":2}");
            // This app's record is expected under its package name with version code 6.
            onServer.put("App Downloader", "{\"packageName\":\"com.zaltevo.app_downloader\",\"versionCode\":6}");
            String apps = get("/api/queryAllApps");
            // The three uploaded apps must each appear as an exact JSON record, and the one not
            // uploaded must not.
            for (String app : offered.subList(0, 3)) {
                assertTrue(apps, apps.contains(onServer.get(app)));
            }
            assertFalse(apps, apps.contains(onServer.get(offered.get(3))));

            // Reopening shows the sheet is rebuilt from the server, offering only the app still
            // missing there.
            ShadowDialog.getLatestDialog().dismiss();
            RecyclerView again = openSheet(activity);
            waitUntil(() -> again.getChildCount() == 1);
            assertEquals(offered.subList(3, 4), rowNames(again));
            // The same row tapped twice: its second answer finds the row gone.
            ShadowToast.reset();
            click(again.getChildAt(0).findViewById(R.id.iv_upload));
            // The second tap reaches the same row before the first answer removes it, so two
            // requests go out.
            click(again.getChildAt(0).findViewById(R.id.iv_upload));
            // Two toasts and an empty list: the late answer still reports success and removes
            // nothing else.
            waitUntil(() -> ShadowToast.shownToastCount() >= 2 && again.getChildCount() == 0 && !again.isAnimating());
            assertEquals("Upload succeeded", ShadowToast.getTextOfLatestToast());
            ShadowDialog.getLatestDialog().dismiss();
            // With nothing left to offer, no sheet opens and a toast says so instead.
            assertEquals(null, openSheet(activity));
            assertEquals("All Is New", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void otherServerCodeKeepsTheRow() throws Exception {
        // A minimal server on the same address and port the app calls.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // com.example.other is not installed, so the offered rows are com.example.missing and this
        // app.
        server.createContext("/api/queryAllApps", exchange -> answer(exchange, "{\"code\":200,\"data\":[{\"packageName\":\"com.example.other\",\"versionCode\":1}]}"));
        // The HTTP status is 200, but the JSON code 500 makes the upload fail and the toast shows
        // that code.
        server.createContext("/api/uploadAppInformation", exchange -> answer(exchange, "{\"code\":500}"));
        server.start();
        try {
            install("com.example.missing", 1);
            Activity activity = startLoaded();
            RecyclerView rows = openSheet(activity);
            waitUntil(() -> rows.getChildCount() == 2);
            List<String> offered = rowNames(rows);
            // The row is found by its label because the order is not fixed.
            uploadRow(rows, offered.indexOf("com.example.missing"), "Upload failed : 500");
            assertEquals(offered, rowNames(rows));
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The length is known up front, so the response carries a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String get(String path) throws Exception {
        // A plain GET straight to the server, without going through the app.
        try (InputStream in = new URL(Configure.SERVER_URL + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

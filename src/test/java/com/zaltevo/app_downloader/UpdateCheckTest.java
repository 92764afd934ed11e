/*
 * Checks how MainActivity's start-up check turns server answers into screen states: loading while
 * it waits, load error with no server, empty when the server holds nothing, up to date, or a list
 * of installed apps the server holds at a higher version. Each test that needs a server starts
 * AppServer on PORT, and @After stops it so the port is free for the next test.
 */
package com.zaltevo.app_downloader;

import static com.zaltevo.app_downloader.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private AppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startsTheApplicationThenShowsLoading() throws Exception {
        // A server that never answers keeps the check waiting.
        try (ServerSocket silent = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            // The socket completes connections through its backlog but never answers, so with
            // HttpTool's 10 s read timeout the check is still loading when the assertion runs.
            Activity activity = start();
            // The manifest's Application is created before the activity starts.
            assertTrue(RuntimeEnvironment.getApplication() instanceof AppDownloaderApplication);
            assertEquals("loading", status(activity));
        }
    }

    @Test
    public void listsOnlyAppsWithAHigherServerVersion() throws Exception {
        server = AppServer.start(PORT);
        // All three are installed at 3, and the server holds 5, 3 and 2; only a strictly higher
        // server version makes a row.
        install("com.example.older", 3);
        install("com.example.same", 3);
        install("com.example.newer", 3);
        putOnServer("com.example.older", 5);
        putOnServer("com.example.same", 3);
        putOnServer("com.example.newer", 2);
        Activity activity = start();
        waitUntil(() -> status(activity).equals("list"));
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The status can turn to list before RecyclerView lays out its children, hence the second
        // wait.
        waitUntil(() -> rv.getChildCount() > 0);
        assertEquals(Collections.singletonList("com.example.older"), rowNames(rv));
    }

    @Test
    public void showsUpToDateWhenNothingIsNewer() throws Exception {
        server = AppServer.start(PORT);
        install("com.example.same", 3);
        // Same version on both sides, so nothing is newer.
        putOnServer("com.example.same", 3);
        Activity activity = start();
        waitUntil(() -> !status(activity).equals("loading"));
        assertEquals("up to date", status(activity));
    }

    @Test
    public void showsEmptyWhenTheServerHoldsNothing() throws Exception {
        server = AppServer.start(PORT);
        // The server holds no records at all, which the app shows differently from records that
        // are none of them newer.
        install("com.example.a", 1);
        Activity activity = start();
        waitUntil(() -> !status(activity).equals("loading"));
        assertEquals("empty", status(activity));
    }

    @Test
    public void showsLoadErrorWithoutServerAndRetryLoads() throws Exception {
        // No server is running yet, so the connection fails and the error layout shows.
        install("com.example.a", 1);
        Activity activity = start();
        waitUntil(() -> !status(activity).equals("loading"));
        assertEquals("load error", status(activity));

        server = AppServer.start(PORT);
        putOnServer("com.example.a", 2);
        // tv_failed carries the retry; the status drops to loading at once, before any answer.
        click(activity.findViewById(R.id.tv_failed));
        assertEquals("loading", status(activity));
        waitUntil(() -> status(activity).equals("list"));
        RecyclerView rv = activity.findViewById(R.id.rv);
        waitUntil(() -> rv.getChildCount() > 0);
        assertEquals(Arrays.asList("com.example.a"), rowNames(rv));
    }
}

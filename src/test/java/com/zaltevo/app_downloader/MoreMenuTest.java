/*
 * Drives MainActivity's overflow menu through Robolectric: it opens the menu dialog, taps items
 * and checks the intents, toasts, clipboard and process state they leave. Store and browser
 * availability is faked by registering VIEW intent filters for made-up packages, so each test
 * controls which market or https handler exists. Tests that need an update row start a local
 * AppServer holding one newer version, and @After stops it so the next test can bind the same
 * port.
 */
package com.zaltevo.app_downloader;

import static com.zaltevo.app_downloader.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    /**
     * The Play Store web page prefix; the package id is appended to it.
     */
    private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=";
    private AppServer server;

    @After
    public void stopServer() {
        // Null when a test never started the server.
        if (server != null) {
            server.stop();
        }
    }

    /** Lets an activity of the given package open VIEW intents of the given scheme. */
    private static void addViewer(String packageName, String scheme) {
        // The activity class name is invented; only the package and the filter matter for
        // resolving the intent.
        ComponentName component = new ComponentName(packageName, packageName + ".Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Starts the app with com.example.app newer on the server, listed in its only row. */
    private Activity startWithUpdate() throws Exception {
        // The server starts first, because both putOnServer and the app's start-up query need it.
        server = AppServer.start(PORT);
        install("com.example.app", 1);
        // Version 2 on the server against installed version 1 makes this the one update row.
        putOnServer("com.example.app", 2);
        Activity activity = start();
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The row appears only after the HTTP answer is posted back to the main looper, hence the
        // wait.
        waitUntil(() -> rv.getChildCount() == 1);
        return activity;
    }

    private static View updateButton(Activity activity) {
        // Always the first row, since startWithUpdate guarantees exactly one.
        return ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.iv_update);
    }

    private static void clickMenuItem(Activity activity, int id) throws Exception {
        click(activity.findViewById(R.id.iv_more));
        // A condition that is already true just idles the main looper once, letting the dialog
        // show.
        waitUntil(() -> true);
        // The newest dialog is the menu that was just opened.
        click(ShadowDialog.getLatestDialog().findViewById(id));
        waitUntil(() -> true);
    }

    /** Picks an update channel in the menu's dialog and returns the one checked before. */
    private static int chooseChannel(Activity activity, int channel) throws Exception {
        clickMenuItem(activity, R.id.tv_update_channel);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Read before the click, so the caller sees the channel saved by an earlier choice.
        int checked = list.getCheckedItemPosition();
        // The same number serves as position and id; channels 0, 1 and 2 are the list's items in
        // order.
        list.performItemClick(list.getChildAt(channel), channel, channel);
        waitUntil(() -> true);
        return checked;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitUntil(() -> true);
    }

    private static Intent nextStarted(Activity activity) {
        // Takes the oldest started intent not yet taken, or null when none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savedChannelPinsTheStorePage() throws Exception {
        Activity activity = startWithUpdate();
        View update = updateButton(activity);
        addViewer("com.amazon.venezia", "market");

        // 0 is the channel checked before any choice, and 2 is then chosen.
        assertEquals(0, chooseChannel(activity, 2));
        click(update);
        Intent intent = nextStarted(activity);
        // Channel 2 gives a market link aimed by package at the registered com.amazon.venezia
        // handler.
        assertEquals("market://details?id=com.example.app", intent.getDataString());
        assertEquals("com.amazon.venezia", intent.getPackage());

        // The dialog reports 2, so the choice was kept; channel 0 keeps the same market link but
        // sets no package.
        assertEquals(2, chooseChannel(activity, 0));
        click(update);
        intent = nextStarted(activity);
        assertEquals("market://details?id=com.example.app", intent.getDataString());
        assertNull(intent.getPackage());
    }

    @Test
    public void googlePlayWithoutStoreFallsBackToTheWebPage() throws Exception {
        Activity activity = startWithUpdate();
        View update = updateButton(activity);
        // Writes channel 1 straight into MMKV under update_channel, skipping the dialog; the next
        // click reads it.
        MMKV.defaultMMKV().encode("update_channel", 1);

        // With no market or https handler registered, both attempts fail with their own toasts and
        // nothing starts.
        click(update);
        assertTrue(ShadowToast.showedToast("No market"));
        assertTrue(ShadowToast.showedToast("No browser"));
        assertNull(nextStarted(activity));

        // Once a browser exists, the same click opens the Play web page.
        addViewer("com.example.browser", "https");
        click(update);
        assertEquals(PLAY_PAGE + "com.example.app", nextStarted(activity).getDataString());
    }

    @Test
    public void storeLinksOpenTheirPages() throws Exception {
        // No server is started; these menu items do not depend on the list load.
        Activity activity = start();
        addViewer("com.example.browser", "https");

        clickMenuItem(activity, R.id.tv_share_app);
        Intent chooser = nextStarted(activity);
        // The share item wraps a plain-text ACTION_SEND carrying this app's Play page in a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(PLAY_PAGE + "com.zaltevo.app_downloader", share.getStringExtra(Intent.EXTRA_TEXT));

        // Without the Play app, its publisher search throws and the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), startActivity throws for an intent nothing resolves, which
        // sends the publisher search to its web page.
        clickMenuItem(activity, R.id.tv_my_other_application);
        assertEquals("https://play.google.com/store/apps/developer?id=Example Apps Team", nextStarted(activity).getDataString());

        // With no market handler yet, the update item opens the web page through the https viewer.
        clickMenuItem(activity, R.id.tv_update_app);
        assertEquals(PLAY_PAGE + "com.zaltevo.app_downloader", nextStarted(activity).getDataString());
        // Registering the Play package as a market handler switches the same item to a market link
        // aimed at that package.
        addViewer("com.android.vending", "market");
        clickMenuItem(activity, R.id.tv_update_app);
        Intent about = nextStarted(activity);
        assertEquals("market://details?id=com.zaltevo.app_downloader", about.getDataString());
        assertEquals("com.android.vending", about.getPackage());
    }

    @Test
    public void contactIsCopied() throws Exception {
        Activity activity = start();
        // The address is copied rather than opened, and a toast confirms it.
        clickMenuItem(activity, R.id.tv_connect);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("contact@developer.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.showedToast("copied"));
    }

    @Test
    public void userGuidanceOpensSettingsOrRestarts() throws Exception {
        Activity activity = start();
        clickMenuItem(activity, R.id.tv_user_guidance);
        // The positive button opens this app's details page in system settings.
        press(Dialog.BUTTON_POSITIVE);
        Intent settings = nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zaltevo.app_downloader", settings.getDataString());

        clickMenuItem(activity, R.id.tv_user_guidance);
        // The negative button finishes the activity and kills the process; ShadowProcess only
        // records the kill, so the test goes on.
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

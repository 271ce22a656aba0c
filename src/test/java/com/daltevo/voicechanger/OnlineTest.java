/*
 * Each test runs with the local promo server up through the PromoFeed rule. launchWithFeed marks
 * packages as installed, launches with storage granted and runs the main looper until the static
 * MainActivity.apps fills, so assertions see the feed as the app filtered it. Offline cases cut
 * the network with Phone.offline, either before launch or between two actions. Started intents are
 * read off the activity's shadow, and dialogs and toasts off Robolectric's latest-shown records.
 */
package com.daltevo.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PromoServer;

/** The online jobs: promo feed, exit dialog, menu, banner ad, volume keys; and what the app does offline. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * A fresh server is started before each test and stopped after it, so the app's feed request
     * at launch finds it.
     */
    @Rule
    public final Phone.PromoFeed promoFeed = new Phone.PromoFeed();

    /** Installs the packages, launches the app and waits for its promo feed. */
    private static MainActivity launchWithFeed(String... installed) throws Exception {
        for (String packageName : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            // The shadow package manager now reports the package as installed, which the feed
            // filtering checked below depends on.
            shadowOf(Phone.app().getPackageManager()).installPackage(info);
        }
        MainActivity activity = Phone.launchGranted();
        // The feed is delivered through the main looper, which waitFor keeps running until apps is
        // no longer empty.
        Phone.waitFor(() -> !MainActivity.apps.isEmpty());
        return activity;
    }

    private static List<String> promotedNames() {
        List<String> names = new ArrayList<>();
        for (AppInfo app : MainActivity.apps) {
            names.add(app.getAppName());
        }
        return names;
    }

    private static String startedUrl(MainActivity activity) {
        // Consumes the next started intent, so a test expecting two launches reads them in turn;
        // with none started this throws on null.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void feedLeavesOutInstalledApps() throws Exception {
        launchWithFeed("com.example.audiocutter");

        // With audiocutter installed, the remaining four come in feed order, and the image URL is
        // kept exactly as the feed gives it.
        assertEquals(Arrays.asList("Sound Meter", "Ringtone Maker", "Echo Recorder", "Karaoke Mic"), promotedNames());
        assertEquals("http://promo.example/img/app1.png", MainActivity.apps.get(0).getImgUrl());
    }

    @Test
    public void feedKeepsAllAppsWhenFewerThanFourAreLeft() throws Exception {
        // Two installed leaves three of the five feed apps, fewer than four, so the list keeps all
        // five, installed ones included.
        launchWithFeed("com.example.audiocutter", "com.example.soundmeter");

        assertEquals(5, MainActivity.apps.size());
    }

    @Test
    public void feedWithAnEntryTheParserRejectsFillsNothing() throws Exception {
        MainActivity activity = launchWithFeed();
        // apps is static and was filled by the launch, so it is cleared to see whether this second
        // parse adds anything at all.
        MainActivity.apps.clear();
        File folder = Files.createTempDirectory("feed").toFile();
        String feed = new String(Files.readAllBytes(new File("stubs/promo/tools1.xml").toPath()), "UTF-8");
        // Removing one image element makes that entry one the parser rejects; the test expects the
        // whole feed to yield nothing, not four apps.
        Files.write(new File(folder, "tools1.xml").toPath(),
                feed.replace("<image>http://promo.example/img/app5.png</image>", "").getBytes("UTF-8"));
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so PromoServer can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PromoServer rejected = new PromoServer(folder, port);
        try {
            activity.xmlParsingUsingVolley("http://localhost:" + port + "/tools1.xml");
            // no sign of success to wait for: run the main looper for two seconds
            final long end = System.currentTimeMillis() + 2000;
            // The condition stays false until two seconds pass, so this only runs the main looper
            // for that long.
            Phone.waitFor(() -> System.currentTimeMillis() >= end);
        } finally {
            // Stopped in finally so that a failed wait still frees the port.
            rejected.stop();
        }
        assertTrue(MainActivity.apps.isEmpty());
    }

    @Test
    public void noPromoServerGivesTheTimeoutToast() throws Exception {
        // With the rule's server stopped before launch, the feed request fails, the app shows the
        // error_network_timeout toast and apps stays empty.
        promoFeed.server.stop();
        Phone.launchGranted();

        Phone.waitFor(() -> "error_network_timeout".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MainActivity.apps.isEmpty());
    }

    @Test
    public void backOpensTheExitDialogWithTheFirstFourApps() throws Exception {
        MainActivity activity = launchWithFeed();

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's four text views must show the first four entries of apps, in order.
        int[] names = {R.id.firstText, R.id.secondText, R.id.thirdText, R.id.fourthText};
        for (int i = 0; i < 4; i++) {
            assertEquals(MainActivity.apps.get(i).getAppName(), ((TextView) dialog.findViewById(names[i])).getText().toString());
        }
        final ImageView fourth = (ImageView) dialog.findViewById(R.id.fourthImage);
        // Before Glide has loaded, the fourth image shows the ic_stub placeholder.
        assertEquals(R.drawable.ic_stub, shadowOf(fourth.getDrawable()).getCreatedFromResId());
        // loaded, Glide cross-fades from the placeholder to the image
        Phone.waitFor(() -> fourth.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) fourth.getDrawable()).getDrawable(1) instanceof GlideDrawable);
        fourth.performClick();
        // The fourth entry with nothing installed is echorecorder, whose market page the click
        // opens.
        assertEquals("market://details?id=com.example.echorecorder", startedUrl(activity));

        // Cancel only dismisses the dialog; exit, from a second back press, finishes the activity.
        dialog.findViewById(R.id.cancelImage).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitImage).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOfflineFinishesAtOnce() {
        // Offline before launch: back finishes without a dialog, and the banner layout stays
        // hidden.
        Phone.offline();
        MainActivity activity = Phone.launchGranted();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.banner_lay).getVisibility());
    }

    @Test
    public void menuOpensTheMarketOnlineAndTheNoInternetDialogOffline() {
        MainActivity activity = Phone.launchGranted();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.more, 0);
        // More opens the publisher search and like opens the app's own page, each intent consumed
        // in turn.
        assertEquals("market://search?q=pub:Sample+Studio", startedUrl(activity));
        toolbar.getMenu().performIdentifierAction(R.id.action_like, 0);
        assertEquals("market://details?id=com.daltevo.voicechanger", startedUrl(activity));

        Phone.offline();
        // The same like action after going offline shows an alert instead of starting an activity.
        toolbar.getMenu().performIdentifierAction(R.id.action_like, 0);
        assertEquals("Sorry No Internet Connection please try again later",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void bannerAdShowsOnline() {
        MainActivity activity = Phone.launchGranted();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_lay).getVisibility());
        // The ad view is the first child of banner_main; with the stub AdView only its unit id can
        // be checked.
        AdView ad = (AdView) ((FrameLayout) activity.findViewById(R.id.banner_main)).getChildAt(0);
        assertEquals(activity.getString(R.string.Banner_Ad_id), ad.getAdUnitId());
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() {
        MainActivity activity = Phone.launchGranted();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 puts one step up at 6 and two steps down at 4, away from either end of the
        // range.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}

/*
 * Shared helpers for the Robolectric tests, all static and acting on the single test Application.
 * launch builds MainActivity from the manifest's launch intent and runs it through setup.
 * launchGranted then answers the storage request with code 120 and idles the main looper so the
 * granted path runs. answer must follow a permission request, since it asserts on the last
 * requested permission and consumes the system's request intent.
 */
package com.daltevo.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.PromoServer;

/** What the phone and its user do around the app in the tests. */
final class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Fails the test if the manifest's launcher entry is not MainActivity, before anything is
        // built.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the activity's first
        // permission request has been made on return.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Launches the app and grants the storage permission that its first run asks for. */
    static MainActivity launchGranted() {
        MainActivity activity = launch().get();
        answer(activity, 120, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The system's permission dialog: the user grants or refuses what the app asked for. */
    static void answer(MainActivity activity, int requestCode, String permission, boolean granted) {
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's request, answered here
        if (granted) {
            // The shadow application is granted first, so a later permission check agrees with the
            // result passed to the activity.
            shadowOf(app()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    static void offline() {
        // A null active network is what ConnectionDetector reads as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, where other threads deliver their work, until the condition holds: 20 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked only after the condition, so a condition that is already true passes even
            // past the deadline; the 20 ms sleeps let other threads work between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Keeps the promo server stand-in up during each test. */
    static final class PromoFeed extends ExternalResource {

        PromoServer server;

        @Override
        protected void before() throws IOException {
            // A new server on port 80 for each test; after stops it without delay so the next test
            // can bind the port again.
            server = new PromoServer();
        }

        @Override
        protected void after() {
            server.stop();
        }
    }
}

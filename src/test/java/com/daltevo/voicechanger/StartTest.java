/*
 * Each test answers the launch's storage request with code 120 through Phone. It then checks the
 * main screen, the permission dialog or the settings intent. The last test grants in settings and
 * resumes twice to check that the screen is built once and then kept.
 */
package com.daltevo.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start, as a phone runs it; the README's start command runs this class, with the promo server up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    @Rule
    public final Phone.PromoFeed promoFeed = new Phone.PromoFeed();

    @Test
    public void grantedStorageShowsTheMainScreen() {
        MainActivity activity = Phone.launchGranted();

        assertEquals("Voice Changer", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Thirteen voices; VoiceTest uses index 0 as Robot1 and index 12, the last, as Mosquito.
        assertEquals(13, ((Spinner) activity.findViewById(R.id.voice_type)).getCount());
        for (int id : new int[]{R.id.record_image, R.id.stop_image, R.id.play_image, R.id.share_image}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The app's folder on external storage must exist right after the grant, before any
        // recording.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Voice Changer").isDirectory());
    }

    @Test
    public void refusedStorageShowsThePermissionDialogWhoseExitFinishes() {
        MainActivity activity = Phone.launch().get();
        Phone.answer(activity, 120, STORAGE, false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is checked exactly as the app writes it, double space included.
        assertEquals("App requires  permissions to work perfectly..!", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idle so that any work the click posts has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageGrantedInSettingsShowsTheMainScreenOnReturn() {
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();
        Phone.answer(activity, 120, STORAGE, false);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The positive button leads to this app's details page in system settings.
        assertEquals("package:com.daltevo.voicechanger", settings.getDataString());

        shadowOf(Phone.app()).grantPermissions(STORAGE);
        // Returning from settings runs the resume path, which now sees the grant and builds the
        // screen.
        controller.pause().resume();
        Spinner voices = (Spinner) activity.findViewById(R.id.voice_type);
        assertEquals(13, voices.getCount());
        controller.pause().resume(); // back from another screen, such as the share chooser: the screen stays
        // assertSame: a second resume keeps the same views instead of building the screen again.
        assertSame(voices, activity.findViewById(R.id.voice_type));
    }
}

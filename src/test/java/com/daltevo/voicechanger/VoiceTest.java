/*
 * Drives recording, playback and sharing through MainActivity's views. recordTone feeds a known
 * tone into ShadowAudioRecord's source, presses record and stop, and returns the samples it fed.
 * readWav checks the WAV header that ExtAudioRecorder and the converter write, then returns the
 * data, so tests can compare sample arrays or measure pitch. Converted file names carry a varying
 * six-digit pair, so they are matched by pattern.
 */
package com.daltevo.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Record, stop, choose a voice, play and share, from MainActivity's buttons and spinner. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * Must equal ExtAudioRecorder's SAMPLE_RATE, since readWav asserts it.
     */
    private static final int RATE = 44100;
    private MainActivity activity;
    private File folder;

    @Before
    public void start() {
        activity = Phone.launchGranted();
        folder = new File(Environment.getExternalStorageDirectory(), "Voice Changer");
    }

    @After
    public void clearMicrophone() {
        // The microphone source is static in ShadowAudioRecord, so it is cleared to keep it out of
        // the next test.
        ShadowAudioRecord.clearSource();
    }

    /** Feeds one second of a 440 Hz tone to the microphone and records it with the record and stop buttons. */
    private short[] recordTone() throws Exception {
        final short[] tone = new short[RATE];
        for (int i = 0; i < tone.length; i++) {
            // An amplitude of 10000 stays well inside the 16-bit range of ±32767, so no sample
            // clips.
            tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        final AtomicInteger fed = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Hands out at most the samples left and then 0, so the recorder writes exactly
                // RATE samples however long it runs.
                int n = Math.min(size, tone.length - fed.get());
                System.arraycopy(tone, fed.get(), data, offset, n);
                fed.addAndGet(n);
                return n;
            }
        });
        // Granted before the click so that the record button does not ask for the microphone.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImageView record = (ImageView) activity.findViewById(R.id.record_image);
        ImageView stop = (ImageView) activity.findViewById(R.id.stop_image);

        record.performClick();
        assertEquals("Recording....", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record2, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.stop1, shadowOf(stop.getDrawable()).getCreatedFromResId());
        // Stopping before the whole second has been read would leave fewer samples in the file.
        Phone.waitFor(() -> fed.get() == tone.length);
        stop.performClick();
        assertEquals("recording stopped....", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record1, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.stop2, shadowOf(stop.getDrawable()).getCreatedFromResId());
        return tone;
    }

    /** The samples of a 16-bit mono PCM WAV at 44100 Hz, its header checked. */
    private static short[] readWav(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size must equal the file length less 8, which holds only once stop has
        // rewritten the header.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        // The data size in bytes at offset 40, halved for 16-bit samples; data is taken to start
        // right after the 44-byte header.
        short[] samples = new short[wav.getInt(40) / 2];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void recordAndStopWriteTheMicrophoneToWav() throws Exception {
        short[] tone = recordTone();

        // Exact equality: every fed sample must be stored unchanged.
        assertArrayEquals(tone, readWav(new File(folder, "output.wav")));
    }

    @Test
    public void refusedMicrophoneShowsThePermissionDialog() {
        activity.findViewById(R.id.record_image).performClick();
        // Code 123 is the microphone request, unlike 120 for storage at launch.
        Phone.answer(activity, 123, Manifest.permission.RECORD_AUDIO, false);

        assertEquals("App requires  permissions to work perfectly..!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void playRobot1PlaysTheToneLower() throws Exception {
        // Every data source reports 1000 ms, so the shadow media player can prepare and play the
        // converted file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        recordTone();
        ((Spinner) activity.findViewById(R.id.voice_type)).setSelection(0);

        activity.findViewById(R.id.play_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Playback starts only once the conversion behind the progress dialog has finished.
        Phone.waitFor(() -> activity.mediaPlayer != null && activity.mediaPlayer.isPlaying());

        // Exactly one converted file for the Robot1 voice may exist.
        File[] converted = folder.listFiles((dir, name) -> name.matches("VoiceChanger_Robot1_\\d{6}_\\d{6}\\.wav"));
        assertEquals(1, converted.length);
        short[] samples = readWav(converted[0]);
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            // Counts upward zero crossings, one per period, so crossings per second give the
            // frequency.
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                crossings++;
            }
        }
        // 440 Hz twenty semitones down: 440 * 2^(-20/12), about 139 Hz
        assertEquals(139, crossings * (double) RATE / samples.length, 8);
        // The progress dialog must be gone once playing has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playOrShareWithoutRecordingAsksForOne() throws Exception {
        activity.findViewById(R.id.play_image).performClick();
        assertEquals("Please record the voice", ShadowToast.getTextOfLatestToast());

        // Reset so that the share check cannot pass on the toast from play.
        ShadowToast.reset();
        activity.findViewById(R.id.share_image).performClick();
        Phone.waitFor(() -> "Please record the voice".equals(ShadowToast.getTextOfLatestToast()));
        // Neither button may start an activity without a recording.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareConvertsTheChosenVoiceAndOffersIt() throws Exception {
        recordTone();
        ((Spinner) activity.findViewById(R.id.voice_type)).setSelection(12);
        // Idle so that the spinner's selection is handled before share is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.share_image).performClick();
        // peek waits for the chooser without consuming it, so the next line can still read it.
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is a file URI inside the app's folder, named after the Mosquito voice.
        final File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(folder, file.getParentFile());
        assertTrue(file.getName().matches("VoiceChanger_Mosquito_\\d{6}_\\d{6}\\.wav"));
        assertTrue(readWav(file).length > 0);
    }

    @Test
    public void processFailsWithoutCrashOnMissingOrNonWavInput() throws FileNotFoundException {
        File out = new File(folder, "out.wav");
        assertFalse(AudioProcessor.Converter.process(new File(folder, "missing.wav").getPath(), out.getPath(), 0, -20, 0));
        File text = new File(folder, "text.wav");
        try (PrintWriter writer = new PrintWriter(text)) {
            writer.println("RIFF but no WAVE in here");
        }
        // False both for a missing file and for a text file that merely starts with RIFF.
        assertFalse(AudioProcessor.Converter.process(text.getPath(), out.getPath(), 0, -20, 0));
        // Neither failed call may leave an output file behind.
        assertFalse(out.exists());
    }
}

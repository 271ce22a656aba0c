/*
 * Captures the microphone to a WAV file when called in the order setOutputFile, prepare, start,
 * stop, release. prepare truncates the file and writes a 44-byte header with a zero data size.
 * start appends little-endian samples from a background thread and counts the bytes in
 * payloadSize. stop ends that thread and rewrites the header with the final size, and the volatile
 * recording flag is how stop, on the caller's thread, ends the reader's loop.
 */
package com.daltevo.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into an uncompressed WAV file: 16-bit mono PCM at 44100 Hz.
 */
public class ExtAudioRecorder {

    private static final int SAMPLE_RATE = 44100;
    private static final String TAG = "ExtAudioRecorder";

    private AudioRecord audioRecord;
    private String filePath;
    private RandomAccessFile file;
    private Thread reader;
    private volatile boolean recording;
    /**
     * Written only by the reader thread; stop reads it after join, which makes the final count
     * visible.
     */
    private int payloadSize;

    /**
     * The app asks for uncompressed recording, the only kind this recorder writes.
     */
    public static ExtAudioRecorder getInstanse(boolean compressed) {
        // The flag is ignored: every call gives a new recorder.
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String path) {
        filePath = path;
    }

    public void prepare() {
        // At least SAMPLE_RATE / 5 = 8820 bytes, which is 0.1 s of 16-bit mono, even where the
        // device minimum is smaller.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            file = new RandomAccessFile(filePath, "rw");
            // Truncated so that a longer earlier file at the same path leaves no stale tail behind
            // the new data.
            file.setLength(0);
            payloadSize = 0;
            writeHeader();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + filePath, e);
            // A null file makes start return at once, and stop then finds no reader, so a failed
            // prepare records nothing and throws nothing.
            file = null;
        }
    }

    public void start() {
        if (file == null) {
            return;
        }
        audioRecord.startRecording();
        recording = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] samples = new short[4096];
                ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                while (recording) {
                    int read = audioRecord.read(samples, 0, samples.length);
                    if (read > 0) {
                        bytes.clear();
                        // Only the samples actually read are copied, as little-endian bytes, so
                        // exactly read * 2 bytes are written.
                        bytes.asShortBuffer().put(samples, 0, read);
                        try {
                            file.write(bytes.array(), 0, read * 2);
                            payloadSize += read * 2;
                        } catch (IOException e) {
                            Log.e(TAG, "Cannot write " + filePath, e);
                            recording = false;
                        }
                    }
                }
            }
        });
        reader.start();
    }

    public void stop() {
        if (reader == null) {
            return;
        }
        recording = false;
        try {
            // Joining first ensures that no sample write overlaps the header rewrite or the close.
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        try {
            writeHeader();
            file.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot finish " + filePath, e);
        }
        reader = null;
    }

    public void release() {
        audioRecord.release();
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts every byte after its first 8: the 36 remaining header bytes plus
        // the data, so one second (88200 data bytes) gives 88236.
        header.put("RIFF".getBytes()).putInt(36 + payloadSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(payloadSize);
        file.seek(0);
        file.write(header.array());
        // Back to the end so that later writes append rather than overwrite data.
        file.seek(file.length());
    }
}

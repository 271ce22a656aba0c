/*
 * Exposes the native conversion as AudioProcessor.Converter.process. The native method resolves
 * only once libsoundstretch is loaded, and this class never calls System.loadLibrary itself.
 */
package com.daltevo.voicechanger;

public class AudioProcessor {

    public static class Converter {

        /**
         * Reads the 16-bit PCM WAV at in, changes its tempo and rate (percent) and its pitch (semitones)
         * through SoundTouch, and writes the result as a WAV at out. Native, in libsoundstretch.
         *
         * @return false when in is no readable 16-bit PCM WAV or out cannot be written
         */
        public static native boolean process(String in, String out, float tempo, float pitch, float rate);
    }
}

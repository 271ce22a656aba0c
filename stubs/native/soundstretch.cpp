// Stand-in for the soundstretch library that the app loads: a small replacement written for this project.
// AudioProcessor.Converter.process reads a 16-bit PCM WAV, changes its tempo and rate (percent) and its
// pitch (semitones) through Debian's SoundTouch, and writes the result as a 16-bit PCM WAV.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

#include <cstdio>
#include <cstring>
#include <vector>

static unsigned le(const unsigned char *p, int bytes) {
    unsigned v = 0;
    for (int i = bytes - 1; i >= 0; i--) v = v << 8 | p[i];
    return v;
}

static void putLe(std::vector<unsigned char> &out, unsigned v, int bytes) {
    for (int i = 0; i < bytes; i++) out.push_back((v >> (8 * i)) & 0xff);
}

// The samples of a 16-bit PCM WAV, scaled to [-1, 1); false for any other file.
static bool readWav(const char *path, int &channels, int &rate, std::vector<float> &samples) {
    FILE *f = fopen(path, "rb");
    if (!f) return false;
    unsigned char h[16];
    bool pcm16 = false, ok = false;
    if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        while (!ok && fread(h, 1, 8, f) == 8) {
            unsigned size = le(h + 4, 4);
            if (!memcmp(h, "fmt ", 4) && size >= 16 && fread(h, 1, 16, f) == 16) {
                channels = le(h + 2, 2);
                rate = le(h + 4, 4);
                pcm16 = le(h, 2) == 1 && le(h + 14, 2) == 16 && channels > 0 && rate > 0;
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(h, "data", 4) && pcm16) {
                unsigned char b[4096];
                size_t n;
                while (size > 1 && (n = fread(b, 1, size < sizeof b ? size & ~1u : sizeof b, f)) > 1) {
                    for (size_t i = 0; i + 1 < n; i += 2) samples.push_back((short) le(b + i, 2) / 32768.0f);
                    size -= n;
                }
                ok = true;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
    return ok;
}

static bool writeWav(const char *path, int channels, int rate, const std::vector<float> &samples) {
    std::vector<unsigned char> out;
    unsigned data = samples.size() * 2;
    out.insert(out.end(), {'R', 'I', 'F', 'F'});
    putLe(out, 36 + data, 4);
    out.insert(out.end(), {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
    putLe(out, 16, 4);
    putLe(out, 1, 2);
    putLe(out, channels, 2);
    putLe(out, rate, 4);
    putLe(out, rate * channels * 2, 4);
    putLe(out, channels * 2, 2);
    putLe(out, 16, 2);
    out.insert(out.end(), {'d', 'a', 't', 'a'});
    putLe(out, data, 4);
    for (float s : samples) {
        float v = s * 32768.0f;
        putLe(out, (unsigned short) (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v), 2);
    }
    FILE *f = fopen(path, "wb");
    if (!f) return false;
    bool ok = fwrite(out.data(), 1, out.size(), f) == out.size();
    return fclose(f) == 0 && ok;
}

static bool convert(const char *in, const char *out, float tempo, float pitch, float rate) {
    int channels = 0, sampleRate = 0;
    std::vector<float> samples;
    if (!readWav(in, channels, sampleRate, samples)) return false;
    soundtouch::SoundTouch st;
    st.setSampleRate(sampleRate);
    st.setChannels(channels);
    st.setTempoChange(tempo);
    st.setPitchSemiTones((double) pitch);
    st.setRateChange(rate);
    st.putSamples(samples.data(), samples.size() / channels);
    st.flush();
    std::vector<float> result, block(4096 * channels);
    unsigned n;
    while ((n = st.receiveSamples(block.data(), 4096)) > 0) {
        result.insert(result.end(), block.begin(), block.begin() + n * channels);
    }
    return writeWav(out, channels, sampleRate, result);
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_daltevo_voicechanger_AudioProcessor_00024Converter_process(
        JNIEnv *env, jclass, jstring in, jstring out, jfloat tempo, jfloat pitch, jfloat rate) {
    const char *inPath = env->GetStringUTFChars(in, nullptr);
    const char *outPath = env->GetStringUTFChars(out, nullptr);
    bool ok;
    try {
        ok = convert(inPath, outPath, tempo, pitch, rate);
    } catch (...) {
        ok = false;  // SoundTouch throws on settings it cannot take, such as too many channels
    }
    env->ReleaseStringUTFChars(in, inPath);
    env->ReleaseStringUTFChars(out, outPath);
    return ok ? JNI_TRUE : JNI_FALSE;
}

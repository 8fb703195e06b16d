/*
 * Plays a decoded mono sample once per trigger with linear interpolation, a tempo-scaled rate, a
 * pitch offset and a decaying envelope weighted by accent. trigger restarts playback; process
 * returns one output sample, or 0 while idle, which a negative position marks.
 */
package com.telretix.turinggroovebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Mono 16-bit little-endian PCM sample player. The input stream is read fully
 * and closed by the constructor.
 */
final class Tom909Sample {
    private final float[] sample;
    private double position = -1, triggerRate = 1.0, env = 0.0;
    private float accent = 0.80f;

    Tom909Sample(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            byte[] raw = bytes.toByteArray();
            // Rejects input shorter than two samples or with a leftover odd byte.
            if (raw.length < 4 || (raw.length & 1) != 0) throw new IOException("Invalid TOM PCM16");
            sample = new float[raw.length / 2];
            for (int i = 0, j = 0; i < sample.length; i++, j += 2) {
                // The low byte is masked to 0..255 and the high byte stays signed, so the result
                // sign-extends: bytes 0x00 0x80 give -32768, which scales to -1.0.
                short value = (short)((raw[j] & 0xff) | (raw[j + 1] << 8));
                sample[i] = value / 32768f;
            }
        }
    }

    void trigger(double freqHz, float trigAccent) {
        position = 0;
        // Playback rate relative to a reference of 110 Hz, limited to 0.25x..4x.
        triggerRate = Math.max(0.25, Math.min(4.0, freqHz / 110.0));
        accent = Math.max(0f, Math.min(1.4f, trigAccent));
        // Envelope start: accent 0 gives 0.52, and accent 1 or above gives 1.0.
        env = 0.52 + Math.min(1.0, accent) * 0.48;
    }

    void reset() { position = -1; env = 0; }

    float process(float pitchSemis, float decay, boolean sustain) {
        // Stops one sample short of the end because the interpolation reads sample[p + 1].
        if (position < 0 || position >= sample.length - 1) return 0;
        int p = (int)position; float frac = (float)(position - p);
        float s = sample[p] + (sample[p + 1] - sample[p]) * frac;
        // pitchSemis 12 doubles the rate on top of the trigger rate.
        double rate = triggerRate * Math.pow(2.0, pitchSemis / 12.0);
        position += rate;
        float d = Math.max(0f, Math.min(1f, decay));
        if (!sustain) {
            // Decay shrinks the envelope every sample unless the note is sustained.
            env *= GrooveEngine.perceptualDecayCoefficient(d);
        }
        // Playback ends when the envelope falls below 0.0001 or the sample runs out.
        if (env < 0.0001 || position >= sample.length - 1) { position = -1; return 0; }
        return (float)(s * env * (0.72 + Math.min(1.0, accent) * 0.22));
    }
}

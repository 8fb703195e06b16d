/*
 * Shadows AudioTrack so that float writes from any track or thread are appended to one static
 * buffer. Tests call clear() before a run, read the samples with captured(), and measure them with
 * peak().
 */
package com.telretix.turinggroovebox;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Robolectric's AudioTrack shadow plus float writes: keeps the interleaved stereo PCM and paces blocking writes in real time. */
@Implements(AudioTrack.class)
public class CapturingAudioTrack extends ShadowAudioTrack {
    private static float[] pcm = new float[1 << 16];
    private static int length;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        synchronized (CapturingAudioTrack.class) {
            // The buffer grows to double its size, or to exactly what this write needs if that is
            // more.
            if (length + size > pcm.length) pcm = Arrays.copyOf(pcm, Math.max(pcm.length * 2, length + size));
            System.arraycopy(data, offset, pcm, length, size);
            length += size;
        }
        if (blocking) {
            // Blocking writes are paced in real time: size counts interleaved floats, two per 48
            // kHz frame. For example, 1920 floats sleep 20 ms.
            try { Thread.sleep(size * 1000L / (2 * 48000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return size;
    }

    static synchronized void clear() { length = 0; }

    static synchronized float[] captured() { return Arrays.copyOf(pcm, length); }

    /**
     * Returns the largest absolute value in [from, to), with the range clipped to the array. An
     * empty range gives 0.
     */
    static float peak(float[] samples, int from, int to) {
        float p = 0f;
        for (int i = Math.max(0, from); i < Math.min(to, samples.length); i++) p = Math.max(p, Math.abs(samples[i]));
        return p;
    }
}

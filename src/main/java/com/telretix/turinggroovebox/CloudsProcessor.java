/*
 * Granular texture stage of BreakEngine's sample path, after the Clouds module. Every call records
 * the input (plus softly clipped, DC-blocked feedback from the grains) into a 2.7 s stereo ring
 * buffer, unless freeze is on, and plays up to 32 overlapping grains from it. Grains start at a
 * rate set by density (2 to 64 per second, with some jitter), last 16 to 512 ms by size, read from
 * newer (position 0) to older (position 1) audio, are transposed by pitchSemitones (±24) and
 * shaped by a window that texture moves from near-rectangular through triangular to smooth bell.
 * Each grain gets a random pan whose width is spread. wet crossfades dry to grains, then reverb
 * adds a small allpass-diffused comb reverb whose send and decay it sets. All controls are 0..1.
 * Buffers are allocated once; process allocates nothing. reset only raises a flag that the next
 * process acts on, so it is safe from another thread; after close, process leaves out untouched.
 */
package com.telretix.turinggroovebox;

import java.util.Arrays;

/** Clouds-style granular processor with feedback, freeze and a small reverb. */
final class CloudsProcessor {
    private static final float SR = BreakEngine.SR;
    private static final int BUF = 1 << 17, MASK = BUF - 1, GRAINS = 32;
    private float[] bufL = new float[BUF], bufR = new float[BUF];
    private int writePos;
    private final double[] gPos = new double[GRAINS];
    private final float[] gInc = new float[GRAINS], gPanL = new float[GRAINS], gPanR = new float[GRAINS];
    private final int[] gAge = new int[GRAINS], gLen = new int[GRAINS];
    private float untilNextGrain, fbL, fbR, hpInL, hpOutL, hpInR, hpOutR, smWet, smFb, smRvb;
    private int seed = 0x2545F491;
    private float cDensity = -1f, cSize = -1f, cPitch = Float.NaN, interval, ratio, norm; private int grainLen;
    private static final int[] COMB_LEN = {1215, 1293, 1390, 1476}, AP_LEN = {605, 480};
    private final float[][] comb = new float[4][], ap = new float[2][];
    private final int[] combPos = new int[4], apPos = new int[2]; private final float[] combLp = new float[4];
    private volatile boolean pendingReset = true, closed;

    CloudsProcessor() {
        for (int i = 0; i < 4; i++) comb[i] = new float[COMB_LEN[i]];
        for (int i = 0; i < 2; i++) ap[i] = new float[AP_LEN[i]];
    }

    void reset() { pendingReset = true; }
    void close() { closed = true; }

    private float rand() { seed ^= seed << 13; seed ^= seed >>> 17; seed ^= seed << 5; return (seed >>> 8) * (1f / 16777216f); }
    private static float clamp(float v) { return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 0f; }
    /** Leaves ±1 alone and bends anything beyond it toward ±2. */
    private static float soft(float x) { float a = Math.abs(x); if (a <= 1f) return x; float e = a - 1f; return Math.copySign(1f + e / (1f + e), x); }

    private void clearState() {
        Arrays.fill(bufL, 0f); Arrays.fill(bufR, 0f); writePos = 0;
        Arrays.fill(gAge, 0); Arrays.fill(gLen, 0); untilNextGrain = 0f;
        fbL = fbR = hpInL = hpOutL = hpInR = hpOutR = smWet = smFb = smRvb = 0f;
        for (float[] c : comb) Arrays.fill(c, 0f);
        for (float[] a : ap) Arrays.fill(a, 0f);
        Arrays.fill(combLp, 0f);
    }

    private void updateControls(float density, float size, float pitch) {
        if (density == cDensity && size == cSize && pitch == cPitch) return;
        cDensity = density; cSize = size; cPitch = pitch;
        float rate = 2f * (float) Math.pow(2.0, density * 5.0);
        grainLen = (int) (SR * 0.016f * (float) Math.pow(2.0, size * 5.0));
        ratio = (float) Math.pow(2.0, pitch / 12.0);
        interval = SR / rate;
        norm = 1f / (float) Math.sqrt(Math.max(1f, rate * grainLen / SR * 0.6f));
    }

    private void startGrain(float position, float spread) {
        int g = -1;
        for (int i = 0; i < GRAINS; i++) if (gAge[i] >= gLen[i]) { g = i; break; }
        if (g < 0) return;
        int len = grainLen;
        // The read start stays far enough behind the write head that a faster grain never passes
        // it, and near enough that a slower one never falls off the buffer's far end.
        float lo = Math.max(0f, (ratio - 1f) * len) + 4f, hi = BUF - 8f - Math.max(0f, (1f - ratio) * len);
        float delay = Math.max(lo, Math.min(hi, lo + position * (hi - lo) + (rand() - 0.5f) * 0.25f * len));
        double p = writePos - delay; if (p < 0) p += BUF;
        float pan = 0.5f + (rand() - 0.5f) * spread;
        gPos[g] = p; gInc[g] = ratio; gAge[g] = 0; gLen[g] = len;
        gPanL[g] = (float) Math.sqrt(1f - pan); gPanR[g] = (float) Math.sqrt(pan);
    }

    /** Triangle below texture 0.5 becomes a trapezoid (flatter toward 0); above it blends into a smooth bell. */
    private static float window(float p, float texture) {
        float tri = 1f - Math.abs(2f * p - 1f);
        if (texture < 0.5f) { float ramp = 0.04f + texture * 1.92f; return Math.min(1f, tri / ramp); }
        float bell = tri * tri * (3f - 2f * tri);
        return tri + (bell - tri) * (texture - 0.5f) * 2f;
    }

    void process(float inL, float inR, float position, float size, float pitchSemitones, float density, float texture,
                 float wet, float spread, float feedback, float reverb, boolean freeze, float[] out) {
        if (closed || out == null || out.length < 2) return;
        if (pendingReset) { pendingReset = false; clearState(); }
        float dryL = Float.isFinite(inL) ? inL : 0f, dryR = Float.isFinite(inR) ? inR : 0f;
        float pitch = Float.isFinite(pitchSemitones) ? Math.max(-24f, Math.min(24f, pitchSemitones)) : 0f;
        updateControls(clamp(density), clamp(size), pitch);
        smWet += (clamp(wet) - smWet) * 0.002f; smFb += (clamp(feedback) - smFb) * 0.002f; smRvb += (clamp(reverb) - smRvb) * 0.002f;
        if (!freeze) {
            // Feedback is DC-blocked, scaled to at most 0.9 and clipped softly before recording.
            hpOutL = fbL - hpInL + 0.995f * hpOutL; hpInL = fbL;
            hpOutR = fbR - hpInR + 0.995f * hpOutR; hpInR = fbR;
            bufL[writePos] = soft(dryL + 0.9f * smFb * hpOutL); bufR[writePos] = soft(dryR + 0.9f * smFb * hpOutR);
            writePos = (writePos + 1) & MASK;
        }
        if (--untilNextGrain <= 0f) { startGrain(clamp(position), clamp(spread)); untilNextGrain += interval * (0.7f + 0.6f * rand()); }
        float tex = clamp(texture), gl = 0f, gr = 0f;
        for (int g = 0; g < GRAINS; g++) {
            int len = gLen[g], age = gAge[g];
            if (age >= len) continue;
            double p = gPos[g]; int i0 = (int) p; float f = (float) (p - i0); int i1 = (i0 + 1) & MASK;
            float w = window(age / (float) len, tex);
            float sl = bufL[i0] + (bufL[i1] - bufL[i0]) * f, sr = bufR[i0] + (bufR[i1] - bufR[i0]) * f;
            gl += sl * w * gPanL[g]; gr += sr * w * gPanR[g];
            p += gInc[g]; if (p >= BUF) p -= BUF; gPos[g] = p; gAge[g] = age + 1;
        }
        // The pan law gives a centred grain 0.707 per side, so sqrt 2 restores unity there.
        gl *= norm * 1.4142f; gr *= norm * 1.4142f;
        fbL = gl; fbR = gr;
        float mixL = dryL + (gl - dryL) * smWet, mixR = dryR + (gr - dryR) * smWet;
        // Reverb: two input allpasses, then four damped combs, two per side.
        float x = (mixL + mixR) * 0.5f;
        for (int i = 0; i < 2; i++) { float[] a = ap[i]; float d = a[apPos[i]]; float v = x + 0.5f * d; a[apPos[i]] = v; x = d - 0.5f * v; apPos[i] = (apPos[i] + 1) % a.length; }
        float g = 0.6f + 0.33f * smRvb, damp = 0.25f + 0.2f * (1f - smRvb), revL = 0f, revR = 0f;
        for (int i = 0; i < 4; i++) {
            float[] c = comb[i]; float d = c[combPos[i]];
            combLp[i] = d + (combLp[i] - d) * damp;
            c[combPos[i]] = x + g * combLp[i]; combPos[i] = (combPos[i] + 1) % c.length;
            if ((i & 1) == 0) revL += d; else revR += d;
        }
        float rg = smRvb * 0.35f * (1f - g) * 4f;
        out[0] = mixL + revL * rg; out[1] = mixR + revR * rg;
    }
}

/*
 * A plate reverb of the Dattorro kind, one mono sample in and one out per call. The input runs
 * through a one-pole bandwidth filter and four allpass diffusers into a figure-eight tank of two
 * branches; each branch has a modulated decay diffuser, a delay, a damping lowpass, the decay gain,
 * a plain decay diffuser and a second delay, and feeds the other branch. The output sums signed
 * taps from both branches' lines (the left and right sets of the classic design, averaged to
 * mono). Delay lengths are given at the 29761 Hz reference rate and scaled to the sample rate.
 * Freeze feeds no new input and runs the tank at decay 1 with no damping, so its contents hold.
 * GrooveEngine uses it as the master reverb whenever the native Clouds reverb is not serving.
 */
package com.telretix.turinggroovebox;

/** Dattorro plate reverb, mono in and mono out. */
final class DattorroPlate {
    private static final float REF_SR = 29761f;
    private static final float BANDWIDTH_POLE = 0.25f, DAMPING_POLE = 0.35f;
    private static final float[] IN_DIFFUSION = {0.75f, 0.75f, 0.625f, 0.625f};

    /** Delay line; tap(d) is the sample written d calls to put ago. */
    private static final class Line {
        final float[] b; int w;
        Line(int n) { b = new float[Math.max(2, n)]; }
        float tap(int d) { int i = w - d; if (i < 0) i += b.length; return b[i]; }
        float tapFrac(float d) { int i = (int) d; float f = d - i, a = tap(i); return a + (tap(i + 1) - a) * f; }
        void put(float x) { b[w] = x; if (++w == b.length) w = 0; }
    }

    private final Line[] inAp = new Line[4]; private final int[] inLen = new int[4];
    private final Line apL1, delL1, apL2, delL2, apR1, delR1, apR2, delR2;
    private final int nApL1, nDelL1, nApL2, nDelL2, nApR1, nDelR1, nApR2, nDelR2;
    private final float excursion, lfoInc, bandwidthPole, dampingPole;
    /** Output taps: {line, offset at reference rate, sign}; lines 0-3 left branch, 4-7 right. */
    private static final int[][] TAPS_L = {{5, 266, 1}, {5, 2974, 1}, {6, 1913, -1}, {7, 1996, 1}, {1, 1990, -1}, {2, 187, -1}, {3, 1066, -1}};
    private static final int[][] TAPS_R = {{1, 353, 1}, {1, 3627, 1}, {2, 1228, -1}, {3, 2673, 1}, {5, 2111, -1}, {6, 335, -1}, {7, 121, -1}};
    private final Line[] tankLines; private final int[] tapL = new int[7], tapR = new int[7];
    private float bandwidthState, dampL, dampR; private double lfoPhase;

    DattorroPlate(int sampleRate) {
        float sr = sampleRate > 0 ? sampleRate : 48000f, k = sr / REF_SR;
        int[] inRef = {142, 107, 379, 277};
        for (int i = 0; i < 4; i++) { inLen[i] = scale(inRef[i], k); inAp[i] = new Line(inLen[i]); }
        excursion = 16f * k; lfoInc = (float) (2.0 * Math.PI * 1.0 / sr);
        int exc = (int) Math.ceil(excursion) + 2;
        nApL1 = scale(672, k); nDelL1 = scale(4453, k); nApL2 = scale(1800, k); nDelL2 = scale(3720, k);
        nApR1 = scale(908, k); nDelR1 = scale(4217, k); nApR2 = scale(2656, k); nDelR2 = scale(3163, k);
        apL1 = new Line(nApL1 + exc); delL1 = new Line(nDelL1); apL2 = new Line(nApL2); delL2 = new Line(nDelL2);
        apR1 = new Line(nApR1 + exc); delR1 = new Line(nDelR1); apR2 = new Line(nApR2); delR2 = new Line(nDelR2);
        tankLines = new Line[]{apL1, delL1, apL2, delL2, apR1, delR1, apR2, delR2};
        for (int i = 0; i < 7; i++) {
            tapL[i] = Math.min(tankLines[TAPS_L[i][0]].b.length, scale(TAPS_L[i][1], k));
            tapR[i] = Math.min(tankLines[TAPS_R[i][0]].b.length, scale(TAPS_R[i][1], k));
        }
        // One-pole poles are converted so the corner frequencies match the reference design.
        bandwidthPole = (float) Math.pow(BANDWIDTH_POLE, 1.0 / k);
        dampingPole = (float) Math.pow(DAMPING_POLE, 1.0 / k);
    }

    private static int scale(int ref, float k) { return Math.max(1, Math.round(ref * k)); }

    /** Lattice allpass of delay n: w = x - g*d, out = d + g*w. */
    private static float allpass(Line l, int n, float x, float g) { float d = l.tap(n); float w = x - g * d; l.put(w); return d + g * w; }
    private static float allpassMod(Line l, float n, float x, float g) { float d = l.tapFrac(n); float w = x - g * d; l.put(w); return d + g * w; }

    /** decay 0..1 sets the tank gain from 0.25 to 0.97; freeze holds the tank (gain 1, no input, no damping). */
    float process(float in, float decay, boolean freeze) {
        float x = Float.isFinite(in) ? in : 0f;
        float dec = Math.max(0f, Math.min(1f, Float.isFinite(decay) ? decay : 0f));
        float tankGain = freeze ? 1f : 0.25f + 0.72f * dec;
        float diff2 = Math.max(0.25f, Math.min(0.5f, tankGain + 0.15f));
        float damp = freeze ? 0f : dampingPole;
        bandwidthState = x + (bandwidthState - x) * bandwidthPole;
        float s = bandwidthState;
        for (int i = 0; i < 4; i++) s = allpass(inAp[i], inLen[i], s, IN_DIFFUSION[i]);
        if (freeze) s = 0f;
        lfoPhase += lfoInc; if (lfoPhase > 2.0 * Math.PI) lfoPhase -= 2.0 * Math.PI;
        float modL = excursion * (float) Math.sin(lfoPhase), modR = excursion * (float) Math.cos(lfoPhase);
        // Each branch is fed by the other's last delay: the figure eight.
        float fromR = delR2.tap(nDelR2), fromL = delL2.tap(nDelL2);
        float l = allpassMod(apL1, nApL1 + modL, s + tankGain * fromR, -0.70f);
        delL1.put(l); l = delL1.tap(nDelL1);
        dampL = l + (dampL - l) * damp;
        l = allpass(apL2, nApL2, dampL * tankGain, diff2); delL2.put(l);
        float r = allpassMod(apR1, nApR1 + modR, s + tankGain * fromL, -0.70f);
        delR1.put(r); r = delR1.tap(nDelR1);
        dampR = r + (dampR - r) * damp;
        r = allpass(apR2, nApR2, dampR * tankGain, diff2); delR2.put(r);
        float yl = 0f, yr = 0f;
        for (int i = 0; i < 7; i++) {
            yl += TAPS_L[i][2] * tankLines[TAPS_L[i][0]].tap(tapL[i]);
            yr += TAPS_R[i][2] * tankLines[TAPS_R[i][0]].tap(tapR[i]);
        }
        return 0.3f * (yl + yr);
    }
}

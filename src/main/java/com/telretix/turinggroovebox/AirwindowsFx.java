/*
 * Holds the sample-by-sample state for four audio effects, each called once per sample with an
 * amount from 0 to 1. mackity drives a DC-blocked signal through two lowpass biquads with a soft
 * clip between them. tape alternates between two filter-state sets on successive calls. Both
 * galactic overloads run a 12-line delay network and share the same buffers, indices and
 * smoothers, so calling both on one instance interleaves their state. purestWarm is stateless.
 * Filter design and the drift LFO assume a fixed 48 kHz rate.
 */
package com.telretix.turinggroovebox;

/** Small Java ports of Airwindows effects. */
final class AirwindowsFx {
    private static final double SR = 48000.0;
    private final double[] lowpassCoeffsA = new double[7];
    private final double[] lowpassCoeffsB = new double[7];
    /**
     * Two-sample input and output histories for biquad: the A set belongs to lowpassCoeffsA and
     * the B set to lowpassCoeffsB.
     */
    private double prevInputA1, prevInputA2, prevInputB1, prevInputB2;
    private double prevOutputA1, prevOutputA2, prevOutputB1, prevOutputB2;
    private double dcOffsetA, dcOffsetB;
    private double tapeBumpA, tapeBumpB, tapeMidA, tapeMidB;
    private boolean tapeFlip;
    /**
     * Three groups of four lines: ids 0-3 take the input, 4-7 the second stage and 8-11 the last;
     * each line keeps its own write index.
     */
    private final float[][] delayLines = new float[][]{
        new float[3748], new float[2007], new float[946], new float[365],
        new float[5281], new float[3200], new float[1271], new float[508],
        new float[8370], new float[4645], new float[2501], new float[1761]};
    private final int[] delayIndices = new int[12];
    private final float[] feedbackState = new float[4];
    private final float[] delayOutputs = new float[4];
    private float galIn, galAir, galOut;
    private float galSizeSmooth = 0.78f;
    private double driftPhase;

    AirwindowsFx() {
        setupLowpass(lowpassCoeffsA, 19160.0, 0.431684981684982);
        setupLowpass(lowpassCoeffsB, 19160.0, 1.1582298);
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Computes bilinear-transform lowpass coefficients with k = tan(pi*f/SR); slots 0-2 weight the
     * inputs and slots 3-4 are the feedback terms that biquad subtracts.
     */
    private static void setupLowpass(double[] coeff, double frequencyHz, double q) {
        double k = Math.tan(Math.PI * frequencyHz / SR);
        double norm = 1.0 / (1.0 + k / q + k * k);
        double a0 = k * k * norm;
        coeff[0] = a0; coeff[1] = a0 * 2.0; coeff[2] = a0;
        coeff[3] = 2.0 * (k * k - 1.0) * norm; coeff[4] = (1.0 - k / q + k * k) * norm;
    }

    /**
     * The flag chooses which history set is read and shifted, so each coefficient array must
     * always be called with the same flag or the two filters corrupt each other's state.
     */
    private double biquad(double x, double[] c, boolean first) {
        double y;
        if (first) {
            y = c[0] * x + c[1] * prevInputA1 + c[2] * prevInputA2
                - c[3] * prevOutputA1 - c[4] * prevOutputA2;
            prevInputA2 = prevInputA1; prevInputA1 = x;
            prevOutputA2 = prevOutputA1; prevOutputA1 = y;
        } else {
            y = c[0] * x + c[1] * prevInputB1 + c[2] * prevInputB2
                - c[3] * prevOutputB1 - c[4] * prevOutputB2;
            prevInputB2 = prevInputB1; prevInputB1 = x;
            prevOutputB2 = prevOutputB1; prevOutputB1 = y;
        }
        return y;
    }

    float mackity(float input, float amount) {
        float mix = clamp(amount);
        if (mix < 0.001f) return input;
        double dry = input;
        // One-pole tracker of the running mean, subtracted next so the heavy gain stage does not
        // amplify DC.
        dcOffsetA = (dcOffsetA * 0.99829032844375) + 0.00170967155625 * dry;
        double centered = dry - dcOffsetA;
        // Gain is squared before filtering: at mix 1 the input gets 36x and the output is divided
        // by 8.1; at mix 0.5 it is 12.25x over 4.725.
        double gain = 1.0 + mix * 5.0;
        double wet = biquad(centered * (gain * gain), lowpassCoeffsA, true);
        wet = Math.max(-1.0, Math.min(1.0, wet));
        wet -= 0.1768 * Math.pow(wet, 5.0);
        wet = biquad(wet, lowpassCoeffsB, false);
        // A second, slower DC tracker removes offset produced by the asymmetric filtering after
        // clipping.
        dcOffsetB = (dcOffsetB * 0.99973586305) + 0.00026413694999999994 * wet;
        return (float) (dry * (1.0 - mix) + ((wet - dcOffsetB) / Math.max(1.0, gain * 1.35)) * mix);
    }

    float tape(float input, float amount) {
        float mix = clamp(amount);
        if (mix < 0.001f) return input;
        double dry = input, mid, bump;
        // Each call updates only one of the two state sets and then flips, so at 48 kHz each set
        // is updated every other sample, while the drive below always sums both bump values.
        if (tapeFlip) {
            tapeMidA = tapeMidA * 0.6508750000000001 + dry * 0.34912499999999996;
            mid = tapeMidA; bump = tapeBumpA + dry * 0.05;
            tapeBumpA = Math.sin(bump - bump * bump * bump * 0.11024999999999999);
        } else {
            tapeMidB = tapeMidB * 0.6508750000000001 + dry * 0.34912499999999996;
            mid = tapeMidB; bump = tapeBumpB + dry * 0.05;
            tapeBumpB = Math.sin(bump - bump * bump * bump * 0.11024999999999999);
        }
        tapeFlip = !tapeFlip;
        // The difference from the smoothed signal is shaped as 1 - cos, limited to a quarter turn
        // and given mid's sign; mid = 1 gives tilt 1.
        mid = dry - mid; double tilt = Math.copySign(1.0 - Math.cos(Math.min(Math.PI * 0.5, Math.abs(mid) * Math.PI * 0.5)), mid);
        double drive = (dry - tilt * (0.28 * mix + 0.12) + (tapeBumpA + tapeBumpB) * (0.1 * mix + 0.025)) * (0.45 * mix + 1.0);
        drive = Math.max(-1.0, Math.min(1.0, drive));
        // Skipping the divide when tape is 0 avoids 0/0 on silent input; drive 1 gives tape 1 and
        // sin(pi/2)/1 = 1, so the wet output is 0.72*mix.
        double tape = Math.pow(Math.abs(drive), 0.25);
        if (tape > 0.0) drive = Math.sin(drive * tape * Math.PI * 0.5) / tape;
        return (float) (dry * (1.0 - mix) + drive * 0.72 * mix);
    }

    /**
     * Returns the sample written line.length calls ago, then stores the new one and advances the
     * index with wrap.
     */
    private float readWrite(int id, float value) {
        float[] line = delayLines[id]; int i = delayIndices[id]; float out = line[i]; line[i] = value;
        delayIndices[id] = ++i >= line.length ? 0 : i; return out;
    }

    private float readWriteSized(int id, float value, float size01) {
        float[] line = delayLines[id]; int n = line.length;
        // Reads between 0.35 and 1.0 of the line length behind the write index; for n = 3748 at
        // size 0 the tap sits 1311.8 samples back and is linearly interpolated.
        float delta = clamp(size01) * 0.65f + 0.35f;
        float pos = delayIndices[id] - delta * n; while (pos < 0) pos += n; while (pos >= n) pos -= n;
        int i0 = (int) pos; int i1 = i0 + 1 >= n ? 0 : i0 + 1; float frac = pos - i0;
        float out = line[i0] + frac * (line[i1] - line[i0]);
        line[delayIndices[id]] = value; delayIndices[id] = delayIndices[id] + 1 >= n ? 0 : delayIndices[id] + 1;
        return out;
    }

    /**
     * Mixes four values with an orthogonal matrix that keeps total energy: input (1,0,0,0) becomes
     * (0.5,-0.5,-0.5,-0.5).
     */
    private static void householder(float[] v) {
        float a = v[0], b = v[1], c = v[2], d = v[3];
        v[0] = (a - b - c - d) * 0.5f; v[1] = (b - a - c - d) * 0.5f;
        v[2] = (c - a - b - d) * 0.5f; v[3] = (d - a - b - c) * 0.5f;
    }

    float galactic(float input, float amount) {
        float mix = clamp(amount);
        // Two one-pole smoothers: source is the slow average plus 0.48 of the input minus a faster
        // average.
        galIn += (input - galIn) * 0.07f; galAir += (input - galAir) * 0.3f;
        float source = galIn + (input - galAir) * 0.48f;
        // mix lengthens the tail: at 0 decay is 0.1 and feedback 0.66, at 1 decay is 0.025 and
        // feedback 0.945.
        float decay = 0.075f * (1f - mix) + 0.025f, feedGain = 0.66f + 0.285f * mix;
        driftPhase += (0.018 + 0.025 * mix) * Math.PI * 2.0 / SR; if (driftPhase > Math.PI * 2.0) driftPhase -= Math.PI * 2.0;
        float drift = (float) Math.sin(driftPhase) * 0.012f;
        for (int i = 0; i < 4; i++) delayOutputs[i] = readWrite(i, source * 0.21f + feedbackState[(i + 1) & 3] * feedGain);
        householder(delayOutputs); for (int i = 0; i < 4; i++) delayOutputs[i] = readWrite(i + 4, delayOutputs[i]);
        householder(delayOutputs); for (int i = 0; i < 4; i++) delayOutputs[i] = readWrite(i + 8, delayOutputs[i]);
        householder(delayOutputs); for (int i = 0; i < 4; i++) feedbackState[i] = delayOutputs[i] * (1f - decay) + feedbackState[i] * decay;
        float wet = (delayOutputs[0] + delayOutputs[1] + delayOutputs[2] + delayOutputs[3]) * 0.27f;
        // Only the wet signal is returned, with no dry blend and no early exit at mix 0; the LFO
        // shifts the output smoothing coefficient between 0.328 and 0.352.
        galOut += (wet - galOut) * (0.34f + drift);
        return galOut;
    }
    float galactic(float input, float amount, float size01) {
        float mix = clamp(amount);
        float size = clamp(size01);
        galSizeSmooth += (size - galSizeSmooth) * 0.00045f;   // very slow one-pole smoothing avoids zipper jumps when SIZE changes
        galIn += (input - galIn) * 0.07f; galAir += (input - galAir) * 0.3f;
        float source = galIn + (input - galAir) * 0.48f;
        float decay = 0.075f * (1f - mix) + 0.025f, feedGain = 0.66f + 0.285f * mix;
        driftPhase += (0.018 + 0.025 * mix) * Math.PI * 2.0 / SR; if (driftPhase > Math.PI * 2.0) driftPhase -= Math.PI * 2.0;
        float drift = (float) Math.sin(driftPhase) * 0.012f;
        for (int i = 0; i < 4; i++) delayOutputs[i] = readWriteSized(i, source * 0.21f + feedbackState[(i + 1) & 3] * feedGain, galSizeSmooth);
        householder(delayOutputs); for (int i = 0; i < 4; i++) delayOutputs[i] = readWriteSized(i + 4, delayOutputs[i], galSizeSmooth);
        householder(delayOutputs); for (int i = 0; i < 4; i++) delayOutputs[i] = readWriteSized(i + 8, delayOutputs[i], galSizeSmooth);
        householder(delayOutputs); for (int i = 0; i < 4; i++) feedbackState[i] = delayOutputs[i] * (1f - decay) + feedbackState[i] * decay;
        float wet = (delayOutputs[0] + delayOutputs[1] + delayOutputs[2] + delayOutputs[3]) * 0.27f;
        galOut += (wet - galOut) * (0.34f + drift);
        return galOut;
    }
    float purestWarm(float input, float amount) {
        float mix = clamp(amount); if (mix <= 0.0001f) return input;
        // Positive samples are bent through a sine and scaled back down; negative samples pass
        // through unchanged.
        double x = input, over = 1.57079634, warmed = x > 0 ? Math.sin(x * over) / over : x;
        return (float) (x + (warmed - x) * mix);
    }
}

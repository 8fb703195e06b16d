/*
 * Holds per-sample reverb state and processing for a main path and a separate chord path, each a
 * chain of four allpass stages over circular buffers. Every buffer, index and smoothed gain is a
 * field, so each call continues from where the previous one left off and the methods must be
 * called once per sample. readReverbTap reads delayed, interpolated samples from a buffer.
 * updateReverbMakeup and updateReverbTailLift return slowly moving gains derived from running
 * signal levels.
 */
package com.telretix.turinggroovebox;

public class GrooveEngine implements Runnable {

    private static final int RVB_AP1_SAMPLES = 241;
    private static final int RVB_AP2_SAMPLES = 347;
    private static final int RVB_AP3_SAMPLES = 503;
    private static final int RVB_AP4_SAMPLES = 719;

    /**
     * The chord diffuser uses the same delay lengths as the main one, with its own buffers, so the
     * two paths never share state.
     */
    private static final int RVB_CH_AP1_SAMPLES = RVB_AP1_SAMPLES;
    private static final int RVB_CH_AP2_SAMPLES = RVB_AP2_SAMPLES;
    private static final int RVB_CH_AP3_SAMPLES = RVB_AP3_SAMPLES;
    private static final int RVB_CH_AP4_SAMPLES = RVB_AP4_SAMPLES;

    private final float[] rvbAp1 = new float[RVB_AP1_SAMPLES];
    private final float[] rvbAp2 = new float[RVB_AP2_SAMPLES];
    private final float[] rvbAp3 = new float[RVB_AP3_SAMPLES];
    private final float[] rvbAp4 = new float[RVB_AP4_SAMPLES];

    /**
     * Write and read positions into the rvbAp buffers; each wraps to 0 at its buffer's length.
     */
    private int rvbAp1i = 0, rvbAp2i = 0, rvbAp3i = 0, rvbAp4i = 0;

    private float rvbDryPower = 0f;
    private float rvbWetPower = 0f;
    private float rvbMakeup   = 1f;
    private float rvbFastEnv  = 0f;
    private float rvbSlowEnv  = 0f;
    private float rvbTailGain = 1f;

    private final float[] chAp1 = new float[RVB_CH_AP1_SAMPLES];
    private final float[] chAp2 = new float[RVB_CH_AP2_SAMPLES];
    private final float[] chAp3 = new float[RVB_CH_AP3_SAMPLES];
    private final float[] chAp4 = new float[RVB_CH_AP4_SAMPLES];

    /**
     * Room amount that scales the tail lift.
     */
    private float smRvb = 0.05f;

    private int chAp1i = 0, chAp2i = 0, chAp3i = 0, chAp4i = 0;

    /**
     * Each stage reads the value stored one buffer length ago, outputs it minus a times the input,
     * and stores the input plus a times that output. The stage outputs feed each other in series.
     */
    private float diffuseReverb(float x) {
        float a = 0.72f;
        float v = rvbAp1[rvbAp1i] - a * x;
        rvbAp1[rvbAp1i] = x + a * v;
        if (++rvbAp1i >= rvbAp1.length) rvbAp1i = 0;

        a = 0.70f;
        x = v;
        v = rvbAp2[rvbAp2i] - a * x;
        rvbAp2[rvbAp2i] = x + a * v;
        if (++rvbAp2i >= rvbAp2.length) rvbAp2i = 0;

        a = 0.68f;
        x = v;
        v = rvbAp3[rvbAp3i] - a * x;
        rvbAp3[rvbAp3i] = x + a * v;
        if (++rvbAp3i >= rvbAp3.length) rvbAp3i = 0;

        a = 0.66f;
        x = v;
        v = rvbAp4[rvbAp4i] - a * x;
        rvbAp4[rvbAp4i] = x + a * v;
        if (++rvbAp4i >= rvbAp4.length) rvbAp4i = 0;
        return v;
    }

    // Reads a linearly interpolated sample behind the write index; fraction is limited to [0.72, 1].
    private float readReverbTap(float[] buf, int writeIdx, float fraction) {
        float f = Math.max(0.72f, Math.min(1.0f, fraction));
        // For example, with a buffer of 241, f of 0.72 and a writeIdx of 10, the offset is 173.8,
        // so pos is -163.8 and wraps to 77.2. That blends buf[77] and buf[78] with a weight of
        // 0.2.
        float pos = (writeIdx - ((buf.length - 1) * f + 1.0f));
        while (pos < 0f) pos += buf.length;
        while (pos >= buf.length) pos -= buf.length;
        int i0 = (int) pos;
        int i1 = i0 + 1;
        if (i1 >= buf.length) i1 = 0;
        float frac = pos - i0;
        float s0 = buf[i0];
        return s0 + (buf[i1] - s0) * frac;
    }

    private float updateReverbMakeup(float dry, float wet) {

        float alpha = 0.00009469697f;

        rvbDryPower += alpha * (dry * dry - rvbDryPower);
        rvbWetPower += alpha * (wet * wet - rvbWetPower);

        // The target only moves once both averages exceed small floors; otherwise the last makeup
        // value is kept.
        if (rvbDryPower > 0.00001f && rvbWetPower > 0.0000001f) {

            // A dry power of 0.04 and a wet power of 0.01 give a target of 2. The target is
            // clamped to [0.6, 3.3] before being approached slowly.
            float targetMakeup = (float) Math.sqrt((rvbDryPower + 1.0e-8f) / (rvbWetPower + 1.0e-8f));
            targetMakeup = Math.max(0.6f, Math.min(3.3f, targetMakeup));
            rvbMakeup += 0.0003f * (targetMakeup - rvbMakeup);
        }
        return rvbMakeup;
    }

    private float updateReverbTailLift(float wet) {

        float absWet = Math.abs(wet);

        float fastAtkCoeff = 0.015f;
        float fastRelCoeff = 0.00038f;
        float slowAtkCoeff = 0.0022f;
        float slowRelCoeff = 0.00003f;

        float fastCoeff = absWet > rvbFastEnv ? fastAtkCoeff : fastRelCoeff;
        float slowCoeff = absWet > rvbSlowEnv ? slowAtkCoeff : slowRelCoeff;

        rvbFastEnv += fastCoeff * (absWet - rvbFastEnv);
        rvbSlowEnv  += slowCoeff * (absWet - rvbSlowEnv);


        // Droop is positive when the fast envelope has fallen below the slow one, as happens while
        // a tail decays.
        float droop = rvbSlowEnv > 0.00035f ? (rvbSlowEnv - rvbFastEnv) / (rvbSlowEnv + 0.00035f) : 0f;
        droop = clamp01(droop);

        float roomAmount = clamp01(smRvb);

        // With droop and room both in [0, 1], the target ranges from 1 up to 1.35.
        float tailGainTarget = (float) Math.pow(droop, 0.62f) * (0.35f + 0.65f * roomAmount) * 0.35f + 1.0f;


        // The gain rises faster than it falls.
        float tailSmoothCoeff = tailGainTarget > rvbTailGain ? 0.00062f : 0.000075f;
        rvbTailGain += tailSmoothCoeff * (tailGainTarget - rvbTailGain);
        return rvbTailGain;
    }

    /**
     * Has the same structure and coefficients as diffuseReverb but runs on the chAp buffers and
     * indices.
     */
    private float diffuseChordReverb(float x) {
        float a = 0.72f;
        float v = chAp1[chAp1i] - a * x;
        chAp1[chAp1i] = x + a * v;
        if (++chAp1i >= chAp1.length) chAp1i = 0;

        a = 0.70f;
        x = v;
        v = chAp2[chAp2i] - a * x;
        chAp2[chAp2i] = x + a * v;
        if (++chAp2i >= chAp2.length) chAp2i = 0;

        a = 0.68f;
        x = v;
        v = chAp3[chAp3i] - a * x;
        chAp3[chAp3i] = x + a * v;
        if (++chAp3i >= chAp3.length) chAp3i = 0;

        a = 0.66f;
        x = v;
        v = chAp4[chAp4i] - a * x;
        chAp4[chAp4i] = x + a * v;
        if (++chAp4i >= chAp4.length) chAp4i = 0;

        return v;
    }

}

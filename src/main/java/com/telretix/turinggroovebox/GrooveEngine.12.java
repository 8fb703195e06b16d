/*
 * Generates per-voice modulation from four LFOs and from per-track Turing CV values. The phase
 * steps assume 48000 update calls per second. Each LFO runs free, follows a transport beat count
 * when synced, or plays as a one-shot envelope when it has an envelope source. triggerLfoEnvelopes
 * starts envelopes from gates, and the updateLfo methods then shape and smooth each LFO value. The
 * helpers for pitch, decay, volume, pan and filter read those values by mod index. A mod index
 * also receives Turing CV, but only when that track's destination equals it and the transport is
 * running.
 */
package com.telretix.turinggroovebox;

import java.util.Random;

public class GrooveEngine implements Runnable {

    // Constants ----------------------------------------------------------------

    private static final double[] LFO_SYNC_BEATS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0};
    /**
     * Cycle lengths in seconds for free-running LFOs and free envelopes, indexed by the rate
     * setting; for example rate 2 gives a one-second cycle.
     */
    private static final double[] LFO_FREE_SECONDS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0};

    public volatile boolean transportRunning = false;
    public volatile boolean droneMode = false;
    public volatile float bpm = 134.0f;
    public final int[] length = {16, 16, 16, 8, 16};
    /**
     * Latest Turing value per track. Bits 8..15 are read as a CV byte, and bit 0 must be set for a
     * voice gate to trigger an LFO envelope.
     */
    private final int[] lastTuringValue = new int[5];
    /**
     * Per-track Turing CV destination: -1 means none, and other values are compared with the mod
     * index passed to turingCvModValue.
     */
    public final int[] turingCvDestination = {-1, -1, -1, -1, -1};
    public final boolean[] turingMorphCv = {false, false, false, false, false};
    private final Random random = new Random();

    public volatile boolean lfoOn = false;
    public volatile int lfoWave = 0;     // 0 SINE, 1 TRI, 2 SAW, 3 SQUARE, 4 RAND
    public volatile int lfoRate = 2;
    public volatile boolean lfoSync = false;
    /**
     * Envelope source: -1 runs the LFO freely, 0..4 follow that voice gate, and 5 follows the A/B
     * gate.
     */
    public volatile int lfoEnvSource = -1;
    private double lfoPhase = 0.0;
    private double lfoFreePhase = 0.0;
    /**
     * Beat position that syncedLfoPhase divides by the cycle length, so synced phase is derived
     * from position rather than accumulated.
     */
    private double lfoTransportBeats = 0.0;
    private float lfoValue = 0.0f;
    private float lfoRandomFrom = 0.0f;
    private float lfoRandomTo = 0.0f;
    /**
     * Counts detected phase wraps starting from -1; it advances only on the path where the LFO is
     * not silenced by a stopped sync.
     */
    private int lfoLastCycle = -1;

    public volatile boolean lfo2On = false;
    public volatile int lfo2Wave = 0;
    public volatile int lfo2Rate = 4;
    public volatile boolean lfo2Sync = false;
    public volatile int lfo2EnvSource = -1;
    private double lfo2Phase = 0.0;
    private double lfo2FreePhase = 0.0;
    private float lfo2Value = 0.0f;
    private float lfo2RandomFrom = 0.0f;
    private float lfo2RandomTo = 0.0f;
    private int lfo2LastCycle = -1;

    public volatile boolean lfo3On = false;
    public volatile int lfo3Wave = 0;
    public volatile int lfo3Rate = 5;
    public volatile boolean lfo3Sync = false;
    public volatile int lfo3EnvSource = -1;
    private double lfo3Phase = 0.0;
    private double lfo3FreePhase = 0.0;
    private float lfo3Value = 0.0f;
    private float lfo3RandomFrom = 0.0f;
    private float lfo3RandomTo = 0.0f;
    private int lfo3LastCycle = -1;

    public volatile boolean lfo4On = false;
    public volatile int lfo4Wave = 0;
    public volatile int lfo4Rate = 3;
    public volatile boolean lfo4Sync = false;
    public volatile int lfo4EnvSource = -1;
    private double lfo4Phase = 0.0;
    private double lfo4FreePhase = 0.0;
    private float lfo4Value = 0.0f;
    private float lfo4RandomFrom = 0.0f;
    private float lfo4RandomTo = 0.0f;
    private int lfo4LastCycle = -1;
    /**
     * Envelope phases start at 1.0, the finished state, so nothing plays until a trigger resets
     * the phase to 0.
     */
    private final double[] lfoEnvPhase = {1.0, 1.0, 1.0, 1.0};
    private final boolean[] lfoEnvActive = {false, false, false, false};
    /**
     * Random envelope peak per LFO, used only by envelope wave 4.
     */
    private final float[] lfoEnvPeak = {1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Maps the track's CV byte to a bipolar value. For example, 255 gives +1, 0 gives -1 and 128
     * gives about +0.004. It returns 0 when the transport is stopped or the track is not routed to
     * this mod.
     */
    private float turingCvModValue(int voice, int mod) {
        int track = turingTrackForVoice(voice);
        if (!transportRunning || track < 0 || track >= turingCvDestination.length || turingCvDestination[track] != mod) return 0.0f;
        float cv = ((lastTuringValue[track] >>> 8) & 255) / 255f;
        return Math.max(-1f, Math.min(1f, (cv - 0.5f) * 2f));
    }

    /**
     * Sums LFO and Turing CV modulation and clamps the result to ±1, so two full-scale sources
     * saturate instead of doubling.
     */
    private float performanceModValue(int voice, int mod) {
        return Math.max(-1f, Math.min(1f, lfoModValue(voice, mod) + turingCvModValue(voice, mod)));
    }

    /**
     * Steps a track through none, then each allowed destination in order, then back to none. Track
     * 0 goes -1→1→2→3→5→-1 and never offers 4. A current value missing from the list resets to -1.
     * Destination 4 also sets the track's morph flag.
     */
    public synchronized void cycleTuringCvDestination(int track) {
        if (track < 0 || track >= turingCvDestination.length) return;
        int[][] choices = {
                {1, 2, 3, 5},
                {1, 2, 3, 4, 5},
                {1, 2, 3, 4, 5},
                {1, 2, 3, 4, 5},
                {1, 2, 3, 4, 5}
        };
        int current = turingCvDestination[track];
        int[] allowed = choices[track];
        if (current < 0) {
            turingCvDestination[track] = allowed[0];
        } else {
            int pos = -1;
            for (int i = 0; i < allowed.length; i++) if (allowed[i] == current) { pos = i; break; }
            turingCvDestination[track] = (pos < 0 || pos == allowed.length - 1) ? -1 : allowed[pos + 1];
        }
        turingMorphCv[track] = turingCvDestination[track] == 4;
    }

    private float pitchLfoFactor(int voice) {
        // A full-scale mod of ±1 gives ±12 semitones, so the factor ranges 0.5..2. For example,
        // +0.5 gives 6 semitones and a factor of about 1.414.
        float semis = performanceModValue(voice, 0) * 12f;
        return (float) Math.pow(2.0, semis / 12.0);
    }

    private float decayLfoValue(int voice) {
        return performanceModValue(voice, 1);
    }

    private float volumeLfoGain(int voice) {
        // The gain is 1 plus 0.75 times the mod, so -1 gives 0.25 and +1 gives the 1.75 ceiling.
        return Math.max(0.02f, Math.min(1.75f, 1f + performanceModValue(voice, 5) * 0.75f));
    }

    private float panLfoValue(int voice) {
        // Pan and filter use LFO modulation only; Turing CV is not added here.
        return Math.max(-1f, Math.min(1f, lfoModValue(voice, 6)));
    }

    private float mixerFilterLfoPosition(float baseCutoff, int voice) {
        // The LFO shifts the cutoff position by up to ±0.48 before clamp01.
        return clamp01(baseCutoff + lfoModValue(voice, 7) * 0.48f);
    }

    private double advanceFreeLfoPhase(double phase, int rateIndex) {
        int idx = Math.max(0, Math.min(LFO_FREE_SECONDS.length - 1, rateIndex));
        double seconds = LFO_FREE_SECONDS[idx];
        // One step is 1/(seconds·48000). At rate 2 the step is 1/48000, so 48000 calls complete
        // one cycle.
        double next = phase + 1.0 / (seconds * 48000.0);
        return next - Math.floor(next);
    }

    private double syncedLfoPhase(int rateIndex) {
        int idx = Math.max(0, Math.min(LFO_SYNC_BEATS.length - 1, rateIndex));
        double beatLen = LFO_SYNC_BEATS[idx];
        // With the transport stopped and drone mode off, synced phase holds at 0.
        if (!transportRunning && !droneMode) return 0.0;
        // For example, a 1-beat cycle at 3.25 beats gives phase 0.25. A 0.25-beat cycle at 3.25
        // beats gives 13 whole cycles and phase 0.
        double cycles = lfoTransportBeats / beatLen;
        return cycles - Math.floor(cycles);
    }

    /**
     * Any index other than 0..2 falls through to LFO 4. The same holds for each of the per-LFO
     * accessors below.
     */
    private int lfoEnvSourceAt(int lfo) {
        if (lfo == 0) return lfoEnvSource;
        if (lfo == 1) return lfo2EnvSource;
        if (lfo == 2) return lfo3EnvSource;
        return lfo4EnvSource;
    }

    private boolean lfoOnAt(int lfo) {
        if (lfo == 0) return lfoOn;
        if (lfo == 1) return lfo2On;
        if (lfo == 2) return lfo3On;
        return lfo4On;
    }

    private int lfoWaveAt(int lfo) {
        if (lfo == 0) return lfoWave;
        if (lfo == 1) return lfo2Wave;
        if (lfo == 2) return lfo3Wave;
        return lfo4Wave;
    }

    private int lfoRateAt(int lfo) {
        if (lfo == 0) return lfoRate;
        if (lfo == 1) return lfo2Rate;
        if (lfo == 2) return lfo3Rate;
        return lfo4Rate;
    }

    private boolean lfoSyncAt(int lfo) {
        if (lfo == 0) return lfoSync;
        if (lfo == 1) return lfo2Sync;
        if (lfo == 2) return lfo3Sync;
        return lfo4Sync;
    }

    private float lfoRuntimeValueAt(int lfo) {
        if (lfo == 0) return lfoValue;
        if (lfo == 1) return lfo2Value;
        if (lfo == 2) return lfo3Value;
        return lfo4Value;
    }

    private void setLfoRuntimeValue(int lfo, float value) {
        if (lfo == 0) lfoValue = value;
        else if (lfo == 1) lfo2Value = value;
        else if (lfo == 2) lfo3Value = value;
        else lfo4Value = value;
    }

    /**
     * Clears envelope state, both phases and the output of one LFO, under the engine lock. Indexes
     * outside 0..3 are ignored. The random endpoints and cycle counter are left unchanged.
     */
    public synchronized void resetLfoEnvelope(int lfo) {
        if (lfo < 0 || lfo > 3) return;
        lfoEnvPhase[lfo] = 1.0;
        lfoEnvActive[lfo] = false;
        lfoEnvPeak[lfo] = 1.0f;
        if (lfo == 0) { lfoPhase = 0.0; lfoFreePhase = 0.0; }
        else if (lfo == 1) { lfo2Phase = 0.0; lfo2FreePhase = 0.0; }
        else if (lfo == 2) { lfo3Phase = 0.0; lfo3FreePhase = 0.0; }
        else { lfo4Phase = 0.0; lfo4FreePhase = 0.0; }
        setLfoRuntimeValue(lfo, 0.0f);
    }

    private void triggerLfoEnvelopes(boolean[] voiceGate, boolean abGate) {
        for (int lfo = 0; lfo < 4; lfo++) {
            int src = lfoEnvSourceAt(lfo);
            // Source 5 follows abGate. Sources 0..4 need both that voice's gate and bit 0 of that
            // track's Turing value. Any other source never triggers.
            boolean trigger = src == 5 ? abGate
                    : src >= 0 && src < 5 && voiceGate[src] && (lastTuringValue[src] & 1) != 0;
            if (trigger) {
                // A trigger restarts the envelope from 0 even when one is already running.
                lfoEnvPhase[lfo] = 0.0;
                lfoEnvActive[lfo] = true;
                // The peak falls in 0.45..1.0.
                lfoEnvPeak[lfo] = 0.45f + random.nextFloat() * 0.55f;
            }
        }
    }

    private double lfoEnvelopeSeconds(int rateIndex, boolean sync) {
        int idx = Math.max(0, Math.min(LFO_FREE_SECONDS.length - 1, rateIndex));
        if (sync) {
            // BPM is floored at 40. For example, 120 BPM at rate 2 gives 0.5 s × 1 beat = 0.5 s.
            // The result never drops below 0.02 s.
            float safeBpm = Math.max(40f, bpm);
            double beatSeconds = 60.0 / safeBpm;
            return Math.max(0.02, beatSeconds * LFO_SYNC_BEATS[idx]);
        }
        return Math.max(0.02, LFO_FREE_SECONDS[idx]);
    }

    /**
     * Envelope shapes are unipolar 0..1. Wave 1 rises and falls as a triangle, and wave 2 ramps
     * down. Wave 3 holds at 1 until 0.82, then falls linearly, so t=0.91 gives 0.5. Wave 4 is a
     * half-sine scaled by the random peak, and the default is a plain half-sine.
     */
    private float lfoEnvelopeShape(int wave, double p, int lfo) {
        double t = Math.max(0.0, Math.min(1.0, p));
        if (wave == 1) return (float) (1.0 - Math.abs(t * 2.0 - 1.0));
        if (wave == 2) return (float) (1.0 - t);
        if (wave == 3) return t < 0.82 ? 1f : (float) Math.max(0.0, (1.0 - t) / 0.18);
        if (wave == 4) return (float) (Math.sin(t * Math.PI) * lfoEnvPeak[lfo]);
        return (float) Math.sin(t * Math.PI);
    }

    /**
     * Returns false only when the LFO has no envelope source, which lets the caller run the free
     * or synced path. Otherwise it owns the LFO's value for this step.
     */
    private boolean updateLfoEnvelopeMode(int lfo) {
        if (lfoEnvSourceAt(lfo) < 0) return false;
        float cur = lfoRuntimeValueAt(lfo);
        if (!lfoOnAt(lfo)) {
            lfoEnvActive[lfo] = false;
            // A disabled envelope LFO glides to 0 and cancels any running envelope.
            cur += (0f - cur) * 0.0055f;
            setLfoRuntimeValue(lfo, cur);
            return true;
        }

        float target = 0f;
        if (lfoEnvActive[lfo]) {
            double t = lfoEnvPhase[lfo];
            // The target comes from the phase before this step's increment. Once the phase reaches
            // 1, the envelope stops and the target stays 0.
            target = lfoEnvelopeShape(lfoWaveAt(lfo), t, lfo);
            lfoEnvPhase[lfo] += 1.0 / (lfoEnvelopeSeconds(lfoRateAt(lfo), lfoSyncAt(lfo)) * 48000.0);
            if (lfoEnvPhase[lfo] >= 1.0) {
                lfoEnvPhase[lfo] = 1.0;
                lfoEnvActive[lfo] = false;
            }
        }
        // One-pole smoothing with coefficient 0.0055 gives a time constant of about 182 steps,
        // roughly 3.8 ms at 48000 per second.
        cur += (target - cur) * 0.0055f;
        // Snaps tiny residues to exactly 0 once the envelope is idle.
        if (!lfoEnvActive[lfo] && Math.abs(cur) < 0.00002f) cur = 0f;
        setLfoRuntimeValue(lfo, cur);
        return true;
    }

    private void updateLfo2() {
        if (updateLfoEnvelopeMode(1)) return;
        double prevPhase = lfo2Phase;
        // The free phase advances even while synced, so turning sync off continues from a running
        // phase.
        lfo2FreePhase = advanceFreeLfoPhase(lfo2FreePhase, lfo2Rate);
        lfo2Phase = lfo2Sync ? syncedLfoPhase(lfo2Rate) : lfo2FreePhase;
        // A synced LFO with the transport stopped decays toward 0 and skips wrap handling.
        if (lfo2Sync && !transportRunning && !droneMode) {
            lfo2Value += (0f - lfo2Value) * 0.0025f;
            return;
        }
        // On each new cycle, the previous random target becomes the start point and a new target
        // is drawn in -1..1.
        if (lfoWrapped(prevPhase, lfo2Phase)) {
            lfo2LastCycle++;
            lfo2RandomFrom = lfo2RandomTo;
            lfo2RandomTo = random.nextFloat() * 2f - 1f;
        }
        // A disabled LFO still refreshes its random endpoints on wraps and fades out at the slower
        // rate of 0.0025.
        if (!lfo2On) {
            lfo2Value += (0f - lfo2Value) * 0.0025f;
            return;
        }
        float target;
        // The triangle gives -1 at phase 0, +1 at 0.5 and -1 again at 1. The saw rises from -1 to
        // 1, and the square is +1 for the first half of the cycle.
        if (lfo2Wave == 1) target = (float) (1.0 - Math.abs(lfo2Phase - 0.5) * 4.0);
        else if (lfo2Wave == 2) target = (float) (lfo2Phase * 2.0 - 1.0);
        else if (lfo2Wave == 3) target = lfo2Phase < 0.5 ? 1f : -1f;
        else if (lfo2Wave == 4) {
            // The smoothstep 3p²-2p³ eases from the old random value to the new one. For example,
            // p=0.5 gives s=0.5, the midpoint.
            float s = (float) (lfo2Phase * lfo2Phase * (3.0 - 2.0 * lfo2Phase));
            target = lfo2RandomFrom + (lfo2RandomTo - lfo2RandomFrom) * s;
        } else target = (float) Math.sin(lfo2Phase * Math.PI * 2.0);
        // The output glides toward the target with coefficient 0.0045, which also rounds the
        // square and saw edges.
        lfo2Value += (target - lfo2Value) * 0.0045f;
    }

    private void updateLfo3() {
        if (updateLfoEnvelopeMode(2)) return;
        double prevPhase = lfo3Phase;
        lfo3FreePhase = advanceFreeLfoPhase(lfo3FreePhase, lfo3Rate);
        lfo3Phase = lfo3Sync ? syncedLfoPhase(lfo3Rate) : lfo3FreePhase;
        if (lfo3Sync && !transportRunning && !droneMode) {
            lfo3Value += (0f - lfo3Value) * 0.0025f;
            return;
        }
        if (lfoWrapped(prevPhase, lfo3Phase)) {
            lfo3LastCycle++;
            lfo3RandomFrom = lfo3RandomTo;
            lfo3RandomTo = random.nextFloat() * 2f - 1f;
        }
        if (!lfo3On) {
            lfo3Value += (0f - lfo3Value) * 0.0025f;
            return;
        }
        float target;
        if (lfo3Wave == 1) target = (float) (1.0 - Math.abs(lfo3Phase - 0.5) * 4.0);
        else if (lfo3Wave == 2) target = (float) (lfo3Phase * 2.0 - 1.0);
        else if (lfo3Wave == 3) target = lfo3Phase < 0.5 ? 1f : -1f;
        else if (lfo3Wave == 4) {
            // Same smoothstep glide as in LFO 2.
            float s = (float) (lfo3Phase * lfo3Phase * (3.0 - 2.0 * lfo3Phase));
            target = lfo3RandomFrom + (lfo3RandomTo - lfo3RandomFrom) * s;
        } else target = (float) Math.sin(lfo3Phase * Math.PI * 2.0);
        lfo3Value += (target - lfo3Value) * 0.0045f;
    }

    private void updateLfo4() {
        if (updateLfoEnvelopeMode(3)) return;
        double prevPhase = lfo4Phase;
        lfo4FreePhase = advanceFreeLfoPhase(lfo4FreePhase, lfo4Rate);
        lfo4Phase = lfo4Sync ? syncedLfoPhase(lfo4Rate) : lfo4FreePhase;
        if (lfo4Sync && !transportRunning && !droneMode) {
            lfo4Value += (0f - lfo4Value) * 0.0025f;
            return;
        }
        if (lfoWrapped(prevPhase, lfo4Phase)) {
            lfo4LastCycle++;
            lfo4RandomFrom = lfo4RandomTo;
            lfo4RandomTo = random.nextFloat() * 2f - 1f;
        }
        if (!lfo4On) {
            lfo4Value += (0f - lfo4Value) * 0.0025f;
            return;
        }
        float target;
        if (lfo4Wave == 1) target = (float) (1.0 - Math.abs(lfo4Phase - 0.5) * 4.0);
        else if (lfo4Wave == 2) target = (float) (lfo4Phase * 2.0 - 1.0);
        else if (lfo4Wave == 3) target = lfo4Phase < 0.5 ? 1f : -1f;
        else if (lfo4Wave == 4) {
            // Same smoothstep glide as in LFO 2.
            float s = (float) (lfo4Phase * lfo4Phase * (3.0 - 2.0 * lfo4Phase));
            target = lfo4RandomFrom + (lfo4RandomTo - lfo4RandomFrom) * s;
        } else target = (float) Math.sin(lfo4Phase * Math.PI * 2.0);
        lfo4Value += (target - lfo4Value) * 0.0045f;
    }

    private void updateLfo() {
        // LFO 1 follows the same steps as LFOs 2..4 and differs only in how the random wave eases
        // between targets.
        if (updateLfoEnvelopeMode(0)) return;
        double prevPhase = lfoPhase;
        lfoFreePhase = advanceFreeLfoPhase(lfoFreePhase, lfoRate);
        lfoPhase = lfoSync ? syncedLfoPhase(lfoRate) : lfoFreePhase;
        if (lfoSync && !transportRunning && !droneMode) {
            lfoValue += (0f - lfoValue) * 0.0025f;
            return;
        }
        if (lfoWrapped(prevPhase, lfoPhase)) {
            lfoLastCycle++;
            lfoRandomFrom = lfoRandomTo;
            lfoRandomTo = random.nextFloat() * 2f - 1f;
        }
        if (!lfoOn) {
            lfoValue += (0f - lfoValue) * 0.0025f;
            return;
        }
        float target;
        if (lfoWave == 1) target = (float) (1.0 - Math.abs(lfoPhase - 0.5) * 4.0);
        else if (lfoWave == 2) target = (float) (lfoPhase * 2.0 - 1.0);
        else if (lfoWave == 3) target = lfoPhase < 0.5 ? 1f : -1f;
        else if (lfoWave == 4) {
            // A cosine ease gives s = 0 at p=0, 0.5 at p=0.5 and 1 at p=1, the same endpoints as
            // the smoothstep used by the other LFOs.
            float s = (float) (0.5 - Math.cos(lfoPhase * Math.PI) * 0.5);
            target = lfoRandomFrom + (lfoRandomTo - lfoRandomFrom) * s;
        } else target = (float) Math.sin(lfoPhase * Math.PI * 2.0);
        // Same 0.0045 glide as the other LFOs.
        lfoValue += (target - lfoValue) * 0.0045f;
    }

}

/*
 * Runs a sixteen-slice break sequencer and a separate looping sample player, and produces one
 * stereo frame per call to process. Clock calls (syncMasterPhase, syncMasterStep or onClockStep)
 * pick the current step's event, and trigger turns it into a play window, a rate and a roll count
 * in sampleMono. process reads the break voice through an envelope, the input VCA and a
 * state-variable filter stage, and publishes the result only as bfReturnMono. The out frame
 * carries the loop player through the level VCA and an optional Clouds stage, with slewed
 * crossfades. The UI writes volatile parameters; loaders and resets are synchronized, while
 * process and the clock methods change playback fields without locking.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

public final class BreakEngine {
    /**
     * Output sample rate. Every frame count, filter coefficient and playback rate here is computed
     * against it.
     */
    public static final int SR = 48000;

    /**
     * Upper bound on the rate the factory break is stored at. loadWav decimates faster sources to
     * it, so a 44.1 kHz file is kept at 16 kHz and plays at rate 16000/48000.
     */
    private static final int STORE_SR = 16000;
    /**
     * Number of sequencer steps, events and slices the break is cut into.
     */
    private static final int STEPS = 16;
    /**
     * Ramp length in output frames (1.5 ms at 48 kHz) for event attack and release and for
     * loop-edge fades.
     */
    private static final int FADE = 72;
    /**
     * Tempo assumed for the factory break when its playback speed is scaled to bpm.
     */
    private static final float FACTORY_SOURCE_BPM = 165f;

    // Length of the forward-to-reverse crossfade at the start of a reversed event.
    private static final int REVERSE_ANCHOR = 96;

    /**
     * enabled gates both clocking and audio. muted only silences the break voice, since
     * onClockStep still advances the sequence.
     */
    public volatile boolean enabled = true;
    public volatile boolean muted = true;
    public volatile float density = 0.55f;
    /**
     * On every fourth step an event is mutated with probability variation × 0.7.
     */
    public volatile float variation = 0.25f;
    /**
     * Active step count, clamped to 1..16 wherever it is read.
     */
    public volatile int length = 16;
    /**
     * Stops mutation of the event table; stepping continues.
     */
    public volatile boolean frozen = false;

    // Performance macro states. Pitch and reverse are kept off; RND drives roll and chop.
    public volatile boolean macroPitch = false;
    public volatile boolean macroRoll = false;
    public volatile boolean macroReverse = false;
    public volatile boolean macroChop = false;
    public volatile boolean macroRandom = false;
    /**
     * Fraction of the active steps that RND touches, rounded (see macroStepActive).
     */
    public volatile float macroAmount = 0.50f;

    public volatile float sliceLevel = 0.85f;
    /**
     * One-pole smoothed copy that process moves 0.0045 of the way to sliceLevel per frame.
     */
    private float sliceLevelSmoothed = 0.85f;

    // 0=1/2, 1=1/4, 2=1/8.
    public volatile int division = 1;

    /**
     * Control for the input VCA of the break path, shaped by doepferVca.
     */
    public volatile float preLevel = 0.45f;

    /**
     * Normalized 0..1 filter controls. The filter reads the smoothed copies below, not these
     * fields directly.
     */
    public volatile float cutoffA = 0.98f, resonanceA = 0.15f;
    private float cutoffASmoothed = 0.98f, resonanceASmoothed = 0.15f;
    /** false = two-pole low-pass output, true = high-pass output. */
    public volatile boolean highPassA = false;
    public volatile float cutoffB = 0.98f, resonanceB = 0.15f;
    public volatile boolean highPassB = false;
    public volatile boolean filterLink = false;
    /**
     * Drive amount for processBf22: input saturation, lower damping and output shaping. It is
     * smoothed into bfGrooveSmoothed.
     */
    public volatile float bfGroove = 0.18f;
    private float bfGrooveSmoothed = 0.18f;
    public volatile boolean bfBypass = false, cloudsBypass = false;
    /**
     * Dry/processed crossfade positions from 0 to 1, moved by slewBypass.
     */
    private float bfStageMix = 1f, cloudsStageMix = 0f;
    /**
     * Record whether a stage's internal state is live, so it is cleared or reset exactly once when
     * the stage fades out or starts.
     */
    private boolean bfRuntimeActive = true, cloudsRuntimeActive = false;

    public volatile float level = 0.55f;
    /**
     * process forces this back to zero every frame.
     */
    public volatile float reverbWet = 0f;

    /**
     * Clamped to 40..300 wherever it is used.
     */
    public volatile float bpm = 134f;
    /**
     * Ranges −1..1 and shifts both slice edges by up to one eighth of a slice.
     */
    public volatile float trim = 0f;
    public volatile float cloudsPosition = 0.50f;
    public volatile float cloudsDensity = 0.50f;
    public volatile float cloudsSize = 0.35f;
    public volatile float cloudsTexture = 0.50f;
    public volatile float cloudsPitch = 0.50f;       // 0.5 = no transposition, range -24..+24 semitones.
    public volatile float cloudsWet = 0.00f;
    public volatile float cloudsSpread = 0.25f;
    public volatile float cloudsFeedback = 0.00f;
    public volatile float cloudsReverb = 0.00f;
    public volatile boolean cloudsFreeze = false;
    /**
     * Reset whenever the Clouds stage starts or finishes a fade; released in close.
     */
    private final CloudsProcessor clouds = new CloudsProcessor();

    public volatile float bipolarPre = 0f;
    public volatile float cutoff = 0f;
    public volatile float resonance = 0.50f;
    public volatile float resonanceGain = 0f;
    public volatile float coupling = 0.20f;
    public volatile float bipolar = 0f;

    public volatile float inputDrive = 0f;

    public volatile boolean textureMode = false;
    public volatile boolean textureSync = false;
    public volatile boolean textureFreeze = false;
    public volatile float texturePosition = 0.50f;
    public volatile float textureSize = 0.28f;
    public volatile float textureDensity = 0.42f;
    public volatile float texturePitch = 0.50f;
    public volatile float textureSpray = 0.18f;
    public volatile float textureGrain = 0.50f;

    // ── Loop Sample VCA ──
    public volatile float samplePitch  = 0.50f;  // sample playback pitch / speed
    public volatile float sampleAttack  = 0.00f;
    public volatile float sampleRelease = 0.00f;
    public volatile float sampleStart   = 0.00f;  // normalized loop start 0..1
    public volatile float sampleEnd     = 1.00f;  // normalized loop end 0..1
    public volatile float sampleLevel   = 0.85f;  // sample VCA level
    public volatile String sampleName   = "NO SAMPLE";
    public volatile boolean importedSample = false;
    public volatile boolean samplePlaying = false;

    /**
     * Mono copy of the imported loop, clamped to ±1. playerStoredToOutput is its sample rate
     * divided by SR.
     */
    private volatile float[] playerMono = null;   // imported loop sample
    private volatile int playerFrames = 0;
    private volatile float playerStoredToOutput = 1f;
    private volatile boolean playerLoaded = false;
    /**
     * Per-bin absolute peaks of the loaded loop for display. The whole array is replaced, never
     * edited in place.
     */
    private volatile float[] waveformPeaks = new float[256];
    /**
     * Fractional read position in playerMono. loopAge counts frames since the loop last restarted
     * and drives the fade-in.
     */
    private double loopPos = 0;
    private int loopAge = 0;
    public volatile int inputSource = 0; // 0=OFF,1=KICK+TOM,2=HATS,3=BASS,4=SYNTH,5=CHORDS,6=ALL INCL KICK+TOM,7=ALL MINUS KICK+TOM
    /**
     * externalInput is summed into the break path before the input VCA; cloudExternalInput is
     * summed into the sample path before the level VCA.
     */
    public volatile float externalInput = 0f;
    public volatile float cloudExternalInput = 0f;
    /**
     * Latest mono output of the break path, read through getBfReturnMono.
     */
    private volatile float bfReturnMono = 0f;

    /**
     * Break source, mono and clamped to ±1, stored at storedToOutput × SR Hz.
     */
    private volatile float[] sampleMono;
    private volatile int sampleFrames = 0;
    /**
     * Stored rate divided by SR, which is the forward step per output frame at unity speed.
     */
    private volatile float storedToOutput = 0.5f;
    private volatile boolean sampleLoaded = false;
    /**
     * Tempo of the loaded break. For imported loops it selects division through
     * autoDivisionForImportedLoop.
     */
    private volatile float sliceSourceBpm = FACTORY_SOURCE_BPM;
    /**
     * Source duration; zero makes autoDivisionForImportedLoop do nothing.
     */
    private volatile float sliceDurationSeconds = 0f;
    private volatile String sliceName = "FACTORY BREAK";
    private volatile boolean importedSliceLoop = false;

    /**
     * One event per step, holding a slice index plus roll and chop values set at each trigger.
     */
    private final BreakEvent[] events = new BreakEvent[STEPS];
    /**
     * Random permutation of step indices. Its first in-range entries choose which steps RND
     * affects.
     */
    private final int[] macroOrder = new int[STEPS];
    /**
     * Per-step roll counts (1, 2 or 4) and chop fractions (1, 0.5 or 0.25). A step gets either a
     * roll or a chop, never both.
     */
    private final int[] macroRollPattern = new int[STEPS];
    private final float[] macroChopPattern = new float[STEPS];
    private int sequenceStep = 0;
    /**
     * Incremented on every trigger, so a reader can detect that a new event started.
     */
    public long eventSerial = 0L;
    /**
     * −1 while no event is sounding.
     */
    private volatile int currentSlice = -1;

    private boolean playing = false;
    /**
     * The voice plays [playStart, playEnd) of sampleMono. eventAge counts output frames since the
     * trigger, eventFrames is the event length, and nextRollFrame is the age of the next roll
     * restart.
     */
    private int playStart = 0, playEnd = 1, eventAge = 0, eventFrames = 1, rollCount = 1,
            rollSegmentFrames = 1, nextRollFrame = 1, lastMasterStep = Integer.MIN_VALUE;
    /**
     * Ensure each master step fires at most one start clock and one half-step clock.
     */
    private boolean phaseStartFired = false, phaseHalfFired = false, playReverse = false;
    /**
     * playPos is fractional, in stored frames; playRate is stored frames advanced per output
     * frame.
     */
    private double playPos = 0, playRate = 0.5;

    /**
     * Integrator states of the trapezoidal state-variable filter, indexed by channel. processBf22
     * uses entries 0 and 1.
     */
    private final double[] bfS1 = new double[4], bfS2 = new double[4];
    private float bfLpL = 0f, bfBpL = 0f, bfLpR = 0f, bfBpR = 0f;
    private float resL1 = 0f, resB1 = 0f, resL2 = 0f, resB2 = 0f;
    private double resonancePhase = 0.0;
    private double groove1L = 0.0, groove2L = 0.0, groove1R = 0.0, groove2R = 0.0;
    private final Random rnd = new Random();

    private float preLpL = 0f, preLpR = 0f, preHpInL = 0f, preHpInR = 0f, preHpOutL = 0f, preHpOutR = 0f;
    private float postLpL = 0f, postLpR = 0f, postHpInL = 0f, postHpInR = 0f, postHpOutL = 0f, postHpOutR = 0f;

    private final float[] reverbL = new float[4093], reverbR = new float[4093];
    private int reverbHead = 0;
    private final AirwindowsFx busAirFx = new AirwindowsFx();

    private float sampleReduceHoldL = 0f, sampleReduceHoldR = 0f;
    private int sampleReduceCounter = 0;
    private final float[] freqShiftHistL = new float[31], freqShiftHistR = new float[31];
    private int freqShiftPos = 0;
    private double freqShiftPhase = 0.0;

    /**
     * Events are allocated before generateNew writes into them. If the raw resource is missing,
     * sampleLoaded stays false and onClockStep returns at once.
     */
    public BreakEngine(Context ctx) {
        for (int i = 0; i < STEPS; i++) events[i] = new BreakEvent();
        loadWav(ctx);
        generateNew();
    }

    public float getBfReturnMono() { return bfReturnMono; }
    public boolean isSampleLoaded() { return sampleLoaded; }
    public float getSliceSourceBpm() { return sliceSourceBpm; }
    public String getSliceName() { return sliceName; }
    public boolean isImportedSliceLoop() { return importedSliceLoop; }

    /**
     * Both go through setSliceSourceBpm, so the result is clamped: 165 halves to 82.5, and 250
     * doubled becomes 300.
     */
    public synchronized void halfSliceSourceBpm() { setSliceSourceBpm(sliceSourceBpm * 0.5f); }
    public synchronized void doubleSliceSourceBpm() { setSliceSourceBpm(sliceSourceBpm * 2.0f); }

    /**
     * Ignores non-finite input, then recomputes division for imported loops, because their beat
     * count depends on the source tempo.
     */
    public synchronized void setSliceSourceBpm(float value) {
        if (!Float.isFinite(value)) return;
        sliceSourceBpm = Math.max(40f, Math.min(300f, value));
        autoDivisionForImportedLoop();
    }

    /**
     * Display label for inputSource; any value outside 1..7 reads as OFF.
     */
    public String inputSourceName() {
        switch (inputSource) {
            case 1: return "KICK+TOM";
            case 2: return "HATS";
            case 3: return "BASS";
            case 4: return "SYNTH";
            case 5: return "CHORDS";
            case 6: return "ALL";
            case 7: return "ALL NO KT";
            default: return "OFF";
        }
    }

    /**
     * Re-enabling clears the two filter channels and starts the mix at zero, so process ramps the
     * filter in. Disabling leaves the mix to slew down in process.
     */
    public synchronized void setBfBypass(boolean value) {
        if (bfBypass == value) return;
        bfBypass = value;
        if (!value) {
            for (int i = 0; i < 2; i++) {
                bfS1[i] = 0.0;
                bfS2[i] = 0.0;
            }
            bfStageMix = 0f; // fade in over a short ramp; do not jump into the VA
            bfRuntimeActive = true;
        }
    }

    /**
     * Re-enabling resets Clouds and marks it inactive; process restarts it once wet, feedback,
     * reverb or freeze asks for it.
     */
    public synchronized void setCloudsBypass(boolean value) {
        if (cloudsBypass == value) return;
        cloudsBypass = value;
        if (!value) {
            // Fade into a fresh internal state. The Clouds object remains allocated.
            clouds.reset();
            cloudsStageMix = 0f;
            cloudsRuntimeActive = false;
        }
    }

    // Pitch and reverse macros are disabled; their setters always keep them off.
    public void setMacroPitch(boolean on) { macroPitch = false; }

    public void setMacroRoll(boolean on) { macroRoll = on; }

    public void setMacroReverse(boolean on) { macroReverse = false; }

    public void setMacroChop(boolean on) { macroChop = on; }

    /**
     * Roll and chop follow the RND switch. A new pattern is drawn only on the off-to-on edge, so
     * sending "on" again keeps the current pattern.
     */
    public synchronized void setMacroRandom(boolean on) {
        boolean wasOn = macroRandom;
        macroRandom = on;
        // Pitch and reverse stay off; RND drives roll and chop.
        macroPitch = false;
        macroReverse = false;
        macroRoll = on;
        macroChop = on;
        clearLegacyMacroFields();
        if (on && !wasOn) regenerateMacroPattern();
    }

    /**
     * Clamped to 0..1.
     */
    public void setMacroAmount(float amount) {
        macroAmount = Math.max(0f, Math.min(1f, amount));
    }

    public void toggleFreeze() { frozen = !frozen; }

    /**
     * Gives every step a new random slice and a new macro pattern, then restarts at step 0.
     */
    public void generateNew() {
        for (int i = 0; i < STEPS; i++) randomizeEvent(events[i], true);
        regenerateMacroPattern();
        sequenceStep = 0;
    }

    private void clearLegacyMacroFields() {
        for (int i = 0; i < STEPS; i++) {
            events[i].pitchSemitones = 0;
            events[i].reverse = false;
            events[i].roll = 1;
            events[i].chop = 1f;
        }
    }

    /** Shuffles the step order and picks a roll or a chop value per step for RND. */
    private void regenerateMacroPattern() {
        // Fisher–Yates shuffle, which draws each permutation with equal chance under rnd.
        for (int i = 0; i < STEPS; i++) macroOrder[i] = i;
        for (int i = STEPS - 1; i > 0; --i) {
            int j = rnd.nextInt(i + 1);
            int t = macroOrder[i]; macroOrder[i] = macroOrder[j]; macroOrder[j] = t;
        }
        // Each step is a roll or a chop with even odds. A roll is 2 with probability 0.72 and
        // otherwise 4; a chop is 0.5 with probability 0.72 and otherwise 0.25.
        for (int i = 0; i < STEPS; ++i) {
            if (rnd.nextBoolean()) {
                macroRollPattern[i] = rnd.nextFloat() < 0.72f ? 2 : 4;
                macroChopPattern[i] = 1f;
            } else {
                macroRollPattern[i] = 1;
                macroChopPattern[i] = rnd.nextFloat() < 0.72f ? 0.5f : 0.25f;
            }
        }
    }

    /**
     * A step is affected when it is among the first count in-range entries of macroOrder, with
     * count = round(active × amount). For example, with active 8 and amount 0.5, count is 4:
     * entries ≥ 8 are skipped and the first four remaining indices are chosen. An amount of 0, or
     * RND off, selects none.
     */
    private boolean macroStepActive(int logicalIndex, int activeStepCount) {
        if (!macroRandom) return false;
        int active = Math.max(1, Math.min(STEPS, activeStepCount));
        float amount = Math.max(0f, Math.min(1f, macroAmount));
        int count = Math.round(active * amount);
        if (count <= 0) return false;
        int selected = 0;
        for (int k = 0; k < STEPS; ++k) {
            int candidate = macroOrder[k];
            if (candidate >= active) continue;
            if (selected >= count) return false;
            if (candidate == logicalIndex) return true;
            ++selected;
        }
        return false;
    }

    /**
     * With force the slice is always replaced; otherwise it is replaced half the time. The
     * per-trigger fields are reset either way.
     */
    private void randomizeEvent(BreakEvent e, boolean force) {
        if (force || rnd.nextBoolean()) e.slice = rnd.nextInt(STEPS);
        e.pitchSemitones = 0;
        e.reverse = false;
        e.roll = 1;
        e.chop = 1f;
    }

    /**
     * Picks one of the used steps and, with probability 0.55, gives it a new random slice.
     */
    private void mutateOne(int usedSteps) {
        int i = rnd.nextInt(Math.max(1, usedSteps));
        BreakEvent e = events[i];
        if (rnd.nextFloat() < 0.55f) e.slice = rnd.nextInt(STEPS);
    }

    /**
     * Rewinds only the sequence; a sounding event keeps playing.
     */
    public void resetStep() { sequenceStep = 0; }

    /**
     * Stops the voice and rearms phase detection. lastMasterStep set to MIN_VALUE makes the next
     * syncMasterPhase call treat any step as new and fire.
     */
    public void resetTransport() {
        sequenceStep = 0;
        playing = false;
        currentSlice = -1;
        eventAge = 0;
        phaseStartFired = false;
        phaseHalfFired = false;
        lastMasterStep = Integer.MIN_VALUE;
    }

    /**
     * Restores control defaults and clears DSP and reverb state, but keeps both loaded samples.
     * Stage mixes are set directly to their end values, so nothing crossfades. The final
     * generateNew draws a fresh step pattern.
     */
    public synchronized void hardResetKeepSample() {
        enabled = true;
        muted = true;
        density = 0.55f;
        variation = 0.25f;
        length = 16;
        frozen = false;

        // A hard reset leaves all macros off.
        macroPitch = false;
        macroRoll = false;
        macroReverse = false;
        macroChop = false;
        macroRandom = false;
        macroAmount = 0.50f;

        sliceLevel = 0.85f;
        sliceLevelSmoothed = 0.85f;
        division = 1;

        preLevel = 0.45f;
        level = 0.55f;
        reverbWet = 0f;

        cutoffA = 0.98f; resonanceA = 0.15f; highPassA = false;
        cutoffB = 0.98f; resonanceB = 0.15f; highPassB = false;
        filterLink = false;
        bfGroove = 0.18f;
        bfBypass = false;
        cloudsBypass = false;
        bfStageMix = 1f;
        cloudsStageMix = 0f;
        bfRuntimeActive = true;
        cloudsRuntimeActive = false;
        bipolarPre = 0f;
        cutoff = 0f;
        resonance = 0.50f;
        resonanceGain = 0f;
        coupling = 0.20f;
        bipolar = 0f;
        inputDrive = 0f;

        bpm = 134f;
        trim = 0f;

        inputSource = 0;
        externalInput = 0f;
        cloudExternalInput = 0f;

        // Every core mode/knob returns to its factory default.
        textureMode = false;
        textureSync = false;
        textureFreeze = false;
        texturePosition = 0.50f;
        textureSize = 0.28f;
        textureDensity = 0.42f;
        texturePitch = 0.50f;
        textureSpray = 0.18f;
        textureGrain = 0.50f;

        samplePitch = 0.50f;
        sampleAttack = 0.00f;
        sampleRelease = 0.00f;
        sampleStart = 0f;
        sampleEnd = 1f;
        sampleLevel = 0.85f;
        samplePlaying = false;

        cloudsPosition = 0.50f;
        cloudsDensity = 0.50f;
        cloudsSize = 0.35f;
        cloudsTexture = 0.50f;
        cloudsPitch = 0.50f;
        cloudsWet = 0.00f;
        cloudsSpread = 0.25f;
        cloudsFeedback = 0.00f;
        cloudsReverb = 0.00f;
        cloudsFreeze = false;

        loopPos = 0; loopAge = 0;
        clouds.reset();
        for (int i = 0; i < 4; i++) { bfS1[i] = 0.0; bfS2[i] = 0.0; }
        bfLpL = bfBpL = bfLpR = bfBpR = 0f;
        resL1 = resB1 = resL2 = resB2 = 0f;
        resonancePhase = 0.0;
        groove1L = groove2L = groove1R = groove2R = 0.0;
        preLpL = preLpR = preHpInL = preHpInR = preHpOutL = preHpOutR = 0f;
        postLpL = postLpR = postHpInL = postHpInR = postHpOutL = postHpOutR = 0f;
        sampleReduceHoldL = sampleReduceHoldR = 0f; sampleReduceCounter = 0;
        for (int i = 0; i < 31; i++) { freqShiftHistL[i] = 0f; freqShiftHistR[i] = 0f; }
        freqShiftPos = 0; freqShiftPhase = 0.0;
        reverbHead = 0;
        for (int i = 0; i < reverbL.length; i++) { reverbL[i] = 0f; reverbR[i] = 0f; }
        resetTransport();
        generateNew();
    }

    /**
     * Fires on the first call for each new master step. In division 0 only even steps fire, which
     * halves the rate. In division 2 a second fire comes once phase reaches 0.5. For example, at
     * division 2, step 5 fires at phase 0 and again at phase 0.5.
     */
    public void syncMasterPhase(int masterStep, double phase) {
        if (!enabled) return;
        if (masterStep != lastMasterStep) {
            lastMasterStep = masterStep;
            phaseStartFired = false;
            phaseHalfFired = false;
        }
        if (!phaseStartFired) {
            if (division == 0) { if ((masterStep & 1) == 0) onClockStep(); }
            else onClockStep();
            phaseStartFired = true;
        }
        if (division == 2 && !phaseHalfFired && phase >= 0.5) {
            onClockStep();
            phaseHalfFired = true;
        }
    }

    /**
     * One call per master step with no phase tracking. phase is not read, so divisions 1 and 2
     * both give one step per call here.
     */
    public void syncMasterStep(int masterStep, double phase) {
        if (division == 0) { if ((masterStep & 1) == 0) onClockStep(); }
        else onClockStep();
    }

    /**
     * Mutation runs before the current event is read, so it can change the event about to play.
     * The event's roll and chop are reset each time, so RND values never carry over once RND is
     * off.
     */
    public void onClockStep() {
        if (!enabled) return;
        if (!sampleLoaded) return;

        int active = Math.max(1, Math.min(STEPS, length));
        // The sequenceStep > 0 test means step 0 never mutates; with length 16, mutation may
        // happen at steps 4, 8 and 12.
        if (!frozen && sequenceStep > 0 && sequenceStep % 4 == 0) {
            float var = Math.max(0f, Math.min(1f, variation));
            if (rnd.nextFloat() < var * 0.70f) mutateOne(active);
        }

        // The modulo guards against length shrinking below the stored step index.
        int i = sequenceStep % active;
        BreakEvent e = events[i];
        e.pitchSemitones = 0;
        e.reverse = false;
        e.roll = 1;
        e.chop = 1f;
        if (macroStepActive(i, active)) {
            // RND only sets roll and chop.
            e.roll = macroRollPattern[i];
            e.chop = macroChopPattern[i];
        }

        // A step plays with probability density: 0 plays none and 1 plays every step.
        if (sampleLoaded && sampleMono != null && sampleFrames > 0 && rnd.nextFloat() < density) {
            trigger(e);
        }

        sequenceStep = (sequenceStep + 1) % active;
    }

    /**
     * At 134 bpm a beat is 48000 × 60 / 134 ≈ 21492 frames. Division 1 gives 5373 frames, division
     * 0 gives 10746 and division 2 gives 2686. The 96-frame floor keeps room for the fades.
     */
    private int framesForDivision() {
        float bpmClamped = Math.max(40f, Math.min(300f, bpm));
        // Output frames per beat at the current tempo.
        float framesPerBeat = (SR * 60f) / bpmClamped;
        float frames;
        if (division == 0) frames = framesPerBeat * 0.5f;
        else if (division == 2) frames = framesPerBeat * 0.125f;
        else frames = framesPerBeat * 0.25f;
        return Math.max(96, (int) frames);
    }

    /**
     * Example: with sampleFrames 32000, sliceLen is 2000 and slice 3 spans 6000..8000. A trim of
     * 0.5 adds round(0.5 × 2000 × 0.125) = 125, giving 6125..8125. The last slice also takes the
     * remainder left by the integer division.
     */
    private void trigger(BreakEvent e) {
        eventSerial++;

        int sliceLen = Math.max(1, sampleFrames / STEPS);
        int slice = Math.max(0, Math.min(STEPS - 1, e.slice));
        int base = slice * sliceLen;
        int end = slice == STEPS - 1 ? sampleFrames : Math.min(sampleFrames, base + sliceLen);
        float nudge = Math.max(-1f, Math.min(1f, trim));
        int trimFrames = Math.round(nudge * sliceLen * 0.125f);
        // Clamps keep the window inside the sample and at least one frame long.
        base = Math.max(0, Math.min(sampleFrames - 1, base + trimFrames));
        end = Math.max(base + 1, Math.min(sampleFrames, end + trimFrames));
        int slicePlayableFrames = Math.max(1, end - base);

        // CHOP: time-slice the selected slice without changing source stretch/pitch.
        float chop = Math.max(0.125f, Math.min(1f, e.chop));
        // Chop shortens the window only while RND is on. The window stays at least 32 frames
        // unless the sample ends first.
        if (!macroRandom) chop = 1f;
        playStart = base;
        playEnd = Math.max(base + 1, Math.min(sampleFrames, base + Math.max(32, (int) (slicePlayableFrames * chop))));
        playReverse = false;

        eventFrames = framesForDivision();

        double sliceRate;
        // Imported loops stretch each slice exactly over the event, so 2000 frames over 5373 gives
        // a rate of about 0.372. The factory break scales storedToOutput by bpm/165 and the
        // division: at 16 kHz stored and 134 bpm, division 1 gives 1/3 × 0.812 ≈ 0.271.
        if (importedSliceLoop) {
            // Stretch the whole slice over one event.
            sliceRate = (double) slicePlayableFrames / Math.max(1, eventFrames);
            sliceRate *= Math.pow(2.0, 0 / 12.0);
        } else {
            float timeScale = Math.max(0.20f, Math.min(3.00f, bpm / FACTORY_SOURCE_BPM));
            float divisionScale = division == 0 ? 0.50f : (division == 2 ? 2.00f : 1.00f);
            sliceRate = storedToOutput * timeScale * divisionScale * Math.pow(2.0, 0 / 12.0);
        }
        // A non-finite or near-zero rate falls back to unity stored speed.
        if (!Double.isFinite(sliceRate) || Math.abs(sliceRate) < 0.0001) sliceRate = storedToOutput;
        playRate = sliceRate;

        playPos = playReverse ? playEnd - 1 : playStart;

        eventAge = 0;
        // Under RND the event splits into 2 or 4 segments, each restarting at the window start.
        // For example, 5373 frames with roll 4 gives 1343-frame segments, restarting at ages 1343,
        // 2686 and 4029.
        int rollBase = Math.max(1, Math.min(4, e.roll));
        rollCount = macroRandom ? (rollBase >= 4 ? 4 : rollBase >= 2 ? 2 : 1) : 1;
        rollSegmentFrames = Math.max(48, eventFrames / rollCount);
        nextRollFrame = rollSegmentFrames;
        currentSlice = slice;
        playing = true;
    }

    private float applyBfGroove(float input, float bfAmount, boolean left) {
        float shape = 0.55f * bfAmount;
        float shaped = (float) Math.tanh(input * (1f + shape * shape * 10f));
        float headDrive = (1f - shape * 0.80f) * input + shaped * (shape * 0.80f);
        double cutoff = 68.0 + (bfAmount * 150.0);
        double damp = 0.12 + (bfAmount * 0.86);
        double w = Math.tan(Math.PI * cutoff / SR);
        double k = 2.0 - damp * 1.90;
        double a1 = 1.0 / (1.0 + k * w + w * w);
        double a2 = w * a1;
        double a3 = w * a2;
        double s1 = left ? groove1L : groove1R;
        double s2 = left ? groove2L : groove2R;
        double v3 = headDrive - s2;
        double v1 = a1 * s1 + a2 * v3;
        double v2 = s2 + a2 * s1 + a3 * v3;
        if (left) { groove1L = 2.0 * v1 - s1; groove2L = 2.0 * v2 - s2; }
        else { groove1R = 2.0 * v1 - s1; groove2R = 2.0 * v2 - s2; }
        float stateMix = 0.08f + 0.70f * bfAmount;
        float stateGain = 1f + bfAmount * 2.30f;
        return (float) Math.tanh(headDrive * (1f - stateMix) + (float) v2 * stateMix * stateGain);
    }

    /**
     * Turns NaN or infinity into 0 so one bad value cannot enter filter or crossfade state.
     */
    private float finiteOrZero(float x) { return Float.isFinite(x) ? x : 0f; }

    /**
     * Runs at the start of every frame. Non-finite filter states are zeroed, and a non-finite
     * playPos restarts at the window edge.
     */
    private void recoverDspIfNeeded() {
        boolean needDspReset = !Float.isFinite(bfLpL) || !Float.isFinite(bfLpR)
                || !Double.isFinite(groove1L) || !Double.isFinite(groove2L)
                || !Double.isFinite(groove1R) || !Double.isFinite(groove2R);
        if (needDspReset) {
            bfLpL = bfLpR = 0f;
            groove1L = groove2L = groove1R = groove2R = 0.0;
        }
        if (!Double.isFinite(playPos)) {
            playPos = playReverse ? Math.max(playStart, playEnd - 1) : playStart;
            playing = true;
        }
    }

    /**
     * Example: with 48001 frames and sampleStart 0.25, playback restarts at frame 12000. A zero
     * loopAge restarts the fade-in.
     */
    public void restartLoop() {
        loopPos = Math.max(0, Math.min(Math.max(0, playerFrames - 1),
                Math.round(sampleStart * Math.max(0, playerFrames - 1))));
        loopAge = 0;
    }

    public boolean isPlayerLoaded() { return playerLoaded; }
    public boolean isSamplePlaying() { return samplePlaying; }

    /**
     * Does nothing until a sample is imported; otherwise it always restarts from sampleStart.
     */
    public void playSample() {
        if (!playerLoaded) return;
        samplePlaying = true;
        restartLoop();
    }

    public void stopSample() {
        samplePlaying = false;
    }

    public void toggleSamplePlay() {
        if (samplePlaying) stopSample(); else playSample();
    }

    /**
     * Produces one sample of the loop player. It interpolates linearly at loopPos inside [s0, s1),
     * advances by the pitched rate, and fades over FADE frames at both loop edges. The shared
     * fields are read once into locals at the start.
     */
    private float processSampleLoop() {
        float[] data = playerMono;
        int frames = playerFrames;
        if (!samplePlaying || !playerLoaded || data == null || frames < 2) return 0f;

        // Example: with 10000 frames, start 0.2 and end 0.6, s0 = round(0.2 × 9999) = 2000, s1 =
        // 6000 and loopFrames = 4000. The window is always at least two frames wide.
        float start = Math.max(0f, Math.min(0.995f, sampleStart));
        float end = Math.max(start + 0.005f, Math.min(1f, sampleEnd));
        int s0 = Math.max(0, Math.min(frames - 2, Math.round(start * (frames - 1))));
        int s1 = Math.max(s0 + 2, Math.min(frames, Math.round(end * frames)));
        int loopFrames = Math.max(2, s1 - s0);

        // A position left outside a changed window snaps to its start and fades in again.
        if (loopPos < s0 || loopPos >= s1 || !Double.isFinite(loopPos)) {
            loopPos = s0;
            loopAge = 0;
        }

        int i = Math.max(s0, Math.min(s1 - 1, (int) loopPos));
        // On the last frame the interpolation partner wraps to s0, so the loop joins smoothly.
        int j = i + 1 < s1 ? i + 1 : s0;
        float frac = (float) (loopPos - i);
        float v = data[i] + (data[j] - data[i]) * frac;

        // samplePitch from 0 to 1 maps to −24..+24 semitones. 0.75 gives +12, which doubles the
        // rate; the rate never drops below 0.02.
        float semis = (samplePitch - 0.5f) * 48f;
        double rate = Math.max(0.02, playerStoredToOutput * Math.pow(2.0, semis / 12.0));
        // Output frames left before s1 at the current rate; the last FADE of them fade out.
        int remaining = (int) Math.max(0.0, Math.max(0.0, s1 - loopPos) / rate);
        float gain = 1f;
        if (loopAge < FADE) gain *= (float) loopAge / (float) FADE;
        if (remaining < FADE) gain *= Math.max(0f, (float) remaining / (float) FADE);

        loopPos += rate;
        loopAge++;
        // The wrap keeps the fractional overshoot modulo the loop length and restarts loopAge, so
        // each pass fades in.
        if (loopPos >= s1) {
            loopPos = s0 + ((loopPos - s1) % loopFrames);
            loopAge = 0;
        }
        // sampleLevel is clamped to 0..1.5.
        return v * gain * Math.max(0f, Math.min(1.5f, sampleLevel));
    }

    /**
     * Replaces the break source with mono samples at sampleRate. sampleLoaded is cleared first, so
     * the clock and process paths skip the break while the arrays change. The rate is clamped to
     * 8000..48000, so 44100 gives storedToOutput 0.91875. The method ends with auto division, a
     * transport reset and a new pattern.
     */
    public synchronized void setImportedSliceLoop(float[] data, int sampleRate, String name) {
        if (data == null || data.length < 64 || sampleRate <= 0) return;
        sampleLoaded = false;
        playing = false;
        currentSlice = -1;

        // Runs on the raw data; detectLoopBpm replaces non-finite values itself.
        float detected = detectLoopBpm(data, sampleRate);
        float[] mono = new float[data.length];
        for (int j = 0; j < data.length; j++) {
            float v = Float.isFinite(data[j]) ? data[j] : 0f;
            mono[j] = Math.max(-1f, Math.min(1f, v));
        }
        sampleMono = mono;
        sampleFrames = mono.length;
        storedToOutput = Math.max(8000, Math.min(SR, sampleRate)) / (float) SR;
        sliceDurationSeconds = data.length / (float) sampleRate;
        sliceSourceBpm = detected;
        sliceName = name == null || name.trim().isEmpty() ? "IMPORTED LOOP" : name;
        importedSliceLoop = true;
        sampleLoaded = true;
        autoDivisionForImportedLoop();
        resetTransport();
        generateNew();
    }

    /**
     * sourceBeats = seconds × bpm / 60. At 120 bpm, a 1 s loop is 2 beats and gets division 2; a 2
     * s loop is 4 beats and gets division 1; a 4 s loop is 8 beats and gets division 0.
     */
    private void autoDivisionForImportedLoop() {
        if (!importedSliceLoop || sliceDurationSeconds <= 0f) return;
        float sourceBeats = sliceDurationSeconds * sliceSourceBpm / 60f;
        if (sourceBeats < 3f) division = 2;       // short loop: 1/8
        else if (sourceBeats < 6f) division = 1;  // 1/4
        else division = 0;                        // long loop: 1/2
    }

    /**
     * Builds an onset envelope from the mean absolute level per hop (220 samples at 44.1 kHz),
     * then autocorrelates it over lags 60..200, which is 200 down to 60 bpm. It returns 120 for
     * input under half a second, silence, or envelopes too short for the lag range.
     */
    private static float detectLoopBpm(float[] data, int sampleRate) {
        if (data == null || data.length < sampleRate / 2 || sampleRate <= 0) return 120f;
        int hop = Math.max(1, sampleRate / 200); // ~5 ms transient frames
        int frames = Math.max(1, data.length / hop);
        if (frames < 64) return 120f;
        float[] env = new float[frames];
        float previous = 0f, maxFlux = 0f;
        for (int f = 0; f < frames; ++f) {
            int start = f * hop;
            int end = Math.min(data.length, start + hop);
            float rms = 0f;
            for (int j = start; j < end; ++j) {
                float v = Float.isFinite(data[j]) ? data[j] : 0f;
                rms += Math.abs(v);
            }
            rms /= Math.max(1, end - start);
            // Subtracting 92% of the previous level leaves rising edges and mutes steady sustain.
            float flux = Math.max(0f, rms - previous * 0.92f);
            env[f] = flux;
            maxFlux = Math.max(maxFlux, flux);
            previous = rms;
        }
        if (maxFlux < 1e-5f) return 120f;
        // Normalizing to the peak flux makes the scores independent of input loudness.
        for (int f = 0; f < frames; ++f) env[f] /= maxFlux;

        int minLag = Math.max(1, Math.round(60f));
        int maxLag = Math.min(frames / 2, Math.round(200f));
        if (maxLag <= minLag) return 120f;
        int bestLag = Math.round(100f);
        double best = -1.0;
        for (int lag = minLag; lag <= maxLag; ++lag) {
            double energy = 0.0, dot = 0.0;
            for (int f = lag; f < frames; ++f) {
                float a = env[f], b = env[f - lag];
                dot += a * b; energy += a * a + b * b;
            }
            // The dot product is divided by the root of the summed energy of both windows. Lags in
            // the 80..180 bpm range then get a 6% bonus.
            double score = energy > 1e-9 ? dot / Math.sqrt(energy) : dot;
            // Envelope runs at 200 frames per second.
            float bpm = 60f * 200f / lag;
            if (bpm >= 80f && bpm <= 180f) score *= 1.06; // musical prior
            if (score > best) { best = score; bestLag = lag; }
        }
        // Lag 100 gives 120 bpm and lag 75 gives 160. A result of 60 bpm is doubled to 120, then
        // rounded to 0.1 bpm.
        float bpm = 60f * 200f / Math.max(1, bestLag);
        while (bpm < 70f) bpm *= 2f;
        while (bpm > 200f) bpm *= 0.5f;
        return Math.max(40f, Math.min(300f, Math.round(bpm * 10f) / 10f));
    }

    /**
     * Clears playerLoaded and playerFrames before swapping, and sets them last. Start, end and
     * pitch return to defaults and the waveform is rebuilt before the loop restarts.
     */
    public synchronized void setImportedSample(float[] data, int sampleRate, String name) {
        if (data == null || data.length < 16 || sampleRate <= 0) return;
        playerLoaded = false;
        playerFrames = 0;
        samplePlaying = false;
        float[] mono = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            float v = Float.isFinite(data[i]) ? data[i] : 0f;
            mono[i] = Math.max(-1f, Math.min(1f, v));
        }
        playerMono = mono;
        playerStoredToOutput = Math.max(8000, Math.min(SR, sampleRate)) / (float) SR;
        sampleName = name == null || name.trim().isEmpty() ? "IMPORTED AUDIO" : name;
        importedSample = true;
        sampleStart = 0f;
        sampleEnd = 1f;
        samplePitch = 0.50f;
        waveformPeaks = buildWaveform(mono, 256);
        playerFrames = mono.length;
        playerLoaded = true;
        restartLoop();
    }

    public String getSampleName() { return sampleName; }

    /**
     * Normalized 0..1 playhead for display.
     */
    public float samplePlayhead() {
        if (playerFrames < 2) return 0f;
        return Math.max(0f, Math.min(1f, (float) (loopPos / (playerFrames - 1.0))));
    }

    /**
     * Clamps the bin count to 16..512. It returns a copy when the size matches, otherwise a linear
     * resample; for 128 bins from 256, bin i reads position i × 255 / 127.
     */
    public float[] getWaveform(int bins) {
        int out = Math.max(16, Math.min(512, bins));
        float[] src = waveformPeaks;
        if (src == null || src.length == 0) return new float[out];
        if (src.length == out) return Arrays.copyOf(src, src.length);
        float[] resampled = new float[out];
        for (int i = 0; i < out; i++) {
            float p = i * (src.length - 1f) / Math.max(1, out - 1);
            int a = (int) p;
            int b = Math.min(src.length - 1, a + 1);
            float t = p - a;
            resampled[i] = src[a] + (src[b] - src[a]) * t;
        }
        return resampled;
    }

    /**
     * Splits data into equal ranges using long arithmetic, so long files cannot overflow int. Each
     * bin covers at least one sample, so data shorter than the bin count repeats samples.
     */
    private static float[] buildWaveform(float[] data, int bins) {
        int out = Math.max(16, Math.min(512, bins));
        float[] peaks = new float[out];
        if (data == null || data.length == 0) return peaks;
        for (int i = 0; i < out; i++) {
            int start = (int) ((long) i * data.length / out);
            int end = (int) ((long) (i + 1) * data.length / out);
            end = Math.min(data.length, Math.max(start + 1, end));
            float peak = 0f;
            for (int j = start; j < end; j++) peak = Math.max(peak, Math.abs(data[j]));
            peaks[i] = peak;
        }
        return peaks;
    }

    /**
     * Writes one stereo frame to out[0] and out[1], which also serve as scratch for Clouds. The
     * break is read at the integer part of playPos with no interpolation. Playback advances only
     * at the end, so an event's first frame reads playStart at age zero.
     */
    public void process(float[] out) {
        recoverDspIfNeeded();
        float[] seqStereo = new float[2];
        float externalL = finiteOrZero(externalInput);

        // One read of the array: a loop imported meanwhile swaps it, and every index below is
        // checked against the array it reads.
        float[] data = sampleMono;
        if (enabled && !muted && playing && sampleLoaded && data != null) {
            int idx = (int) playPos;
            float s;
            // An out-of-range index is wrapped back into the play window once before falling back
            // to silence.
            if (idx >= 0 && idx < data.length) s = data[idx];
            else {
                wrapPosition();
                idx = (int) playPos;
                s = (idx >= 0 && idx < data.length) ? data[idx] : 0f;
            }

            // Reverse is crossfaded at event start instead of hard-cutting forward->reverse.
            if (playReverse && eventAge < REVERSE_ANCHOR) {
                double revPos = playStart + eventAge * Math.max(0.25, Math.abs(playRate));
                int revIdx = Math.max(playStart, Math.min(playEnd - 1, (int) revPos));
                float rev = revIdx < data.length ? data[revIdx] : 0f;
                float fadeRev = (float) eventAge / (float) REVERSE_ANCHOR;
                s = s * fadeRev + rev * (1f - fadeRev);
            }

            float env = 1f;
            // Forward events ramp in over 72 frames. Every event ramps out over its last FADE
            // frames, so at 5373 frames the fade begins at age 5301.
            int attack = playReverse ? 12 : FADE;
            if (eventAge < attack) env *= (float) eventAge / (float) attack;
            int remaining = eventFrames - eventAge;
            if (remaining < FADE) env *= Math.max(0, remaining) / (float) FADE;

            float targetSliceLevel = Math.max(0f, Math.min(1f, sliceLevel));
            sliceLevelSmoothed += (targetSliceLevel - sliceLevelSmoothed) * 0.0045f;
            seqStereo[0] = s * env * sliceLevelSmoothed;
        } else {
            // Smoothing continues while silent, so the level has already caught up when the voice
            // next sounds. About 1/0.0045 ≈ 222 frames is its time constant.
            float targetSliceLevel = Math.max(0f, Math.min(1f, sliceLevel));
            sliceLevelSmoothed += (targetSliceLevel - sliceLevelSmoothed) * 0.0045f;
            seqStereo[0] = 0f;
        }

        // Input VCA: Doepfer-style taper in front of the small VA filter.
        seqStereo[0] = finiteOrZero(seqStereo[0] + externalL);
        seqStereo[0] = doepferVca(seqStereo[0], preLevel);
        seqStereo[0] = finiteOrZero(seqStereo[0]);

        // Bypass crossfades through a slewed stage mix.
        float bfTarget = bfBypass ? 0f : 1f;
        bfStageMix = slewBypass(bfStageMix, bfTarget);
        float targetA = Math.max(0f, Math.min(1f, cutoffA));
        float targetResonance = Math.max(0f, Math.min(1f, resonanceA));
        float targetGroove = Math.max(0f, Math.min(1f, bfGroove));
        // Per-frame one-pole smoothing of the filter controls prevents stepped jumps when a knob
        // moves.
        cutoffASmoothed += (targetA - cutoffASmoothed) * 0.0045f;
        resonanceASmoothed += (targetResonance - resonanceASmoothed) * 0.0035f;
        bfGrooveSmoothed += (targetGroove - bfGrooveSmoothed) * 0.0035f;

        float bfL = seqStereo[0], bfR = seqStereo[0];
        // The filter runs while any mix remains or the target is on, so a fade-in starts from a
        // running filter.
        if (bfStageMix > 0.0001f || bfTarget > 0f) {
            bfRuntimeActive = true;
            // Both rails filter the same mono input with separate state.
            float processedInput = seqStereo[0];
            bfL = processBf22(processedInput, cutoffASmoothed, resonanceASmoothed, bfGrooveSmoothed, highPassA, 0);
            bfR = processBf22(processedInput, cutoffASmoothed, resonanceASmoothed, bfGrooveSmoothed, highPassA, 1);
        } else if (bfRuntimeActive) {
            // Stage fully faded out: clear the filter state once.
            bfRuntimeActive = false;
            for (int b = 0; b < 2; ++b) {
                bfS1[b] = 0.0; bfS2[b] = 0.0;
            }
        }
        // Mono return is the average of both crossfaded rails.
        bfReturnMono = finiteOrZero((finiteOrZero(seqStereo[0] + (bfL - seqStereo[0]) * bfStageMix)
                + finiteOrZero(seqStereo[0] + (bfR - seqStereo[0]) * bfStageMix)) * 0.5f);

        // The sample path is independent of the break path; only it reaches out.
        float preSample  = finiteOrZero(processSampleLoop());
        float postSample = preSample + cloudExternalInput;
        postSample = finiteOrZero(postSample);
        postSample = doepferVca(postSample, level);
        // Clouds is wanted only when wet, feedback or reverb exceeds 0.0005, or freeze is on, and
        // the stage is not bypassed.
        boolean textureNeeded = cloudsWet > 0.0005f || cloudsFeedback > 0.0005f || cloudsReverb > 0.0005f || cloudsFreeze;
        boolean cloudsDesired = textureNeeded && !cloudsBypass;
        // The first frame that wants Clouds resets it and starts the mix at zero, so it fades in
        // from a fresh state.
        if (cloudsDesired && !cloudsRuntimeActive) {
            clouds.reset();
            cloudsStageMix = 0f;
            cloudsRuntimeActive = true;
        }
        float cloudsTarget = cloudsDesired ? 1f : 0f;
        cloudsStageMix = slewBypass(cloudsStageMix, cloudsTarget);
        boolean processClouds = cloudsRuntimeActive || cloudsStageMix > 0.0001f;
        float texLeft, texRight;
        if (processClouds) {
            // out is seeded with the dry signal; the processed pair is read back from out
            // afterwards.
            out[0] = postSample; out[1] = postSample;
            clouds.process(postSample, postSample, cloudsPosition, cloudsSize,
                    (cloudsPitch - 0.5f) * 48.0f, cloudsDensity, cloudsTexture,
                    cloudsWet, cloudsSpread, cloudsFeedback, cloudsReverb, cloudsFreeze, out);
            texLeft = finiteOrZero(out[0]);
            texRight = finiteOrZero(out[1]);
        } else {
            texLeft = postSample;
            texRight = postSample;
        }
        float left = finiteOrZero(postSample + (texLeft - postSample) * cloudsStageMix);
        float right = finiteOrZero(postSample + (texRight - postSample) * cloudsStageMix);
        // Once the mix is fully down and Clouds is not wanted, it is reset once and marked
        // inactive, so it is skipped from the next frame.
        if (!cloudsDesired && cloudsStageMix <= 0.0001f && cloudsRuntimeActive) {
            cloudsRuntimeActive = false;
            clouds.reset();
        }

        // The break path has no reverb stage; its level is held at zero.
        reverbWet = 0f;

        out[0] = finiteOrZero(left);
        out[1] = finiteOrZero(right);

        if (playing) advancePlayback();
    }

    /**
     * Moves 1/192 per frame, so a full 0→1 sweep takes 192 frames (4 ms at 48 kHz).
     */
    private static float slewBypass(float current, float target) {
        if (current < target) return Math.min(target, current + (1f / 192f));
        if (current > target) return Math.max(target, current - (1f / 192f));
        return current;
    }

    /**
     * Control up to 0.8 is linear, reaching unity gain at 0.8; 0.4 gives 0.5. Above that it adds
     * up to +12 dB, so 0.9 gives +6 dB ≈ 1.995×. Magnitudes above 0.86 bend toward 1; full scale
     * maps to about 0.9915, and the result never exceeds 1.
     */
    private float doepferVca(float x, float level) {
        float p = Math.max(0f, Math.min(1f, level));
        float gain;
        if (p <= 0.80f) gain = p / 0.80f;
        else {
            // Fine dB taper near/just above 0 dB without changing the VCA control law.
            float db = ((p - 0.80f) / 0.20f) * 12f;
            gain = (float) Math.pow(10.0, db / 20.0);
        }
        float y = x * gain;
        float a = Math.abs(y);
        if (a <= 0.86f) return y;
        // Soft knee between 0.86 and full scale.
        float knee = 1f - 0.86f;
        return Math.copySign(Math.min(1f, 0.86f + (1f - (float) Math.exp(-2.8f * ((a - 0.86f) / knee))) * knee), y);
    }

    /**
     * Trapezoidal state-variable filter with per-channel state. Cutoff 0 maps to 28 Hz, 0.5 to
     * about 710 Hz and 1 to 18 kHz. Damping k runs from 2 at zero resonance to 0.14 at full, with
     * a 0.045 floor. Groove drives the input into tanh with 1..4.2× gain and blends up to 28%
     * shaped output.
     */
    private float processBf22(float input, float cut, float res, float groove, boolean highPass, int channel) {
        float cc = Math.max(0f, Math.min(1f, cut));
        float rr = Math.max(0f, Math.min(1f, res));
        float drive = Math.max(0f, Math.min(1f, groove));

        // Exponential cutoff map from 28 Hz to 18 kHz; resonance sets the damping.
        double fc = 28.0 * Math.pow(18000.0 / 28.0, cc);
        fc = Math.max(20.0, Math.min(18000.0, fc));
        double k = Math.max(0.045, 2.0 - rr * (1.86 + drive * 0.08));

        double w = Math.tan(Math.PI * fc / SR);
        double a = 1.0 / (1.0 + k * w + w * w);
        double b = w * a;
        double c = w * b;

        float preGain = 1f + drive * 3.20f;
        float x = input;
        if (drive > 0.001f) x = (float) Math.tanh(x * preGain);

        double s1 = bfS1[channel], s2 = bfS2[channel];
        double v3 = x - s2;
        double v1 = a * s1 + b * v3;
        double v2 = s2 + b * s1 + c * v3;
        bfS1[channel] = 2.0 * v1 - s1;
        bfS2[channel] = 2.0 * v2 - s2;

        // The high-pass output is x − k·v1 − v2; the low-pass output is v2.
        float y = highPass ? (float) (x - k * v1 - v2) : (float) v2;
        if (drive > 0.001f) {
            float shaped = (float) Math.tanh(y * (1f + drive * 1.90f));
            y = y * (1f - drive * 0.28f) + shaped * (drive * 0.28f);
        }
        // Smoothstep crossfade to the unfiltered input at the open end of each mode: cutoff above
        // 0.982 in low-pass, below 0.018 in high-pass. At cutoff 0.991, t is 0.5 and the output is
        // half filtered, half dry.
        float outMode;
        if (highPass) {
            float t = Math.max(0f, Math.min(1f, (0.018f - cc) / 0.018f));
            outMode = t * t * (3f - 2f * t);
        } else {
            float t = Math.max(0f, Math.min(1f, (cc - 0.982f) / 0.018f));
            outMode = t * t * (3f - 2f * t);
        }
        y = y + (input - y) * outMode;
        return Float.isFinite(y) ? y : 0f;
    }

    private float[] applySimpleBipolar(float l, float r, float bipolarAmount, boolean preFilterNode) {
        if (bipolarAmount < -0.01f) {
            float a = -bipolarAmount;
            float coeff = 0.012f + (1f - a) * 0.250f;
            if (preFilterNode) {
                preLpL += (l - preLpL) * coeff;
                preLpR += (r - preLpR) * coeff;
                return new float[]{preLpL, preLpR};
            }
            postLpL += (l - postLpL) * coeff;
            postLpR += (r - postLpR) * coeff;
            return new float[]{postLpL, postLpR};
        }
        if (bipolarAmount > 0.01f) {
            float a = bipolarAmount;
            float coeff = 0.965f - a * 0.560f;
            if (preFilterNode) {
                float outL = coeff * (preHpOutL + l - preHpInL);
                float outR = coeff * (preHpOutR + r - preHpInR);
                preHpInL = l; preHpInR = r; preHpOutL = outL; preHpOutR = outR;
                return new float[]{outL, outR};
            }
            float outL = coeff * (postHpOutL + l - postHpInL);
            float outR = coeff * (postHpOutR + r - postHpInR);
            postHpInL = l; postHpInR = r; postHpOutL = outL; postHpOutR = outR;
            return new float[]{outL, outR};
        }
        return new float[]{l, r};
    }

    /**
     * The event ends when eventAge reaches eventFrames. A roll restart takes priority and jumps
     * back to the window start without advancing that frame.
     */
    private void advancePlayback() {
        eventAge++;
        if (eventAge >= eventFrames) {
            playing = false;
            currentSlice = -1;
            return;
        }

        if (eventAge >= nextRollFrame && rollCount > 1) {
            nextRollFrame += rollSegmentFrames;
            playPos = playReverse ? playEnd - 1 : playStart;
            return;
        }

        playPos += playReverse ? -playRate : playRate;
        wrapPosition();
    }

    /**
     * Keeps the fractional overshoot inside the window, so start 6000, end 7000 and position
     * 7000.4 wrap to 6000.4. A window shorter than the event therefore loops until the event ends.
     */
    private void wrapPosition() {
        int len = Math.max(1, playEnd - playStart);
        if (!playReverse && playPos >= playEnd) playPos = playStart + ((playPos - playStart) % len);
        if (playReverse && playPos < playStart) {
            double overshoot = playStart - playPos;
            playPos = playEnd - 1 - (overshoot % len);
        }
    }

    public int getCurrentSlice() { return currentSlice; }

    /**
     * Copies at most 16 events into the existing objects. Null entries leave the matching step
     * unchanged.
     */
    public void restoreEvents(BreakEvent[] src) {
        if (src == null) return;
        for (int i = 0, n = Math.min(STEPS, src.length); i < n; i++) if (src[i] != null) events[i].copyFrom(src[i]);
    }

    /**
     * Returns deep copies, so later changes to the engine's events do not show in the snapshot.
     */
    public BreakEvent[] snapshotEvents() {
        BreakEvent[] copy = new BreakEvent[STEPS];
        for (int i = 0; i < STEPS; i++) {
            copy[i] = new BreakEvent();
            copy[i].copyFrom(events[i]);
        }
        return copy;
    }

    /**
     * Reads the raw resource and takes channels, rate and bit depth from fixed header offsets 22,
     * 24 and 34; only 16-bit data is accepted. Any exception leaves the engine unloaded.
     */
    private void loadWav(Context ctx) {
        sampleLoaded = false;
        try {
            Resources res = ctx.getResources();
            int id = res.getIdentifier("ttg_break", "raw", ctx.getPackageName());
            if (id == 0) return;
            InputStream is = res.openRawResource(id);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = is.read(tmp)) > 0) buffer.write(tmp, 0, n);
            is.close();
            byte[] wav = buffer.toByteArray();
            if (wav.length < 44) return;

            ByteBuffer bbuf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            int channels = bbuf.getShort(22) & 0xffff;
            int srcRate = bbuf.getInt(24);
            int bits = bbuf.getShort(34) & 0xffff;
            if (channels < 1 || bits != 16 || srcRate <= 0) return;

            int dataOffset = findDataChunk(wav);
            if (dataOffset < 0) return;

            // Sources above 16 kHz are decimated by picking frame floor(out × ratio); at 44.1 kHz
            // the ratio is 2.75625, so one second becomes 16000 frames.
            // The data chunk's own size bounds the audio, so chunks after it are not read as sound.
            long dataBytes = Math.min(wav.length - dataOffset, bbuf.getInt(dataOffset - 4) & 0xffffffffL);
            int inputFrames = (int) (dataBytes / (channels * 2));
            if (inputFrames < 16) return;
            int storedRate = Math.max(8000, Math.min(STORE_SR, srcRate));
            double ratio = srcRate / (double) storedRate;
            int frames = Math.max(16, (int) Math.floor(inputFrames / ratio));
            sampleMono = new float[frames];

            for (int out = 0; out < frames; out++) {
                int srcFrame = Math.min(inputFrames - 1, (int) Math.floor(out * ratio));
                int off = dataOffset + srcFrame * channels * 2;
                ((Buffer) bbuf).position(off);
                short left = bbuf.getShort();
                // Only the first two channels are averaged into mono; mono files use the same
                // sample twice.
                short right = channels > 1 ? bbuf.getShort() : left;
                float v = ((left + right) * 0.5f) / 32768f;
                v = Math.max(-1f, Math.min(1f, v));
                // Rounding to multiples of 1/127 limits each sample to 255 levels.
                sampleMono[out] = Math.round(v * 127f) / 127f;
            }
            storedToOutput = storedRate / (float) SR;
            sampleFrames = frames;
            // Duration is taken from source frames and source rate, so it does not depend on the
            // decimation.
            sliceDurationSeconds = inputFrames / (float) srcRate;
            sliceSourceBpm = FACTORY_SOURCE_BPM;
            sliceName = "FACTORY BREAK";
            importedSliceLoop = false;
            sampleLoaded = true;
        } catch (Throwable ignored) {
            sampleMono = null;
            sampleFrames = 0;
            sampleLoaded = false;
        }
    }

    /**
     * Walks RIFF chunks from offset 12, each with a 4-byte id and a little-endian size, skipping
     * one pad byte after odd sizes. It returns the offset of the data payload, or −1 when that
     * chunk is absent or a size is negative.
     */
    private int findDataChunk(byte[] wav) {
        int p = 12;
        while (p + 8 <= wav.length) {
            if (wav[p] == 'd' && wav[p + 1] == 'a' && wav[p + 2] == 't' && wav[p + 3] == 'a') return p + 8;
            int size = (wav[p + 4] & 255) | ((wav[p + 5] & 255) << 8) | ((wav[p + 6] & 255) << 16) | ((wav[p + 7] & 255) << 24);
            if (size < 0) return -1;
            p += 8 + size + (size & 1);
        }
        return -1;
    }

    /**
     * Releases Clouds and ignores any exception it throws.
     */
    public void close() {
        try { clouds.close(); } catch (Throwable ignored) {}
    }

    /**
     * Per-step event. trigger reads only slice, roll and chop; slice is clamped to 0..15, roll to
     * 1..4 and chop to 0.125..1.
     */
    public static final class BreakEvent {
        public int slice = 0;
        public int pitchSemitones = 0;
        public int roll = 1;
        public boolean reverse = false;
        public float chop = 1f;

        void copyFrom(BreakEvent src) {
            slice = src.slice;
            pitchSemitones = src.pitchSemitones;
            reverse = src.reverse;
            roll = src.roll;
            chop = src.chop;
        }
    }
}

/*
 * Holds the groove box's shared sound and sequencer settings as public volatile fields, one per
 * control, and changes related groups of them through methods synchronized on the engine instance.
 * Tempo comes in through setBpm or tapTempo and is forwarded to the link bridge when that is the
 * sync source. Tune mode saves the scale and pitch settings, then forces all five voices onto one
 * scale and snaps pitches to whole octaves; leaving it restores the saved values. The remaining
 * methods edit the five per-voice Turing sequences and the master sequence, always keeping lengths
 * and shifts inside their allowed ranges. hardResetParameters writes every default back in one
 * locked pass.
 */
package com.telretix.turinggroovebox;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GrooveEngine implements Runnable {
    private Snapshot tmpSnapshot;
    public BreakEngine breakEngine;
    TtgLinkBridge linkBridge;
    public volatile int hat909Mode = 1;
    public volatile int ride909Mode = 0;
    public volatile boolean open909Enabled = true;
    public volatile boolean closed909Enabled = true;
    public volatile boolean ride909Enabled = false;
    /** Bit mask of the enabled 909 one-shot samples. */
    public volatile int sample909Mask = 1 | 2 | 8;
    public volatile float mini909HatLevel = 0.82f;
    public volatile float mini909CrashRideLevel = 0.76f;
    public volatile float oneShotClosedLevel = 0.82f;
    public volatile float oneShotOpenLevel = 0.82f;
    public volatile float oneShotCrashLevel = 0.76f;
    public volatile float oneShotRideLevel = 0.76f;
    public volatile float oneShotClosedPitch = 0.5f;
    public volatile float oneShotOpenPitch = 0.5f;
    public volatile float oneShotCrashPitch = 0.5f;
    public volatile float oneShotRidePitch = 0.5f;
    public volatile float mini909Level = 0.8f;
    public volatile boolean tom909Mode = false;
    public volatile boolean kick909Mode = false;
    /**
     * The value 1 makes setBpm push each new tempo to the link bridge, provided the bridge exists
     * and is enabled; a hard reset returns it to 0.
     */
    public volatile int syncSource = 0;
    public volatile boolean decayMacroOn = false;
    public volatile float decayMacroValue = 0f;
    public volatile boolean droneMode = false;
    public volatile boolean syncSwitches = false;
    /**
     * Pending switch actions; hardResetParameters empties this queue, together with the toggle map
     * below, while holding the engine lock.
     */
    private final ConcurrentLinkedQueue<Runnable> queuedSwitches =
        new ConcurrentLinkedQueue<>();
    /**
     * Because this is a LinkedHashMap keyed by name, a key holds only one pending Runnable:
     * putting the same key again replaces the action but keeps its original position in iteration
     * order.
     */
    private final LinkedHashMap<String, Runnable> queuedToggleSwitches =
        new LinkedHashMap<>();
    /**
     * Always kept between 70 and 190 when set through setBpm.
     */
    public volatile float bpm = 134f;
    public volatile float shuffle = 0.5f;
    /**
     * Used together with tmpSnapshot; a hard reset clears the flag and drops the snapshot.
     */
    public volatile boolean tmpActive = false;
    public volatile boolean dropActive = false;

    public volatile boolean muteKickTom = false;
    public volatile boolean muteKick = false;
    public volatile boolean muteHat = false;
    public volatile boolean muteBass = false;
    public volatile boolean muteSynth = false;
    public volatile boolean muteChords = false;
    public volatile float kickLevel = 0.84f;
    public volatile int kickPitchSemitones = 0;
    public volatile float tomLevel = 0.55f;
    public volatile int tomPitchSemitones = 0;
    public volatile float hatLevel = 0.84f;
    public volatile float bassLevel = 0.76f;
    public volatile float synthLevel = 0.72f;
    public volatile float chordLevel = 0.70f;
    public volatile float mixerFilterHat = 0.5f;
    public volatile float mixerFilterMacroA = 0.5f;
    public volatile float mixerFilterMacroB = 0.5f;
    public volatile float mixerFilterResonator = 0.5f;
    public volatile float mixerFilterBreak = 0.5f;
    public volatile float kickTomBusLevel = 0.82f;
    public volatile boolean kickTuring = false;
    public volatile float filterKickTom = 0.5f;
    public volatile float bfGroove = 0.35f;
    public volatile float kickTomDrive = 0.10f;
    public volatile float kickDecay = 0.50f;
    public volatile float tomDecay = 0.50f;
    public volatile float kickTomDrive2 = 0.00f;
    public volatile float kickClick = 0.28f;
    public volatile boolean offbeat909 = false;
    public volatile boolean hatBaseEnabled = true;
    public volatile boolean hat16 = false;
    public volatile float hatDecay = 0.62f;
    public volatile float hatDrive = 0.08f;
    public volatile float hatFilter = 0.50f;
    public volatile float hatResonance = 0.50f;
    public volatile float hatMorph = 0.50f;
    public volatile float hatDelayWet = 0.00f;
    public volatile float hatDelayTime = 0.40f;

    public volatile float filterBass = 0.5f;
    public volatile int bassPitchSemitones = 0;
    public volatile float bassDecay = 0.45f;
    public volatile float bassColor = 0.35f;
    public volatile float bassDrive = 0.08f;
    public volatile float bassResonance = 0.50f;
    public volatile float bassFilterEnvAmount = 0.35f;
    public volatile float bassNoise = 0.00f;
    public volatile int macroModel = 8;
    public volatile boolean macroPercBank = false;
    public volatile int macroLastSynthModel = 8;
    public volatile int macroLastPercModel = 20;
    public volatile int macroPitchSemitones = 0;
    public volatile float macroHarmonics = 0.5f;
    public volatile float macroTimbre = 0.5f;
    public volatile float macroMorph = 0.5f;
    public volatile float macroDecay = 0.45f;
    public volatile float macroLevel = 0.78f;
    /**
     * Private, unlike its neighbours, and reset to 38 by hardResetParameters.
     */
    private volatile float macroSequenceNote = 38f;
    public volatile int macroBModel = 14;
    public volatile boolean macroBPercBank = false;
    public volatile int macroBLastSynthModel = 14;
    public volatile int macroBLastPercModel = 21;
    public volatile int macroBPitchSemitones = 0;
    public volatile float macroBHarmonics = 0.5f;
    public volatile float macroBTimbre = 0.5f;
    public volatile float macroBMorph = 0.5f;

    /**
     * Time of the previous tap in milliseconds; 0 means no tap has been recorded yet, so the first
     * tap only stores a time.
     */
    private long lastTap = 0;

    /**
     * Clamps before storing, so 200 becomes 190 and 60 becomes 70. The clamped value, not the raw
     * input, is sent to the link bridge.
     */
    public synchronized void setBpm(float v) {
        bpm = Math.max(70f, Math.min(190f, v));
        if (syncSource == 1 && linkBridge != null && linkBridge.enabled) {
            linkBridge.setTempo(bpm);
        }
    }

    /**
     * A gap between taps is used only when it is more than 260 ms and less than 1800 ms; for
     * example, 500 ms gives 60000 / 500 = 120 BPM. Through the clamp in setBpm, any gap above
     * about 857 ms yields 70, and any gap below about 316 ms yields 190. Every tap updates
     * lastTap, even a rejected one, so the next gap is measured from it. The rounded current tempo
     * is returned whether or not it changed.
     */
    public synchronized int tapTempo() {
        long now = System.currentTimeMillis();
        if (lastTap > 0) {
            long delta = now - lastTap;
            if (delta > 260 && delta < 1800) setBpm(60000f / delta);
        }
        lastTap = now;
        return Math.round(bpm);
    }

    public synchronized void hardResetParameters() {
        // Drops the tune snapshot without restoring it, so the defaults written below are not
        // overwritten by saved tune values.
        discardTuneMode();
        bpm = 134f;
        shuffle = 0.5f;
        tmpActive = false;
        tmpSnapshot = null;
        dropActive = false;
        dropHold = false;
        dropHoldSaved = 0f;
        dropFx = 0f;
        muteKickTom = muteKick = muteHat = muteBass = muteSynth = muteChords = false;
        kickLevel = 0.84f; kickPitchSemitones = 0; tomLevel = 0.55f; tomPitchSemitones = 0;
        hatLevel = 0.84f; bassLevel = 0.76f; synthLevel = 0.72f; chordLevel = 0.70f; kickTomBusLevel = 0.82f;
        mixerFilterHat = mixerFilterMacroA = mixerFilterMacroB = mixerFilterResonator = mixerFilterBreak = 0.50f;
        kickTuring = false; filterKickTom = 0.5f; bfGroove = 0.35f;
        kickTomDrive = 0.10f; kickDecay = 0.5f; tomDecay = 0.5f;
        kickTomDrive2 = 0f; kickClick = 0.28f;
        hat909Mode = 1; ride909Mode = 0; sample909Mask = (1 | 2 | 8);
        mini909HatLevel = 0.82f; mini909CrashRideLevel = 0.76f; mini909Level = 0.8f;
        oneShotClosedLevel = 0.82f; oneShotOpenLevel = 0.82f;
        oneShotCrashLevel = 0.76f; oneShotRideLevel = 0.76f;
        oneShotClosedPitch = 0.5f; oneShotOpenPitch = 0.5f;
        oneShotCrashPitch = 0.5f; oneShotRidePitch = 0.5f;
        kick909Mode = false; tom909Mode = false;
        open909Enabled = true; closed909Enabled = true; ride909Enabled = false; offbeat909 = false;
        hatBaseEnabled = true; hat16 = false; hatDecay = 0.62f; hatDrive = 0.08f; hatFilter = 0.5f; hatResonance = 0.5f; hatMorph = 0.5f;
        hatDelayWet = 0f; hatDelayTime = 0.4f;
        filterBass = 0.5f; bassPitchSemitones = 0; bassDecay = 0.45f; bassColor = 0.35f; bassDrive = 0.08f;
        bassResonance = 0.5f; bassFilterEnvAmount = 0.35f; bassNoise = 0f;
        macroModel = 8; macroPercBank = false; macroLastSynthModel = 8; macroLastPercModel = 20; macroPitchSemitones = 0; macroHarmonics = .5f; macroTimbre = .5f; macroMorph = .5f; macroDecay = .45f; macroLevel = .78f; macroSequenceNote = 38f;
        macroBModel = 14; macroBPercBank = false; macroBLastSynthModel = 14; macroBLastPercModel = 21; macroBPitchSemitones = 0; macroBHarmonics = .5f; macroBTimbre = .5f; macroBMorph = .5f; macroBDecay = .48f; macroBLevel = .76f; macroBSequenceNote = 50f;
        resonatorModel = 0; resonatorVoices = 2; resonatorPitchSemitones = 0; resonatorPitchFree = true; resonatorPitchFreeSemitones = 0f;
        resonatorStructure = .42f; resonatorBrightness = .62f; resonatorDamping = .58f;
        resonatorPosition = .48f; resonatorLevel = .76f; resonatorSequenceNote = 50f;
        filterSynth = 0.5f; synthPitchSemitones = 0; synthDecay = 0.48f; synthColor = 0.45f; synthDrive = 0.08f;
        synthResonance = 0.5f; synthFilterEnvAmount = 0.35f;
        synthOsc2PitchSemitones = 0f; synthOsc2Wave = 0; synthOscSync = false; synthFm = false;
        chordPitchSemitones = 0; chordOsc2PitchSemitones = 0f; chordAttack = 0.35f; chordRelease = 0.55f;
        chordFilter = 0.5f; chordResonance = 0.4f; chordColor = 0.45f; chordDrive = 0.08f;
        chordReverbWet = 0.55f; chordRingMod = 0f; chordLocalReverbWet = 0f; chordLocalReverbDecay = 0.42f; chordLocalReverbSize = 0.78f; chordOscSync = false; chordFm = false;
        chordDrivePost = false;
        delayWet = 0.22f; delayTime = 0.25f; delayFeedback = 0.40f; delaySync = true; reverbWet = 0.05f; reverbDecay = 0.42f; reverbSource = 3; reverbFreeze = false;
        fxSendHat = true; fxSendBass = false; fxSendSynth = true; fxSendChords = true; fxSendBreak = false;
        rootNote = 0;
        // Default scale index for each voice 0 to 4, matched by array position.
        int[] defaultScales = {0, 0, 1, 3, 1};
        for (int i = 0; i < 5; i++) {
            scaleMode[i] = defaultScales[i];
            accentEnabled[i] = false;
            voiceAccent[i] = 0f;
            turingCvDestination[i] = -1;
            turingMorphCv[i] = false;
        }
        syncSwitches = false; queuedSwitches.clear();
        queuedToggleSwitches.clear();
        dropBusEnabled = false;
        breakVoiceBusMuted = breakRouteKickTom = breakRouteHat = breakRouteBass = breakRouteSynth = breakRouteChords = false;
        globalPitchSemitones = 0f;
        bitcrush = 0f; airMackity = 0.28f; sidechainAmount = 0f;
        beatRepeatOn = false;
        beatRepeatDivision = 0;
        beatRepeatMix = 0.58f;
        decayMacroOn = false; decayMacroValue = 0f;
        droneMode = false; syncSource = 0;
        // Per-voice defaults for density, variation, length and division, indexed by voice; voice
        // 3 gets a length of 8 and a division of 16.
        float[] d = {0.58f, 0.44f, 0.48f, 0.32f, 0.40f};
        float[] v = {0.16f, 0.18f, 0.22f, 0.10f, 0.16f};
        int[] l = {16, 16, 16, 8, 16};
        int[] div = {1, 1, 1, 16, 4};
        for (int i = 0; i < 5; i++) {
            density[i] = d[i]; variation[i] = v[i]; length[i] = l[i]; division[i] = div[i];
            // Randomizing reads density[i], which is assigned earlier on this same line, so each
            // voice is refilled using its fresh default density before its playhead goes back to
            // the start.
            turingShift[i] = 0; frozen[i] = false; turing[i].randomize(density[i]); turing[i].resetPlayhead();
        }
        masterTuringOn = false; masterDensity = 0.42f; masterVariation = 0.10f; masterAmount = 0.30f;
        masterLength = 8; masterFrozen = false; masterTarget = 0;
        lfoOn = false; lfoSync = false; lfoWave = 0; lfoRate = 2; lfoDestination = 0; lfoAmount = .30f;
        lfoTarget = 2;
        lfo2On = false; lfo2Sync = false; lfo2Wave = 0; lfo2Rate = 4; lfo2Destination = 0; lfo2Amount = .25f; lfo2Target = 0;
        lfo3On = false; lfo3Sync = false; lfo3Wave = 0; lfo3Rate = 5; lfo3Destination = 1; lfo3Amount = .20f; lfo3Target = 3;
        lfo4On = false; lfo4Sync = false; lfo4Wave = 0; lfo4Rate = 3; lfo4Destination = 2; lfo4Amount = .20f; lfo4Target = 1;
        lfo4EnvSource = lfo3EnvSource = lfo2EnvSource = lfoEnvSource = -1;
        // Resets the envelope state of each of the four LFOs after their envelope sources have
        // been set to -1.
        for (int i = 0; i < 4; i++) resetLfoEnvelope(i);
        lfoTransportBeats = 0.0;
        setGen(false); setGenAmount(0.35f);
        // The break engine may not be attached yet, so it is reset only when present, and through
        // the call that keeps its sample.
        if (breakEngine != null) breakEngine.hardResetKeepSample();
        masterCloudsReverb.reset();
        // Runs after all fixed defaults have been written, so anything it sets is not overwritten
        // by them.
        randomizeInitialParameters();
    }

    // ── Tune mode ────────────────────────────────────────────────────────────
    public synchronized boolean isTuneMode() { return tuneMode; }

    /**
     * On entry, the root note, the five scales and all pitch values are saved, and the snapshot is
     * marked valid, before anything is changed. Then every voice takes voice 2's scale, clamped to
     * a valid index, and the pitches are snapped to octaves. tuneMode is set last. A second call
     * restores the saved values.
     */
    public synchronized void toggleTuneMode() {
        if (!tuneMode) {
            int i;
            tuneSavedRootNote = rootNote;
            for (i = 0; i < 5; i++) tuneSavedScaleMode[i] = scaleMode[i];
            tuneSavedMacroPitchFree = macroPitchFree;
            tuneSavedMacroBPitchFree = macroBPitchFree;
            tuneSavedMacroPitchSemitones = macroPitchSemitones;
            tuneSavedMacroBPitchSemitones = macroBPitchSemitones;
            tuneSavedMacroPitchFreeSemitones = macroPitchFreeSemitones;
            tuneSavedMacroBPitchFreeSemitones = macroBPitchFreeSemitones;
            tuneSavedResonatorPitchFreeSemitones = resonatorPitchFreeSemitones;
            tuneSnapshotValid = true;
            // All voices follow the scale of voice 2 while tune mode is on.
            int baseScaleMode = Math.max(0, Math.min(MUSICAL_SCALES.length - 1, scaleMode[2]));
            for (i = 0; i < 5; i++) scaleMode[i] = baseScaleMode;
            applyTunePitchConstraint();
            tuneMode = true;
        } else {
            restoreTuneSnapshot();
        }
    }

    /**
     * Leaves the current scales and pitches as they are, including any octave-snapped values, and
     * only forgets the saved ones.
     */
    public synchronized void discardTuneMode() {
        tuneMode = false;
        tuneSnapshotValid = false;
    }

    /**
     * Without a valid snapshot, only the flags are cleared. resonatorPitchFree is not part of the
     * snapshot and is always left true here.
     */
    private void restoreTuneSnapshot() {
        if (tuneSnapshotValid) {
            rootNote = tuneSavedRootNote;
            for (int i = 0; i < 5; i++) scaleMode[i] = tuneSavedScaleMode[i];
            macroPitchFree = tuneSavedMacroPitchFree;
            macroBPitchFree = tuneSavedMacroBPitchFree;
            macroPitchSemitones = tuneSavedMacroPitchSemitones;
            macroBPitchSemitones = tuneSavedMacroBPitchSemitones;
            macroPitchFreeSemitones = tuneSavedMacroPitchFreeSemitones;
            macroBPitchFreeSemitones = tuneSavedMacroBPitchFreeSemitones;
            resonatorPitchFree = true;
            resonatorPitchFreeSemitones = tuneSavedResonatorPitchFreeSemitones;
        }
        tuneMode = false;
        tuneSnapshotValid = false;
    }

    /**
     * Snaps whichever pitch field is active, free or stepped, for each macro. For example, 7
     * becomes round(0.58) × 12 = 12, 5 becomes 0, and -7 becomes -12. Because Java rounds halves
     * upward, 6 becomes 12 but -6 becomes 0.
     */
    private void applyTunePitchConstraint() {
        if (macroPitchFree) macroPitchFreeSemitones = snapPitchToOctave(macroPitchFreeSemitones);
        else macroPitchSemitones = Math.round(snapPitchToOctave(macroPitchSemitones));
        if (macroBPitchFree) macroBPitchFreeSemitones = snapPitchToOctave(macroBPitchFreeSemitones);
        else macroBPitchSemitones = Math.round(snapPitchToOctave(macroBPitchSemitones));
        // The resonator is always switched to its free pitch in tune mode, so only the free value
        // needs snapping.
        resonatorPitchFree = true;
        resonatorPitchFreeSemitones = snapPitchToOctave(resonatorPitchFreeSemitones);
    }


    /**
     * Advances the scale index and wraps back to 0 after the last scale. In tune mode, the next
     * value is taken from the chosen voice and copied to all five voices, so they stay on the same
     * scale.
     */
    public synchronized void cycleTuringScale(int voice) {
        if (voice < 0 || voice >= 5) return;
        int next = (scaleMode[voice] + 1) % MUSICAL_SCALES.length;
        if (tuneMode) {
            for (int i = 0; i < 5; i++) scaleMode[i] = next;
        } else {
            scaleMode[voice] = next;
        }
    }

    /**
     * Limits the input to ±24 semitones and snaps it to an octave while tune mode is on. The
     * result goes to the free field, or is rounded for the stepped field, so 3.6 becomes 4.
     */
    public synchronized void setMacroATunePitch(float semis) {
        float clamped = Math.max(-24f, Math.min(24f, semis));
        if (tuneMode) clamped = snapPitchToOctave(clamped);
        if (macroPitchFree) macroPitchFreeSemitones = clamped;
        else macroPitchSemitones = Math.round(clamped);
    }

    /**
     * Same steps as setMacroATunePitch, applied to the B macro's free or stepped pitch.
     */
    public synchronized void setMacroBTunePitch(float semis) {
        float clamped = Math.max(-24f, Math.min(24f, semis));
        if (tuneMode) clamped = snapPitchToOctave(clamped);
        if (macroBPitchFree) macroBPitchFreeSemitones = clamped;
        else macroBPitchSemitones = Math.round(clamped);
    }

    /**
     * Always stores into the free resonator pitch and switches it on, so a stepped resonator pitch
     * is never written here.
     */
    public synchronized void setResonatorTunePitch(float semis) {
        float clamped = Math.max(-24f, Math.min(24f, semis));
        if (tuneMode) clamped = snapPitchToOctave(clamped);
        resonatorPitchFree = true;
        resonatorPitchFreeSemitones = clamped;
    }

    /**
     * Returns a multiple of 12 between -24 and 24; for example, 30 becomes round(2.5) = 3, giving
     * 36, which is clamped to 24.
     */
    private float snapPitchToOctave(float semis) {
        float octaves = Math.round(semis / 12f);
        return Math.max(-24f, Math.min(24f, octaves * 12f));
    }

    // ── Turing ───────────────────────────────────────────────────────────────
    public synchronized int[] copyMasterTuringPattern() {
        return masterTuring.copyPattern();
    }

    public synchronized void restoreMasterTuringPattern(int[] memory) {
        masterTuring.restorePattern(memory);
    }

    /**
     * Each toggle also resets that voice's playhead, so the sequence restarts from its first step
     * whether freezing or unfreezing.
     */
    public synchronized void toggleFreeze(int voice) {
        if (voice < 0 || voice >= 5) return;
        frozen[voice] = !frozen[voice];
        turing[voice].resetPlayhead();
    }

    /**
     * Any value of 32 or more becomes 32, values from 17 to 31 drop to 16, and values below 1
     * become 1. The shift is then wrapped into the new length; for example, a shift of 12 becomes
     * 4 when the length goes from 16 to 8.
     */
    public synchronized void setLength(int voice, int value) {
        if (voice < 0 || voice >= 5) return;
        length[voice] = value < 32 ? Math.max(1, Math.min(16, value)) : 32;
        turingShift[voice] = normalizeTuringShift(turingShift[voice], length[voice]);
        turing[voice].resetPlayhead();
    }

    public synchronized void setTuringShift(int voice, int shift) {
        if (voice < 0 || voice >= 5) return;
        // Because floorMod is used, negative shifts wrap forward: -1 on a 16-step track becomes
        // 15.
        turingShift[voice] = normalizeTuringShift(shift, length[voice]);
    }

    public synchronized void nudgeTuringShift(int voice, int delta) {
        if (voice < 0 || voice >= 5) return;
        // Wraps at the track ends; a shift of 15 nudged by +1 on a 16-step track becomes 0.
        setTuringShift(voice, turingShift[voice] + delta);
    }

    public synchronized void resetTuringShift(int voice) {
        if (voice < 0 || voice >= 5) return;
        turingShift[voice] = 0;
    }

    /**
     * Applies the same length rule as setLength, so the divisor is always 1 to 16 or 32 and never
     * zero.
     */
    private static int normalizeTuringShift(int shift, int length) {
        int safeLength = length < 32 ? Math.max(1, Math.min(16, length)) : 32;
        return Math.floorMod(shift, safeLength);
    }

    /**
     * Uses the voice's current density, so a density change takes effect in the pattern only when
     * this is called.
     */
    public synchronized void randomizeTrack(int voice) {
        if (voice < 0 || voice >= 5) return;
        turing[voice].randomize(density[voice]);
    }

    /**
     * Voice numbers outside 0 to 4 are ignored without any effect.
     */
    public synchronized void eraseLastTuringStep(int voice) {
        if (voice >= 0 && voice < 5) turing[voice].eraseLastStep();
    }

    public synchronized void toggleMasterFreeze() { masterFrozen = !masterFrozen; masterTuring.resetPlayhead(); }
    /**
     * Uses the same length rule as the per-voice tracks and restarts the master playhead.
     */
    public synchronized void setMasterLength(int value) { masterLength = normalizeLength(value); masterTuring.resetPlayhead(); }
    public synchronized void randomizeMaster() { masterTuring.randomize(masterDensity); }

    /**
     * For example, 40 becomes 32, 20 becomes 16 and -3 becomes 1.
     */
    private int normalizeLength(int value) {
        if (value >= 32) return 32;
        return Math.max(1, Math.min(16, value));
    }

    /**
     * Enabling stops the transport; disabling leaves it stopped and does not start it again.
     */
    public synchronized void setRemoteControllerMode(boolean enabled) {
        remoteControllerMode = enabled;
        if (enabled) transportRunning = false;
    }


}

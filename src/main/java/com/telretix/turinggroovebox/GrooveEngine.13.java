/*
 * Holds the groove box's sound, mix, effect and sequencer settings as public volatile fields and
 * rolls random values for them. The per-voice arrays are indexed by voice id 0 to 4, the same ids
 * randomizeVoicePatch accepts. randomizeVoicePatch re-rolls one voice's sound and then, through
 * randomizeDedicatedTuring, its step-sequencer settings. randomizeInitialParameters leaves tune
 * mode and re-rolls every voice, the mixer, effects, master sequencer, LFOs, and the flow
 * generator and break engine when they are attached. Both run under the instance lock so two
 * randomizations never interleave. Readers on other threads see each volatile write on its own, so
 * during a run they can see a mix of old and new fields.
 */
package com.telretix.turinggroovebox;
import java.util.Random;

public class GrooveEngine implements Runnable {

    /**
     * May be null; randomizeInitialParameters checks for null before writing to it.
     */
    public BreakEngine breakEngine;
    /**
     * May be null; randomizeInitialParameters skips the flow-rate and window settings when it is.
     */
    GenFlow genFlow;

    public volatile boolean open909Enabled = true;
    public volatile boolean closed909Enabled = true;
    public volatile boolean ride909Enabled = false;
    /**
     * The default 11 sets bits 8, 2 and 1.
     */
    public volatile int sample909Mask = 11;

    public volatile boolean tom909Mode = false;

    public volatile boolean kick909Mode = false;

    public volatile float bpm = 134.0f;
    public volatile float shuffle = 0.50f;

    public volatile int kickPitchSemitones = 0;
    public volatile float tomLevel = 0.55f;
    public volatile int tomPitchSemitones = 0;

    public volatile float mixerFilterHat = 0.5f;
    public volatile float mixerFilterMacroA = 0.5f;
    public volatile float mixerFilterMacroB = 0.5f;
    public volatile float mixerFilterResonator = 0.5f;
    public volatile float mixerFilterBreak = 0.5f;

    public volatile boolean kickTuring = false;

    public volatile float filterKickTom = 0.5f;
    public volatile float bfGroove = 0.35f;

    public volatile float kickTomDrive = 0.10f;
    public volatile float kickDecay = 0.5f;
    public volatile float tomDecay = 0.5f;
    public volatile float kickClick = 0.28f;

    public volatile boolean offbeat909 = false;
    public volatile boolean hatBaseEnabled = true;
    public volatile boolean hat16 = false;

    public volatile float hatDecay = 0.62f;
    public volatile float hatDrive = 0.08f;
    public volatile float hatFilter = 0.5f;
    public volatile float hatResonance = 0.5f;
    public volatile float hatMorph = 0.5f;
    public volatile float hatDelayWet = 0.0f;
    public volatile float hatDelayTime = 0.4f;

    /**
     * The randomizers set this to macroLastPercModel when macroPercBank is true and to
     * macroLastSynthModel otherwise; both stored models are re-rolled on every run, whichever bank
     * wins.
     */
    public volatile int macroModel = 8;

    public volatile boolean macroPercBank = false;

    public volatile int macroLastSynthModel = 8;

    /**
     * The randomizers draw percussion models from 16 to 23.
     */
    public volatile int macroLastPercModel = 20;

    public volatile int macroPitchSemitones = 0;
    public volatile boolean macroPitchFree = false;
    public volatile float macroPitchFreeSemitones = 0.0f;
    public volatile float macroHarmonics = 0.5f;
    public volatile float macroTimbre = 0.5f;
    public volatile float macroMorph = 0.5f;
    public volatile float macroDecay = 0.45f;
    public volatile float macroLevel = 0.78f;

    /**
     * Macro B follows the same model and bank rules as macro A.
     */
    public volatile int macroBModel = 14;
    public volatile boolean macroBPercBank = false;
    public volatile int macroBLastSynthModel = 14;
    public volatile int macroBLastPercModel = 21;
    public volatile int macroBPitchSemitones = 0;
    public volatile boolean macroBPitchFree = false;
    public volatile float macroBPitchFreeSemitones = 0.0f;
    public volatile float macroBHarmonics = 0.5f;
    public volatile float macroBTimbre = 0.5f;
    public volatile float macroBMorph = 0.5f;
    public volatile float macroBDecay = 0.48f;
    public volatile float macroBLevel = 0.76f;

    public volatile int resonatorModel = 0;

    /**
     * The randomizers pick 1, 2 or 4, each with one chance in three.
     */
    public volatile int resonatorVoices = 2;

    public volatile int resonatorPitchSemitones = 0;
    /**
     * The randomizers always set this to true and write the same pitch draw into both pitch
     * fields.
     */
    public volatile boolean resonatorPitchFree = true;
    public volatile float resonatorPitchFreeSemitones = 0.0f;
    public volatile float resonatorStructure = 0.42f;
    public volatile float resonatorBrightness = 0.62f;

    public volatile float resonatorDamping = 0.58f;

    public volatile float resonatorPosition = 0.48f;

    public volatile float resonatorLevel = 0.76f;

    public volatile float delayWet = 0.22f;
    public volatile boolean delaySync = true;

    public volatile float reverbWet = 0.05f;
    public volatile boolean fxSendHat = true;
    public volatile boolean fxSendBass = false;
    public volatile boolean fxSendSynth = true;
    public volatile boolean fxSendChords = true;
    public volatile boolean fxSendBreak = false;

    public volatile float airMackity = 0.28f;

    public volatile float sidechainAmount = 0.0f;

    public volatile boolean beatRepeatOn = false;

    public volatile int beatRepeatDivision = 0;

    public volatile float beatRepeatMix = 0.58f;

    public volatile boolean decayMacroOn = false;

    public volatile float decayMacroValue = 0.0f;

    public volatile int rootNote = 0;

    /**
     * These parallel arrays hold five entries each, one per voice id. Being final fixes the
     * arrays, not their contents, and element writes are not volatile.
     */
    public final float[] density = { 0.58f, 0.44f, 0.48f, 0.32f, 0.40f };
    public final float[] variation = { 0.16f, 0.18f, 0.22f, 0.10f, 0.16f };
    public final int[] length = { 16, 16, 16, 8, 16 };
    public final int[] division = { 1, 1, 1, 16, 4 };
    public final int[] turingShift = { 0, 0, 0, 0, 0 };
    public final boolean[] frozen = { false, false, false, false, false };
    public final int[] scaleMode = { 0, 0, 1, 3, 1 };

    public final boolean[] accentEnabled = { false, false, false, false, false };

    /**
     * Each voice's machine is re-seeded with that voice's new density and then has its playhead
     * reset.
     */
    public final TuringMachine[] turing = { new TuringMachine(), new TuringMachine(), new TuringMachine(), new TuringMachine(), new TuringMachine() };

    private final Random random = new Random();

    /**
     * When set, voice randomization keeps each voice's scaleMode and passes new pitches to the
     * tune setters.
     */
    public volatile boolean tuneMode = false;

    /** Voices: 0 kick/tom, 1 hat, 2 macro A, 3 macro B, 4 resonator. */
    public synchronized void randomizeVoicePatch(int id) {
        // An out-of-range id returns before any field changes, so the per-voice arrays are never
        // indexed out of bounds.
        if (id < 0 || id >= 5) {
            return;
        }
        switch (id) {
            case 1:
                hatDecay = 0.38f + random.nextFloat() * 0.45f;
                hatDrive = 0.03f + random.nextFloat() * 0.20f;
                hatFilter = 0.22f + random.nextFloat() * 0.62f;
                hatResonance = 0.28f + random.nextFloat() * 0.42f;
                hatMorph = 0.18f + random.nextFloat() * 0.64f;
                hatDelayWet = random.nextFloat() * 0.22f;
                hatDelayTime = 0.22f + random.nextFloat() * 0.56f;
                // Three hat modes, each with one chance in three: no base and no offbeat, offbeat
                // only, or base only. Base and offbeat are never both on.
                switch (random.nextInt(3)) {
                    case 0:
                        hatBaseEnabled = false;
                        offbeat909 = false;
                        break;
                    case 1:
                        hatBaseEnabled = false;
                        offbeat909 = true;
                        break;
                    default:
                        hatBaseEnabled = true;
                        offbeat909 = false;
                        break;
                }
                // The 16-step hat is on about 38% of the time.
                hat16 = random.nextFloat() < 0.38f;
                break;
            case 0:
                // Kick pitch falls in -3..3 semitones and tom pitch in -6..6, since nextInt(n)
                // returns 0..n-1.
                kickPitchSemitones = random.nextInt(7) - 3;
                tomPitchSemitones = random.nextInt(13) - 6;
                filterKickTom = 0.22f + random.nextFloat() * 0.38f;
                bfGroove = 0.16f + random.nextFloat() * 0.52f;
                kickTomDrive = 0.04f + random.nextFloat() * 0.24f;
                kickDecay = 0.38f + random.nextFloat() * 0.34f;
                tomDecay = 0.34f + random.nextFloat() * 0.42f;
                kickClick = 0.14f + random.nextFloat() * 0.26f;
                tomLevel = 0.48f + random.nextFloat() * 0.28f;
                kickTuring = random.nextFloat() < 0.55f;
                kick909Mode = random.nextFloat() < 0.30f;
                tom909Mode = random.nextFloat() < 0.30f;
                break;
            case 2:
                // The bank is drawn first because it decides which of the two freshly drawn models
                // macroModel takes.
                macroPercBank = random.nextFloat() < 0.28f;
                macroLastSynthModel = randomMacroSynthModel();
                // Percussion models fall in 16..23.
                macroLastPercModel = random.nextInt(8) + 16;
                macroModel = macroPercBank ? macroLastPercModel : macroLastSynthModel;
                // The free flag decides which single field gets the new pitch; the other pitch
                // field keeps its old value. A draw of 2.6 stores 3 as semitones, and -2.5 rounds
                // to -2 because Math.round rounds halves upward.
                macroPitchFree = random.nextFloat() < 0.35f;
                float pitchA = randomMusicalPitch(false);
                if (macroPitchFree) {
                    macroPitchFreeSemitones = pitchA;
                } else {
                    macroPitchSemitones = Math.round(pitchA);
                }
                // The tune setter receives the unrounded pitch whatever the free flag is.
                if (tuneMode) setMacroATunePitch(pitchA);
                macroHarmonics = 0.14f + random.nextFloat() * 0.72f;
                macroTimbre = 0.14f + random.nextFloat() * 0.72f;
                macroMorph = 0.14f + random.nextFloat() * 0.72f;
                macroDecay = 0.28f + random.nextFloat() * 0.54f;
                macroLevel = 0.62f + random.nextFloat() * 0.24f;
                break;
            case 3:
                // Same draws and order as macro A, except that pitch is drawn with the true
                // argument.
                macroBPercBank = random.nextFloat() < 0.28f;
                macroBLastSynthModel = randomMacroSynthModel();
                macroBLastPercModel = random.nextInt(8) + 16;
                macroBModel = macroBPercBank ? macroBLastPercModel : macroBLastSynthModel;
                macroBPitchFree = random.nextFloat() < 0.35f;
                float pitchB = randomMusicalPitch(true);
                if (macroBPitchFree) {
                    macroBPitchFreeSemitones = pitchB;
                } else {
                    macroBPitchSemitones = Math.round(pitchB);
                }
                if (tuneMode) setMacroBTunePitch(pitchB);
                macroBHarmonics = 0.14f + random.nextFloat() * 0.72f;
                macroBTimbre = 0.14f + random.nextFloat() * 0.72f;
                macroBMorph = 0.14f + random.nextFloat() * 0.72f;
                macroBDecay = 0.28f + random.nextFloat() * 0.54f;
                macroBLevel = 0.62f + random.nextFloat() * 0.24f;
                break;
            case 4:
                // Resonator models fall in 0..5.
                resonatorModel = random.nextInt(6);
                int voiceChoice = random.nextInt(3);
                resonatorVoices = voiceChoice == 0 ? 1 : (voiceChoice == 1 ? 2 : 4);
                float pitchRes = randomMusicalPitch(true);
                // Both resonator pitch fields come from one draw, so 4.4 gives 4 semitones and 4.4
                // free semitones.
                resonatorPitchSemitones = Math.round(pitchRes);
                resonatorPitchFree = true;
                resonatorPitchFreeSemitones = pitchRes;
                if (tuneMode) setResonatorTunePitch(pitchRes);
                resonatorStructure = 0.18f + random.nextFloat() * 0.66f;
                resonatorBrightness = 0.30f + random.nextFloat() * 0.58f;
                resonatorDamping = 0.52f + random.nextFloat() * 0.40f;
                resonatorPosition = 0.16f + random.nextFloat() * 0.68f;
                resonatorLevel = 0.62f + random.nextFloat() * 0.24f;
                break;
        }
        // Runs for every valid id, after that voice's sound parameters are set.
        randomizeDedicatedTuring(id);
    }

    private void randomizeDedicatedTuring(int id) {
        // Step divisions are picked uniformly from these six values.
        int[] divs = { 1, 2, 4, 8, 16, 32 };
        // Density falls in [0.24, 0.76) and variation in [0.04, 0.38).
        density[id] = 0.24f + random.nextFloat() * 0.52f;
        variation[id] = 0.04f + random.nextFloat() * 0.34f;
        int r = random.nextInt(4);
        // Lengths 8, 12, 16 and 32 each have one chance in four.
        length[id] = r == 0 ? 8 : (r == 1 ? 12 : (r == 2 ? 16 : 32));
        division[id] = divs[random.nextInt(divs.length)];
        // Runs after the new length is chosen, since the shift is recomputed from the old shift
        // and the new length.
        turingShift[id] = normalizeTuringShift(turingShift[id], length[id]);
        frozen[id] = random.nextFloat() < 0.16f;
        // In tune mode the voice keeps its current scale.
        if (!tuneMode) scaleMode[id] = random.nextInt(MUSICAL_SCALES.length);
        accentEnabled[id] = random.nextFloat() < 0.42f;
        // Must follow the density draw so the machine is seeded with the new value; the playhead
        // reset then starts the new pattern from its first position.
        turing[id].randomize(density[id]);
        turing[id].resetPlayhead();
    }

    public synchronized void randomizeInitialParameters() {
        // Leaving tune mode first matches the loop below, which re-rolls every voice's scale with
        // no tune-mode exception.
        discardTuneMode();
        // BPM falls in [126, 146) and shuffle in [0.48, 0.58).
        bpm = 126.0f + random.nextFloat() * 20.0f;
        shuffle = 0.48f + random.nextFloat() * 0.10f;

        // The kick, tom, hat, macro and resonator draws below use the same ranges as
        // randomizeVoicePatch.
        kickPitchSemitones = random.nextInt(7) - 3;

        tomPitchSemitones = random.nextInt(13) - 6;

        filterKickTom = 0.22f + random.nextFloat() * 0.38f;
        bfGroove = 0.16f + random.nextFloat() * 0.52f;

        kickTomDrive = 0.04f + random.nextFloat() * 0.24f;

        kickDecay = 0.38f + random.nextFloat() * 0.34f;
        tomDecay = 0.34f + random.nextFloat() * 0.42f;
        kickClick = 0.14f + random.nextFloat() * 0.26f;
        tomLevel = 0.48f + random.nextFloat() * 0.28f;

        hatDecay = 0.38f + random.nextFloat() * 0.45f;
        hatDrive = 0.03f + random.nextFloat() * 0.20f;
        hatFilter = 0.22f + random.nextFloat() * 0.62f;
        hatResonance = 0.28f + random.nextFloat() * 0.42f;
        hatMorph = 0.18f + random.nextFloat() * 0.64f;
        hatDelayWet = random.nextFloat() * 0.22f;
        hatDelayTime = 0.22f + random.nextFloat() * 0.56f;
        macroPercBank = random.nextFloat() < 0.28f;
        macroLastSynthModel = randomMacroSynthModel();
        macroLastPercModel = random.nextInt(8) + 16;
        macroModel = macroPercBank ? macroLastPercModel : macroLastSynthModel;
        // Unlike randomizeVoicePatch, both the rounded and the free pitch field are written here,
        // so they match whatever macroPitchFree turns out to be.
        macroPitchSemitones = randomMusicalPitch(false);
        macroPitchFree = random.nextFloat() < 0.35f;
        macroPitchFreeSemitones = macroPitchSemitones;
        macroHarmonics = 0.14f + random.nextFloat() * 0.72f;
        macroTimbre = 0.14f + random.nextFloat() * 0.72f;
        macroMorph = 0.14f + random.nextFloat() * 0.72f;
        macroDecay = 0.28f + random.nextFloat() * 0.54f;
        macroLevel = 0.62f + random.nextFloat() * 0.24f;

        macroBPercBank = random.nextFloat() < 0.28f;
        macroBLastSynthModel = randomMacroSynthModel();
        macroBLastPercModel = random.nextInt(8) + 16;
        macroBModel = macroBPercBank ? macroBLastPercModel : macroBLastSynthModel;
        macroBPitchSemitones = randomMusicalPitch(true);
        macroBPitchFree = random.nextFloat() < 0.35f;
        macroBPitchFreeSemitones = macroBPitchSemitones;
        macroBHarmonics = 0.14f + random.nextFloat() * 0.72f;
        macroBTimbre = 0.14f + random.nextFloat() * 0.72f;
        macroBMorph = 0.14f + random.nextFloat() * 0.72f;
        macroBDecay = 0.28f + random.nextFloat() * 0.54f;
        macroBLevel = 0.62f + random.nextFloat() * 0.24f;

        resonatorModel = random.nextInt(6);
        int voiceChoice = random.nextInt(3);
        resonatorVoices = voiceChoice == 0 ? 1 : (voiceChoice == 1 ? 2 : 4);
        resonatorPitchSemitones = randomMusicalPitch(true);
        resonatorPitchFree = true;
        resonatorPitchFreeSemitones = resonatorPitchSemitones;

        resonatorStructure = 0.18f + random.nextFloat() * 0.66f;
        resonatorBrightness = 0.30f + random.nextFloat() * 0.58f;
        resonatorDamping = 0.52f + random.nextFloat() * 0.40f;
        resonatorPosition = 0.16f + random.nextFloat() * 0.68f;
        resonatorLevel = 0.62f + random.nextFloat() * 0.24f;

        // The hat and break filters go back to 0.5 while the three synth-voice filters are
        // randomized.
        mixerFilterHat = 0.5f;
        mixerFilterMacroA = randomMixerFilter();
        mixerFilterMacroB = randomMixerFilter();
        mixerFilterResonator = randomMixerFilter();
        mixerFilterBreak = 0.5f;

        // Delay wet falls in [0.05, 0.29), reverb wet in [0.03, 0.25) and sidechain amount in [0,
        // 0.30).
        delayWet = 0.05f + random.nextFloat() * 0.24f;
        reverbWet = 0.03f + random.nextFloat() * 0.22f;
        airMackity = 0.16f + random.nextFloat() * 0.24f;
        sidechainAmount = random.nextFloat() * 0.30f;

        kickTuring = random.nextFloat() < 0.55f;
        kick909Mode = random.nextFloat() < 0.30f;
        tom909Mode = random.nextFloat() < 0.30f;
        switch (random.nextInt(3)) {
            case 0:
                hatBaseEnabled = false;
                offbeat909 = false;
                break;
            case 1:
                hatBaseEnabled = false;
                offbeat909 = true;
                break;
            default:
                hatBaseEnabled = true;
                offbeat909 = false;
                break;
        }
        hat16 = random.nextFloat() < 0.38f;
        // Each hat sample is on with 72% chance; the next line turns the closed hat back on when
        // both are off, so at least one stays enabled.
        open909Enabled = random.nextFloat() < 0.72f;
        closed909Enabled = random.nextFloat() < 0.72f;
        if (!open909Enabled && !closed909Enabled) closed909Enabled = true;
        ride909Enabled = random.nextFloat() < 0.28f;
        // Bits 1 and 2 are always on; bit 4 is optional, bit 8 follows the ride.
        sample909Mask = (ride909Enabled ? 8 : 0) | 3;
        // Possible results: 3 or 7 without the ride, 11 or 15 with it.
        if (random.nextFloat() < 0.32f) sample909Mask |= 4;
        if (ride909Enabled) sample909Mask |= 8;
        fxSendHat = random.nextFloat() < 0.70f;
        fxSendBass = random.nextFloat() < 0.42f;
        fxSendSynth = random.nextFloat() < 0.62f;
        fxSendChords = random.nextFloat() < 0.68f;
        fxSendBreak = random.nextFloat() < 0.28f;
        // Delay sync is on half the time.
        delaySync = random.nextBoolean();
        beatRepeatOn = random.nextFloat() < 0.16f;
        // Beat-repeat division falls in 0..2 and its mix in [0.34, 0.76).
        beatRepeatDivision = random.nextInt(3);
        beatRepeatMix = 0.34f + random.nextFloat() * 0.42f;
        decayMacroOn = random.nextFloat() < 0.24f;
        // The decay macro value stays 0 when the macro is off and falls in [0.20, 0.80) when it is
        // on.
        decayMacroValue = decayMacroOn ? 0.20f + random.nextFloat() * 0.60f : 0.0f;
        // Root note falls in 0..11.
        rootNote = random.nextInt(12);

        int[] divOptions = { 1, 2, 4, 8, 16, 32 };
        // Same per-voice draws as randomizeDedicatedTuring, applied to all five voices.
        for (int i = 0; i < 5; i++) {
            density[i] = 0.24f + random.nextFloat() * 0.52f;
            variation[i] = 0.04f + random.nextFloat() * 0.34f;
            int r = random.nextInt(4);
            length[i] = r == 0 ? 8 : (r == 1 ? 12 : (r == 2 ? 16 : 32));
            division[i] = divOptions[random.nextInt(divOptions.length)];
            turingShift[i] = normalizeTuringShift(turingShift[i], length[i]);
            frozen[i] = random.nextFloat() < 0.16f;
            scaleMode[i] = random.nextInt(MUSICAL_SCALES.length);
            accentEnabled[i] = random.nextFloat() < 0.42f;
            turing[i].randomize(density[i]);
            turing[i].resetPlayhead();
        }
        // The master sequencer is switched off, but its settings are still rolled.
        masterTuringOn = false;
        masterDensity = 0.26f + random.nextFloat() * 0.48f;
        masterVariation = 0.04f + random.nextFloat() * 0.28f;
        masterAmount = 0.16f + random.nextFloat() * 0.54f;
        int r = random.nextInt(4);
        // Master lengths are 4, 8, 16 or 32, unlike the per-voice choice of 8, 12, 16 or 32.
        masterLength = r == 0 ? 4 : (r == 1 ? 8 : (r == 2 ? 16 : 32));
        masterFrozen = random.nextFloat() < 0.14f;
        masterTarget = random.nextInt(4);
        // Seeded after masterDensity is drawn, then reset to its first position.
        masterTuring.randomize(masterDensity);
        masterTuring.resetPlayhead();
        // One call for each LFO index 0 to 3.
        randomizeLfoInitial(0);
        randomizeLfoInitial(1);
        randomizeLfoInitial(2);
        randomizeLfoInitial(3);
        // The amount is set in [0.18, 0.64), then the generator itself is turned off.
        setGenAmount(0.18f + random.nextFloat() * 0.46f);
        setGen(false);
        if (genFlow != null) {
            // Both rate indices fall in 0..6.
            genFlow.syncRateIndex = random.nextInt(7);
            genFlow.freeRateIndex = random.nextInt(7);
            int[] windows = { 4, 8, 16, 32 };
            // Window length is 4, 8, 16 or 32 bars, each with one chance in four.
            genFlow.windowBars = windows[random.nextInt(windows.length)];
        }
        if (breakEngine != null) {
            // Break density falls in [0.34, 0.72) and variation in [0.08, 0.34).
            breakEngine.density = 0.34f + random.nextFloat() * 0.38f;
            breakEngine.variation = 0.08f + random.nextFloat() * 0.26f;
            breakEngine.length = random.nextBoolean() ? 8 : 16;
            breakEngine.preLevel = 0.34f + random.nextFloat() * 0.34f;
            breakEngine.level = 0.34f + random.nextFloat() * 0.34f;
            breakEngine.cutoffA = 0.28f + random.nextFloat() * 0.68f;
            breakEngine.resonanceA = 0.08f + random.nextFloat() * 0.48f;
            breakEngine.cutoffB = 0.28f + random.nextFloat() * 0.68f;
            breakEngine.resonanceB = 0.08f + random.nextFloat() * 0.48f;
            breakEngine.bfGroove = 0.08f + random.nextFloat() * 0.42f;
            breakEngine.reverbWet = random.nextFloat() * 0.18f;
            breakEngine.frozen = random.nextFloat() < 0.14f;
            // Macro random is turned off before the macro amount is set.
            breakEngine.setMacroRandom(false);
            breakEngine.setMacroAmount(0.24f + random.nextFloat() * 0.52f);
            breakEngine.division = random.nextInt(3);
            // A new break pattern is generated only after all its parameters are set, and the step
            // counter is reset so it plays from the start.
            breakEngine.generateNew();
            breakEngine.resetStep();
        }
    }

}

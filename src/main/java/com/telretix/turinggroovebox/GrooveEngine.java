/*
 * Holds the full state of a real-time groovebox engine that runs as a Runnable: control
 * parameters, per-voice sequencer settings, voice oscillator, envelope and filter state, and
 * effect processors. The public volatile fields are the control surface, so a write made on one
 * thread becomes visible to a thread that later reads it, with no lock. The private sm fields hold
 * smoothed copies of many of those controls and start from their own values. Switch actions can be
 * posted either to a lock-free queue or to a map keyed by control. Five-slot arrays carry the
 * per-voice Turing sequencer settings, a sixth machine serves the master fields, and four LFO
 * groups share one field layout.
 */
package com.telretix.turinggroovebox;
import android.media.AudioTrack;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Real-time audio engine for the Turing groovebox.
 */
public class GrooveEngine implements Runnable {
    /**
     * Equals 2 × SR, but it is a fixed count of samples, so if SR changed, the time this length
     * covers would change with it.
     */
    private static final int REP_MAX = 96000; // up to 2s at 48k
    /**
     * 288000 is 6 × SR, which is six seconds at 48000 Hz; like the other buffer limits it is a
     * sample count, not a time.
     */
    private static final int DELAY_MAX = 288000;
    /**
     * This is 1/192 as a float, so a gain stepped from 1 down to 0 by this amount takes 192 steps;
     * 192 samples last 4 ms at 48000 Hz.
     */
    private static final float MIXER_MUTE_STEP = 0.0052083335f;
    /**
     * This is 1/288: it takes 288 steps to go from full to zero, and 288 samples are 6 ms at 48000
     * Hz.
     */
    private static final double MACROB_STOP_FADE_STEP = 0.003472222222222222;

    /**
     * Sample rate in Hz. The fixed buffer limits here are multiples of it (96000 = 2×, 192000 =
     * 4×, 288000 = 6×), and the fallback plate reverb is constructed with it.
     */
    public static final int SR = 48000;
    private static final int HAT_DELAY_MAX = 192000; // up to 4s at 48k
    private static final float AIR_TAPE_MASTER = 0.16f;
    /**
     * Four rising offsets that start at zero; the first two gaps are equal at 0.012, and the last
     * gap of 0.022 is nearly twice as wide.
     */
    private static final float[] HAT_CLAP_AT = {0.0f, 0.012f, 0.024f, 0.046f};
    /**
     * Each row lists semitone offsets from the root within one octave, rising from 0 and staying
     * below 12. The rows differ in length (12, 7 or 5), so any position taken into a row has to be
     * kept within that row's own length. For example, position 4 of the major row gives 7
     * semitones.
     */
    private static final int[][] MUSICAL_SCALES = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, // chromatic
            {0, 2, 3, 5, 7, 8, 10},                 // natural minor
            {0, 2, 4, 5, 7, 9, 11},                 // major
            {0, 2, 3, 5, 7, 9, 10},                 // dorian
            {0, 3, 5, 7, 10},                       // minor pentatonic
            {0, 1, 3, 5, 7, 8, 10}                  // phrygian
    };
    /**
     * Seven period choices that double at each step, from a quarter up to sixteen; the free table
     * below holds the same numbers in seconds rather than beats. Both tables have seven entries,
     * so a rate index must stay in 0..6, as the LFO rate defaults of 2 to 5 do.
     */
    private static final double[] LFO_SYNC_BEATS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0};
    private static final double[] LFO_FREE_SECONDS = {0.25, 0.5, 1.0, 2.0, 4.0, 8.0, 16.0};

    private int rv1i, rv2i, rv3i;
    private float rvDamp1, rvDamp2, rvDamp3;
    private float rvInputSmooth;

    // Voice oscillator, envelope and filter state
    private double bassAttack;
    private int bassEngine;
    private double bassEnv;
    private double bassLP;
    private double bassPhase;
    private double bf1;
    private double bf2;
    private double cp1;
    private double cp2;
    private double cp3;
    private double cp4;
    private double fBass;
    private double fBassBand;
    private double fChord;
    private double fChordBand;
    private double fHat;
    private double fHatBand;
    private double fKT;
    private double fSynth;
    private double fSynthBand;
    private double hatAttack;
    private double hatEnv;
    private double kickAttack;
    private double kickClickEnv;
    private double kickClickPhase;
    private double kickEnv;
    private double kickPhase;
    private double kickPitch;
    private double kickPitchRise;
    private double synthAttack;
    private int synthEngine;
    private double synthEnv;
    private double synthFilterEnv;
    private double synthLP;
    private double synthPhase;
    private double synthPhase2;
    private double tomAttack;
    private double tomEnv;
    private double tomPhase;
    private Kick909Sample kick909;
    private Tom909Sample tom909;
    private Snapshot tmpSnapshot;
    GenFlow genFlow;
    TtgLinkBridge linkBridge;
    TtgMidi midi;

    public volatile int hat909Mode = 1;
    public volatile int ride909Mode = 0;
    public volatile boolean open909Enabled = true;
    public volatile boolean closed909Enabled = true;
    public volatile boolean ride909Enabled = false;
    /**
     * 0x0B is binary 1011, which sets bits 0, 1 and 3 and leaves bit 2 clear.
     */
    public volatile int sample909Mask = 0x0B;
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
    public volatile float mini909Level = 0.80f;
    public volatile boolean tom909Mode = false;
    public volatile boolean kick909Mode = false;
    private final float[] mini909BusFrame = new float[2];
    public volatile int syncSource = 0;
    public volatile boolean decayMacroOn = false;
    public volatile float decayMacroValue = 0f;
    private volatile boolean suppressMidiTransport = false;
    private volatile boolean receivingMidi = false;
    public boolean genOn = false;
    public float genAmount = 0.35f;
    private boolean startupRandomized = false;
    TtgAudioRouter audioRouter;
    public volatile boolean running = false;
    public volatile int latencyProfile = 1;
    public volatile float dspLoad = 0f;
    public volatile boolean transportRunning = false;
    public volatile boolean droneMode = false;
    public volatile boolean syncSwitches = false;
    /**
     * Because this 64-bit field is volatile, each read and write of it is atomic, which a plain
     * long field does not promise.
     */
    public volatile long syncBoundaryPulseNanos = 0L;

    /**
     * Lock-free queue: any thread can add a Runnable without blocking, and a consumer polls the
     * actions back in the order they were added.
     */
    private final ConcurrentLinkedQueue<Runnable> queuedSwitches =
            new ConcurrentLinkedQueue<>();

    // Pending toggle actions keyed by control; a newer action replaces an older one for the same key
    private final LinkedHashMap<String, Runnable> queuedToggleSwitches =
            new LinkedHashMap<>();

    public volatile float bpm = 134f;
    public volatile float shuffle = 0.50f;

    public volatile boolean tmpActive = false;
    public volatile boolean dropActive = false;
    public volatile boolean muteKickTom = false;
    public volatile boolean muteKick = false;
    public volatile boolean muteHat = false;
    public volatile boolean muteBass = false;
    public volatile boolean muteSynth = false;
    public volatile boolean muteChords = false;

    /**
     * All six route fields start at the same value, 3, one for each bus from kick/tom through
     * break.
     */
    public volatile int masterRouteKickTom = 3;
    public volatile int masterRouteHat = 3;
    public volatile int masterRouteBass = 3;
    public volatile int masterRouteSynth = 3;
    public volatile int masterRouteChords = 3;
    public volatile int masterRouteBreak = 3;

    public volatile float kickLevel = 0.84f;
    public volatile int kickPitchSemitones = 0;
    public volatile float tomLevel = 0.55f;
    public volatile int tomPitchSemitones = 0;
    public volatile float hatLevel = 0.84f;
    public volatile float bassLevel = 0.76f;
    public volatile float synthLevel = 0.72f;
    public volatile float chordLevel = 0.70f;
    public volatile float mixerFilterHat = 0.50f;
    public volatile float mixerFilterMacroA = 0.50f;
    public volatile float mixerFilterMacroB = 0.50f;
    public volatile float mixerFilterResonator = 0.50f;
    public volatile float mixerFilterBreak = 0.50f;


    public volatile float kickTomBusLevel = 0.82f;

    public volatile float meterKickTom = 0f;
    public volatile float meterHat = 0f;
    public volatile float meterBass = 0f;
    public volatile float meterSynth = 0f;
    public volatile float meterChords = 0f;
    public volatile float meterBreak = 0f;

    public volatile boolean kickTuring = false;
    public volatile float filterKickTom = 0.50f;
    public volatile float bfGroove = 0.35f;
    public volatile float kickTomDrive = 0.10f;
    public volatile float kickDecay = 0.50f;
    public volatile float tomDecay = 0.50f;
    public volatile float kickTomDrive2 = 0.0f;
    public volatile float kickClick = 0.28f;
    public volatile boolean offbeat909 = false;

    public volatile boolean hatBaseEnabled = true;
    public volatile boolean hat16 = false;
    public volatile float hatDecay = 0.62f;
    public volatile float hatDrive = 0.08f;
    public volatile float hatFilter = 0.50f;
    public volatile float hatResonance= 0.50f;
    public volatile float hatMorph    = 0.50f;
    public volatile float hatDelayWet = 0.0f;
    public volatile float hatDelayTime= 0.40f;

    public volatile float filterBass = 0.50f;
    public volatile int bassPitchSemitones = 0;
    public volatile float bassDecay = 0.45f;
    public volatile float bassColor = 0.35f;
    public volatile float bassDrive = 0.08f;
    public volatile float bassResonance = 0.50f;
    public volatile float bassFilterEnvAmount = 0.35f;
    public volatile float bassNoise = 0.0f;
    public volatile int macroModel = 8;
    public volatile boolean macroPercBank = false; // false = synth bank; true = percussion bank
    /**
     * macroModel starts at 8 with the synth bank selected, which matches this stored synth choice.
     * The percussion choice, 20, is kept in its own field, so each bank has a separate last model.
     */
    public volatile int macroLastSynthModel = 8;
    public volatile int macroLastPercModel = 20;
    public volatile int macroPitchSemitones = 0;
    public volatile boolean macroPitchFree = false;
    public volatile float macroPitchFreeSemitones = 0f;
    public volatile float macroHarmonics = 0.50f;
    public volatile float macroTimbre = 0.50f;
    public volatile float macroMorph = 0.50f;
    public volatile float macroDecay = 0.45f;
    public volatile float macroLevel = 0.78f;
    private volatile float macroSequenceNote = 38f;
    private final MacroOsc macroOsc = new MacroOsc();
    /**
     * The second macro voice follows the same pattern as the first: its model, 14, equals its last
     * synth model, and its last percussion model is held at 21.
     */
    public volatile int macroBModel = 14;
    public volatile boolean macroBPercBank = false;
    public volatile int macroBLastSynthModel = 14;
    public volatile int macroBLastPercModel = 21;
    public volatile int macroBPitchSemitones = 0;
    public volatile boolean macroBPitchFree = false;
    public volatile float macroBPitchFreeSemitones = 0f;
    public volatile float macroBHarmonics = 0.50f;
    public volatile float macroBTimbre = 0.50f;
    public volatile float macroBMorph = 0.50f;
    public volatile float macroBDecay = 0.48f;
    public volatile float macroBLevel = 0.76f;
    private volatile float macroBSequenceNote = 50f;
    private final MacroOsc macroOscB = new MacroOsc();
    public volatile float filterSynth = 0.50f;
    public volatile int synthPitchSemitones = 0;
    public volatile float synthDecay = 0.48f;
    public volatile float synthColor = 0.45f;
    public volatile float synthDrive = 0.08f;
    public volatile float synthResonance = 0.50f;
    public volatile float synthFilterEnvAmount = 0.35f;
    public volatile float synthOsc2PitchSemitones = 0f;
    public volatile int synthOsc2Wave = 0;
    public volatile boolean synthOscSync = false;
    public volatile boolean synthFm = false;
    public volatile int resonatorModel = 0;
    public volatile int resonatorVoices = 2;
    public volatile int resonatorPitchSemitones = 0;
    public volatile boolean resonatorPitchFree = true;
    public volatile float resonatorPitchFreeSemitones = 0f;
    public volatile float resonatorStructure = 0.42f;
    public volatile float resonatorBrightness = 0.62f;
    public volatile float resonatorDamping = 0.58f;
    public volatile float resonatorPosition = 0.48f;
    public volatile float resonatorLevel = 0.76f;
    private volatile float resonatorSequenceNote = 50f;
    private final ResonatorVoice resonatorVoice = new ResonatorVoice();
    public volatile int chordPitchSemitones = 0;
    public volatile float chordColor = 0.45f;
    public volatile float chordDrive = 0.08f;
    public volatile float chordReverbWet = 0.55f;
    public volatile float chordRingMod = 0f;
    public volatile float chordLocalReverbWet = 0f;
    public volatile float chordLocalReverbDecay = 0.42f;
    public volatile float chordLocalReverbSize = 0.78f;
    public volatile float chordOsc2PitchSemitones = 0f;
    public volatile boolean chordOscSync = false;
    public volatile boolean chordFm = false;
    public volatile float chordAttack = 0.35f;
    public volatile float chordRelease = 0.55f;
    public volatile float chordFilter = 0.50f;
    public volatile float chordResonance= 0.40f;
    public volatile boolean chordDrivePost= false;

    public volatile float delayWet   = 0.22f;
    public volatile float delayTime  = 0.25f;
    public volatile float delayFeedback = 0.40f;
    public volatile boolean delaySync   = true;
    public volatile float reverbWet     = 0.05f;
    public volatile float reverbDecay   = 0.42f;
    public volatile boolean reverbFreeze = false;
    public volatile int   reverbSource  = 3;

    public volatile boolean fxSendHat = true;
    public volatile boolean fxSendBass = false;
    public volatile boolean fxSendSynth = true;
    public volatile boolean fxSendChords = true;
    public volatile boolean fxSendBreak = false;

    public volatile boolean dropBusEnabled = false;
    public volatile boolean breakVoiceBusMuted = false;
    public volatile boolean breakRouteKickTom = false;
    public volatile boolean breakRouteHat = false;
    public volatile boolean breakRouteBass = false;
    public volatile boolean breakRouteSynth = false;
    public volatile boolean breakRouteChords = false;
    public volatile float globalPitchSemitones = 0f;
    public volatile float bitcrush   = 0f;
    public volatile float airMackity = 0.28f;
    public volatile float sidechainAmount = 0f;
    public volatile boolean beatRepeatOn = false;
    public volatile int beatRepeatDivision = 0;
    public volatile float beatRepeatMix = 0.58f;
    public volatile float dropFx     = 0f;
    private volatile float breakMasterBus = 0f;
    private volatile boolean dropHold = false;
    private volatile float dropHoldSaved = 0f;

    // Per-voice Turing sequencer settings
    public final float[] density = new float[]{0.58f, 0.44f, 0.48f, 0.32f, 0.40f};
    /**
     * Every per-voice array here holds five entries, one for each machine in turing, so an index
     * that is valid for one array is valid for all of them. Only the array references are final;
     * writes to their elements get none of the volatile visibility that the scalar controls have.
     */
    public final float[] variation = new float[]{0.16f, 0.18f, 0.22f, 0.10f, 0.16f};
    public final int[] length = new int[]{16, 16, 16, 8, 16};
    public final int[] division = new int[]{1, 1, 1, 16, 4};
    public final int[] turingShift = new int[]{0, 0, 0, 0, 0};
    public final boolean[] frozen = new boolean[]{false, false, false, false, false};
    public volatile int rootNote = 0;
    public final int[] scaleMode = new int[]{0, 0, 1, 3, 1};
    public final boolean[] accentEnabled = new boolean[]{false, false, false, false, false};
    private final float[] voiceAccent = new float[]{0f, 0f, 0f, 0f, 0f};

    public final TuringMachine[] turing = new TuringMachine[]{
            new TuringMachine(), new TuringMachine(), new TuringMachine(),
            new TuringMachine(), new TuringMachine()
    };
    private final int[] lastTuringValue = new int[5];

    /**
     * Every slot is filled with -1, a value that lies outside any array index.
     */
    public final int[] turingCvDestination = new int[]{-1, -1, -1, -1, -1};
    public final boolean[] turingMorphCv = new boolean[]{false, false, false, false, false};

    public volatile boolean masterTuringOn = false;
    public volatile float masterDensity = 0.42f;
    public volatile float masterVariation = 0.10f;
    public volatile float masterAmount = 0.30f;
    public volatile int masterLength = 8;
    public volatile boolean masterFrozen = false;
    public volatile int masterTarget = 0;

    /**
     * A sixth machine, separate from the five per-voice ones, with its own length, density,
     * variation and frozen settings in the master fields above.
     */
    private final TuringMachine masterTuring = new TuringMachine();

    private final Random random = new Random();
    /**
     * Left and right get separate instances, so each channel keeps its own internal processing
     * state.
     */
    private final AirwindowsFx airMasterFxL = new AirwindowsFx();
    private final AirwindowsFx airMasterFxR = new AirwindowsFx();

    /**
     * Two in/out state pairs per channel, left on this line and right on the next; all of them
     * start at zero.
     */
    private float masterDcInL1 = 0f, masterDcOutL1 = 0f, masterDcInL2 = 0f, masterDcOutL2 = 0f;
    private float masterDcInR1 = 0f, masterDcOutR1 = 0f, masterDcInR2 = 0f, masterDcOutR2 = 0f;
    private final CloudsReverbProcessor masterCloudsReverb = new CloudsReverbProcessor();
    /**
     * Built with SR, so its internal timing is set for 48000 Hz.
     */
    private final DattorroPlate       dattorroPlateFallback = new DattorroPlate(SR);
    private final AirwindowsFx airChordFx = new AirwindowsFx();
    private float structuralClock = 1f;
    private int sidechainAge = -1;

    public volatile boolean lfoOn = false;
    public volatile int lfoWave = 0;
    public volatile int lfoRate = 2;
    public volatile boolean lfoSync = false;
    public volatile int lfoTarget = 2;
    public volatile int lfoDestination = 0;
    public volatile float lfoAmount = 0.30f;
    public volatile int lfoEnvSource = -1;
    private double lfoPhase = 0.0;
    private double lfoFreePhase = 0.0;
    private double lfoTransportBeats = 0.0;
    private float lfoValue = 0f;
    private float lfoRandomFrom = 0f;
    private float lfoRandomTo = 0f;
    private int lfoLastCycle = -1;

    public volatile boolean lfo2On = false;
    public volatile int lfo2Wave = 0;
    public volatile int lfo2Rate = 4;
    public volatile boolean lfo2Sync = false;
    public volatile int lfo2Target = 0;
    public volatile int lfo2Destination = 0;
    public volatile float lfo2Amount = 0.25f;
    public volatile int lfo2EnvSource = -1;
    private double lfo2Phase = 0.0;
    private double lfo2FreePhase = 0.0;
    private float lfo2Value = 0f;
    private float lfo2RandomFrom = 0f;
    private float lfo2RandomTo = 0f;
    private int lfo2LastCycle = -1;

    public volatile boolean lfo3On = false;
    public volatile int lfo3Wave = 0;
    public volatile int lfo3Rate = 5;
    public volatile boolean lfo3Sync = false;
    public volatile int lfo3Target = 3;
    public volatile int lfo3Destination = 1;
    public volatile float lfo3Amount = 0.20f;
    public volatile int lfo3EnvSource = -1;
    private double lfo3Phase = 0.0;
    private double lfo3FreePhase = 0.0;
    private float lfo3Value = 0f;
    private float lfo3RandomFrom = 0f;
    private float lfo3RandomTo = 0f;
    private int lfo3LastCycle = -1;

    public volatile boolean lfo4On = false;
    public volatile int lfo4Wave = 0;
    public volatile int lfo4Rate = 3;
    public volatile boolean lfo4Sync = false;
    public volatile int lfo4Target = 1;
    public volatile int lfo4Destination = 2;
    public volatile float lfo4Amount = 0.20f;
    public volatile int lfo4EnvSource = -1;
    private double lfo4Phase = 0.0;
    private double lfo4FreePhase = 0.0;
    private float lfo4Value = 0f;
    private float lfo4RandomFrom = 0f;
    private float lfo4RandomTo = 0f;
    private int lfo4LastCycle = -1;

    /**
     * Four slots, one for each LFO group above (lfo, lfo2, lfo3, lfo4). Each slot starts with
     * phase 1.0, inactive, and a peak of 1.
     */
    private final double lfoEnvPhase[] = {1.0, 1.0, 1.0, 1.0};
    private final boolean lfoEnvActive[] = {false, false, false, false};
    private final float lfoEnvPeak[] = {1f, 1f, 1f, 1f};

    private double hatMetalPhase = 0.0;
    private long lastTap = 0;
    private Thread thread;
    private AudioTrack track;
    public Mini909 mini909;
    public BreakEngine breakEngine;
    public volatile boolean tuneMode = false;
    /**
     * Stays false until the tuneSaved fields below hold a copy. That copy covers the root note,
     * the five scale modes, and the pitch settings of both macro voices and the resonator.
     */
    private boolean tuneSnapshotValid = false;
    private int tuneSavedRootNote = 0;
    private final int[] tuneSavedScaleMode = new int[5];
    private boolean tuneSavedMacroPitchFree = false;
    private boolean tuneSavedMacroBPitchFree = false;
    private int tuneSavedMacroPitchSemitones = 0;
    private int tuneSavedMacroBPitchSemitones = 0;
    private float tuneSavedMacroPitchFreeSemitones = 0f;
    private float tuneSavedMacroBPitchFreeSemitones = 0f;
    private float tuneSavedResonatorPitchFreeSemitones = 0f;
    public volatile boolean remoteControllerMode = false;
    private int masterStep = 0;
    private int turingStep = 0;
    private long turingClockSerial = 0L;
    private long transportEpoch = 0L;
    private double clockCounter = 0;
    private long linkClock16 = Long.MIN_VALUE;
    private volatile boolean linkTransportGuard = false;
    /**
     * An atomic counter, so one thread can add clock steps while another reads and resets the
     * count in a single atomic call, with no lock.
     */
    private final AtomicInteger pendingMidiClockSteps = new AtomicInteger();

    // Smoothed copies of the volatile parameters
    private float smKickLevel = 0.86f;
    /**
     * The smoothed level copies do not start at their targets: kickLevel is 0.84 while its copy is
     * 0.86, and tomLevel is 0.55 against 0.62 here. They differ until something moves the copies
     * toward the volatile values.
     */
    private float smTomLevel = 0.62f;
    private float smHatLevel = 0.80f;
    private float smBassLevel = 0.72f;
    private float smSynthLevel = 0.65f;
    private float smChordLevel = 0.60f;
    /**
     * The kick/tom bus copy starts at 1.0, well above kickTomBusLevel's 0.82.
     */
    private float smKTBusLevel = 1.0f;
    private float smMixerFilterHat = 0.50f;
    private float smMixerFilterMacroA = 0.50f;
    private float smMixerFilterMacroB = 0.50f;
    private float smMixerFilterResonator = 0.50f;
    private float smMixerFilterBreak = 0.50f;
    private float smMini909HatLevel = 0.82f;
    private float smMini909CrashRideLevel = 0.76f;
    private float smMini909Level = 0.80f;
    private float smOneShotClosedLevel = 0.82f;
    private float smOneShotOpenLevel = 0.82f;
    private float smOneShotCrashLevel = 0.76f;
    private float smOneShotRideLevel = 0.76f;
    private float smOneShotClosedPitch = 0.5f;
    private float smOneShotOpenPitch = 0.5f;
    private float smOneShotCrashPitch = 0.5f;
    private float smOneShotRidePitch = 0.5f;
    /**
     * The order is closed, open, crash, ride, which matches the start values of the four oneShot
     * level fields (0.82, 0.82, 0.76, 0.76); the pitch frame below uses the same order.
     */
    private final float[] oneShotLevelFrame = new float[]{0.82f, 0.82f, 0.76f, 0.76f};
    private final float[] oneShotPitchFrame = new float[]{0.50f, 0.50f, 0.50f, 0.50f};
    private float mini909DeclickState = 0f;
    /**
     * All seven mute gains start fully open at 1.0. At MIXER_MUTE_STEP, which is 1/192, taking one
     * from 1 down to 0 would need 192 steps.
     */
    private float muteGainKickTom = 1.0f; private float muteGainKick = 1.0f; private float muteGainHat = 1.0f; private float muteGainBass = 1.0f;
    private float muteGainSynth = 1.0f; private float muteGainChords = 1.0f; private float muteGainBreak = 1.0f;
    /**
     * Unlike the level copies, every filter, drive, decay, color and resonance copy from here to
     * the end starts equal to its volatile target. For example, bassDecay is 0.45 in both places
     * and chordColor is 0.45 in both.
     */
    private float smKTFilter = 0.5f;
    private float smBassFilter = 0.5f;
    private float smSynthFilter = 0.5f;
    private float smBF = 0.35f;
    private float smKTDrive = 0.10f;
    private float smKickDecay = 0.5f;
    private float smTomDecay = 0.5f;
    private float smKTDrive2 = 0.0f;
    private float smKickClick = 0.28f;
    private float smHatDecay = 0.62f;
    private float smHatDrive = 0.08f;
    private float smHatFilter = 0.50f;
    private float smHatResonance = 0.50f;
    private float smHatMorph = 0.50f;
    private float smHatDelay = 0.0f;
    private float smHatDelayTime = 0.40f;
    private float smBassDecay = 0.45f;
    private float smBassColor = 0.35f;
    private float smBassDrive = 0.08f;
    private float smBassResonance = 0.50f;
    private float smBassFilterEnvAmount = 0.35f;
    private float smBassNoise = 0.0f;
    private float smSynthDecay = 0.48f;
    private float smSynthColor = 0.45f;
    private float smSynthDrive = 0.08f;
    private float smSynthResonance = 0.50f;
    private float smSynthFilterEnvAmount = 0.35f;
    private float smSynthOsc2Pitch = 0f;
    private float smChordColor = 0.45f;

}

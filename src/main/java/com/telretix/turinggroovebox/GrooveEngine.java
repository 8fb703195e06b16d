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
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Real-time audio engine for the Turing groovebox.
 *
 * An instance can be handed to a thread as a Runnable. The many volatile public fields let other
 * threads change settings and see each other's writes.
 *
 * Runs as a Runnable. Its settings are volatile, so a write from one thread, such as a control
 * thread, is seen by the next read on another without locking.
 *
 * The instance is the Runnable for the audio thread that start() creates, so one engine owns at
 * most the single thread and track it stores.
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
    // Procedural hat: noise, clap bursts and metallic/body sine partials, blended by MORPH.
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
    /**
     * Cycle lengths in seconds for free-running LFOs and free envelopes, indexed by the rate
     * setting; for example rate 2 gives a one-second cycle.
     */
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
    // Stato del filtro di processBF.
    private double bf1;
    private double bf2;
    private double cp1;
    private double cp2;
    private double cp3;
    private double cp4;
    // Stato SVF per-voce di resonantBipolar (lowpass + band).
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
    /**
     * Holds the captured state and is set only by toggleTmp. It is non-null only between a capture
     * and its matching restore.
     */
    private Snapshot tmpSnapshot;
    /**
     * May be null; randomizeInitialParameters skips the flow-rate and window settings when it is.
     */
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
     *
     * Bit 3 is kept in step with ride909Enabled by both ride toggles; the other bits are flipped
     * by index in toggle909Voice.
     *
     * Bit mask of the enabled 909 one-shot samples.
     *
     * Passed unchanged to mini909.processFixed every sample together with the three enabled flags.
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
    /**
     * Two-element stereo frame that breakEngine.process fills each sample; its two halves are
     * averaged into the break bus, and it is reused so the loop allocates nothing.
     */
    private final float[] breakFrame = new float[2];
    /**
     * 0 means internal, 1 means Link and 2 means MIDI, as getSyncSourceName maps them.
     *
     * The value 1 makes setBpm push each new tempo to the link bridge, provided the bridge exists
     * and is enabled; a hard reset returns it to 0.
     *
     * Only the value 1 selects Link. Any other value uses the internal counter, and MIDI clock
     * input overrides both whenever it is enabled.
     */
    public volatile int syncSource = 0;
    /**
     * When on, decayMacroValue is the macro's setting; both are saved and restored as a pair.
     */
    public volatile boolean decayMacroOn = false;
    public volatile float decayMacroValue = 0f;
    /**
     * Set only while a MIDI-originated transport call runs, so start() and stop() do not echo
     * transportStart/transportStop back out to MIDI.
     */
    private volatile boolean suppressMidiTransport = false;
    // While set, legacy MIDI notes are not sent out
    /**
     * True only for the span of a midiNoteOn dispatch, including the early return for macro voice
     * B.
     */
    private volatile boolean receivingMidi = false;
    public boolean genOn = false;
    public float genAmount = 0.35f;
    private boolean startupRandomized = false;
    TtgAudioRouter audioRouter;
    public volatile boolean running = false;
    public volatile int latencyProfile = 1;
    /**
     * Ratio of the time spent rendering a block to the time that block lasts at 48 kHz, smoothed
     * and clamped to 0..3 at the end of each block.
     */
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
     *
     * A lock-free FIFO for plain actions, drained in arrival order by applyQueuedSwitches.
     *
     * Pending switch actions; hardResetParameters empties this queue, together with the toggle map
     * below, while holding the engine lock.
     */
    private final ConcurrentLinkedQueue<Runnable> queuedSwitches =
            new ConcurrentLinkedQueue<>();

    // Pending toggle actions keyed by control; a newer action replaces an older one for the same key
    /**
     * An insertion-ordered map of keyed toggles. Every method that reaches it is synchronized
     * except applyQueuedSwitches.
     *
     * Because this is a LinkedHashMap keyed by name, a key holds only one pending Runnable:
     * putting the same key again replaces the action but keeps its original position in iteration
     * order.
     *
     * Keyed by string, so a key holds one pending action at a time; it is cleared together with
     * queuedSwitches.
     */
    private final LinkedHashMap<String, Runnable> queuedToggleSwitches =
            new LinkedHashMap<>();

    /**
     * Tempo captured and restored by toggleTmp along with every other parameter, so a tempo change
     * made during a scratch session is undone.
     *
     * Always kept between 70 and 190 when set through setBpm.
     *
     * Delay, reverb-length and hi-hat code clamp this to at least 40 before using it; the
     * beat-repeat methods divide by it directly.
     */
    public volatile float bpm = 134f;
    /**
     * start() clamps this to 0.50..0.68 when it places the first step, and 0.50 gives a straight
     * 16th.
     */
    public volatile float shuffle = 0.50f;

    /**
     * True from the first toggleTmp press until the second; it tells toggleTmp which branch to
     * take.
     *
     * Used together with tmpSnapshot; a hard reset clears the flag and drops the snapshot.
     */
    public volatile boolean tmpActive = false;
    public volatile boolean dropActive = false;
    /**
     * The mute flags are part of the snapshot, so mutes set during a scratch session are lifted
     * again on restore.
     */
    public volatile boolean muteKickTom = false;
    public volatile boolean muteKick = false;
    public volatile boolean muteHat = false;
    public volatile boolean muteBass = false;
    public volatile boolean muteSynth = false;
    public volatile boolean muteChords = false;

    // Route masks: bit 1 = left master, bit 2 = right master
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
    // voice-local pitch in semitones
    public volatile int kickPitchSemitones = 0;
    public volatile float tomLevel = 0.55f;
    // voice-local pitch in semitones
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

    /**
     * Together with offbeat909, this encodes the three hat modes read by getHatBaseMode. When both
     * flags are true, this one wins and the mode is 4/4.
     */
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
    /**
     * Passed to MacroOsc.modelName to get the display name.
     *
     * Each macro oscillator remembers the last model used in each bank, so toggling the bank
     * brings back the earlier choice.
     *
     * The randomizers set this to macroLastPercModel when macroPercBank is true and to
     * macroLastSynthModel otherwise; both stored models are re-rolled on every run, whichever bank
     * wins.
     */
    public volatile int macroModel = 8;
    public volatile boolean macroPercBank = false; // false = synth bank; true = percussion bank
    /**
     * macroModel starts at 8 with the synth bank selected, which matches this stored synth choice.
     * The percussion choice, 20, is kept in its own field, so each bank has a separate last model.
     */
    public volatile int macroLastSynthModel = 8;
    /**
     * The randomizers draw percussion models from 16 to 23.
     */
    public volatile int macroLastPercModel = 20;
    public volatile int macroPitchSemitones = 0;
    public volatile boolean macroPitchFree = false;
    public volatile float macroPitchFreeSemitones = 0f;
    public volatile float macroHarmonics = 0.50f;
    public volatile float macroTimbre = 0.50f;
    public volatile float macroMorph = 0.50f;
    public volatile float macroDecay = 0.45f;
    public volatile float macroLevel = 0.78f;
    /**
     * Private, unlike its neighbours, and reset to 38 by hardResetParameters.
     */
    private volatile float macroSequenceNote = 38f;
    private final MacroOsc macroOsc = new MacroOsc();
    /**
     * The second macro voice follows the same pattern as the first: its model, 14, equals its last
     * synth model, and its last percussion model is held at 21.
     *
     * Macro B follows the same model and bank rules as macro A.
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
    /**
     * Written by midiNoteOn with any note that is not mapped to kick, hat or tom.
     */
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
    // Reverb cloud: freeze la ferma su una pose spettrale stabile.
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
    /**
     * Saved and restored with the rest of the state, so pitch moves made in scratch mode do not
     * survive the second press.
     */
    public volatile float globalPitchSemitones = 0f;
    public volatile float bitcrush   = 0f;
    public volatile float airMackity = 0.28f;
    public volatile float sidechainAmount = 0f;
    public volatile boolean beatRepeatOn = false;
    // Beat repeat globale, legato a BPM + DIV.
    // 0 = 16° (stretto), 1 = 8° (medio), 2 = 4° (largo/saltato).
    public volatile int beatRepeatDivision = 0;
    public volatile float beatRepeatMix = 0.58f;
    public volatile float dropFx     = 0f;
    /**
     * Rebuilt from zero every sample; it holds the filtered, muted mono break output that feeds
     * the pan sum, the sends and the split routes.
     */
    private volatile float breakMasterBus = 0f;
    /**
     * dropHoldSaved keeps the dropFx value from the start of a hold so that endDropHold can put it
     * back.
     */
    private volatile boolean dropHold = false;
    private volatile float dropHoldSaved = 0f;

    // Per-voice Turing sequencer settings
    /**
     * Per-lane arrays are indexed 0 to 4. Lane 0 drives the kick, tom and hat flags, lane 1 a second
     * hat, lane 2 macroOsc, lane 3 macroOscB and lane 4 the resonator.
     *
     * These parallel arrays hold five entries each, one per voice id. Being final fixes the
     * arrays, not their contents, and element writes are not volatile.
     *
     * Slot i of each per-track array belongs to Turing track i, so the six arrays must stay five
     * long and in step.
     */
    public final float[] density = new float[]{0.58f, 0.44f, 0.48f, 0.32f, 0.40f};
    /**
     * Every per-voice array here holds five entries, one for each machine in turing, so an index
     * that is valid for one array is valid for all of them. Only the array references are final;
     * writes to their elements get none of the volatile visibility that the scalar controls have.
     */
    public final float[] variation = new float[]{0.16f, 0.18f, 0.22f, 0.10f, 0.16f};
    public final int[] length = new int[]{16, 16, 16, 8, 16};
    // Per-voice clock divider in Turing steps.
    /**
     * reverbMaxSeconds uses only the largest entry; with the default 16 that is 16/4 = 4 beats.
     */
    public final int[] division = new int[]{1, 1, 1, 16, 4};
    public final int[] turingShift = new int[]{0, 0, 0, 0, 0};
    public final boolean[] frozen = new boolean[]{false, false, false, false, false};
    public volatile int rootNote = 0;
    public final int[] scaleMode = new int[]{0, 0, 1, 3, 1};
    public final boolean[] accentEnabled = new boolean[]{false, false, false, false, false};
    /**
     * One accent per voice slot; midiNoteOn writes slot 3 with the clamped velocity, and stop()
     * zeroes all five in drone mode.
     *
     * Written in clock() from the accent bits and read by the render methods, so an accent persists
     * until the lane's next gated trigger.
     *
     * Accent amount per voice: index 2 scales the bass, index 3 the synth and Macro B, and index 4
     * the chords and the resonator.
     */
    private final float[] voiceAccent = new float[]{0f, 0f, 0f, 0f, 0f};

    /**
     * Five machines whose playheads are rewound at every transport reset.
     *
     * Each voice's machine is re-seeded with that voice's new density and then has its playhead
     * reset.
     */
    public final TuringMachine[] turing = new TuringMachine[]{
            new TuringMachine(), new TuringMachine(), new TuringMachine(),
            new TuringMachine(), new TuringMachine()
    };
    /**
     * Holds each lane's last register value between its triggers, so slower lanes keep their bits
     * while faster steps run.
     *
     * Latest Turing value per track. Bits 8..15 are read as a CV byte, and bit 0 must be set for a
     * voice gate to trigger an LFO envelope.
     */
    private final int[] lastTuringValue = new int[5];

    /**
     * Every slot is filled with -1, a value that lies outside any array index.
     *
     * Per-track Turing CV destination: -1 means none, and other values are compared with the mod
     * index passed to turingCvModValue.
     */
    public final int[] turingCvDestination = new int[]{-1, -1, -1, -1, -1};
    public final boolean[] turingMorphCv = new boolean[]{false, false, false, false, false};

    public volatile boolean masterTuringOn = false;
    public volatile float masterDensity = 0.42f;
    public volatile float masterVariation = 0.10f;
    public volatile float masterAmount = 0.30f;
    public volatile int masterLength = 8;
    public volatile boolean masterFrozen = false;
    // 0=All,1=density,2=drop FX,3=structural clock.
    public volatile int masterTarget = 0;

    /**
     * A sixth machine, separate from the five per-voice ones, with its own length, density,
     * variation and frozen settings in the master fields above.
     */
    private final TuringMachine masterTuring = new TuringMachine();

    /**
     * Shared by every randomizer, so their draws interleave in one sequence.
     */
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
     *
     * Input and output history for the two DC-blocker stages of each channel. resetMasterDcBlock
     * clears all eight values together.
     */
    private float masterDcInL1 = 0f, masterDcOutL1 = 0f, masterDcInL2 = 0f, masterDcOutL2 = 0f;
    private float masterDcInR1 = 0f, masterDcOutR1 = 0f, masterDcInR2 = 0f, masterDcOutR2 = 0f;
    /**
     * Used first whenever it reports available and returns a finite sample; otherwise the plate
     * below produces the reverb.
     */
    private final CloudsReverbProcessor masterCloudsReverb = new CloudsReverbProcessor();
    /**
     * Built with SR, so its internal timing is set for 48000 Hz.
     */
    private final DattorroPlate       dattorroPlateFallback = new DattorroPlate(SR);
    private final AirwindowsFx airChordFx = new AirwindowsFx();
    /**
     * Multiplies the length of every internal step; at 1 the tempo follows bpm exactly.
     */
    private float structuralClock = 1f;
    /**
     * sidechainAge counts samples since the duck started. A value of -1 means no duck is running.
     *
     * -1 means idle. triggerKick sets it to 0 only when the kick is audible and sidechainAmount
     * exceeds .0005.
     */
    private int sidechainAge = -1;

    public volatile boolean lfoOn = false;
    // 0 SINE, 1 TRI, 2 SAW, 3 SQUARE, 4 RAND
    public volatile int lfoWave = 0;
    public volatile int lfoRate = 2;
    public volatile boolean lfoSync = false;
    /**
     * Checked against each voice through lfoTargetsVoice; the destination field must equal the
     * destination argument of lfoModValue exactly.
     */
    public volatile int lfoTarget = 2;
    public volatile int lfoDestination = 0;
    // intensity
    public volatile float lfoAmount = 0.30f;
    /**
     * Envelope source: -1 runs the LFO freely, 0..4 follow that voice gate, and 5 follows the A/B
     * gate.
     */
    public volatile int lfoEnvSource = -1;
    private double lfoPhase = 0.0;
    private double lfoFreePhase = 0.0;
    /**
     * Zeroed by each transport reset, except stop() in drone mode.
     *
     * Beat position that syncedLfoPhase divides by the cycle length, so synced phase is derived
     * from position rather than accumulated.
     */
    private double lfoTransportBeats = 0.0;
    private float lfoValue = 0f;
    private float lfoRandomFrom = 0f;
    private float lfoRandomTo = 0f;
    /**
     * Counts detected phase wraps starting from -1; it advances only on the path where the LFO is
     * not silenced by a stopped sync.
     */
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
     *
     * Envelope phases start at 1.0, the finished state, so nothing plays until a trigger resets
     * the phase to 0.
     */
    private final double lfoEnvPhase[] = {1.0, 1.0, 1.0, 1.0};
    private final boolean lfoEnvActive[] = {false, false, false, false};
    /**
     * Random envelope peak per LFO, used only by envelope wave 4.
     */
    private final float lfoEnvPeak[] = {1f, 1f, 1f, 1f};

    private double hatMetalPhase = 0.0;
    /**
     * Time of the previous tap in milliseconds; 0 means no tap has been recorded yet, so the first
     * tap only stores a time.
     */
    private long lastTap = 0;
    private Thread thread;
    private AudioTrack track;
    public Mini909 mini909;
    /**
     * Optional and settable from outside. toggleTmp reads and writes it only when it is non-null
     * at the moment of each press.
     *
     * May be null; randomizeInitialParameters checks for null before writing to it.
     */
    public BreakEngine breakEngine;
    /**
     * When set, voice randomization keeps each voice's scaleMode and passes new pitches to the
     * tune setters.
     */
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
    /**
     * When set, start() only marks the transport as running and builds no audio.
     */
    public volatile boolean remoteControllerMode = false;
    /**
     * Its parity selects which side of the shuffle ratio the current step uses, and it is handed
     * to the break engine as the phase reference.
     *
     * masterStep wraps at 64, while turingStep wraps at 256 for the divider checks.
     */
    private int masterStep = 0;
    private int turingStep = 0;
    private long turingClockSerial = 0L;
    /**
     * Incremented by each start() reset and by stop(); the in-place reset in midiTransportStart
     * leaves it unchanged.
     */
    private long transportEpoch = 0L;
    /**
     * Reset to 0 when drone mode starts the audio with the transport stopped.
     *
     * Counts samples toward the next step; start() preloads it so the first step lands one
     * shuffled 16th later.
     *
     * Samples elapsed since the last internal step. It is reduced by the step length rather than
     * reset, so the fractional remainder carries over and the average tempo does not drift.
     */
    private double clockCounter = 0;
    /**
     * Long.MIN_VALUE means not yet locked to Link; otherwise it is the last sixteenth-note tick
     * already clocked.
     */
    private long linkClock16 = Long.MIN_VALUE;
    /**
     * While true, start() and stop() do not push play state to the Link bridge.
     */
    private volatile boolean linkTransportGuard = false;
    // MIDI clock steps waiting for the audio thread, capped at four.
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
     *
     * Scratch arrays refilled each sample and passed to processFixed in the order closed, open,
     * crash, ride, so no per-sample arrays are created.
     */
    private final float[] oneShotLevelFrame = new float[]{0.82f, 0.82f, 0.76f, 0.76f};
    private final float[] oneShotPitchFrame = new float[]{0.50f, 0.50f, 0.50f, 0.50f};
    private float mini909DeclickState = 0f;
    /**
     * All seven mute gains start fully open at 1.0. At MIXER_MUTE_STEP, which is 1/192, taking one
     * from 1 down to 0 would need 192 steps.
     *
     * Mute gains ramp between 0 and 1 rather than jumping to them.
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
    // unico controllo Time dell'Hi-Hat Delay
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

    /*
     * Holds the state and controls of a groove box audio engine: drum, bass, synth and chord voices,
     * the sample players, and the delay, reverb, repeat and drop effects. It also holds per-bus master
     * route masks. attachPerformanceExtensions builds the sample voices and helper objects from
     * Android raw resources, creating each only once, and randomizes the starting parameters a single
     * time. Control methods write volatile fields or forward to the helpers, reading each helper into
     * a local first so a null check and its use see the same reference. While synced switching is on
     * and the transport runs, switch actions are held in two queues and run later by
     * applyQueuedSwitches. Keyed toggles sit in an ordered map, and plain actions sit in a FIFO.
     */

    /**
     * stop() zeroes these envelope and filter states, as well as fBass, fBassBand, fChord and
     * fChordBand.
     */
    private double mixerFilterEnvA = 0.0;
    private double mixerFilterEnvB = 0.0;
    private double mixerFilterEnvR = 0.0;
    /**
     * Holds the Macro B stop-fade gain between samples; it is reset to 1 while the transport runs.
     */
    private double macroBStopGain = 1.0;
    /**
     * stop() raises this flag for voice B, while macro voice A and the resonator get panic().
     */
    private volatile boolean macroBStopFadeActive = false;

    private float smChordDrive = 0.08f;
    private float smChordRvb = 0.48f;
    private float smChordRing = 0.0f;
    private float smChordLocalRvb = 0.0f;
    // Riverbero locale della Chord (decay e size).
    private float smChordLocalDecay = 0.42f;
    private float smChordLocalSize = 0.78f;
    private float smChordOsc2Pitch = 0.0f;
    private float smChordAttack = 0.35f;
    private float smChordRelease = 0.78f;
    private float smChordFilter = 0.5f;
    private float smChordResonance = 0.4f;
    private float smDelay = 0.22f;
    private float smDelayTime = 0.25f;
    private float smDelayFeedback = 0.40f;
    /**
     * Room amount that scales the tail lift.
     */
    private float smRvb = 0.05f;
    private float smReverbDecay = 0.42f;
    private float smGlobalPitch = 0.0f;
    private float smBitcrush = 0.0f;
    private float smAirMackity = 0.28f;
    private float smSidechainAmount = 0.0f;
    // Beat repeat: mix tra segnale diretto e segnale ripetuto.
    private float smRepeat = 0.58f;
    // DROP-FX: 0 = spento, 1 = massimo.
    private float smDropFx = 0.0f;
    private boolean repeatWasOn = false;
    private double dropLP = 0.0;
    private double dropFxLP1 = 0.0;
    private double dropFxLP2 = 0.0;
    private double dropFxPhase = 0.0;
    private float crushHeld = 0.0f;
    private int crushCounter = 0;
    // ---- Split-Drop-FX ----
    // Stessa logica del Drop-FX globale, ma con stato SVF separato per
    // ciascuno split così i due split non interferiscono.
    /**
     * Each two-element array keeps one state per slot, in parallel with the single-value drop and
     * crush fields above.
     */
    private final double[] splitDropFxLP1 = new double[]{0.0, 0.0};
    private final double[] splitDropFxLP2 = new double[]{0.0, 0.0};
    // Crush per-split: hold + counter separati per ciascuno split.
    private final float[] splitCrushHeld = new float[]{0.0f, 0.0f};
    private final int[] splitCrushCounter = new int[]{0, 0};

    /**
     * id 3 flips the ride flag and then forces bit 3 to match it. Any other id XORs bit (1 << id):
     * for example, id 1 turns 0b1011 into 0b1001.
     */
    public void toggle909Voice(int id){
        if (id == 3) {
            ride909Enabled = !ride909Enabled;
            if (ride909Enabled) sample909Mask |= 0b1000; else sample909Mask &= ~0b1000;
        } else {
            sample909Mask ^= (1 << id);
        }
    }
    public void toggleOpen909(){ open909Enabled = !open909Enabled; }
    public void toggleClosed909(){ closed909Enabled = !closed909Enabled; }
    /**
     * Repeats the id 3 branch of toggle909Voice, so either entry point leaves the flag and bit 3
     * in agreement.
     */
    public void toggleRide909(){ ride909Enabled = !ride909Enabled; if(ride909Enabled) sample909Mask |= 0b1000; else sample909Mask &= ~0b1000; }

    /**
     * Uses eventSerial 0 when no break engine exists yet. It also clears the declick state so the
     * next sample starts from zero.
     */
    private void reset909Playback(){
        if (mini909 != null) mini909.reset(breakEngine == null ? 0L : breakEngine.eventSerial);
        mini909DeclickState = 0.0f;
    }
    private void resetTomVoice(){
        tomEnv = 0.0; tomAttack = 0.0; tomPhase = 0.0;
        if (tom909 != null) tom909.reset();
    }
    /**
     * Clears every kick envelope and phase along with the sample player, so a retrigger starts
     * from silence.
     */
    private void resetKickVoice(){
        kickEnv = 0.0; kickAttack = 0.0; kickPhase = 0.0; kickClickEnv = 0.0;
        if (kick909 != null) kick909.reset();
    }

    /**
     * Each member is built only when null, so repeat calls are cheap and keep existing objects.
     * Failing to load the four cymbal samples throws IllegalStateException. The tom and kick
     * samples are optional: if the resource lookup returns 0 or loading throws IOException, the
     * field stays null, and code elsewhere tests for null before using it. The Link bridge takes
     * the bpm current at the time of the call.
     */
    public void attachPerformanceExtensions(android.content.Context context) {
        if (breakEngine == null) breakEngine = new BreakEngine(context);
        if (mini909 == null) {
            try {
                android.content.res.Resources r = context.getResources();
                String p = context.getPackageName();
                mini909 = new Mini909(new java.io.InputStream[]{
                        r.openRawResource(r.getIdentifier("ttg909_ch", "raw", p)),
                        r.openRawResource(r.getIdentifier("ttg909_oh", "raw", p)),
                        r.openRawResource(r.getIdentifier("ttg909_crash", "raw", p)),
                        r.openRawResource(r.getIdentifier("ttg909_ride", "raw", p))});
            } catch (java.io.IOException e) { throw new IllegalStateException("Cannot load 909 samples", e); }
        }
        if (tom909 == null) {
            try {
                android.content.res.Resources r = context.getResources();
                int id = r.getIdentifier("ttg909_tom_l2", "raw", context.getPackageName());
                // getIdentifier returns 0 when no resource has that name, so the tom player is
                // left unset.
                if (id != 0) tom909 = new Tom909Sample(r.openRawResource(id));
            } catch (java.io.IOException e) { tom909 = null; }
        }
        if (kick909 == null) {
            try {
                android.content.res.Resources r = context.getResources();
                int id = r.getIdentifier("ttg909_kick", "raw", context.getPackageName());
                if (id != 0) kick909 = new Kick909Sample(r.openRawResource(id));
            } catch (java.io.IOException e) { kick909 = null; }
        }
        if (genFlow == null) genFlow = new GenFlow(this);
        if (midi == null) midi = new TtgMidi(context, this);
        if (audioRouter == null) audioRouter = new TtgAudioRouter(context);
        if (linkBridge == null) linkBridge = new TtgLinkBridge(context, bpm);
        // The flag makes parameter randomization happen once per engine, however often this method
        // is called.
        if (!startupRandomized) { startupRandomized = true; randomizeInitialParameters(); }
    }

    public void setGen(boolean genOn){
        this.genOn = genOn;
        GenFlow g = genFlow;
        if (g != null) g.setEnabled(genOn);
    }
    public void setGenWindow(int bars){
        GenFlow g = genFlow;
        if (g != null) g.setWindowBars(bars);
    }
    public int getGenWindow(){
        GenFlow g = genFlow;
        // Reports 8 bars before the GenFlow helper exists.
        return g != null ? g.windowBars : 8;
    }
    public void cycleGenRate(){
        GenFlow g = genFlow;
        if (g != null) g.cycleRate(droneMode);
    }
    public int getGenRateIndex(){
        GenFlow g = genFlow;
        if (g != null) return g.getRateIndex(droneMode);
        // Defaults to rate index 3 in drone mode and 6 otherwise when no GenFlow exists.
        return droneMode ? 3 : 6;
    }

    public String getAudioOutputLabel(){
        TtgAudioRouter r = audioRouter;
        // Falls back to fixed labels until the router is created.
        return r != null ? r.getLabel() : "SYSTEM AUTO";
    }
    public String getSystemAudioOutputLabel(){
        TtgAudioRouter r = audioRouter;
        return r != null ? r.getSystemLabel() : "AUTO";
    }
    public String getUsbDirectStatus(){
        TtgAudioRouter r = audioRouter;
        return r != null ? r.getDirectStatus() : "USB DIRECT OFF";
    }
    public boolean isUsbDirectStereo(){
        TtgAudioRouter r = audioRouter;
        return r != null && r.isUsbStereo();
    }
    /**
     * After the router changes output, the new route is applied to the live AudioTrack if one
     * exists.
     */
    public void nextAudioOutput(){
        TtgAudioRouter r = audioRouter;
        if (r != null) {
            r.nextOutput();
            AudioTrack t = track;
            if (t != null) audioRouter.apply(t);
        }
    }
    public void nextSystemAudioOutput(){
        TtgAudioRouter r = audioRouter;
        if (r != null) {
            r.nextSystemOutput();
            AudioTrack t = track;
            if (t != null) audioRouter.apply(t);
        }
    }
    public void selectUsbDirectStereo(){
        TtgAudioRouter r = audioRouter;
        if (r != null) {
            r.selectUsbStereo();
            AudioTrack t = track;
            if (t != null) audioRouter.apply(t);
        }
    }

    public String getSyncSourceName(){
        if (syncSource == 2) return "MIDI";
        if (syncSource == 1) return "LINK";
        return "INTERNAL";
    }

    // Cycles INTERNAL -> LINK -> MIDI
    public void nextSyncSource(){
        // Steps 0 → 1 → 2 → 0. linkClock16 goes back to Long.MIN_VALUE so no old Link position
        // carries over into the new source.
        syncSource = (syncSource + 1) % 3;
        linkClock16 = Long.MIN_VALUE;
        // MIDI sync turns on MIDI input and clock-in, turns off clock-out, and disables Link. Link
        // sync only turns MIDI clock-in off and enables Link. Internal sync turns both off.
        if (syncSource == 2) {
            TtgMidi m = midi;
            if (m != null) { m.midiInEnabled = true; midi.clockIn = true; midi.clockOut = false; }
            TtgLinkBridge l = linkBridge;
            if (l != null) l.setEnabled(false);
        } else if (syncSource == 1) {
            TtgMidi m = midi;
            if (m != null) m.clockIn = false;
            TtgLinkBridge l = linkBridge;
            if (l != null) l.setEnabled(true);
        } else {
            TtgMidi m = midi;
            if (m != null) m.clockIn = false;
            TtgLinkBridge l = linkBridge;
            if (l != null) l.setEnabled(false);
        }
    }

    public void setGenAmount(float amount){
        // Clamped to 0..1 before being stored here and in GenFlow, so 1.4 becomes 1.0 and -0.2
        // becomes 0.
        float a = genAmount = Math.max(0.0f, Math.min(1.0f, amount));
        GenFlow g = genFlow;
        if (g != null) g.amount = a;
    }

    /**
     * A null action is ignored. Actions are deferred only when synced switching is on and the
     * transport is running; otherwise they run at once on the calling thread.
     */
    public void performSwitch(Runnable action){
        if (action == null) return;
        if (syncSwitches && transportRunning) { queuedSwitches.offer(action); return; }
        action.run();
    }

    // A second toggle with the same key while queued cancels the pending one
    public synchronized void performToggle(String key, Runnable action){
        if (action == null) return;
        if (syncSwitches && transportRunning) {
            if (key == null) { queuedSwitches.offer(action); return; }
            if (queuedToggleSwitches.containsKey(key)) queuedToggleSwitches.remove(key);
            else queuedToggleSwitches.put(key, action);
            return;
        }
        action.run();
    }

    public synchronized boolean isTogglePending(String key){
        return key != null && queuedToggleSwitches.containsKey(key);
    }

    /**
     * Keyed toggles run first, in the order first queued, and then the FIFO is polled until empty.
     * Actions offered during that drain therefore run in the same pass.
     */
    private void applyQueuedSwitches(){
        for (Runnable r : queuedToggleSwitches.values()) r.run();
        queuedToggleSwitches.clear();
        Runnable r;
        while ((r = queuedSwitches.poll()) != null) r.run();
    }

    public boolean isTransportRunning(){ return transportRunning; }

    /**
     * The profile is clamped to 0..2, so 5 acts as 2 and gives 128 frames, and -1 acts as 0 and
     * gives 512.
     */
    public int getLatencyFrames(){
        int p = Math.max(0, Math.min(2, latencyProfile));
        if (p == 0) return 512;
        if (p == 2) return 128;
        return 256;
    }
    public String getLatencyLabel(){
        int p = Math.max(0, Math.min(2, latencyProfile));
        if (p == 0) return "SAFE 512";
        if (p == 2) return "ULTRA 128";
        return "LOW 256";
    }
    private int requestedAudioBufferBytes(int minBytes){
        int p = Math.max(0, Math.min(2, latencyProfile));
        // Never below the device minimum: with minBytes 8192 and profile 2 the result is 8192, not
        // 2048.
        return Math.max(minBytes, p == 0 ? 32768 : p == 2 ? 2048 : 4096);
    }
    public void setLatencyProfile(int profile){
        int p = Math.max(0, Math.min(2, profile));
        // Setting the profile already in use does nothing and skips the restart.
        if (p == latencyProfile) return;
        boolean wasRunning = running;
        boolean wasTransportRunning = transportRunning;
        latencyProfile = p;
        if (wasRunning) {
            // Restart only the audio thread and track so the new buffer size takes effect
            stopAudio();
            // Restarting keeps the transport state. If it was stopped before, it is stopped again
            // after start succeeds. If start returns false, stop is not called.
            if (start() && !wasTransportRunning) stop();
        }
    }

    // 2 = 4/4, 1 = offbeat, 0 = off
    public int getHatBaseMode(){
        if (hatBaseEnabled) return 2;
        return offbeat909 ? 1 : 0;
    }
    public String hatBaseModeName(){
        int m = getHatBaseMode();
        if (m == 2) return "4/4";
        if (m == 1) return "OFFBEAT";
        return "OFF";
    }
    /**
     * Cycles 4/4 → offbeat → off → 4/4.
     */
    public synchronized void cycleHatBaseMode(){
        int m = getHatBaseMode();
        if (m == 2) { hatBaseEnabled = false; offbeat909 = true; }
        else if (m == 1) { hatBaseEnabled = false; offbeat909 = false; }
        else { hatBaseEnabled = true; offbeat909 = false; }
    }

    public synchronized void setDroneMode(boolean droneMode){
        if (this.droneMode == droneMode) return;
        this.droneMode = droneMode;
        if (droneMode) {
            // Drone mode starts the audio thread if needed but leaves the transport stopped and
            // drops any queued switches. All voices are then triggered at moderate levels.
            if (!running) {
                start();
                transportRunning = false;
                clockCounter = 0.0;
                queuedSwitches.clear();
            }
            triggerKick(0.45f);
            triggerTom(110.0, 0.42f);
            triggerHat(0.32f);
            macroOsc.trigger(0.45f);
            macroOscB.trigger(0.45f);
            resonatorVoice.trigger(0.45f);
        } else {
            // Leaving drone mode zeros the envelopes, resets the sample players and panics each
            // oscillator. Each panic is wrapped on its own, so a throw in one does not stop the
            // others.
            kickEnv = 0.0;
            tomEnv = 0.0;
            hatEnv = 0.0;
            if (kick909 != null) kick909.reset();
            if (tom909 != null) tom909.reset();
            try { macroOsc.panic(); } catch (Throwable ignored) {}
            try { macroOscB.panic(); } catch (Throwable ignored) {}
            try { resonatorVoice.panic(); } catch (Throwable ignored) {}
        }
    }

    // Buses: 0 kick/tom, 1 hat, 2 bass, 3 synth, 4 chords, other break
    public int getMasterRoute(int bus){
        if (bus == 0) return masterRouteKickTom;
        if (bus == 1) return masterRouteHat;
        if (bus == 2) return masterRouteBass;
        if (bus == 3) return masterRouteSynth;
        if (bus == 4) return masterRouteChords;
        return masterRouteBreak;
    }
    public void setMasterRouteMask(int bus, int mask){
        // The mask is clamped to 0..3, and any bus number outside 0..4 writes the break route.
        int m = Math.max(0, Math.min(3, mask));
        if (bus == 0) masterRouteKickTom = m;
        else if (bus == 1) masterRouteHat = m;
        else if (bus == 2) masterRouteBass = m;
        else if (bus == 3) masterRouteSynth = m;
        else if (bus == 4) masterRouteChords = m;
        else masterRouteBreak = m;
    }
    public void toggleMasterRoute(int bus, int side){
        // XOR flips only the chosen side: side 0 flips 0b01 and any other value flips 0b10. For
        // example, 0b11 with side 0 becomes 0b10 (right only).
        setMasterRouteMask(bus, (side == 0 ? 0b01 : 0b10) ^ getMasterRoute(bus));
    }
    public void resetMasterRoutes(){
        masterRouteBreak = 0b11;
        masterRouteChords = 0b11;
        masterRouteSynth = 0b11;
        masterRouteBass = 0b11;
        masterRouteHat = 0b11;
        masterRouteKickTom = 0b11;
    }
    /**
     * True as soon as any bus is not sent to both sides.
     */
    private boolean masterSplitActive(){
        return masterRouteKickTom != 0b11 || masterRouteHat != 0b11 || masterRouteBass != 0b11 || masterRouteSynth != 0b11
                || masterRouteChords != 0b11 || masterRouteBreak != 0b11;
    }
    private boolean routeLeft(int bus){ return (getMasterRoute(bus) & 0b01) != 0; }
    private boolean routeRight(int bus){ return (getMasterRoute(bus) & 0b10) != 0; }

    public String macroModelName(){ return MacroOsc.modelName(macroModel); }

    private double tomFreq = 110.0;
    private int hatAgeSamples = 0;
    private double hatBodyPhase = 0.0;
    /**
     * Both noise states are seeded non-zero.
     */
    private int noise = 0x12345678;
    /**
     * Seed for the xorshift bass noise; it must be non-zero, because a zero state would make every
     * shift-and-xor step return zero.
     */
    private int bassNoiseState = 0x6d2b79f5;
    private double bassFreq = 73.4;
    private double bassTargetFreq = 73.4;
    /**
     * Current glide frequencies that move toward the target values below by a one-pole step each
     * sample.
     */
    private double synthFreq = 220.0;
    private double synthTargetFreq = 220.0;
    private double chordRingPhase = 0.0;
    /**
     * Second-oscillator phases for the four chord notes start at different points, so the notes do
     * not begin in phase.
     */
    private double cp1b = 0.11, cp2b = 0.23, cp3b = 0.37, cp4b = 0.49;
    private double cf1 = 146.0, cf2 = 174.0, cf3 = 220.0, cf4 = 293.0;
    private double cf1Target = 146.0, cf2Target = 174.0, cf3Target = 220.0, cf4Target = 293.0;
    private double chordEnv = 0.35, chordEnvTarget = 0.35;
    // ---- 909: stato SVF dedicato (voce 5), separato dagli altri filtri.
    private double fHat909 = 0.0, fHat909Band = 0.0;
    // ---- Break-FX: stato SVF dedicato per le voci non mappate altrove.
    private double fBreak = 0.0, fBreakBand = 0.0;
    /**
     * The array length sets the longest delay in samples. The target starts at 12000 samples.
     */
    private final float[] delayL = new float[DELAY_MAX];
    private final float[] delayR = new float[DELAY_MAX];
    private int delayHead = 0;
    /**
     * A negative smoothed value means not yet initialised; the first target computation snaps it
     * to the target, so playback does not start with a glide.
     */
    private double delaySamplesSmoothed = -1.0;
    private double delayTargetSamples = 12000.0;
    /**
     * -10 can never match a real control value, which forces the first updateDelayTargetIfNeeded
     * call to compute a target.
     */
    private float delayLastCtl = -10.0f, delayLastBpm = -10.0f;
    private boolean delayLastSync = false;
    private float delayDampL = 0.0f, delayDampR = 0.0f;
    private float delayOutL = 0.0f, delayOutR = 0.0f;
    /**
     * The left and right allpass lines have different lengths, 149 and 211.
     *
     * Different allpass lengths per side decorrelate the left and right feedback paths.
     */
    private final float[] delayApL = new float[149];
    private final float[] delayApR = new float[211];
    private int delayApLi = 0;
    private int delayApRi = 0;
    // ---- Hi-Hat spatial delay: true stereo-in / stereo-out --------------
    // 4 sec
    private final float[] hatDelayL = new float[HAT_DELAY_MAX];
    private final float[] hatDelayR = new float[HAT_DELAY_MAX];
    private int hatDelayHead = 0;
    private float hatDelayOutL = 0.0f, hatDelayOutR = 0.0f;
    private final float[] rv1 = new float[1557];
    private final float[] rv2 = new float[1791];
    private final float[] rv3 = new float[1999];
    private final float[] sh1 = new float[3253];
    private final float[] sh2 = new float[3911];
    private final float[] sh3 = new float[4787];
    private final float[] sh4 = new float[5653];
    private int sh1i = 0;
    private int sh2i = 0;
    private int sh3i = 0;
    private int sh4i = 0;
    private float shD1 = 0.0f, shD2 = 0.0f, shD3 = 0.0f, shD4 = 0.0f, shIn = 0.0f, shAir = 0.0f;
    private double shPhase = 0.0;
    private final float[] rvbAp1 = new float[RVB_AP1_SAMPLES];
    private final float[] rvbAp2 = new float[RVB_AP2_SAMPLES];
    private final float[] rvbAp3 = new float[RVB_AP3_SAMPLES];
    private final float[] rvbAp4 = new float[RVB_AP4_SAMPLES];
    /**
     * Write and read positions into the rvbAp buffers; each wraps to 0 at its buffer's length.
     */
    private int rvbAp1i = 0;
    private int rvbAp2i = 0;
    private int rvbAp3i = 0;
    private int rvbAp4i = 0;

    private float rvbDryPower = 0.0f;
    private float rvbWetPower = 0.0f;
    private float rvbMakeup = 1.0f;
    private float rvbFastEnv = 0.0f;
    private float rvbSlowEnv = 0.0f;
    private float rvbTailGain = 1.0f;
    /**
     * A ring buffer with separate write and read indices. splitRepeat keeps two more buffers of
     * the same size, with their own indices and on-flags.
     *
     * Two seconds at 48 kHz; the repeat distance is capped at 95999 so it always fits.
     */
    private final float[] repeat = new float[REP_MAX];
    private int repeatWrite = 0;
    private int repeatRead = 0;
    // Beat repeat per-split. Buffer 2 secondi ciascuno.
    // Stessa logica di processBeatRepeat ma su split singolo.
    private final float[][] splitRepeat = new float[][]{new float[REP_MAX], new float[REP_MAX]};
    private final int[] splitRepeatWrite = new int[]{0, 0};
    private final int[] splitRepeatRead = new int[]{0, 0};
    private final boolean[] splitRepeatWasOn = new boolean[]{false, false};
    private double chRPhase = 0.0;
    /**
     * The chord-bus reverb reuses the same delay lengths as the main reverb's allpass (rvbAp) and
     * sh lines, each with its own index.
     */
    private final float[] chAp1 = new float[RVB_CH_AP1_SAMPLES];
    private final float[] chAp2 = new float[RVB_CH_AP2_SAMPLES];
    private final float[] chAp3 = new float[RVB_CH_AP3_SAMPLES];
    private final float[] chAp4 = new float[RVB_CH_AP4_SAMPLES];
    private int chAp1i = 0;
    private int chAp2i = 0;
    private int chAp3i = 0;
    private int chAp4i = 0;
    private final float[] chR1 = new float[3253];
    private final float[] chR2 = new float[3911];
    private final float[] chR3 = new float[4787];
    private final float[] chR4 = new float[5653];
    private int chR1i = 0;
    private int chR2i = 0;
    private int chR3i = 0;
    private int chR4i = 0;
    private float chRD1 = 0.0f, chRD2 = 0.0f, chRD3 = 0.0f, chRD4 = 0.0f;

    /*
     * Keeps the groovebox's shared control state in volatile fields that other threads read.
     * Synchronized methods switch pitch modes, oscillator models, banks and the drop hold. It also
     * holds per-sample helpers for the master path: a two-stage DC blocker per channel, a beat-synced
     * sidechain duck, a step limiter, mute ramps, a meter follower and a bitcrusher. Their filter and
     * counter state lives in plain fields, so results depend on each helper being called once per
     * sample, in order.
     */

    public String macroBModelName() { return MacroOsc.modelName(macroBModel); }

    public float macroPitchValue() {
        return macroPitchFree ? macroPitchFreeSemitones : macroPitchSemitones;
    }

    public float macroBPitchValue() {
        return macroBPitchFree ? macroBPitchFreeSemitones : macroBPitchSemitones;
    }

    public synchronized void toggleMacroPitchMode() {
        if (macroPitchFree) {
            // The free value is rounded and clamped to ±24, so 3.6 becomes 4 and 30.2 becomes 24.
            macroPitchSemitones = Math.max(-24, Math.min(24, Math.round(macroPitchFreeSemitones)));
            macroPitchFree = false;
        } else {
            // Free mode starts from the current whole-semitone value, so the pitch does not jump.
            macroPitchFreeSemitones = macroPitchSemitones;
            macroPitchFree = true;
        }
    }

    public synchronized void toggleMacroBPitchMode() {
        if (macroBPitchFree) {
            macroBPitchSemitones = Math.max(-24, Math.min(24, Math.round(macroBPitchFreeSemitones)));
            macroBPitchFree = false;
        } else {
            macroBPitchFreeSemitones = macroBPitchSemitones;
            macroBPitchFree = true;
        }
    }

    public synchronized void cycleMacroModel() {
        macroModel = MacroOsc.cycleModelInBank(macroModel, macroPercBank);
        // Records the new model as the last one used in the active bank.
        if (macroPercBank) macroLastPercModel = macroModel; else macroLastSynthModel = macroModel;
    }

    public synchronized void cycleMacroBModel() {
        macroBModel = MacroOsc.cycleModelInBank(macroBModel, macroBPercBank);
        if (macroBPercBank) macroBLastPercModel = macroBModel; else macroBLastSynthModel = macroBModel;
    }

    public synchronized void toggleMacroBank() {
        // Saves the current model into the bank being left before the flag flips, then restores
        // the other bank's last model and passes it through sanitizeModel.
        if (macroPercBank) macroLastPercModel = macroModel; else macroLastSynthModel = macroModel;
        macroPercBank = !macroPercBank;
        macroModel = macroPercBank ? macroLastPercModel : macroLastSynthModel;
        macroModel = MacroOsc.sanitizeModel(macroModel, macroPercBank);
    }

    public synchronized void toggleMacroBBank() {
        if (macroBPercBank) macroBLastPercModel = macroBModel; else macroBLastSynthModel = macroBModel;
        macroBPercBank = !macroBPercBank;
        macroBModel = macroBPercBank ? macroBLastPercModel : macroBLastSynthModel;
        macroBModel = MacroOsc.sanitizeModel(macroBModel, macroBPercBank);
    }

    public String resonatorModelName() { return ResonatorVoice.modelName(resonatorModel); }
    public float resonatorPitchValue() { return resonatorPitchFreeSemitones; }
    /**
     * Wraps through models 0 to 5.
     */
    public synchronized void cycleResonatorModel() { resonatorModel = (resonatorModel + 1) % 6; }
    /**
     * Cycles the voice count 1 → 2 → 4 → 1. Any other value goes to 1.
     */
    public synchronized void cycleResonatorVoices() { resonatorVoices = resonatorVoices == 1 ? 2 : (resonatorVoices == 2 ? 4 : 1); }

    private void sendLegacyMidiNote(int note, int vel) {
        if (receivingMidi) return;
        // Reads midi once, so the null check and the call use the same reference.
        TtgMidi out = midi;
        if (out == null) return;
        out.note(note, vel);
    }

    // Two cascaded one-pole DC blockers per channel
    private float masterDcBlock(float input, boolean right) {
        // Non-finite values are zeroed on the way in and after each stage, so NaN or infinity
        // never enters the feedback state.
        if (!Float.isFinite(input)) {
            input = 0.0f;
        }
        // Each stage computes y = x − x1 + R·y1. With R this close to 1, at 48 kHz the cutoff is
        // about 7 Hz.
        float dcCoeff = 0.999084f;
        if (right) {
            float outR1 = input - masterDcInR1 + (dcCoeff * masterDcOutR1);
            masterDcInR1 = input;
            if (!Float.isFinite(outR1)) {
                outR1 = 0.0f;
            }
            masterDcOutR1 = outR1;
            float outR2 = outR1 - masterDcInR2 + (dcCoeff * masterDcOutR2);
            masterDcInR2 = outR1;
            if (!Float.isFinite(outR2)) {
                outR2 = 0.0f;
            }
            masterDcOutR2 = outR2;
            return outR2;
        }
        float outL1 = input - masterDcInL1 + (dcCoeff * masterDcOutL1);
        masterDcInL1 = input;
        if (!Float.isFinite(outL1)) {
            outL1 = 0.0f;
        }
        masterDcOutL1 = outL1;
        float outL2 = outL1 - masterDcInL2 + (dcCoeff * masterDcOutL2);
        masterDcInL2 = outL1;
        // The left channel passes its result through the input variable, but behaves the same as
        // the right.
        if (Float.isFinite(outL2)) {
            input = outL2;
        } else {
            input = 0.0f;
        }
        masterDcOutL2 = input;
        return input;
    }

    private void resetMasterDcBlock() {
        masterDcInL1 = 0.0f;
        masterDcOutL1 = 0.0f;
        masterDcInL2 = 0.0f;
        masterDcOutL2 = 0.0f;
        masterDcInR1 = 0.0f;
        masterDcOutR1 = 0.0f;
        masterDcInR2 = 0.0f;
        masterDcOutR2 = 0.0f;
    }

    // Ducking envelope: fast attack, release scaled to the beat length and depth
    private float processSidechainGain() {
        float depth = clamp01(smSidechainAmount);
        // Returns unity gain when the depth is negligible or no duck is running.
        if (depth <= 0.0005f || sidechainAge < 0) return 1.0f;
        // The tempo floor of 40 BPM caps a beat at 1.5 s.
        float beatSeconds = 60.0f / Math.max(40.0f, bpm);
        float attackSamples = Math.max(1.0f, SR * 0.004f);
        // At 134 BPM a beat is about 21493 samples. Attack is 192 samples. At depth 1, release is
        // 0.58 of a beat, about 12466 samples.
        float releaseSamples = Math.max(1.0f, beatSeconds * SR * (0.20f + 0.38f * depth));
        float maxAge = beatSeconds * SR * 1.25f;
        // The duck ends 1.25 beats after its trigger, about 26866 samples at 134 BPM. Age then
        // returns to idle.
        if (sidechainAge > maxAge) { sidechainAge = -1; return 1.0f; }
        // Post-increment: the current age is used, then advanced for the next sample.
        float age = sidechainAge++;
        float attack = 1.0f - (float) Math.exp(-age / attackSamples);
        float release = (float) Math.exp(-age / releaseSamples);
        // Gain starts at 1 because attack is 0 at age 0, dips to at most 1 − 0.94·depth, then
        // recovers.
        return 1.0f - depth * 0.94f * attack * release;
    }

    // Limits the per-sample change of the signal
    private float declickMini909(float input) {
        if (!Float.isFinite(input)) {
            input = 0.0f;
        }
        float previous = mini909DeclickState;
        // A jump from 0 to 1 is spread over three samples: 0.34, 0.68, 1.0.
        float maxStep = 0.34f;
        float delta = input - previous;
        if (delta > maxStep) {
            input = previous + maxStep;
        } else if (delta < -maxStep) {
            input = previous - maxStep;
        }
        mini909DeclickState = input;
        return input;
    }

    private static float slewMute(float gain, boolean muted) {
        float target = muted ? 0.0f : 1.0f;
        // A full fade takes 192 calls, 4 ms at 48 kHz. Min and max stop the gain exactly on its
        // target.
        if (gain < target) {
            return Math.min(target, gain + MIXER_MUTE_STEP);
        }
        return gain > target ? Math.max(target, gain - MIXER_MUTE_STEP) : gain;
    }

    private void updateMixerMuteGains() {
        muteGainKickTom = slewMute(muteGainKickTom, muteKickTom);
        muteGainKick = slewMute(muteGainKick, muteKick);
        muteGainHat = slewMute(muteGainHat, muteHat);
        muteGainBass = slewMute(muteGainBass, muteBass);
        muteGainSynth = slewMute(muteGainSynth, muteSynth);
        muteGainChords = slewMute(muteGainChords, muteChords);
        muteGainBreak = slewMute(muteGainBreak, breakVoiceBusMuted);
    }

    private boolean allMixerMuteGainsSilent() {
        return muteGainKickTom <= 0.0001f && muteGainHat <= 0.0001f
                && muteGainBass <= 0.0001f && muteGainSynth <= 0.0001f
                && muteGainChords <= 0.0001f && muteGainBreak <= 0.0001f;
    }

    private float followMeter(float current, float value) {
        // Input is scaled by 1.8 and clamped, so a magnitude of about 0.56 reads as full scale.
        float target = clamp01(Math.abs(value) * 1.80f);
        float smoothing;
        if (target > current) {
            // The meter rises 100 times faster than it falls.
            smoothing = 0.012f;
        } else {
            smoothing = 0.00012f;
        }
        return current + (target - current) * smoothing;
    }

    // Sample-and-hold plus bit-depth reduction, blended in by the squared amount
    private float processBitcrush(float input) {
        float amount = clamp01(smBitcrush);
        // While bypassed, the held value follows the input, so enabling the crush does not start
        // from a stale sample.
        if (amount <= 0.002f) { crushHeld = input; crushCounter = 0; return input; }
        // At amount 0.5, hold is 9 and bits is 10, giving 511 levels. At amount 1, hold is 16 and
        // bits is 4, giving 7 levels.
        int hold = 1 + Math.round(amount * 15.0f);
        int bits = Math.max(4, 16 - Math.round(amount * 12.0f));
        if (crushCounter <= 0) {
            int levels = (1 << (bits - 1)) - 1;
            crushHeld = Math.round(input * levels) / (float) levels;
            // A fresh sample is taken when the counter reaches zero, which happens every hold + 1
            // calls.
            crushCounter = hold;
        } else {
            crushCounter--;
        }
        // Squaring the amount keeps low settings subtle: 0.5 blends in only 25% of the crushed
        // signal.
        float curve = amount * amount;
        return input * (1.0f - curve) + crushHeld * curve;
    }

    public synchronized void beginDropHold() {
        // A repeated begin is ignored, so the saved value is not overwritten by a dropFx that has
        // already been changed.
        if (dropHold) return;
        dropHoldSaved = clamp01(dropFx);
        dropHold = true;
        dropActive = true;
    }

    public synchronized void endDropHold() {
        if (!dropHold) return;
        // Restores the dropFx value from before the hold and clears both drop flags.
        dropFx = dropHoldSaved;
        dropHold = false;
        dropActive = false;
    }

    public boolean isDropHold() { return dropHold; }

    /*
     * Holds the live parameter set of a groove engine as public volatile fields that other threads can
     * set and read one by one. toggleTmp works as a two-press scratch memory. The first press copies
     * every parameter into a private Snapshot: mixer, voice, effects, Turing track, master Turing, LFO
     * and break engine settings, plus the clock position at that moment. The second press writes them
     * all back and re-phases the playheads if the transport has kept running in the same epoch. The
     * lock covers only the toggle; plain field writes from elsewhere are not held back by it.
     */

    /**
     * First call captures the whole engine state into a temporary snapshot; the second call
     * restores it, rolling the Turing playheads forward by the clock pulses elapsed meanwhile.
     */
    public synchronized void toggleTmp() {
        // A capture happens only when no snapshot is active; a second press never overwrites a
        // saved state.
        if (!tmpActive) {
            Snapshot s = new Snapshot();
            // Scalar fields are copied by value here. Only the pattern and event data below go
            // through the copy helpers, so later edits to the live arrays stay out of the
            // snapshot.
            s.bpm = bpm; s.shuffle = shuffle; s.drop = dropActive;
            s.muteKickTom = muteKickTom;
            s.muteKick = muteKick;
            s.muteHat = muteHat;
            s.muteBass = muteBass;
            s.muteSynth = muteSynth;
            s.muteChords = muteChords;
            s.kickLevel = kickLevel; s.kickPitchSemitones = kickPitchSemitones; s.tomLevel = tomLevel; s.hatLevel = hatLevel; s.bassLevel = bassLevel; s.synthLevel = synthLevel; s.chordLevel = chordLevel; s.kickTomBusLevel = kickTomBusLevel; s.mixerFilterHat = mixerFilterHat; s.mixerFilterMacroA = mixerFilterMacroA; s.mixerFilterMacroB = mixerFilterMacroB; s.mixerFilterResonator = mixerFilterResonator; s.mixerFilterBreak = mixerFilterBreak; s.kickTuring = kickTuring; s.filterKickTom = filterKickTom; s.bfGroove = bfGroove; s.kickTomDrive = kickTomDrive; s.kickDecay = kickDecay; s.tomDecay = tomDecay; s.kickClick = kickClick; s.offbeat909 = offbeat909; s.hatBaseEnabled = hatBaseEnabled; s.hat16 = hat16; s.hat909Mode = hat909Mode; s.ride909Mode = ride909Mode; s.sample909Mask = sample909Mask; s.open909Enabled = open909Enabled; s.closed909Enabled = closed909Enabled; s.ride909Enabled = ride909Enabled; s.hatDecay = hatDecay; s.hatDrive = hatDrive; s.hatFilter = hatFilter; s.hatResonance = hatResonance; s.hatDelayWet = hatDelayWet; s.hatDelayTime = hatDelayTime; s.mini909Level = mini909Level; s.oneShotClosedLevel = oneShotClosedLevel; s.oneShotOpenLevel = oneShotOpenLevel; s.oneShotCrashLevel = oneShotCrashLevel; s.oneShotRideLevel = oneShotRideLevel; s.oneShotClosedPitch = oneShotClosedPitch; s.oneShotOpenPitch = oneShotOpenPitch; s.oneShotCrashPitch = oneShotCrashPitch; s.oneShotRidePitch = oneShotRidePitch;
            s.filterBass = filterBass; s.bassDecay = bassDecay; s.bassColor = bassColor; s.bassDrive = bassDrive; s.bassResonance = bassResonance; s.bassFilterEnvAmount = bassFilterEnvAmount; s.bassNoise = bassNoise;
            s.filterSynth = filterSynth; s.synthDecay = synthDecay; s.synthColor = synthColor; s.synthDrive = synthDrive; s.synthResonance = synthResonance; s.synthFilterEnvAmount = synthFilterEnvAmount;
            s.chordPitchSemitones = chordPitchSemitones; s.chordColor = chordColor; s.chordDrive = chordDrive; s.chordReverbWet = chordReverbWet; s.chordRingMod = chordRingMod; s.chordOsc2PitchSemitones = chordOsc2PitchSemitones; s.chordAttack = chordAttack; s.chordRelease = chordRelease; s.chordFilter = chordFilter; s.chordResonance = chordResonance; s.chordDrivePost = chordDrivePost; s.breakRouteKickTom = breakRouteKickTom; s.breakRouteHat = breakRouteHat; s.breakRouteBass = breakRouteBass; s.breakRouteSynth = breakRouteSynth; s.breakRouteChords = breakRouteChords;
            s.delayWet = delayWet; s.delayTime = delayTime; s.delayFeedback = delayFeedback; s.delaySync = delaySync;
            s.reverbWet = reverbWet; s.reverbDecay = reverbDecay; s.reverbSource = reverbSource; s.reverbFreeze = reverbFreeze;
            s.dropBusEnabled = dropBusEnabled; s.fxSendHat = fxSendHat; s.fxSendBass = fxSendBass; s.fxSendSynth = fxSendSynth; s.fxSendChords = fxSendChords; s.fxSendBreak = fxSendBreak;
            s.globalPitchSemitones = globalPitchSemitones;
            s.bitcrush = bitcrush; s.airMackity = airMackity;
            s.beatRepeatOn = beatRepeatOn; s.beatRepeatDivision = beatRepeatDivision; s.beatRepeatMix = beatRepeatMix; s.dropFx = dropFx;
            s.decayMacroOn = decayMacroOn; s.decayMacroValue = decayMacroValue;

            // Each of the five per-track slots is saved side by side: the settings arrays, the
            // pattern copy and the current playhead index.
            for (int i = 0; i < 5; i++) {
                s.density[i] = density[i]; s.variation[i] = variation[i]; s.length[i] = length[i]; s.division[i] = division[i]; s.turingShift[i] = turingShift[i]; s.frozen[i] = frozen[i];
                // The pattern goes through copyPattern, not by reference, so the restore can hand
                // back the state as it was at capture even after the live pattern has changed.
                s.patterns[i] = turing[i].copyPattern();
                s.playhead[i] = turing[i].getPlayhead();
            }
            // These three phase markers record where the clock stood at capture. The restore uses
            // them to count how many pulses went by while scratch mode was on.
            s.phaseClockSerial = turingClockSerial;
            s.phaseTransportEpoch = transportEpoch;
            s.phaseTuringStep = turingStep;
            s.masterTuringOn = masterTuringOn; s.masterDensity = masterDensity; s.masterVariation = masterVariation; s.masterAmount = masterAmount; s.masterLength = masterLength; s.masterFrozen = masterFrozen;
            s.masterTarget = masterTarget;
            // The master Turing gets the same pattern-plus-playhead treatment as the five tracks,
            // but its phase roll on restore uses raw clock pulses, not a per-track division.
            s.masterPattern = masterTuring.copyPattern();
            s.masterPlayhead = masterTuring.getPlayhead();
            s.lfoOn = lfoOn; s.lfoSync = lfoSync; s.lfoWave = lfoWave; s.lfoRate = lfoRate; s.lfoTarget = lfoTarget; s.lfoDestination = lfoDestination; s.lfoAmount = lfoAmount;
            s.lfo2On = lfo2On; s.lfo2Sync = lfo2Sync; s.lfo2Wave = lfo2Wave; s.lfo2Rate = lfo2Rate; s.lfo2Target = lfo2Target; s.lfo2Destination = lfo2Destination; s.lfo2Amount = lfo2Amount;
            s.lfo3On = lfo3On; s.lfo3Sync = lfo3Sync; s.lfo3Wave = lfo3Wave; s.lfo3Rate = lfo3Rate; s.lfo3Target = lfo3Target; s.lfo3Destination = lfo3Destination; s.lfo3Amount = lfo3Amount;
            s.lfo4On = lfo4On; s.lfo4Sync = lfo4Sync; s.lfo4Wave = lfo4Wave; s.lfo4Rate = lfo4Rate; s.lfo4Target = lfo4Target; s.lfo4Destination = lfo4Destination; s.lfo4Amount = lfo4Amount;
            s.lfoEnvSource = lfoEnvSource; s.lfo2EnvSource = lfo2EnvSource; s.lfo3EnvSource = lfo3EnvSource; s.lfo4EnvSource = lfo4EnvSource;

            // Break engine state, including its event buffer.
            if (breakEngine != null) {
                // Break engine fields are read straight off the object. The macro pitch, roll,
                // reverse and chop values are saved here too.
                s.brEnabled = breakEngine.enabled; s.brMuted = breakEngine.muted; s.brFrozen = breakEngine.frozen;
                s.brDensity = breakEngine.density; s.brVariation = breakEngine.variation; s.brLength = breakEngine.length;
                s.brPitch = breakEngine.macroPitch; s.brRoll = breakEngine.macroRoll; s.brReverse = breakEngine.macroReverse; s.brChop = breakEngine.macroChop; s.brMacroRandom = breakEngine.macroRandom; s.brMacroAmount = breakEngine.macroAmount;
                s.brDivision = breakEngine.division; s.brLevel = breakEngine.level; s.brPreLevel = breakEngine.preLevel; s.brSliceLevel = breakEngine.sliceLevel; s.brDrive = breakEngine.inputDrive; s.brCutoff = breakEngine.cutoff; s.brReso = breakEngine.resonance; s.brCoupling = breakEngine.coupling; s.brResonanceGain = breakEngine.resonanceGain; s.brReverb = breakEngine.reverbWet;
                s.brEvents = breakEngine.snapshotEvents();
            }

            // The flag is set only after the snapshot is fully built. A restore therefore never
            // finds tmpActive true with a half-filled snapshot in tmpSnapshot.
            tmpSnapshot = s;
            tmpActive = true;
        } else if (tmpSnapshot != null) {
            Snapshot s = tmpSnapshot;
            // Scalars go back first and in the same order they were captured. Because these are
            // separate volatile writes, code that reads fields without holding this lock can see a
            // mix of old and restored values while this runs.
            bpm = s.bpm; shuffle = s.shuffle; dropActive = s.drop;
            muteKickTom = s.muteKickTom;
            muteKick = s.muteKick;
            muteHat = s.muteHat;
            muteBass = s.muteBass;
            muteSynth = s.muteSynth;
            muteChords = s.muteChords;
            kickLevel = s.kickLevel; kickPitchSemitones = s.kickPitchSemitones; tomLevel = s.tomLevel; hatLevel = s.hatLevel; bassLevel = s.bassLevel; synthLevel = s.synthLevel; chordLevel = s.chordLevel; kickTomBusLevel = s.kickTomBusLevel; mixerFilterHat = s.mixerFilterHat; mixerFilterMacroA = s.mixerFilterMacroA; mixerFilterMacroB = s.mixerFilterMacroB; mixerFilterResonator = s.mixerFilterResonator; mixerFilterBreak = s.mixerFilterBreak; kickTuring = s.kickTuring; filterKickTom = s.filterKickTom; bfGroove = s.bfGroove; kickTomDrive = s.kickTomDrive; kickDecay = s.kickDecay; tomDecay = s.tomDecay; kickClick = s.kickClick; offbeat909 = s.offbeat909; hatBaseEnabled = s.hatBaseEnabled; hat16 = s.hat16; hat909Mode = s.hat909Mode; ride909Mode = s.ride909Mode; sample909Mask = s.sample909Mask; open909Enabled = s.open909Enabled; closed909Enabled = s.closed909Enabled; ride909Enabled = s.ride909Enabled; hatDecay = s.hatDecay; hatDrive = s.hatDrive; hatFilter = s.hatFilter; hatResonance = s.hatResonance; hatDelayWet = s.hatDelayWet; hatDelayTime = s.hatDelayTime; mini909Level = s.mini909Level; oneShotClosedLevel = s.oneShotClosedLevel; oneShotOpenLevel = s.oneShotOpenLevel; oneShotCrashLevel = s.oneShotCrashLevel; oneShotRideLevel = s.oneShotRideLevel; oneShotClosedPitch = s.oneShotClosedPitch; oneShotOpenPitch = s.oneShotOpenPitch; oneShotCrashPitch = s.oneShotCrashPitch; oneShotRidePitch = s.oneShotRidePitch;
            filterBass = s.filterBass; bassDecay = s.bassDecay; bassColor = s.bassColor; bassDrive = s.bassDrive; bassResonance = s.bassResonance; bassFilterEnvAmount = s.bassFilterEnvAmount; bassNoise = s.bassNoise;
            filterSynth = s.filterSynth; synthDecay = s.synthDecay; synthColor = s.synthColor; synthDrive = s.synthDrive; synthResonance = s.synthResonance; synthFilterEnvAmount = s.synthFilterEnvAmount;
            chordPitchSemitones = s.chordPitchSemitones; chordColor = s.chordColor; chordDrive = s.chordDrive; chordReverbWet = s.chordReverbWet; chordRingMod = s.chordRingMod; chordOsc2PitchSemitones = s.chordOsc2PitchSemitones; chordAttack = s.chordAttack; chordRelease = s.chordRelease; chordFilter = s.chordFilter; chordResonance = s.chordResonance; chordDrivePost = s.chordDrivePost; breakRouteKickTom = s.breakRouteKickTom; breakRouteHat = s.breakRouteHat; breakRouteBass = s.breakRouteBass; breakRouteSynth = s.breakRouteSynth; breakRouteChords = s.breakRouteChords;
            delayWet = s.delayWet; delayTime = s.delayTime; delayFeedback = s.delayFeedback; delaySync = s.delaySync;
            reverbWet = s.reverbWet; reverbDecay = s.reverbDecay; reverbSource = s.reverbSource; reverbFreeze = s.reverbFreeze;
            dropBusEnabled = s.dropBusEnabled; fxSendHat = s.fxSendHat; fxSendBass = s.fxSendBass; fxSendSynth = s.fxSendSynth; fxSendChords = s.fxSendChords; fxSendBreak = s.fxSendBreak;
            globalPitchSemitones = s.globalPitchSemitones;
            bitcrush = s.bitcrush; airMackity = s.airMackity;
            beatRepeatOn = s.beatRepeatOn; beatRepeatDivision = s.beatRepeatDivision; beatRepeatMix = s.beatRepeatMix; dropFx = s.dropFx;
            decayMacroOn = s.decayMacroOn;
            decayMacroValue = s.decayMacroValue;

            // Settings arrays are restored before the playhead math below. That math reads
            // s.length and s.division from the snapshot, not the live values, so the roll follows
            // the restored track shape.
            for (int i = 0; i < 5; i++) {
                // The stored shift is passed through normalizeTuringShift against the freshly
                // restored length, because the shift must match the length that is now in force.
                density[i] = s.density[i]; variation[i] = s.variation[i]; length[i] = s.length[i]; division[i] = s.division[i]; turingShift[i] = normalizeTuringShift(s.turingShift[i], length[i]); frozen[i] = s.frozen[i];
                // The pattern goes back first while the live playhead is kept. If the epoch has
                // changed, the playhead stays wherever the running transport put it.
                turing[i].restorePatternKeepPlayhead(s.patterns[i]);
                // Within the same transport epoch, advance the playhead by the pulses elapsed since capture.
                if (s.phaseTransportEpoch == transportEpoch) {
                    // Clamped at zero, so a clock serial lower than the captured one yields no
                    // movement, never a backward roll.
                    long clockPulses = Math.max(0L, turingClockSerial - s.phaseClockSerial);
                    // Math.max(1, ...) keeps a zero or negative stored division from reaching
                    // countTrackPulses. The helper turns raw clock pulses into steps for this
                    // track, starting from the captured turingStep phase.
                    long turingPulses = countTrackPulses(s.phaseTuringStep, clockPulses, Math.max(1, s.division[i]));
                    // normalizeLength turns the stored length into the modulus for the wrap below.
                    // The new playhead is computed against the restored length, not the one
                    // playing now.
                    int newLength = normalizeLength(s.length[i]);
                    // Example: captured playhead 5, 14 track pulses elapsed, length 16, gives (5 +
                    // 14) % 16 = 3. The long sum is reduced before the int cast, so the cast
                    // cannot overflow.
                    int rolledPhase = (int)((s.playhead[i] + turingPulses) % newLength);
                    turing[i].setPlayhead(rolledPhase, newLength);
                }
            }
            // Master Turing settings are restored before its playhead is rolled, which lets the
            // roll read masterTuringOn and masterLength from the snapshot.
            masterTuringOn = s.masterTuringOn; masterDensity = s.masterDensity; masterVariation = s.masterVariation; masterAmount = s.masterAmount; masterLength = s.masterLength; masterFrozen = s.masterFrozen;
            masterTarget = s.masterTarget;
            masterTuring.restorePatternKeepPlayhead(s.masterPattern);
            // As with the tracks, the playhead is moved only within the same transport epoch;
            // otherwise the pattern restore above left the live playhead in place.
            if (s.phaseTransportEpoch == transportEpoch) {
                long clockPulses = Math.max(0L, turingClockSerial - s.phaseClockSerial);
                int newLength = normalizeLength(s.masterLength);
                // The master advances only if it was on at capture. When it was off, pulses are
                // zero and the playhead just wraps. For example, playhead 12 with a restored
                // length of 8 becomes 12 % 8 = 4.
                long turingPulses = s.masterTuringOn ? clockPulses : 0L;
                // Example with the master on: playhead 12, 10 clock pulses, length 16, gives 22 %
                // 16 = 6.
                int rolledPhase = (int)((s.masterPlayhead + turingPulses) % newLength);
                masterTuring.setPlayhead(rolledPhase, newLength);
            }

            lfoOn = s.lfoOn; lfoSync = s.lfoSync; lfoWave = s.lfoWave; lfoRate = s.lfoRate; lfoTarget = s.lfoTarget; lfoDestination = s.lfoDestination; lfoAmount = s.lfoAmount;
            lfo2On = s.lfo2On; lfo2Sync = s.lfo2Sync; lfo2Wave = s.lfo2Wave; lfo2Rate = s.lfo2Rate; lfo2Target = s.lfo2Target; lfo2Destination = s.lfo2Destination; lfo2Amount = s.lfo2Amount;
            lfo3On = s.lfo3On; lfo3Sync = s.lfo3Sync; lfo3Wave = s.lfo3Wave; lfo3Rate = s.lfo3Rate; lfo3Target = s.lfo3Target; lfo3Destination = s.lfo3Destination; lfo3Amount = s.lfo3Amount;
            lfo4On = s.lfo4On; lfo4Sync = s.lfo4Sync; lfo4Wave = s.lfo4Wave; lfo4Rate = s.lfo4Rate; lfo4Target = s.lfo4Target; lfo4Destination = s.lfo4Destination; lfo4Amount = s.lfo4Amount;
            lfoEnvSource = s.lfoEnvSource; lfo2EnvSource = s.lfo2EnvSource; lfo3EnvSource = s.lfo3EnvSource; lfo4EnvSource = s.lfo4EnvSource;
            // Once the LFO settings are back, the envelope state of all four LFO slots, indices 0
            // to 3, is reset so that none keeps running from a phase set before the restore.
            for (int li = 0; li < 4; li++) resetLfoEnvelope(li);

            // The break fields are written back only when a break engine was attached at capture,
            // which is when brEvents was filled.
            if (breakEngine != null && s.brEvents != null) {
                breakEngine.enabled = s.brEnabled; breakEngine.muted = s.brMuted; breakEngine.frozen = s.brFrozen;
                breakEngine.density = s.brDensity; breakEngine.variation = s.brVariation; breakEngine.length = s.brLength;
                // Macro random and amount go through their setters, not direct field writes,
                // unlike the other break parameters.
                breakEngine.setMacroRandom(s.brMacroRandom); breakEngine.setMacroAmount(s.brMacroAmount);
                // Then the four macro switches as captured, which setMacroRandom has just overwritten.
                breakEngine.macroPitch = s.brPitch; breakEngine.macroRoll = s.brRoll; breakEngine.macroReverse = s.brReverse; breakEngine.macroChop = s.brChop;
                // The saved resonanceGain is clamped into 0..1 on the way back, and bipolar is set
                // to zero rather than read from the snapshot.
                breakEngine.division = s.brDivision; breakEngine.level = s.brLevel; breakEngine.preLevel = s.brPreLevel; breakEngine.sliceLevel = s.brSliceLevel; breakEngine.inputDrive = s.brDrive; breakEngine.cutoff = s.brCutoff; breakEngine.resonance = s.brReso; breakEngine.coupling = s.brCoupling; breakEngine.resonanceGain = clamp01(s.brResonanceGain); breakEngine.bipolar = 0f; breakEngine.reverbWet = s.brReverb;
                // The event buffer saved by snapshotEvents is handed back to restoreEvents last,
                // after all break parameters are in place.
                breakEngine.restoreEvents(s.brEvents);
            }
            // Clearing both fields ends the session, so the next press starts a fresh capture.
            tmpSnapshot = null;
            tmpActive = false;
        } else {
            tmpSnapshot = null; tmpActive = false;
        }
    }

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

    /*
     * Runs a stereo 48 kHz float audio stream on its own max-priority thread and holds the live sound
     * parameters as volatile fields that other threads write. start() builds the AudioTrack and thread
     * only once; while audio runs, it only rewinds the transport. start(), stop() and the MIDI
     * transport handlers share one reset sequence: step counters, Turing playheads, break engine, 909,
     * tom and kick voices. MIDI clock pulses go into an atomic counter capped at four for the audio
     * thread to consume, and MIDI notes and CCs map to voice triggers and macro fields. smooth() eases
     * each smoothed copy toward its live target, and shutdown() joins the thread before releasing the
     * track and voices.
     */

    // ── Start / stop ──────────────────────────────────────────────────────────
    // Calling start() while the audio thread is already running only restarts
    // the transport, without creating a second AudioTrack or thread.
    public synchronized boolean start() {
        // Returns before any running check, so the transport can be marked running with no audio
        // thread at all.
        if (remoteControllerMode) {
            // In remote controller mode no AudioTrack or sequencer time is created.
            transportRunning = true;
            return true;
        }
        // Already running: only the transport is rewound, and master DC block, reverb and
        // breakMasterBus keep their state.
        if (running) {
            if (!transportRunning) {
                pendingMidiClockSteps.set(0);
                masterStep = 0; turingStep = 0; linkClock16 = Long.MIN_VALUE; lfoTransportBeats = 0.0; structuralClock = 1f; queuedSwitches.clear();
                queuedToggleSwitches.clear();
                for (TuringMachine t : turing) t.resetPlayhead();
                transportEpoch++;
                if (breakEngine != null) breakEngine.resetTransport();
                reset909Playback();
                resetTomVoice();
                resetKickVoice();
                // Example at 134 bpm: 2,880,000 / 134 ≈ 21,492.5 samples per beat, a 16th ≈ 5,373
                // samples; shuffle 0.50 keeps 5,373, while 0.68 gives ≈ 7,307. Tempo is floored at
                // 40 bpm.
                double sf = Math.max(0.50, Math.min(0.68, shuffle));
                // Samples per beat at 48 kHz, so the first step fires after one shuffled 16th.
                double samplesPerBeat = 2.88E06 / Math.max(40.0f, bpm); clockCounter = (samplesPerBeat / 4.0) * sf * 2.0;
                transportRunning = true;
                // Play state reaches Link only when the bridge is enabled with start/stop sync,
                // and only when the call did not come from Link itself.
                if (!linkTransportGuard && linkBridge != null && linkBridge.enabled && linkBridge.startStopSync) linkBridge.setPlaying(true);
                if (!suppressMidiTransport && midi != null) midi.transportStart();
            }
            return true;
        }
        // Any exception while building or starting leaves running false and returns false, so a
        // later start() tries again from scratch.
        try {
            AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(SR)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(requestedAudioBufferBytes(AudioTrack.getMinBufferSize(SR,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_FLOAT)))
                .setTransferMode(AudioTrack.MODE_STREAM);
            // Requested after the other builder settings; the track is still checked for
            // initialization below.
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            track = builder.build();
            // A track that failed to initialize is released at once and start() reports failure
            // without touching transport state.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release(); track = null; return false;
            }
            // Routing is applied before playback begins.
            if (audioRouter != null) audioRouter.apply(track);
            // A fresh start clears the master DC blocker, reverb and break bus as well as the step
            // counters.
            masterStep=0; turingStep=0; clockCounter=0; linkClock16 = Long.MIN_VALUE; lfoTransportBeats = 0.0; breakMasterBus=0f; resetMasterDcBlock(); masterCloudsReverb.reset();
            for (TuringMachine t : turing) t.resetPlayhead();
            transportEpoch++;
            if (breakEngine != null) breakEngine.resetTransport();
            reset909Playback();
            resetTomVoice();
            resetKickVoice();
            // Both flags are set before the thread starts, so the first pass of the audio loop
            // already sees a running transport.
            running = true;
            transportRunning = true;
            if (!linkTransportGuard && linkBridge != null && linkBridge.enabled && linkBridge.startStopSync) linkBridge.setPlaying(true);
            if (!suppressMidiTransport && midi != null) midi.transportStart();
            // The track is playing before the thread that feeds it is started.
            track.play();
            thread = new Thread(this, "TTG-Audio");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            return true;
        } catch (Exception e) { running = false; return false; }
    }

    // Stores one MIDI clock step for the audio thread to consume.
    public void midiClockStep() {
        // Adds one step but never holds more than four; with four pending, another pulse leaves it
        // at four.
        pendingMidiClockSteps.updateAndGet(pending -> Math.min(4, pending + 1));
    }

    // Stops the transport while leaving the audio route ready for Start.
    public synchronized void stop() {
        // Synchronized with the MIDI transport handlers, so a MIDI stop cannot interleave with a
        // MIDI start.
        transportRunning = false;
        pendingMidiClockSteps.set(0);
        masterStep = 0; turingStep = 0; clockCounter = 0; linkClock16 = Long.MIN_VALUE;
        // In drone mode the LFO transport position keeps running across a stop.
        if (!droneMode) { lfoTransportBeats = 0.0; }
        structuralClock = 1f;
        // In drone mode the accents are cleared while the LFO position is kept.
        if (droneMode) java.util.Arrays.fill(voiceAccent,0f);
        queuedSwitches.clear();
        queuedToggleSwitches.clear();
        for (TuringMachine t : turing) t.resetPlayhead();
        transportEpoch++;
        if (breakEngine != null) breakEngine.resetTransport();
        reset909Playback();
        resetTomVoice();
        resetKickVoice();
        // Silence the synth voices, then clear the filter states.
        try{
            // Each panic sits in its own catch so a failure in one voice does not skip the rest of
            // stop().
            macroOsc.panic();
        }catch(Throwable ignored){}
        macroBStopFadeActive=true;
        try{
            resonatorVoice.panic();
        }catch(Throwable ignored){}
        mixerFilterEnvR=0.0; mixerFilterEnvA=0.0;
        fChordBand=0.0; fChord=0.0; fBassBand=0.0; fBass=0.0;
        // Sent last, after the local reset, and skipped when MIDI or Link triggered the stop.
        if (!linkTransportGuard && linkBridge != null && linkBridge.enabled && linkBridge.startStopSync) linkBridge.setPlaying(false);
        if (!suppressMidiTransport && midi != null) midi.transportStop();
    }

    public synchronized void midiTransportStart() {
        // The finally block restores the flag even if start() throws, so later UI starts still
        // send MIDI transport.
        suppressMidiTransport = true;
        try {
            pendingMidiClockSteps.set(0);
            // Not running: start() builds the audio, and with the flag set it sends no
            // transportStart back to MIDI.
            if (!running) {
                start();
            } else {
                // In-place reset: unlike start(), it leaves linkClock16 and transportEpoch
                // untouched.
                masterStep = 0; turingStep = 0; clockCounter = 0; lfoTransportBeats = 0.0; structuralClock = 1f; queuedSwitches.clear();
                queuedToggleSwitches.clear();
                for (TuringMachine t : turing) t.resetPlayhead();
                if (breakEngine != null) breakEngine.resetTransport();
                reset909Playback();
                resetTomVoice();
                resetKickVoice();
                transportRunning = true;
            }
        } finally { suppressMidiTransport = false; }
    }

    /**
     * Continue keeps the step position; it only resumes, or starts the engine when audio is not
     * running.
     */
    public synchronized void midiTransportContinue() {
        suppressMidiTransport = true;
        try {
            if (!running) start();
            else transportRunning = true;
        } finally { suppressMidiTransport = false; }
    }

    public synchronized void midiTransportStop() {
        // Pending clock pulses are dropped before the stop; stop() clears them again under the
        // lock.
        pendingMidiClockSteps.set(0);
        suppressMidiTransport = true;
        try { stop(); } finally { suppressMidiTransport = false; }
    }

    // Note 36 plays the kick, 42/44/46 the hat, the tom notes the tom at their
    // pitch; any other note plays macro voice B.
    public synchronized void midiNoteOn(int midiNote, int vel) {
        // Velocity maps to 0.15..1, so velocity 10 (≈ 0.079) plays at 0.15 and 127 plays at 1.
        float velocity = Math.max(0.15f, Math.min(1f, vel / 127f));
        receivingMidi = true;
        try {
            if(midiNote==36) triggerKick(velocity);
            else if(midiNote==42||midiNote==44||midiNote==46) triggerHat(velocity);
            else if(midiNote==38||midiNote==40||midiNote==41||midiNote==43||midiNote==45||
                    midiNote==47||midiNote==48||midiNote==50)
                triggerTom(Math.pow(2,(midiNote-69)/12.0)*440.0,velocity);
            else{
                // This path returns inside the try, and the finally still clears receivingMidi.
                macroBSequenceNote = midiNote;
                voiceAccent[3] = velocity;
                macroOscB.trigger(velocity);
                return;
            }
        } finally { receivingMidi = false; }
    }
    public synchronized void midiNoteOff(int midiNote) {}

    // Hardware CC: CC 20-25 set macro values, CC 26 toggles the decay macro.
    public synchronized void midiCcIn(int cc, int val) {
        // Raw values 0..127 become 0..1; out-of-range input is clamped, and CCs outside 20..26 are
        // ignored.
        float v = Math.max(0f, Math.min(1f, val / 127f));
        switch(cc){
            case 20:hatMorph=v;break;
            case 21:macroTimbre=v;break;
            case 22:macroBTimbre=v;break;
            case 23:resonatorBrightness=v;break;
            case 24:reverbWet=v;break;
            case 25:sidechainAmount=v;break;
            // A switch: values 64 and up turn the decay macro on, lower values turn it off.
            case 26:decayMacroOn=(val>=64);break;
        }
    }

    // Ends the audio thread and releases the track; start() builds both again.
    private void stopAudio() {
        // Both flags drop before the join, so the audio loop can see that it should exit.
        transportRunning = false;
        running = false;
        if (thread != null) {
            // Waits up to 500 ms; the track is stopped and released after that wait, whether or
            // not the thread has ended.
            try { thread.join(500); } catch (Exception ignored) {}
            thread = null;
        }
        if (track != null) {
            try { track.stop(); } catch (Exception ignored) {}
            track.release();
            track = null;
        }
    }

    public void shutdown() {
        stopAudio();
        // Each close has its own catch so one failing voice cannot stop the others, MIDI, Link or
        // the router from shutting down.
        try{
            macroOsc.close();
        }catch(Throwable ignored){}
        try{
            macroOscB.close();
        }catch(Throwable ignored){}
        try{
            resonatorVoice.close();
        }catch(Throwable ignored){}
        try{
            if(breakEngine!=null)breakEngine.close();
        }catch(Throwable ignored){}
        if (midi!=null) midi.shutdown();
        if (linkBridge!=null) linkBridge.shutdown();
        if (audioRouter!=null) audioRouter.shutdown();
    }

    private void smooth() {
        // One-pole per-sample smoothing of the live parameters.
        final float RATE = 0.00170f;
        smKickLevel+=(kickLevel-smKickLevel)*RATE; smTomLevel+=(tomLevel-smTomLevel)*RATE; smHatLevel+=(hatLevel-smHatLevel)*RATE; smBassLevel+=(bassLevel-smBassLevel)*RATE; smSynthLevel+=(synthLevel-smSynthLevel)*RATE; smChordLevel+=(chordLevel-smChordLevel)*RATE; smKTBusLevel+=(kickTomBusLevel-smKTBusLevel)*RATE; smMixerFilterHat+=(mixerFilterHat-smMixerFilterHat)*RATE; smMixerFilterMacroA+=(mixerFilterMacroA-smMixerFilterMacroA)*RATE; smMixerFilterMacroB+=(mixerFilterMacroB-smMixerFilterMacroB)*RATE; smMixerFilterResonator+=(mixerFilterResonator-smMixerFilterResonator)*RATE; smMixerFilterBreak+=(mixerFilterBreak-smMixerFilterBreak)*RATE; smMini909HatLevel+=(mini909HatLevel-smMini909HatLevel)*RATE; smMini909CrashRideLevel+=(mini909CrashRideLevel-smMini909CrashRideLevel)*RATE; smMini909Level+=(mini909Level-smMini909Level)*RATE; smOneShotClosedLevel+=(oneShotClosedLevel-smOneShotClosedLevel)*RATE; smOneShotOpenLevel+=(oneShotOpenLevel-smOneShotOpenLevel)*RATE; smOneShotCrashLevel+=(oneShotCrashLevel-smOneShotCrashLevel)*RATE; smOneShotRideLevel+=(oneShotRideLevel-smOneShotRideLevel)*RATE; smOneShotClosedPitch+=(oneShotClosedPitch-smOneShotClosedPitch)*RATE; smOneShotOpenPitch+=(oneShotOpenPitch-smOneShotOpenPitch)*RATE; smOneShotCrashPitch+=(oneShotCrashPitch-smOneShotCrashPitch)*RATE; smOneShotRidePitch+=(oneShotRidePitch-smOneShotRidePitch)*RATE; smKTFilter+=(filterKickTom-smKTFilter)*RATE; smBassFilter+=(filterBass-smBassFilter)*RATE; smSynthFilter+=(filterSynth-smSynthFilter)*RATE; smBF+=(bfGroove-smBF)*RATE;
        smKTDrive+=(kickTomDrive-smKTDrive)*RATE; smKickDecay+=(kickDecay-smKickDecay)*RATE; smTomDecay+=(tomDecay-smTomDecay)*RATE;
        smKTDrive2+=(kickTomDrive2-smKTDrive2)*RATE; smKickClick+=(kickClick-smKickClick)*RATE;
        // Hat resonance is pinned to its centre value.
        smHatDecay+=(hatDecay-smHatDecay)*RATE; smHatDrive+=(hatDrive-smHatDrive)*RATE; smHatFilter+=(hatFilter-smHatFilter)*RATE; hatResonance=0.50f; smHatResonance+=(0.50f-smHatResonance)*RATE; smHatMorph+=(hatMorph-smHatMorph)*RATE; smHatDelay+=(hatDelayWet-smHatDelay)*RATE; smHatDelayTime+=(hatDelayTime-smHatDelayTime)*RATE;
        smBassDecay+=(bassDecay-smBassDecay)*RATE; smBassColor+=(bassColor-smBassColor)*RATE; smBassDrive+=(bassDrive-smBassDrive)*RATE; smBassResonance+=(bassResonance-smBassResonance)*RATE; smBassFilterEnvAmount+=(bassFilterEnvAmount-smBassFilterEnvAmount)*RATE; smBassNoise+=(bassNoise-smBassNoise)*RATE;
        smSynthDecay+=(synthDecay-smSynthDecay)*RATE; smSynthColor+=(synthColor-smSynthColor)*RATE; smSynthDrive+=(synthDrive-smSynthDrive)*RATE; smSynthResonance+=(synthResonance-smSynthResonance)*RATE; smSynthFilterEnvAmount+=(synthFilterEnvAmount-smSynthFilterEnvAmount)*RATE; smSynthOsc2Pitch+=(synthOsc2PitchSemitones-smSynthOsc2Pitch)*RATE;
        smChordColor+=(chordColor-smChordColor)*RATE; smChordDrive+=(chordDrive-smChordDrive)*RATE; smChordRvb+=(chordReverbWet-smChordRvb)*RATE; smChordRing+=(chordRingMod-smChordRing)*RATE; smChordLocalRvb+=(chordLocalReverbWet-smChordLocalRvb)*RATE; smChordLocalDecay+=(chordLocalReverbDecay-smChordLocalDecay)*RATE; smChordLocalSize+=(chordLocalReverbSize-smChordLocalSize)*RATE; smChordOsc2Pitch+=(chordOsc2PitchSemitones-smChordOsc2Pitch)*RATE; smChordAttack+=(chordAttack-smChordAttack)*RATE; smChordRelease+=(chordRelease-smChordRelease)*RATE; smChordFilter+=(chordFilter-smChordFilter)*RATE; smChordResonance+=(chordResonance-smChordResonance)*RATE;
        // Effect sends, reverb, pitch and sidechain use the same rate, so all the smoothed values
        // glide together.
        smDelay+=(delayWet-smDelay)*RATE; smDelayTime+=(delayTime-smDelayTime)*RATE; smDelayFeedback+=(delayFeedback-smDelayFeedback)*RATE; smRvb+=(reverbWet-smRvb)*RATE; smReverbDecay+=(reverbDecay-smReverbDecay)*RATE; smGlobalPitch+=(globalPitchSemitones-smGlobalPitch)*RATE; smBitcrush+=(bitcrush-smBitcrush)*RATE; smAirMackity+=(airMackity-smAirMackity)*RATE; smSidechainAmount+=(sidechainAmount-smSidechainAmount)*RATE; smRepeat+=(beatRepeatMix-smRepeat)*RATE; smDropFx+=(dropFx-smDropFx)*RATE;
    }

    /*
     * Holds per-sample reverb state and processing for a main path and a separate chord path, each a
     * chain of four allpass stages over circular buffers. Every buffer, index and smoothed gain is a
     * field, so each call continues from where the previous one left off and the methods must be
     * called once per sample. readReverbTap reads delayed, interpolated samples from a buffer.
     * updateReverbMakeup and updateReverbTailLift return slowly moving gains derived from running
     * signal levels.
     */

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

    /*
     * Runs the groovebox's real-time audio loop on its own thread. It renders fixed-size blocks of
     * interleaved stereo one sample at a time and hands each block to a direct router or to an
     * AudioTrack. For each sample it advances the step clock from MIDI clock, the Link beat or an
     * internal shuffled counter, and renders every voice through its filters, drive and mute gains. It
     * then splits voices between the break engine, the dry mix and the delay and reverb sends. The
     * result goes either to a mono master with a pan offset or, in split mode, to per-track left and
     * right routes, followed by shared saturation and limiting. The public volatile fields are the
     * controls and meters that other threads read and write.
     */


    @Override public void run() {
        // If raising the priority fails, the loop still runs at the default thread priority.
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Throwable ignored) {}
        int frames = getLatencyFrames();
        // Interleaved stereo: sample i goes to out[2i] for left and out[2i+1] for right.
        float[] out = new float[frames * 2];
        while (running) {
            long dspStartedAt = System.nanoTime();
            for (int i = 0; i < frames; i++) {
                smooth();


                // Advances the LFO beat position by beats per sample, where 2880000 is 48000
                // samples times 60 seconds. At 120 bpm that is 1/24000 beat per sample, or 2 beats
                // per second. Tempos below 40 are treated as 40.
                if (transportRunning || droneMode) lfoTransportBeats += Math.max(40f, bpm) / 2880000.0;
                updateLfo();
                updateLfo2();
                updateLfo3();
                updateLfo4();

                // Clock source: MIDI clock pulses take priority, then the Link beat grid, then the internal sample counter.
                boolean midiSyncActive = midi != null && midi.midiInEnabled && midi.clockIn;
                boolean linkActive = syncSource == 1 && linkBridge != null && linkBridge.enabled;

                // When Link start/stop sync is on, the Link playing state drives start or stop.
                // The guard flag is raised only for that call, and finally clears it even if the
                // call throws.
                if (linkActive && linkBridge.startStopSync) {
                    boolean linkPlaying = linkBridge.isPlaying(transportRunning);
                    if (linkPlaying != transportRunning) {
                        linkTransportGuard = true;
                        try {
                            if (linkPlaying) start(); else stop();
                        } finally {
                            linkTransportGuard = false;
                        }
                    }
                }

                if (transportRunning) {
                    if (midiSyncActive) {
                        // Takes all pending MIDI steps atomically and runs them within this one
                        // sample. Increments that arrive after the swap stay counted for the next
                        // sample.
                        int pending = pendingMidiClockSteps.getAndSet(0);
                        while (pending-- > 0) clock();
                    } else if (linkActive) {
                        // Converts Link beats to sixteenth-note ticks. The 1e-9 bias keeps a value
                        // such as 2.9999999999 ticks from flooring to 2 because of rounding.
                        long targetTick16 = (long)Math.floor((linkBridge.getBeat() * 4.0) + 1.0e-9);
                        if (linkClock16 == Long.MIN_VALUE) {
                            linkClock16 = targetTick16;
                        } else if (targetTick16 < linkClock16 || targetTick16 - linkClock16 > 16) {
                            // Relock when the Link position moves backwards or jumps more than 16 ticks ahead.
                            linkClock16 = targetTick16;
                        } else {
                            // Runs at most four clocks per sample and catches up over later
                            // samples. A target 10 ticks ahead, for example, is reached in runs of
                            // 4, 4 and 2.
                            int burst = 0;
                            while (linkClock16 < targetTick16 && burst++ < 4) {
                                linkClock16++;
                                clock();
                            }
                        }
                    } else {
                        // Internal clock: counts samples here and fires the step further down,
                        // once the shuffled step length is reached.
                        clockCounter++;
                    }
                }

                // Samples per sixteenth note at 48 kHz. At 134 bpm this is 2880000 / 134 / 4 ≈
                // 5373.1.
                double baseSamplesPerStep = (SR * 60.0) / bpm / 4.0;
                // Shuffle is clamped to 0.50..0.68. Odd masterStep values use 1 - w, so each pair
                // of steps still lasts two base steps. At shuffle 0.60 and 134 bpm the even step
                // is ≈ 6447.8 samples and the odd step ≈ 4298.5.
                double w = Math.max(0.50, Math.min(0.68, shuffle));
                if ((masterStep & 1) != 0) w = 1.0 - w;
                double samplesPerStep = baseSamplesPerStep * (w * 2.0) * structuralClock;

                if (transportRunning && breakEngine != null) {
                    // Gives the break engine its position inside the current step as a fraction
                    // kept within [0, 0.999999]. The step length is floored at 1 to avoid dividing
                    // by a tiny value.
                    double frac = clockCounter - 1.0;
                    double rel = Math.max(0.0, Math.min(0.999999, frac / Math.max(1.0, samplesPerStep)));
                    breakEngine.syncMasterPhase(masterStep, rel);
                }

                if (transportRunning && !midiSyncActive && !linkActive && clockCounter >= samplesPerStep) {
                    clockCounter -= samplesPerStep;
                    // The phase is reset to exactly 0 just before the step fires, so the break
                    // engine lines up with the new step.
                    if (breakEngine != null) breakEngine.syncMasterPhase(masterStep, 0.0);
                    clock();
                }

                // One-pole glide: 0.0009 per sample gives a time constant of about 1111 samples,
                // roughly 23 ms at 48 kHz. The synth glides slightly faster at 0.0012.
                bassFreq += (bassTargetFreq - bassFreq) * 0.0009;
                synthFreq += (synthTargetFreq - synthFreq) * 0.0012;

                // Sommatoria voci per assegnazione BF/KT/HAT
                float kickRaw = processKick() * volumeLfoGain(5);
                float tomRaw = processTom() * volumeLfoGain(6);
                float hatRaw = processHat() * volumeLfoGain(1);
                float macroRaw = processMacroOsc() * volumeLfoGain(2);
                float macroBRaw = processMacroOscB() * volumeLfoGain(3);
                float resonatorRaw = processResonator() * volumeLfoGain(4);
                updateMixerMuteGains();

                // The tom is summed at its own clamped level, and a level at or below 0.002 counts
                // as fully silent.
                float ktChannel = smKickLevel * kickRaw * muteGainKick +
                        (tomLevel <= 0.002f ? 0f : clamp01(tomLevel)) * tomRaw;

                float bfDrive = clamp01(smBF + performanceModValue(5, 2) * 0.45f);

                float ktDrive = clamp01(smKTDrive + performanceModValue(5, 3) * 0.45f);
                float ktOut = processBF(ktChannel, bfDrive);
                ktOut = saturate(ktOut, ktDrive);
                if (smKTDrive2 > 0.001f) ktOut = saturate(ktOut, smKTDrive2);

                float hatDrive = clamp01(smHatDrive + performanceModValue(1, 3) * 0.45f);
                // Hat drive below 0.08 also lowers the hat level proportionally. A drive of 0.04
                // gives a scale of 0.5, and 0 silences the synthesized hat.
                float hatDriveScale = clamp01(smHatDrive / 0.08f);
                float hatDrivenOut = saturate(hatRaw, hatDrive) * hatDriveScale;
                float mini909Out = 0f;
                if (mini909 != null) {
                    oneShotLevelFrame[0] = smOneShotClosedLevel;
                    oneShotLevelFrame[1] = smOneShotOpenLevel;
                    oneShotLevelFrame[2] = smOneShotCrashLevel;
                    oneShotLevelFrame[3] = smOneShotRideLevel;
                    oneShotPitchFrame[0] = clamp01(smOneShotClosedPitch + lfoModValue(1, 8) * 0.50f);
                    oneShotPitchFrame[1] = clamp01(smOneShotOpenPitch + lfoModValue(1, 9) * 0.50f);
                    oneShotPitchFrame[2] = clamp01(smOneShotCrashPitch + lfoModValue(1, 10) * 0.50f);
                    oneShotPitchFrame[3] = clamp01(smOneShotRidePitch + lfoModValue(1, 11) * 0.50f);
                    mini909Out = declickMini909(mini909.processFixed(
                            sample909Mask, closed909Enabled, open909Enabled, ride909Enabled,
                            oneShotLevelFrame, oneShotPitchFrame) * smMini909Level);
                } else {
                    // Clears the declick state so a newly attached mini909 starts from zero.
                    mini909DeclickState = 0f;
                }
                float hatMixerFilterLfo = mixerFilterLfoPosition(smMixerFilterHat, 1);
                // The synthesized hat and the 909 hat share one LFO position but go through
                // separate filter instances (indices 0 and 5), so they can be routed apart later.
                float hatFilteredOut = hatStyleBipolar(hatDrivenOut, hatMixerFilterLfo, 0.30f, 0) * smHatLevel * muteGainHat;
                float hat909FilteredOut = hatStyleBipolar(mini909Out, hatMixerFilterLfo, 0.30f, 5) * smHatLevel * muteGainHat;
                float hatOut = hatFilteredOut + hat909FilteredOut;
                macroRaw = processMixerTuringFilter(macroRaw, mixerFilterLfoPosition(smMixerFilterMacroA, 2), 1) * smBassLevel;
                macroRaw *= muteGainBass;
                macroBRaw = processMixerTuringFilter(macroBRaw, mixerFilterLfoPosition(smMixerFilterMacroB, 3), 2) * smSynthLevel;
                macroBRaw *= muteGainSynth;
                resonatorRaw = processMixerTuringFilter(resonatorRaw, mixerFilterLfoPosition(smMixerFilterResonator, 4), 3) * smChordLevel;
                resonatorRaw *= muteGainChords;

                // These meters read the signals before break routing zeroes them, so routed voices
                // still show activity. The kick/tom meter is read after the break return is added.
                meterHat = followMeter(meterHat, hatOut);
                meterBass = followMeter(meterBass, macroRaw);
                meterSynth = followMeter(meterSynth, macroBRaw);
                meterChords = followMeter(meterChords, resonatorRaw);

                // BF e cloud ricevono stream separati; le voci instradate escono dal mix dry.
                if (breakEngine != null) {
                    // A routed kick/tom feeds the break engine's BF input and leaves the dry path.
                    // Unrouted, the input is cleared every sample so no stale value lingers.
                    if (breakRouteKickTom) {
                        breakEngine.externalInput = ktOut;
                        ktOut = 0f;
                    } else {
                        breakEngine.externalInput = 0f;
                    }
                    float cloudSend = 0f;
                    // Only the synthesized hat goes to the cloud send; the 909 hat stays in the
                    // dry hat signal.
                    if (breakRouteHat) {
                        cloudSend += hatFilteredOut;
                        hatOut = hat909FilteredOut;
                    }
                    if (breakRouteBass) { cloudSend += macroRaw; macroRaw = 0f; }
                    if (breakRouteSynth) { cloudSend += macroBRaw; macroBRaw = 0f; }
                    if (breakRouteChords) { cloudSend += resonatorRaw; resonatorRaw = 0f; }
                    breakEngine.cloudExternalInput = cloudSend;
                }

                // Eco stereo separato per Hi-Hat, prima degli effetti globali.
                processHatDelayStereo(hatOut);

                // One mono send feeds both the delay and the reverb. The break bus is added
                // further down, once it has been computed.
                float delayToneSend = 0f;
                if (fxSendHat) delayToneSend += hatOut;
                if (fxSendBass) delayToneSend += macroRaw;
                if (fxSendSynth) delayToneSend += macroBRaw;
                if (fxSendChords) delayToneSend += resonatorRaw;


                // Bus break: ritorno BF sommato a kick/tom, uscita stereo del break ridotta a mono.
                float breakOut = 0f;
                float kickTomBusOut;
                breakMasterBus = 0f;
                if (breakEngine != null) {
                    breakEngine.bpm = bpm;
                    breakEngine.process(breakFrame);
                    // The BF return from the break engine is summed into the kick/tom bus before
                    // the bus level and mute gain are applied.
                    kickTomBusOut = (ktOut + breakEngine.getBfReturnMono()) * smKTBusLevel * muteGainKickTom;
                    breakMasterBus = (breakFrame[0] + breakFrame[1]) * 0.5f * volumeLfoGain(7);
                    breakMasterBus = hatStyleBipolar(breakMasterBus, mixerFilterLfoPosition(smMixerFilterBreak, 7), 0.30f, 4);
                    breakMasterBus *= muteGainBreak;
                    breakOut = breakMasterBus;
                } else {
                    kickTomBusOut = ktOut * smKTBusLevel * muteGainKickTom;
                }

                meterKickTom = followMeter(meterKickTom, kickTomBusOut);
                meterBreak = followMeter(meterBreak, breakOut);

                float ktEnv = Math.abs(smKickLevel * kickRaw * muteGainKick);
                float tomEnv = Math.abs(tomRaw * clamp01(tomLevel));
                // Kick and tom pans are averaged, weighted by each one's absolute level. When both
                // are below 1e-6 the pan is 0, which avoids a division by zero.
                float ktPan = ktEnv + tomEnv > 0.000001f ?
                        (ktEnv * panLfoValue(5) + tomEnv * panLfoValue(6)) / (ktEnv + tomEnv) : 0f;
                float panSum = ktPan * kickTomBusOut +
                        panLfoValue(1) * hatOut +
                        panLfoValue(2) * macroRaw +
                        panLfoValue(3) * macroBRaw +
                        panLfoValue(4) * resonatorRaw +
                        panLfoValue(7) * breakOut;
                if (fxSendBreak) delayToneSend += breakMasterBus;
                // Delay: send dalle tracce selezionate.
                processDelayStereo(delayToneSend);

                float reverbMono = processReverb(delayToneSend);

                // Equal-power crossfade: dry gain is cos and wet gain is sin of amount times pi/2.
                // With smRvb 0.05, dry ≈ 0.997 and wet ≈ 0.079. Only the tracks that send to the
                // effects are reduced by the dry gain.
                float reverbAmt = clamp01(smRvb);
                double reverbAngle = reverbAmt * Math.PI * 0.5;
                float reverbDryGain = (float)Math.cos(reverbAngle);
                float reverbWetGain = (float)Math.sin(reverbAngle);
                float hatReverbSend = hatOut * (fxSendHat ? reverbDryGain : 1f);
                float bassReverbSend = macroRaw * (fxSendBass ? reverbDryGain : 1f);
                float synthReverbSend = macroBRaw * (fxSendSynth ? reverbDryGain : 1f);
                float chordsReverbSend = resonatorRaw * (fxSendChords ? reverbDryGain : 1f);
                float breakReverbSend = breakMasterBus * (fxSendBreak ? reverbDryGain : 1f);
                boolean cloudsReady = masterCloudsReverb.available();
                // When the clouds reverb is unavailable, the fallback reverb gets dynamic makeup
                // and tail lift plus a fixed gain of 1.55 × 1.1 = 1.705. tanh then bounds the
                // result to ±1.
                float reverbTailWet = reverbMono * reverbWetGain * (cloudsReady ? 1f : updateReverbMakeup(delayToneSend, reverbMono)) * (cloudsReady ? 1f : updateReverbTailLift(delayToneSend)) * (cloudsReady ? 1f : 1.55f) * (cloudsReady ? 1f : 1.1f);
                float reverbMasterWet = (float)Math.tanh(reverbTailWet);
                // The ducking gain applies to every track send and to the delay and reverb
                // returns, but not to the kick/tom bus.
                float sidechainGain = processSidechainGain();
                float hatDuckedSend = hatReverbSend * sidechainGain;
                float bassDuckedSend = bassReverbSend * sidechainGain;
                float synthDuckedSend = synthReverbSend * sidechainGain;
                float chordsDuckedSend = chordsReverbSend * sidechainGain;
                float breakDuckedSend = breakReverbSend * sidechainGain;
                float reverbMasterWetDucked = reverbMasterWet * sidechainGain;
                float delayWetL = delayOutL * smDelay * sidechainGain;
                float delayWetR = delayOutR * smDelay * sidechainGain;
                // Splits the delay return into mid and side. Mid joins the mono sum and side is
                // added with opposite signs, which keeps the delay's stereo width.
                float delaySide = (delayWetR - delayWetL) * 0.5f;
                float delayMonoWet = (delayWetL + delayWetR) * 0.5f;

                float mainLeft;
                float mainRight;
                if (!masterSplitActive()) {
                    // Mono master: the summed mix goes through the drop, bitcrush and beat-repeat
                    // effects once and is then copied to both channels.
                    mainLeft = processBitcrush(processDropFx(kickTomBusOut +
                            hatDuckedSend + bassDuckedSend + synthDuckedSend + chordsDuckedSend +
                            (delayMonoWet + reverbMasterWetDucked) + breakDuckedSend));
                    mainLeft = processBeatRepeat(mainLeft, beatRepeatOn);
                    mainRight = mainLeft;
                    float hatDelayGain = smHatDelay * muteGainHat;

                    mainLeft += -delaySide;
                    mainRight += delaySide;
                    mainLeft += hatDelayOutL * hatDelayGain;
                    mainRight += hatDelayOutR * hatDelayGain;
                    // The pan sum is added to the right channel and subtracted from the left when
                    // it enters the left saturator, so it shifts the balance between the channels.
                    float panMain = panSum * 0.72f;
                    mainRight += panMain;


                    mainLeft = airMasterFxL.mackity(mainLeft - panMain, smAirMackity);
                    mainRight = airMasterFxR.mackity(mainRight, smAirMackity);
                    mainLeft = airMasterFxL.tape(mainLeft, AIR_TAPE_MASTER);
                    mainRight = airMasterFxR.tape(mainRight, AIR_TAPE_MASTER);
                    mainLeft = masterDcBlock(mainLeft, false);
                    mainRight = masterDcBlock(mainRight, true);
                    // The final tanh stage keeps each channel strictly inside ±0.7.
                    mainLeft = (float)Math.tanh(mainLeft * 0.90f) * 0.70f;
                    mainRight = (float)Math.tanh(mainRight * 0.90f) * 0.70f;
                } else {
                    mainLeft = 0f;
                    mainRight = 0f;
                    if (routeLeft(0)) mainLeft += kickTomBusOut;
                    if (routeRight(0)) mainRight += kickTomBusOut;
                    if (routeLeft(1)) mainLeft += hatDuckedSend;
                    if (routeRight(1)) mainRight += hatDuckedSend;
                    if (routeLeft(2)) mainLeft += bassDuckedSend;
                    if (routeRight(2)) mainRight += bassDuckedSend;
                    if (routeLeft(3)) mainLeft += synthDuckedSend;
                    if (routeRight(3)) mainRight += synthDuckedSend;
                    if (routeLeft(4)) mainLeft += chordsDuckedSend;
                    if (routeRight(4)) mainRight += chordsDuckedSend;
                    if (routeLeft(5)) mainLeft += breakDuckedSend;
                    if (routeRight(5)) mainRight += breakDuckedSend;
                    // Each side receives the delay and reverb returns only if at least one track
                    // that sends to the effects is routed there. The break counts only while its
                    // bus is non-silent.
                    boolean wetLeft = fxSendHat && routeLeft(1) ||
                            fxSendBass && routeLeft(2) ||
                            fxSendSynth && routeLeft(3) ||
                            fxSendChords && routeLeft(4) ||
                            fxSendBreak && Math.abs(breakMasterBus) > 0.000001f && routeLeft(5);
                    boolean wetRight = fxSendHat && routeRight(1) ||
                            fxSendBass && routeRight(2) ||
                            fxSendSynth && routeRight(3) ||
                            fxSendChords && routeRight(4) ||
                            fxSendBreak && Math.abs(breakMasterBus) > 0.000001f && routeRight(5);
                    if (wetLeft) mainLeft += delayWetL + reverbMasterWetDucked;
                    if (wetRight) mainRight += delayWetR + reverbMasterWetDucked;
                    mainLeft = processDropFxSplit(mainLeft, 0);
                    mainRight = processDropFxSplit(mainRight, 1);
                    mainLeft = processBitcrushSplit(mainLeft, 0);
                    mainRight = processBitcrushSplit(mainRight, 1);
                    mainLeft = processBeatRepeatSplit(mainLeft, beatRepeatOn, 0);
                    mainRight = processBeatRepeatSplit(mainRight, beatRepeatOn, 1);
                    // Hat delay route: 3 keeps the stereo delay as it is. Otherwise the delay is
                    // summed to mono and bit 1 adds it to the left and bit 2 to the right, so 0
                    // drops it.
                    int hatDelayRoute = getMasterRoute(1);
                    float hatDelayGain = smHatDelay * muteGainHat;
                    if (hatDelayRoute == 3) {
                        mainLeft += hatDelayOutL * hatDelayGain;
                        mainRight += hatDelayOutR * hatDelayGain;
                    } else {
                        float hatDelayMono = (hatDelayOutL + hatDelayOutR) * 0.5f * hatDelayGain;
                        if ((hatDelayRoute & 1) != 0) mainLeft += hatDelayMono;
                        if ((hatDelayRoute & 2) != 0) mainRight += hatDelayMono;
                    }
                    mainLeft = airMasterFxL.mackity(mainLeft, smAirMackity);
                    mainRight = airMasterFxR.mackity(mainRight, smAirMackity);
                    mainLeft = airMasterFxL.tape(mainLeft, AIR_TAPE_MASTER);
                    mainRight = airMasterFxR.tape(mainRight, AIR_TAPE_MASTER);
                    mainLeft = masterDcBlock(mainLeft, false);
                    mainRight = masterDcBlock(mainRight, true);
                    mainLeft = (float)Math.tanh(mainLeft * 0.90f) * 0.70f;
                    mainRight = (float)Math.tanh(mainRight * 0.90f) * 0.70f;
                }

                // Forces silence when every track is muted and all mute gains have fully faded.
                // Without this, the delay and reverb returns, which no mute gain scales, would
                // keep ringing.
                if (muteKickTom && muteHat && muteBass && muteSynth && muteChords && breakVoiceBusMuted && allMixerMuteGainsSilent()) { mainLeft = 0f; mainRight = 0f; }
                // A non-finite sample is replaced with 0 so it never reaches the output or the
                // recorder.
                if (!Float.isFinite(mainLeft)) mainLeft = 0f;
                if (!Float.isFinite(mainRight)) mainRight = 0f;
                // In remote controller mode, clocking, metering and rendering go on but the output
                // is zeroed, and the recorder also receives the zeros.
                if (remoteControllerMode) { mainLeft = 0f; mainRight = 0f; }
                out[i*2] = mainLeft; out[i*2+1] = mainRight;
                MasterRecorder.push(mainLeft, mainRight);
            }
            // Load is elapsed time divided by the block's playback time. A 256-frame block lasts
            // about 5.33 ms, so rendering it in 2.67 ms gives 0.5.
            float measuredLoad = (float)((System.nanoTime() - dspStartedAt) / (frames * 1_000_000_000.0 / SR));
            if (Float.isFinite(measuredLoad)) {
                measuredLoad = Math.max(0f, Math.min(3f, measuredLoad));
                // The first measurement is taken as it is; later ones are blended 18% into an
                // exponential average.
                dspLoad = dspLoad <= 0f ? measuredLoad : dspLoad * 0.82f + measuredLoad * 0.18f;
            }
            // The fields are read once into locals so the check and the call below use the same
            // reference.
            AudioTrack localTrack = track;
            TtgAudioRouter router = audioRouter;
            // The direct router takes priority; a block it refuses (no USB interface) is waited
            // out for its playback time. Otherwise the blocking AudioTrack write waits until the
            // block has been accepted, which paces the loop to playback.
            if (router != null && router.isDirect()) { if (!router.pushDirect(out, frames)) LockSupport.parkNanos(frames * 1_000_000_000L / SR); }
            else if (localTrack != null) localTrack.write(out, 0, out.length, AudioTrack.WRITE_BLOCKING);
        }
    }

    /*
     * Runs a five-lane Turing-register groovebox, one step per clock() call. Each call advances the
     * lane registers on their clock dividers and applies the optional master register to densities,
     * drop FX and the structural clock. It then decodes register bits into kick, tom, hat and three
     * pitched-voice triggers, sending a MIDI note for each. The trigger methods reset envelopes and
     * phases that the process methods then decay sample by sample at a 48000 Hz rate. The public
     * volatile fields are the control surface read during both stepping and rendering.
     */

  /**
   * The degree is (bits >>> 2) modulo the scale length, added to rootNote folded into 0..11. For
   * example, bits 20 give 20 >>> 2 = 5, which is degree 5 of a seven-entry scale. A rootNote of -1
   * folds to 11.
   */
  private int scaleNote(int voice, int bits){
    int[] scale=MUSICAL_SCALES[Math.max(0,Math.min(MUSICAL_SCALES.length-1,scaleMode[voice]))];
    int degree=Math.floorMod((bits>>>2),scale.length);
    return Math.floorMod(rootNote,12)+scale[degree];
  }

  /**
   * Returns 0 when the lane's accent is off. Otherwise it returns one of four levels: 0, 1/3, 2/3
   * or 1.
   */
  private float accentFromBits(int voice,int bits){
    if(!accentEnabled[voice])return 0f;
    // Bits 13-14 give the voice-local accent level.
    return ((bits>>>13)&3)/3f;
  }

  /**
   * Phase is expected in 0..1. Shape 4 is a pulse whose width runs from .12 to .50 as drive goes
   * from 0 to 1. The default branch acts as shape 6, reached from waveMorph.
   */
  private float waveFrame(float phase,int shape,float drive){
    switch(shape){
      case 0:return (float)Math.sin(phase*Math.PI*2.0);
      case 1:return 1f-4f*Math.abs(phase-.5f);
      case 2:return 2f*phase-1f;
      case 3:return phase<.5f?1f:-1f;
      case 4:return phase<(.12f+.38f*clamp01(drive))?1f:-1f;
      case 5:return (float)(Math.sin(phase*Math.PI*2.0)+.46*Math.sin(phase*Math.PI*6.0)+.22*Math.sin(phase*Math.PI*10.0));
      default:return (float)Math.sin((phase*2f-1f)*3f*Math.PI);
    }
  }

  /**
   * Morph 0..1 maps to positions 0..6, and the code crossfades shape a into shape a+1. Morph .6
   * gives pos 3.6, which is 60% of the way from square to pulse. Morph 1 gives a=5 with weight 1,
   * so only the default shape sounds.
   */
  private float waveMorph(float phase,float morph){
    float p=phase-(float)Math.floor(phase);
    float pos=clamp01(morph)*6f;
    int a=Math.min(5,(int)pos);
    float w=waveFrame(p,a,morph);
    w+=(waveFrame(p,a+1,morph)-w)*(pos-a);
    return w;
  }

  private float morphValue(int lane,float base){
    // Performance modulation slot 4 offsets the morph.
    float v=base+performanceModValue(lane,4)*.50f;
    return clamp01(v);
  }

  /**
   * Counts the divider hits (p % stride == 0) across deltaPulses pulses, starting at phase on a
   * 256-pulse ring. Whole rings add 256/stride each, and the remainder is walked pulse by pulse.
   * For phase 250, delta 10 and division 4, the walk hits 252 and 0, giving 2. A non-positive
   * delta returns 0.
   */
  private static long countTrackPulses(int phase,long deltaPulses,int division){
    if(deltaPulses<=0L)return 0L;
    int stride=Math.max(1,Math.min(256,division));
    long count=(deltaPulses/256L)*(256/stride);
    int remainder=(int)(deltaPulses%256L);
    int p=phase&255;
    for(int i=0;i<remainder;i++){
      if(p%stride==0)count++;
      p=(p+1)&255;
    }
    return count;
  }

  /**
   * Synchronized so a step sees consistent state. Both counters advance only at the end, so every
   * test in one call uses the same step.
   */
  private synchronized void clock(){
    // Each step is a quarter beat, so the 64-step loop spans 0 to 15.75 beats.
    lfoTransportBeats=(masterStep&63)*.25;
    // Queued switches apply at steps 0, 16, 32 and 48.
    if((masterStep&15)==0)
    {
      if(syncSwitches)syncBoundaryPulseNanos=System.nanoTime();
      applyQueuedSwitches();
    }
    // Decay macro ramps up by 1/32 per step while held and resets when released.
    if(decayMacroOn){
      decayMacroValue=Math.min(1f,decayMacroValue+1f/32f);
    }else decayMacroValue=0f;
    // With Link as the source and the bridge enabled, the tempo is read from the bridge. Otherwise
    // the local bpm is pushed to it.
    if(syncSource==1&&linkBridge!=null&&linkBridge.enabled)bpm=linkBridge.getTempo(bpm);
    else if(linkBridge!=null)linkBridge.setTempo(bpm);
    boolean[] trigger=new boolean[]{false,false,false,false,false};
    for(int i=0;i<5;i++){
      int d=Math.max(1,division[i]);
      if(turingStep%d==0){
        lastTuringValue[i]=turing[i].advance(density[i],variation[i],length[i],frozen[i],turingShift[i]);
        trigger[i]=true;
      }
    }
    // Emit each voice's CC only on its own Turing trigger.
    if(midi!=null&&midi.ccOut&&midi.midiOutEnabled){
      // The CC number is ccBase+i capped at 127, and the value is bits 8 to 14 of the lane
      // register.
      for(int i=0;i<5;i++)if(trigger[i])midi.cc(Math.min(127,midi.ccBase+i),(lastTuringValue[i]>>>8)&127);
    }

    if(masterTuringOn){
      applyMasterTuring(masterTuring.advance(masterDensity,masterVariation,masterLength,masterFrozen));
    }else structuralClock=1f;

    int cKickTom=lastTuringValue[0],cHat=lastTuringValue[1],cMacro=lastTuringValue[2],cMacroB=lastTuringValue[3],cResonator=lastTuringValue[4];

    // Beat pulses fall on steps 0, 4, 8 and so on, and backbeats on steps 2, 6, 10 and so on.
    boolean beatPulse=(masterStep%4==0);
    boolean backbeat=(masterStep%4==2);
    triggerLfoEnvelopes(trigger,beatPulse);
    boolean kickTomGate=(cKickTom&1)!=0;
    voiceAccent[0]=accentFromBits(0,cKickTom);

    boolean kickFloor=beatPulse;
    if(!kickTuring){
      // A full accent gives v = 1.45. triggerKick then computes round(110 × 1.45) = 160 and clamps
      // the velocity to 127.
      if(kickFloor)triggerKick(.90f+.55f*voiceAccent[0]);
    }else if(trigger[0]&&kickTomGate&&(cKickTom&2)!=0)triggerKick(.82f+.65f*voiceAccent[0]);
    // The tom needs bits 0 and 2 set. Bits 5 to 7 index the eight-entry frequency table.
    if(trigger[0]&&kickTomGate&&(cKickTom&4)!=0){
      double[] tomFreqs={82.41,92.50,103.83,110.00,123.47,138.59,146.83,164.81};
      triggerTom(tomFreqs[(cKickTom>>>5)&7],.65f+.35f*bfGroove+.65f*voiceAccent[0]);
    }
    if(mini909!=null)mini909.clockFixed(masterStep,closed909Enabled,open909Enabled,ride909Enabled,sample909Mask);
    int hatBaseMode=getHatBaseMode();
    // Base mode 2 hits on beats and mode 1 on backbeats. hat16 adds a quieter .54 hit on every
    // other step.
    boolean hatEighth=(hatBaseMode==2&&beatPulse)||(hatBaseMode==1&&backbeat);
    if(hatEighth||hat16)triggerHat(hatEighth?.82f:.54f);
    boolean fHat2=(cHat&1)!=0;
    voiceAccent[1]=accentFromBits(1,cHat);
    if(trigger[1]&&fHat2)triggerHat(.50f+.34f*voiceAccent[1]);

    if(trigger[2]&&(cMacro&1)!=0){
      // Bit 6 adds an octave. The MIDI velocity is 72+round(45 × accent), which stays within 72 to
      // 117.
      int note=scaleNote(2,cMacro)+((cMacro>>>6)&1)*12;voiceAccent[2]=accentFromBits(2,cMacro);
      macroSequenceNote=38f+note; mixerFilterEnvA=1.0; macroOsc.trigger(voiceAccent[2]);
      sendLegacyMidiNote(Math.round(macroSequenceNote+macroPitchValue()),Math.min(127,Math.round(45f*voiceAccent[2])+72));
    }
    if(trigger[3]&&(cMacroB&1)!=0){
      int note=scaleNote(3,cMacroB)+((cMacroB>>>6)&1)*12;voiceAccent[3]=accentFromBits(3,cMacroB);
      macroBSequenceNote=50f+note; mixerFilterEnvB=1.0; macroOscB.trigger(voiceAccent[3]);
      sendLegacyMidiNote(Math.round(macroBSequenceNote+macroBPitchValue()),Math.min(127,Math.round(45f*voiceAccent[3])+72));
    }
    if(trigger[4]&&(cResonator&1)!=0){
      int note=scaleNote(4,cResonator)+((cResonator>>>6)&1)*12;voiceAccent[4]=accentFromBits(4,cResonator);
      resonatorSequenceNote=50f+note; mixerFilterEnvR=1.0; resonatorVoice.trigger(voiceAccent[4]);
      sendLegacyMidiNote(Math.round(resonatorSequenceNote+resonatorPitchValue()),Math.min(127,Math.round(45f*voiceAccent[4])+72));
    }

    masterStep=(masterStep+1)%64;
    turingStep=(turingStep+1)%256;
    turingClockSerial++;
  }

  /**
   * Bit 0 gates every effect. Bits 8 to 15 map 0..255 to about -1..+1. Bits 2 and 3 choose a clock
   * ratio.
   */
  private void applyMasterTuring(int m){
    boolean gate=(m&1)!=0;
    float shift=(((m>>>8)&255)/127.5f)-1f; // -1..+1 around center
    boolean rhythm=masterTarget==0||masterTarget==1;
    boolean dropTarget=masterTarget==0||masterTarget==2;
    if(rhythm&&gate){
      // The nudge accumulates because density is written back. At amount .30 and shift 1, each
      // gated step adds .0135 to every lane.
      float nudge=masterAmount*shift*.045f;
      for(int i=0;i<5;i++)density[i]=clamp01(density[i]+nudge);
    }
    if(dropTarget&&gate){
      // Adds a magnitude, so dropFx only rises here, capped at 1.
      dropFx=clamp01(dropFx+Math.abs(shift)*masterAmount*.008f);
    }
    // Structural clock follows a gated ratio scaled by the master amount.
    if(masterTarget==0||masterTarget==3){
      float[] ratios={1f,.75f,1.25f,.5f};
      int idx=(m>>>2)&3;
      // The ratio is blended toward 1 by masterAmount. With amount .30 and ratio .5, the clock
      // becomes 1 - .5 × .30 = .85.
      structuralClock=gate ? 1f+(ratios[idx]-1f)*masterAmount : 1f;
    }else structuralClock=1f;
  }

  /**
   * Velocity is round(110 × v) clamped to 1..127. Phase, pitch sweep, attack and click restart on
   * every trigger.
   */
  private void triggerKick(float v){ sendLegacyMidiNote(36,Math.max(1,Math.min(127,Math.round(110f*v)))); if(!muteKickTom&&!muteKick&&sidechainAmount>.0005f)sidechainAge=0; kickPhase=0; if(kick909Mode&&kick909!=null)kick909.trigger(v); kickEnv=.82+v*.18; kickPitch=1; kickPitchRise=0; kickAttack=0; kickClickEnv=smKickClick; kickClickPhase=0; }
  /**
   * The synthesized path ramps its attack over 120 samples. kickPitch shrinks by .9905 per sample,
   * so with smKTFilter .5 the pitch sweeps from 1327 Hz toward 47 Hz. droneMode holds the envelope
   * instead of decaying it.
   */
  private float processKick(){
    if(kick909Mode&&kick909!=null){
      float dec=clamp01(smKickDecay+decayLfoValue(5)*.48f);
      float semis=kickPitchSemitones+smGlobalPitch+lfoModValue(5,0)*12f;
      return kick909.process(semis,dec,smKTFilter,droneMode);
    }
    if(kickEnv<.0001)return 0f;
    kickAttack=Math.min(1.0,kickAttack+1.0/120.0);
    double baseFreq=kickPitch*kickPitch*320.0*(smKTFilter*8.0)+47.0;
    baseFreq=baseFreq*voicePitchFactor(kickPitchSemitones)*globalPitchFactor()*pitchLfoFactor(5);
    float body=(float)(Math.sin(kickPhase+=2*Math.PI*baseFreq/SR)*kickEnv*kickAttack);
    float clickOut=(float)kickClickEnv*.08f*(float)kickAttack;
    float dec=clamp01(smKickDecay+decayLfoValue(5)*.48f); if(!droneMode)kickEnv*=perceptualDecayCoefficient(dec); kickPitch*=.9905; kickClickEnv*=.925;
    return body*.86f+clickOut;
  }
  /**
   * The MIDI note is 69 + 12·log2(f/440), so 110 Hz gives 45. f is floored at 1 Hz before the log.
   */
  private void triggerTom(double f,float v){ sendLegacyMidiNote((int)Math.round(69.0+12.0*Math.log(Math.max(1.0,f)/440.0)/Math.log(2.0)),Math.max(1,Math.min(127,Math.round(105f*v)))); tomFreq=f; tomPhase=0; if(tom909Mode&&tom909!=null)tom909.trigger(f,v); tomEnv=.45+v*.55; tomAttack=0; }
  private float processTom(){
    if(tom909Mode&&tom909!=null){
      float dec=clamp01(smTomDecay+decayLfoValue(6)*.48f);
      float semis=tomPitchSemitones+smGlobalPitch+lfoModValue(6,0)*12f;
      return tom909.process(semis,dec,droneMode);
    }
    // The attack takes 85 samples. The envelope is silent below .0001, and the output is scaled by
    // .35.
    if(tomEnv<.0001)return 0f; tomAttack=Math.min(1,tomAttack+1.0/85.0); double f=tomFreq*2*Math.PI*voicePitchFactor(tomPitchSemitones)*globalPitchFactor()*pitchLfoFactor(6); float out=(float)(Math.sin(tomPhase+=f/SR)*tomEnv*tomAttack); float dec=clamp01(smTomDecay+decayLfoValue(6)*.48f); if(!droneMode)tomEnv*=perceptualDecayCoefficient(dec); return out*.35f; }
  /**
   * Taking the max keeps a loud hat from being cut by a quieter retrigger.
   */
  private void triggerHat(float level){ sendLegacyMidiNote(42,Math.max(1,Math.min(127,Math.round(112f*level)))); hatEnv=Math.max(hatEnv,level); hatAttack=0; hatAgeSamples=0; }
  /**
   * A 13/17/5 xorshift supplies noise. The low 16 bits give n in -1..1, and bit 16 gives the click
   * sign. Phases advance in radians per 48 kHz sample and wrap at 2π.
   */
  private float processHat(){
    if(hatEnv<.0001)return 0f;hatAttack=Math.min(1,hatAttack+1.0/28.0);
    noise^=noise<<13;noise^=noise>>>17;noise^=noise<<5;
    float n=((noise&0xffff)/32768f)-1f,click=(noise&65536)!=0?1f:-1f;
    float dec=Math.max(0f,Math.min(1f,smHatDecay+decayLfoValue(1)*.48f+decayMacroValue*.70f));if(!droneMode)hatEnv*=perceptualDecayCoefficient(dec);
    hatAgeSamples++;float pitchScale=globalPitchFactor()*pitchLfoFactor(1);
    hatMetalPhase+=38955.748904513435*pitchScale/SR;if(hatMetalPhase>2*Math.PI)hatMetalPhase-=2*Math.PI;float metal=(float)Math.sin(hatMetalPhase);
    hatBodyPhase+=1162.3892818282234*pitchScale/SR;if(hatBodyPhase>2*Math.PI)hatBodyPhase-=2*Math.PI;float body=(float)Math.sin(hatBodyPhase);
    float low=.52f*n+.28f*click+.20f*metal,mid=.76f*n+.24f*body;
    // Bursts sit at 0, 12, 24 and 46 ms. Each one within 9 ms adds exp(-dt/2.8 ms), and the sum is
    // capped at 1.35.
    float clap=0f,at=hatAgeSamples/(float)SR;for(float s:HAT_CLAP_AT){float dt=Math.abs(at-s);if(dt<.009f)clap+=(float)Math.exp(-dt/.0028f);}clap=Math.min(1.35f,clap);
    float crisp=(.35f+.65f*clap)*n+.08f*click,metal2=.28f*n+.34f*click+.38f*metal,fmStyle=(float)Math.tanh(.20f*n+.25f*click+.32f*metal+.43f*(float)Math.sin(hatMetalPhase*1.431+.37));
    // Quarter-range crossfades run crisp→mid→low→metal2→fmStyle. For example, m = .6 sits 40% of
    // the way from low to metal2.
    float h,m=morphValue(1,smHatMorph);if(m<.25f)h=crisp+(mid-crisp)*(m/.25f);else if(m<.5f)h=mid+(low-mid)*((m-.25f)/.25f);else if(m<.75f)h=low+(metal2-low)*((m-.5f)/.25f);else h=metal2+(fmStyle-metal2)*((m-.75f)/.25f);
    return h*(float)hatEnv*(float)hatAttack*.15f;
  }

  /**
   * Performance slots used here are 0 for pitch (×12 semitones), 1 for decay, 2 for timbre, 3 for
   * harmonics and 4 for morph. Every parameter is clamped to 0..1 before nextSample.
   */
  private float processMacroOsc(){
    float note=macroSequenceNote
        +macroPitchValue()+smGlobalPitch+performanceModValue(2,0)*12f;
    float harm=clamp01(macroHarmonics+performanceModValue(2,3)*.45f),
          timbre=clamp01(macroTimbre+performanceModValue(2,2)*.45f),
          morph=morphValue(2,macroMorph),
          decay=clamp01(macroDecay+performanceModValue(2,1)*.48f+decayMacroValue*.70f);
    float out=macroOsc.nextSample(macroModel,note,harm,timbre,morph,decay,1f,droneMode);
    // The voice accent boosts the signal before the VCA.
    out*=(1f+.25f*voiceAccent[2]);
    return doepferVca(out,macroLevel);
  }

    /*
     * Generates audio one sample at a time at 48 kHz for several voices (a decaying bass, a
     * two-oscillator synth, a four-note chord, a macro oscillator and a resonator) and runs the
     * filters and saturation applied to them. Each voice keeps its phases, envelopes and filter memory
     * in fields that advance by one sample per call, so every process method must be called exactly
     * once per output sample. triggerChord sets pitch and level targets that processChords then glides
     * towards. The volatile public fields are control values that other threads may write while audio
     * runs, and volatile makes each new value visible to the audio thread.
     */

    private float processMacroOscB() {
        float semis = macroBSequenceNote + macroBPitchValue() + smGlobalPitch
                + performanceModValue(3, 0) * 12f;
        float harmonics = clamp01(macroBHarmonics + performanceModValue(3, 3) * 0.45f);
        float timbre = clamp01(macroBTimbre + performanceModValue(3, 2) * 0.45f);
        float morph = morphValue(3, macroBMorph);
        float decay = clamp01(macroBDecay
                + performanceModValue(3, 1) * 0.48f
                + decayMacroValue * 0.7f);
        float raw = macroOscB.nextSample(macroBModel, semis, harmonics, timbre, morph, decay, 1f, droneMode);
        float out = doepferVca(raw * (1f + voiceAccent[3] * 0.25f), macroBLevel);
        // While the transport runs, any fade is cancelled and the gain goes back to 1. When
        // stopped with no fade active, the last gain is kept, so after a finished fade the output
        // stays at 0.
        if (transportRunning) {
            macroBStopGain = 1.0;
            macroBStopFadeActive = false;
            return out;
        }
        if (macroBStopFadeActive) {
            // After the transport stops, fade Macro B out over 288 samples.
            double gain = Math.max(0.0, macroBStopGain - MACROB_STOP_FADE_STEP);
            macroBStopGain = gain;
            float faded = out * (float) gain;
            // At zero gain the oscillator is panicked and the Macro B mixer envelope and the
            // fSynth filter memory are cleared. bipolar also uses that memory for any state other
            // than 0 or 1.
            if (gain <= 0.0) {
                macroBStopFadeActive = false;
                try {
                    macroOscB.panic();
                } catch (Throwable ignored) {
                }
                mixerFilterEnvB = 0.0;
                fSynthBand = 0.0;
                fSynth = 0.0;
            }
            return faded;
        }
        return out * (float) macroBStopGain;
    }

    private float processResonator() {
        float semis = resonatorSequenceNote + resonatorPitchValue() + smGlobalPitch
                + performanceModValue(4, 0) * 12f;
        float structure = clamp01(resonatorStructure
                + performanceModValue(4, 3) * 0.42f);
        float brightness = clamp01(resonatorBrightness
                + performanceModValue(4, 2) * 0.42f);
        float damping = clamp01(resonatorDamping
                + performanceModValue(4, 1) * 0.46f
                + decayMacroValue * 0.35f);
        float position = morphValue(4, resonatorPosition);
        float raw = resonatorVoice.nextSample(resonatorModel, resonatorVoices, semis,
                structure, brightness, damping, position, 1f);
        return doepferVca(raw * (1f + voiceAccent[4] * 0.20f),
                resonatorLevel);
    }

    private float processBass() {
        // Once the envelope is below 0.0001 the voice returns silence and its phase, noise and
        // filter state stop advancing.
        if (bassEnv < 0.0001) return 0f;
        // The attack ramp rises by 1/110 per sample and reaches full level after 110 samples,
        // about 2.3 ms.
        if ((bassAttack += 0.00909090909090909) > 1) bassAttack = 1;

        // Phase increment in cycles per sample: with all pitch factors at 1, 73.4 Hz gives 73.4 /
        // 48000 ≈ 0.00153.
        double inc = bassFreq * voicePitchFactor(bassPitchSemitones) * globalPitchFactor() * pitchLfoFactor(2) / SR;
        bassPhase = (bassPhase + inc) % 1.0;
        float phase = (float) bassPhase;
        float bassPos = morphValue(2, smBassColor);
        float sig = waveMorph(phase, bassPos);
        // Xorshift noise source mixed into the bass tone.
        bassNoiseState ^= bassNoiseState << 13;
        bassNoiseState ^= bassNoiseState >>> 17;
        bassNoiseState ^= bassNoiseState << 5;
        // The low 16 bits, 0 to 65535, are mapped to roughly -1 to +1.
        float noise = ((bassNoiseState & 0xFFFF) / 32768.0f) - 1f;
        float noisyTone = sig + noise * smBassNoise * (0.55f + (float) bassEnv * 0.45f);
        // Accent adds an octave-up sine.
        float accentOctave = (float) Math.sin(phase * Math.PI * 4.0) * voiceAccent[2] * 0.18f;
        noisyTone += accentOctave;
        // Per-sample decay multiplier.
        float bassDecay = Math.max(0f, Math.min(1f, smBassDecay
                + decayLfoValue(2) * 0.48f
                + decayMacroValue * 0.7f)) * 0.00335f + 0.9965f;
        // Drone mode holds the envelope at its current level.
        if (!droneMode) {
            bassEnv *= (float) Math.pow(bassDecay, 0.6666666666666666);
        }
        // Cutoff runs from 160 Hz at colour 0 to 4460 Hz at colour 1. One-pole coefficient: 160 Hz
        // gives 1 - exp(-2π·160/48000) ≈ 0.0207.
        double lpCutoff = smBassColor * 4300f + 160f;
        double lpAlpha = 1.0 - Math.exp(lpCutoff * -6.283185307179586 / SR);
        bassLP += lpAlpha * (noisyTone - bassLP);
        double drive = 1.2 + smBassColor * 2.5;
        // tanh soft-clips the filtered tone after the envelope, attack ramp and a drive of 1.2 to
        // 3.7. Accent adds up to 65 % more drive.
        float out = (float) Math.tanh(bassLP * bassEnv * bassAttack * drive * (1.0 + voiceAccent[2] * 0.65));
        return out * 0.28f;
    }

    private float processSynth() {
        if (synthEnv < 0.0001) return 0f;

        // The synth attack takes 125 samples (0.008 per step), about 2.6 ms.
        if ((synthAttack += 0.008) > 1) synthAttack = 1;
        double baseInc = synthFreq * voicePitchFactor(synthPitchSemitones) * globalPitchFactor() * pitchLfoFactor(3) / SR;
        double inc = baseInc;
        // OSC 2 is read before the phases advance so it can frequency-modulate OSC 1.
        int osc2Pos = Math.max(0, Math.min(4, synthOsc2Wave));
        float osc2ForFm = waveFrame((float) synthPhase2, osc2Pos, 0.5f);
        if (synthFm) {
            double fmDepth = 0.42;
            // The ratio is floored at 0.30, so deep negative modulation can never stop or reverse
            // OSC 1.
            double fmRatio = Math.max(0.30, 1.0 + osc2ForFm * fmDepth);
            inc *= fmRatio;
        }
        double nextPhase = synthPhase + inc;
        boolean wrapped = nextPhase >= 1.0;
        // floor is used instead of % so that the wrap flag computed above marks the sample where
        // OSC 1 passed 1.0. Hard sync needs that flag.
        synthPhase = nextPhase - Math.floor(nextPhase);

        // Hard sync resets OSC 2 whenever OSC 1 wraps; otherwise it runs at its own
        // pitch offset from the unmodulated OSC 1 frequency.
        double osc2Ratio = Math.pow(2.0, smSynthOsc2Pitch / 12.0);
        if (synthOscSync && wrapped) {
            synthPhase2 = 0.0;
        } else {
            // OSC 2 follows baseInc, not the FM-modified increment, so FM on OSC 1 does not detune
            // OSC 2.
            synthPhase2 = (synthPhase2 + baseInc * osc2Ratio) % 1.0;
        }

        float shape = morphValue(3, smSynthColor);
        float osc1 = waveMorph((float) synthPhase, shape);
        float osc2 = waveFrame((float) synthPhase2, osc2Pos, shape);

        float synthSample = osc1 * 0.72f + osc2 * 0.28f;

        // Accent blends in a slightly brighter copy of OSC 1, phase-shifted by OSC 2.
        float accent = voiceAccent[3];
        if (accent > 0.001f) {
            float edgePhase = (float) synthPhase + osc2 * 0.055f;
            float edge = waveMorph(edgePhase, clamp01(shape + 0.12f));
            synthSample = synthSample * (1f - accent * 0.16f) + edge * accent * 0.16f;
        }

        synthFilterEnv *= 0.99925;

        // Per-sample decay multiplier.
        float decay = Math.max(0f, Math.min(1f, smSynthDecay
                + decayLfoValue(3) * 0.48f
                + decayMacroValue * 0.7f)) * 0.00355f + 0.9962f;
        if (!droneMode) {
            synthEnv *= (float) Math.pow(decay, 0.6666666666666666);
        }
        // The low-pass cutoff runs from 300 Hz to 10.8 kHz with colour. Drive runs from 1.1 to
        // 2.7.
        double lpCutoff = smSynthColor * 10500f + 300f;

        double lpAlpha = 1.0 - Math.exp(lpCutoff * -6.283185307179586 / SR);
        synthLP += lpAlpha * (synthSample - synthLP);
        double drive = 1.1 + smSynthColor * 1.6;

        float out = (float) Math.tanh(synthLP * synthEnv * synthAttack * drive * (1.0 + voiceAccent[3] * 0.62));

        return out * 0.23f;
    }

    private void triggerChord(int bits) {
        // scaleNote gives the root as a semitone offset from 73.416 Hz (D2).
        int note = scaleNote(4, bits);
        // Bits 4-5 select the chord quality, bits 7-8 the inversion.
        int variant = (bits >>> 4) & 3;
        int third = 3, seventh = 10;
        // Intervals in semitones above the root: variant 1 uses 2 and variant 2 uses 5 in place of
        // 3, and variant 3 moves the top tone from 10 to 14.
        if (variant == 0) { third = 3; seventh = 10; }
        else if (variant == 1) { third = 2; seventh = 10; }
        else if (variant == 2) { third = 5; seventh = 10; }
        else { third = 3; seventh = 14; }
        double root = 73.416 * Math.pow(2.0, note / 12.0);
        double thirdFreq = root * Math.pow(2.0, third / 12.0);
        double fifthFreq = root * Math.pow(2.0, 7.0 / 12.0);
        double seventhFreq = root * Math.pow(2.0, seventh / 12.0);
        // MIDI notes go out only when MIDI is not being received and a MIDI output is set. For
        // note 0 the root is 69 + 12·log2(73.416/440) ≈ 38.
        if (!receivingMidi && midi != null) {
            int rootMidi = (int) Math.round(69.0 + 12.0 * Math.log(root / 440.0) / Math.log(2.0));
            // Velocity is 76 with no accent and 118 at accent 1, capped at 127.
            int velocity = Math.min(127, 76 + Math.round(voiceAccent[4] * 42f));
            midi.note(rootMidi, velocity);
            midi.note(rootMidi + third, velocity);
            midi.note(rootMidi + 7, velocity);
            midi.note(rootMidi + seventh, velocity);
        }
        int inversion = (bits >>> 7) & 3;
        // Each inversion step raises one more of the lower chord tones by an octave.
        double inv1 = inversion >= 1 ? root * 2.0 : root;
        double inv2 = inversion >= 2 ? thirdFreq * 2.0 : thirdFreq;
        double inv3 = inversion >= 3 ? fifthFreq * 2.0 : fifthFreq;
        // Only the targets change here. processChords glides the actual frequencies towards them.
        cf1Target = inv1; cf2Target = inv2; cf3Target = inv3; cf4Target = seventhFreq;
        // Level target runs from 0.82 with no accent to 1.14 at full accent.
        chordEnvTarget = 0.82 + voiceAccent[4] * 0.32;

    }

    private float processChords() {
        // Each sample closes 0.042 % of the gap, a time constant of about 2381 samples, roughly 50
        // ms.
        final double chordPortamento = 0.00042;
        cf1 += (cf1Target - cf1) * chordPortamento;
        cf2 += (cf2Target - cf2) * chordPortamento;
        cf3 += (cf3Target - cf3) * chordPortamento;
        cf4 += (cf4Target - cf4) * chordPortamento;

        // Attack time is 0.05·480^x seconds: 0.05 s at 0 and 24 s at 1. The default 0.35 gives
        // about 0.43 s.
        double attackSeconds = Math.max(0.01, Math.pow(480.0, clamp01(smChordAttack)) * 0.05);
        double attackCoef = 1.0 - Math.exp(-1.0 / (attackSeconds * SR));
        // Release time is 0.05·240^x seconds, scaled by up to ±22 % of an octave by the decay LFO
        // and clamped to 0.05–12 s.
        double releaseSeconds = Math.pow(240.0, clamp01(smChordRelease + decayMacroValue * 0.45f)) * 0.05 * Math.pow(2.0,
                decayLfoValue(4) * 0.22);
        releaseSeconds = Math.max(0.05, Math.min(12.0, releaseSeconds));
        double releaseCoef = Math.exp(-1.0 / (releaseSeconds * SR));
        // The envelope moves towards its target with the attack coefficient when rising and the
        // release rate when falling.
        chordEnv += (chordEnvTarget - chordEnv) * (chordEnvTarget >= chordEnv ? attackCoef : (1.0 - releaseCoef));
        if (!droneMode) {
            // The target also decays every sample, so after a trigger the envelope first rises and
            // then follows the sinking target down. Drone mode keeps the target fixed.
            chordEnvTarget *= releaseCoef;
            if (chordEnvTarget < 0.00001) chordEnvTarget = 0.0;
            if (chordEnvTarget == 0.0 && chordEnv < 0.00001) chordEnv = 0.0;
        }

        float globalRatio = voicePitchFactor(chordPitchSemitones) * globalPitchFactor() * pitchLfoFactor(4);
        // OSC 2 pitch offset with a slight detune.
        double oscRatio = Math.pow(2.0, smChordOsc2Pitch / 12.0) * 1.003;
        float waveBase = morphValue(4, smChordColor);
        float shape = clamp01(0.18f + waveBase);
        double fmDepth = chordFm ? 0.3 : 0.0;
        // Each OSC 2 frequency-modulates its matching OSC 1 when Chord FM is on.
        double p1Step = cf1 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp1b, shape) * fmDepth) / SR;
        double p2Step = cf2 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp2b, shape) * fmDepth) / SR;
        double p3Step = cf3 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp3b, shape) * fmDepth) / SR;
        double p4Step = cf4 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp4b, shape) * fmDepth) / SR;
        cp1 = cp1 + p1Step; cp2 = cp2 + p2Step; cp3 = cp3 + p3Step; cp4 = cp4 + p4Step;
        // Wrap flags are taken before the phases are reduced so that sync can reset the matching
        // OSC 2.
        boolean s1 = cp1 >= 1.0; boolean s2 = cp2 >= 1.0; boolean s3 = cp3 >= 1.0; boolean s4 = cp4 >= 1.0;
        cp1 -= Math.floor(cp1); cp2 -= Math.floor(cp2); cp3 -= Math.floor(cp3); cp4 -= Math.floor(cp4);
        cp1b = chordOscSync && s1 ? 0.0 : (cp1b + cf1 * globalRatio * oscRatio / SR) % 1.0;
        cp2b = chordOscSync && s2 ? 0.0 : (cp2b + cf2 * globalRatio * oscRatio / SR) % 1.0;
        cp3b = chordOscSync && s3 ? 0.0 : (cp3b + cf3 * globalRatio * oscRatio / SR) % 1.0;
        cp4b = chordOscSync && s4 ? 0.0 : (cp4b + cf4 * globalRatio * oscRatio / SR) % 1.0;
        // Each layer averages the four notes, which keeps the sum within the range of one
        // waveform.
        double osc1 = (waveMorph((float) cp1, waveBase) + waveMorph((float) cp2, waveBase) + waveMorph((float) cp3, waveBase) + waveMorph((float) cp4, waveBase)) * 0.25;
        double osc2 = (waveMorph((float) cp1b, shape) + waveMorph((float) cp2b, shape) + waveMorph((float) cp3b, shape) + waveMorph((float) cp4b, shape)) * 0.25;
        // Adds sines at the 2nd, 3rd and 4th harmonics of the lower three notes, mixed in by
        // colour.
        double harmonicBite = (Math.sin(cp1 * Math.PI * 4.0) + Math.sin(cp2 * Math.PI * 6.0)
                + Math.sin(cp3 * Math.PI * 8.0)) / 3.0;
        double crossBeat = osc2 * Math.sin((cp1 + cp2b) * Math.PI * 2.0) * waveBase;
        // Output is scaled by the envelope and 0.18, and boosted by up to 48 % at full accent.
        float out = (float)((osc1 * 0.72 + osc2 * 0.28 + harmonicBite * smChordColor * 0.30
                + crossBeat * 0.22) * chordEnv * 0.18 * (1.0 + voiceAccent[4] * 0.48));

        // Ring modulation with a sine whose rate rises with the amount.
        float ring = clamp01(smChordRing);
        // Below 0.002 the ring stage is bypassed and its phase is not advanced.
        if (ring <= 0.002f) return out;
        // Modulator rate rises from 55 Hz at ring 0 to 815 Hz at ring 1.
        chordRingPhase += (760.0 * ring * ring + 55.0) * 6.283185307179586 / SR;
        if (chordRingPhase > 6.283185307179586) chordRingPhase -= 6.283185307179586;
        // At ring 1 the dry signal is gone, leaving out·sin·1.18.
        return out * (1f - ring) + (float) Math.sin(chordRingPhase) * out * 1.18f * ring;
    }

    private float saturate(float value, float amount) {
        // Amounts under 0.002 pass the signal through. Amount 0.5, for example, gives k = 3.5 and
        // a 40 % wet mix.
        if (amount < 0.002f) return value;
        float k = 1.0f + amount * amount * 10.0f;
        float wet = (float) Math.tanh(value * k);
        float mix = amount * 0.8f;
        return value * (1f - mix) + wet * mix;
    }

    private float bipolar(float value, float pos, int state) {
        // The centre band passes the input unchanged; below it a one-pole low-pass,
        // above it the matching high-pass.
        if (pos >= 0.485f && pos <= 0.515f) return value;

        // State 0 uses fKT, 1 uses fBass, and any other value uses fSynth. processMacroOscB also
        // clears fSynth when its fade ends.
        double last = state == 0 ? fKT : (state == 1 ? fBass : fSynth);

        if (pos < 0.485f) {
            float t = pos / 0.485f;
            // Low-pass cutoff rises from 70 Hz at pos 0 towards 14.07 kHz at the centre band.
            double fc = t * 14000f + 70f;
            double a = 1.0 - Math.exp(fc * -6.283185307179586 / SR);
            last += a * (value - last);
            if (state == 0) fKT = last; else if (state == 1) fBass = last; else fSynth = last;
            return (float) last;
        }

        // High-pass cutoff runs from 40 Hz just above the centre to 6240 Hz at pos 1. Subtracting
        // the low-passed part leaves the high band.
        float t = (pos - 0.515f) / 0.485f;
        double fc = t * 6200f + 40f;
        double a = 1.0 - Math.exp(fc * -6.283185307179586 / SR);
        last += a * (value - last);
        if (state == 0) fKT = last; else if (state == 1) fBass = last; else fSynth = last;
        return value - (float) last;
    }

    private float processMixerTuringFilter(float value, float pos, int state) {
        // Mixer-side filter with its own decaying envelope per channel.
        double triggerEnv = state == 1 ? mixerFilterEnvA : (state == 2 ? mixerFilterEnvB : mixerFilterEnvR);

        // The envelope pulls the position towards the neutral centre and raises the resonance.
        float bipolar = clamp01(pos);
        // At envelope 1 the position moves 92 % of the way to 0.5, and resonance rises from 0.30
        // to 0.48.
        float displaced = bipolar + (0.5f - bipolar) * (float) (0.92 * triggerEnv);
        float resonance = 0.30f + (float) triggerEnv * 0.18f;
        float processed = resonantBipolar(value, displaced, resonance, state);

        float decayControl = state == 1 ? macroDecay : (state == 2 ? macroBDecay : resonatorDamping);
        // Control 0–1 gives a per-sample decay of 0.99855 to 0.99983, so the 0.99988 cap is never
        // reached within that range.
        double decay = Math.min(0.99988, clamp01(decayControl) * 0.00128 + 0.99855);
        triggerEnv *= decay;
        // Snapping to zero below 0.00002 stops the envelope from decaying forever in tiny values.
        if (triggerEnv < 0.00002) triggerEnv = 0.0;

        if (state == 1) mixerFilterEnvA = triggerEnv;
        else if (state == 2) mixerFilterEnvB = triggerEnv;
        else mixerFilterEnvR = triggerEnv;
        return processed;
    }

    private float hatStyleBipolar(float value, float pos, float q, int state) {
        // State-variable filter: low-pass below the centre, high-pass above it,
        // with q controlling the resonance and soft limiting on the integrators.
        float p = clamp01(pos);
        q = clamp01(q);

        // Neutral zone around the centre.
        if (p >= 0.485f && p <= 0.515f) return value;

        // State 0 uses the fHat pair, 5 uses the fHat909 pair, and any other value uses the fBreak
        // pair of integrators.
        double ic1 = state == 0 ? fHat : (state == 5 ? fHat909 : fBreak);
        double ic2 = state == 0 ? fHatBand : (state == 5 ? fHat909Band : fBreakBand);

        boolean lowPass = p < 0.5f;
        // Because of the neutral zone, low-pass applies only for p below 0.485.
        float t = clamp01((lowPass ? p : p - 0.515f) / 0.485f);
        // Low-pass cutoff runs from 55 Hz to 16 kHz (55·290.9), and high-pass from 35 Hz to 11 kHz
        // (35·314.29).
        double cutoff = lowPass ? Math.pow(290.90909090909093, t) * 55.0 : Math.pow(314.2857142857143, t) * 35.0;
        // Frequency coefficient is 2·sin(π·fc/48000), limited to 0.001–0.82. At 16 kHz the raw
        // value, 1.73, is capped at 0.82 to keep the loop stable.
        double g = Math.max(0.001,
                Math.min(0.82, Math.sin(Math.min(cutoff, 20160.0) * Math.PI / SR) * 2.0));
        // The damping factor falls from 1.65 at q 0 to 0.27 at q 1, so higher q gives more
        // resonance.
        double high = value - ic1 - (1.65 - q * 1.38) * ic2;
        double band = ic2 + g * high;
        double low = ic1 + g * band;
        // Integrators beyond ±3 are squashed with tanh so high resonance cannot run away.
        if (Math.abs(low) > 3.0) low = Math.tanh(low) * 3.0;
        if (Math.abs(band) > 3.0) band = Math.tanh(band) * 3.0;

        if (state == 0) { fHat = low; fHatBand = band; }
        else if (state == 5) { fHat909 = low; fHat909Band = band; }
        else { fBreak = low; fBreakBand = band; }
        return lowPass ? (float) low : (float) high;
    }

    /*
     * Per-sample audio helpers for a groovebox engine running at 48 kHz. They cover per-voice resonant
     * filters, a low-frequency filter and saturator, BPM-synced stereo and hi-hat delays, a reverb
     * with a plate fallback, beat repeat and drop effects (global and per split), pitch factors and
     * LFO summing. Each helper changes private filter or ring-buffer state, so it must be called once
     * per sample, in sample order, from a single thread. Public volatile fields are control values
     * that are read again on every call. Every coefficient is computed from SR, and every buffer
     * length is a sample count fixed for 48000.
     */

    /**
     * Example at 134 BPM with the default divisions: a beat is 0.448 s, 4 beats give 1.79 s, which
     * lies inside the [1, 2] s clamp.
     */
    private float reverbMaxSeconds() {
        int md = 1;
        for (int d : division) md = Math.max(md, d);
        float beatSec = 60f / Math.max(40f, bpm);
        return Math.max(1.0f, Math.min(2.0f, beatSec * (md / 4f)));
    }
    /**
     * Gain per pass of a loop of about 0.0185 s (slightly longer with damping) that decays by 60
     * dB over the given seconds; at 2 s with damping 0 this gives exp(-6.908·0.0185/2) ≈ 0.938.
     */
    private float feedbackForTail(float seconds, float damping) { return (float)Math.exp(Math.log(0.001)*(0.0185f + damping*0.0025f)/Math.max(0.1f, seconds)); }

    private float processBF(float x) { return processBF(x, smBF); }

    /**
     * A single bipolar knob per voice: below 0.5 it returns the state-variable lowpass output,
     * above 0.5 the highpass output. Index 0 and indices 1–3 and 5 each own their state; every
     * other index shares the fBreak pair.
     */
    private float resonantBipolar(float x, float cutVal, float resVal, int voiceIdx) {
        float cut = clamp01(cutVal), reso = clamp01(resVal);
        boolean drySafe = voiceIdx >= 1 && voiceIdx <= 3; // Bass/Synth/Chord
        // Le voci non drySafe vanno in bypass nella zona neutra del cut.
        if ((!drySafe) && cut >= 0.485f && cut <= 0.515f) return x;

        // Stato SVF della voce corrente: ogni voce ha i suoi buffer,
        // così non si pesticciano a vicenda.
        double fLp = voiceIdx == 0 ? fHat : voiceIdx == 1 ? fBass : voiceIdx == 2 ? fSynth
                : voiceIdx == 3 ? fChord : voiceIdx == 5 ? fHat909
                : fBreak;
        double fBp = voiceIdx == 0 ? fHatBand : voiceIdx == 1 ? fBassBand : voiceIdx == 2 ? fSynthBand
                : voiceIdx == 3 ? fChordBand : voiceIdx == 5 ? fHat909Band
                : fBreakBand;

        boolean lowSide = cut < 0.5f;
        // Sotto il centro: lowpass 55 Hz..16 kHz; sopra: highpass 35 Hz..11 kHz.
        float t;
        double lowHz, highHz;
        if (drySafe) {
            // drySafe voices map each half of the knob onto t in 0..1; for example, cut 0.25 gives
            // t 0.5 and a lowpass at sqrt(55·16000) ≈ 938 Hz.
            if (lowSide) { t = cut / 0.5f; }
            else { t = (cut - 0.5f) / 0.5f; }
        } else {
            if (lowSide) { t = cut / 0.485f; }
            else { t = (cut - 0.515f) / 0.485f; }
        }
        if (lowSide) { lowHz = 55.0; highHz = 16000.0; }
        else { lowHz = 35.0; highHz = 11000.0; }
        t = clamp01(t);
        double cp = Math.pow(highHz / lowHz, t) * lowHz;
        double cutHz = Math.min(cp, 20160.0);

        // Chamberlin coefficient 2·sin(π·fc/fs), capped at 0.82 to keep the loop stable; the cap
        // is reached near 6.5 kHz, so higher settings stop raising the cutoff. At 938 Hz the
        // coefficient is about 0.123.
        double coef = Math.max(0.001, Math.min(0.82, Math.sin(Math.PI * cutHz / SR) * 2.0));

        // This difference is the highpass output. Damping runs from 1.65 at resonance 0 down to
        // 0.27 at resonance 1.
        double high = x - fLp - (1.65 - reso * 1.38) * fBp;
        fBp = fBp + coef * high;
        fLp = fLp + coef * fBp;
        // Soft-limits runaway resonance: values beyond ±3 are folded back through tanh, scaled by
        // 3.
        if (Math.abs(fLp) > 3.0) fLp = Math.tanh(fLp) * 3.0;
        if (Math.abs(fBp) > 3.0) fBp = Math.tanh(fBp) * 3.0;

        // Writes the updated state back to the pair that was read above, so each voice keeps its
        // own filter history.
        if (voiceIdx == 0) { fHat = fLp; fHatBand = fBp; }
        else if (voiceIdx == 1) { fBass = fLp; fBassBand = fBp; }
        else if (voiceIdx == 2) { fSynth = fLp; fSynthBand = fBp; }
        else if (voiceIdx == 3) { fChord = fLp; fChordBand = fBp; }
        else if (voiceIdx == 5) { fHat909 = fLp; fHat909Band = fBp; }
        else { fBreak = fLp; fBreakBand = fBp; }

        float out = lowSide ? (float)fLp : (float)high;
        if (!drySafe) return out;
        // Dissolvenza smoothstep verso il segnale diretto vicino al centro.
        float distance = clamp01(Math.abs(cut - 0.5f) / 0.045f);
        float blend = distance * distance * (3.0f - 2.0f * distance);
        return x + (out - x) * blend;
    }

    /**
     * Saturates the input, runs a trapezoidal (TPT) state-variable lowpass between 68 and 218 Hz,
     * and adds that band back with drive. Below amount 0.002 it is bypassed. At the default 0.35
     * the cutoff is 120.5 Hz, cleared is 0.325 and drive is 1.805.
     */
    private float processBF(float x, float amount) {
        if (amount < 0.002f) return x;
        double drive = 1.0 + amount * 2.3;
        x = saturate(x, amount * 0.55f);
        float cutoff = 68f + amount * 150f;
        double g = Math.tan(Math.PI * cutoff / SR);
        double r = 0.12 + amount * 0.86;
        double k = 2.0 - r * 1.9;
        // Standard TPT integrator update: bf1 and bf2 are the trapezoidal states, refreshed as 2·v
        // minus the old state.
        double a1 = 1.0 / (1.0 + g * (g + k));
        double v1 = a1 * (bf1 + g * (x - bf2));
        double v2 = bf2 + g * v1;
        bf1 = 2.0 * v1 - bf1;
        bf2 = 2.0 * v2 - bf2;
        float cleared = amount * 0.7f + 0.08f;
        double filtered = (float)v2 * cleared * drive;
        // The dry share uses the saturated x, not the original input; the final tanh keeps the
        // result inside ±1.
        double mixed = (1.0f - cleared) * x + filtered;
        return (float)Math.tanh(mixed);
    }

    /**
     * Reads 'samples' behind the write head with linear interpolation, wrapping around the
     * 288000-sample ring; the neighbouring index also wraps to 0.
     */
    private float delayReadFractional(float[] buffer, double samples){ double pos=delayHead-samples; while(pos<0)pos+=DELAY_MAX; while(pos>=DELAY_MAX)pos-=DELAY_MAX; int i=(int)pos; int j=(i+1>=DELAY_MAX)?0:i+1; float f=(float)(pos-i); float a=buffer[i]; return a+(buffer[j]-a)*f; }
    /**
     * Single-pole allpass diffuser with coefficient 0.54; each side has its own buffer and index.
     */
    private float delayDiffuse(float x, boolean right){ final float c=0.54f; float[] b=right?delayApR:delayApL; int idx=right?delayApRi:delayApLi; float y=b[idx]-c*x; b[idx]=x+c*y; idx++; if(idx>=b.length)idx=0; if(right)delayApRi=idx; else delayApLi=idx; return y; }
    /**
     * Rational soft clip: the input is clamped to ±3, where the output reaches exactly ±1, with
     * slope 1 at zero.
     */
    private float delaySoftClip(float x){ x=Math.max(-3.0f, Math.min(3.0f, x)); return x*(27.0f+x*x)/(27.0f+9.0f*x*x); }
    /**
     * Recomputes only when the control, sync mode or BPM moves past small thresholds. In sync mode
     * the control is quantised to 1/4, 1/2, 1, 2 or 4 beats (at 134 BPM one beat is about 21493
     * samples). In free mode it runs from 40 ms up to 1.5 s. The clamp keeps the interpolated read
     * inside the buffer.
     */
    private void updateDelayTargetIfNeeded(){ float ctl=clamp01(smDelayTime); float currentBpm=Math.max(40f, bpm); if(delayLastCtl>-1f && Math.abs(ctl-delayLastCtl)<0.00035f && delaySync==delayLastSync && (!delaySync || Math.abs(currentBpm-delayLastBpm)<0.02f)) return; if(delaySync){ int q=Math.max(0,Math.min(4,Math.round(ctl*4.0f))); double[] divs={0.25,0.50,1.0,2.0,4.0}; double beat=(60.0/currentBpm)*SR; delayTargetSamples=beat*divs[q]; } else { double seconds=0.040*Math.pow(37.5,ctl); delayTargetSamples=seconds*SR; } delayTargetSamples=Math.max(96.0, Math.min(287996.0, delayTargetSamples)); delayLastCtl=ctl; delayLastBpm=currentBpm; delayLastSync=delaySync; if(delaySamplesSmoothed<0.0)delaySamplesSmoothed=delayTargetSamples; }
    /**
     * The delay time glides toward its target at a rate of 0.00035 per sample, a time constant of
     * about 2857 samples (≈60 ms). The right tap is 1.1% longer than the left. Each side's damped
     * read is diffused and fed into the opposite buffer, which makes the echoes ping-pong. The
     * outputs are the reads taken before this sample is written.
     */
    private void processDelayStereo(float mono){ updateDelayTargetIfNeeded(); double slew=0.00035; delaySamplesSmoothed+=(delayTargetSamples-delaySamplesSmoothed)*slew; double rightTapStretch=0.011; double rightSamples=Math.min(287996.0, delaySamplesSmoothed*(1.0+rightTapStretch)); float readL=delayReadFractional(delayL,delaySamplesSmoothed); float readR=delayReadFractional(delayR,rightSamples); delayDampL += (readL-delayDampL)*0.13f; delayDampR += (readR-delayDampR)*0.13f; float leftForFeedback=delayDiffuse(delayDampR,false); float rightForFeedback=delayDiffuse(delayDampL,true); float fb=Math.min(0.92f, Math.max(0f,smDelayFeedback)); float in=delaySoftClip(mono*0.92f); delayL[delayHead]=delaySoftClip(in+leftForFeedback*fb); delayR[delayHead]=delaySoftClip(in*0.82f+rightForFeedback*fb); delayOutL=readL; delayOutR=readR; delayHead=(delayHead+1>=DELAY_MAX)?0:delayHead+1; }
    /**
     * One knob sets both the time (six steps, 1/4 to 2 beats) and the stereo spread. At 0.5 the
     * step is one beat and the spread is zero. At 1.0 the step is two beats, sep is 0.3 and gain ≈
     * 0.917. Only the left buffer receives new input, and the right buffer is fed from the left,
     * so echoes cross sides.
     */
    private void processHatDelayStereo(float mono) { float yaw=clamp01(smHatDelayTime); int tapIndex=Math.max(0,Math.min(5,Math.round(yaw*5f))); double[] divisions={0.25,0.50,0.75,1.0,1.5,2.0}; double beat=(60.0/Math.max(40f,bpm))*SR; int delay=Math.max(160, Math.min(191999, (int)(beat*divisions[tapIndex]))); int read=hatDelayHead-delay; if(read<0)read+=HAT_DELAY_MAX; float l=hatDelayL[read], r=hatDelayR[read]; float fb=0.44f; hatDelayL[hatDelayHead]=(float)Math.tanh(mono+r*fb); hatDelayR[hatDelayHead]=(float)Math.tanh(l*fb); float panFactor=Math.abs(yaw-0.5f)*2f; float sep=panFactor*0.30f*panFactor; float gain=1f/(1f+sep*0.30f); hatDelayOutL=(l+r*sep)*gain; hatDelayOutR=(r+l*sep)*gain; hatDelayHead=(hatDelayHead+1>=HAT_DELAY_MAX)?0:hatDelayHead+1; }
    /**
     * Falls back to the plate when the primary reverb is unavailable or returns NaN or infinity.
     */
    private float processReverb(float in){ if(masterCloudsReverb.available()){ float cloudOut=masterCloudsReverb.process(in, smReverbDecay, reverbFreeze); if(Float.isFinite(cloudOut))return cloudOut; } return dattorroPlateFallback.process(in, smReverbDecay, reverbFreeze); }
    private float processChordReverb(float in){ return airChordFx.galactic(in, smChordLocalDecay, smChordLocalSize); }
    /**
     * Writes every sample, even while off, so history exists when repeat starts. On the rising
     * edge the read pointer jumps back one division (at 134 BPM a 16th is about 5373 samples);
     * after that it advances in step with the write pointer. A BPM change while repeat is on does
     * not move the read pointer.
     */
    private float processBeatRepeat(float in, boolean on){ repeat[repeatWrite]=in; int mul=beatRepeatDivision==1?2:beatRepeatDivision==2?4:1; double sixteenth=(60.0/bpm)*0.25*SR; int delay=Math.max(100,Math.min(95999,(int)(sixteenth*mul))); if(on&&!repeatWasOn){ repeatRead=repeatWrite-delay; while(repeatRead<0)repeatRead+=REP_MAX; } float repeated=in; if(on){ float readSample=repeat[repeatRead]; repeatRead=(repeatRead+1>=REP_MAX)?0:repeatRead+1; repeated=(in*(1f-smRepeat))+(readSample*smRepeat); } repeatWrite=(repeatWrite+1>=REP_MAX)?0:repeatWrite+1; repeatWasOn=on; return repeated; }
    /**
     * One-pole split at 800 Hz (coefficient ≈ 0.0994): lows are cut to 0.2 and highs raised to
     * 1.1.
     */
    private float processDrop(float in){ double coef=1.0-Math.exp(-2.0*Math.PI*800.0/SR); dropLP+=coef*(in-dropLP); float low=(float)dropLP; float high=in-low; return low*0.2f+high*1.10f; }

    private float processDropFx(float in) {
        float dry = in;
        // While off, the filter state is reset to the dry input so the effect starts again without
        // a jump.
        if (smDropFx <= 0.015f) { dropFxLP1 = dry; dropFxLP2 = 0.0; return dry; }
        float t = (smDropFx - 0.015f) / 0.985f; // 0..1 normalizzato
        double loFc = 55.0, hiFc = 12000.0;
        // Mapping log della cutoff: 55 Hz .. 12 kHz.
        float fc = (float)(Math.sin(Math.PI * Math.min(loFc * Math.pow(hiFc/loFc, t), 21600.0) / SR) * 2.0);
        fc = Math.max(0.001f, Math.min(0.92f, fc));
        float q = 0.52f - 0.22f * t; // 0.52 a bassa depth → 0.30 al massimo
        // SVF: input → HP via sottrazione, BP via fc*hp, LP via fc*bp.
        float hp1 = dry - (float)dropFxLP1 - q * (float)dropFxLP2;
        float bp1 = (float)dropFxLP2 + fc * hp1;
        float lp1 = (float)dropFxLP1 + fc * bp1;
        dropFxLP1 = lp1; dropFxLP2 = bp1;
        // Saturazione del ramo HP, cresce con la depth.
        float drive = 1.05f + 1.65f * t;
        float sat = (float)Math.tanh(hp1 * drive);
        // Mix: dry @0 → saturato pieno dal 20% in su.
        float colorMix = Math.min(1.0f, t * 5.0f);
        return dry * (1.0f - colorMix) + sat * colorMix;
    }

    /** Split-Drop-FX (indep) su un singolo split del mixer.
     *  Stessa logica del Drop-FX globale ma stato SVF separato per split. */
    private float processDropFxSplit(float in, int split) {
        // Any split index other than 0 uses slot 1.
        int s = (split == 0) ? 0 : 1;
        float dry = in;
        // Uses the same smDropFx depth as the global version; only the filter state differs.
        if (smDropFx <= 0.015f) { splitDropFxLP1[s] = dry; splitDropFxLP2[s] = 0.0; return dry; }
        float t = (smDropFx - 0.015f) / 0.985f;
        double loFc = 55.0, hiFc = 12000.0;
        float fc = (float)(Math.sin(Math.PI * Math.min(loFc * Math.pow(hiFc/loFc, t), 21600.0) / SR) * 2.0);
        fc = Math.max(0.001f, Math.min(0.92f, fc));
        float q = 0.52f - 0.22f * t;
        float hp1 = dry - (float)splitDropFxLP1[s] - q * (float)splitDropFxLP2[s];
        float bp1 = (float)splitDropFxLP2[s] + fc * hp1;
        float lp1 = (float)splitDropFxLP1[s] + fc * bp1;
        splitDropFxLP1[s] = lp1; splitDropFxLP2[s] = bp1;
        float drive = 1.05f + 1.65f * t;
        float sat = (float)Math.tanh(hp1 * drive);
        float colorMix = Math.min(1.0f, t * 5.0f);
        return dry * (1.0f - colorMix) + sat * colorMix;
    }

    /** Crush per-split: sample-hold + riduzione dei bit, mix con il dry. */
    private float processBitcrushSplit(float in, int split) {
        int s = (split == 0) ? 0 : 1;
        float amount = clamp01(smBitcrush);
        if (amount <= 0.002f) { splitCrushHeld[s] = in; splitCrushCounter[s] = 0; return in; }
        // Example at amount 0.5: hold 9, 10 bits, wet 0.25. At amount 1 the held value is
        // refreshed every 17 samples at 4 bits.
        int hold = Math.round(15.0f * amount) + 1;
        int bits = Math.max(4, 16 - Math.round(12.0f * amount));
        if (splitCrushCounter[s] <= 0) {
            // With 4 bits this gives 7 steps on each side of zero.
            float levels = (1 << (bits - 1)) - 1;
            splitCrushHeld[s] = Math.round(in * levels) / levels;
            splitCrushCounter[s] = hold;
        } else {
            splitCrushCounter[s]--;
        }
        float wet = amount * amount;
        return in * (1.0f - wet) + splitCrushHeld[s] * wet;
    }

    /** Beat repeat su un singolo split, con buffer e stato propri. */
    private float processBeatRepeatSplit(float in, boolean on, int split) {
        int s = (split == 0) ? 0 : 1;
        float[] buffer = splitRepeat[s];
        // Works on local copies of the indices and stores them back at the end of the method.
        int write = splitRepeatWrite[s];
        int read = splitRepeatRead[s];
        buffer[write] = in;
        int mul = beatRepeatDivision == 1 ? 2 : beatRepeatDivision == 2 ? 4 : 1;
        double sixteenth = (60.0 / bpm) * 0.25 * SR;
        int delay = Math.max(100, Math.min(95999, (int)(sixteenth * mul)));
        if (on && !splitRepeatWasOn[s]) {
            read = write - delay;
            while (read < 0) read += REP_MAX;
        }
        float repeated = in;
        if (on) {
            float readSample = buffer[read];
            read = (read + 1 >= REP_MAX) ? 0 : read + 1;
            repeated = (in * (1f - smRepeat)) + (readSample * smRepeat);
        }
        splitRepeatWrite[s] = (write + 1 >= REP_MAX) ? 0 : write + 1;
        splitRepeatRead[s] = read;
        splitRepeatWasOn[s] = on;
        return repeated;
    }

    /** Fattore di pitch da semitoni per-voce (limitati a ±48). */
    private float voicePitchFactor(int semitones) {
        // For example, 12 semitones gives 2.0 and -12 gives 0.5.
        return (float)Math.pow(2.0, Math.max(-48, Math.min(48, semitones)) / 12.0);
    }

    /** Fattore di pitch globale da smGlobalPitch in semitoni (limitati a ±24). */
    private float globalPitchFactor() {
        // Fractional semitones are allowed because the value is a float.
        return (float)Math.pow(2.0, Math.max(-24.0f, Math.min(24.0f, smGlobalPitch)) / 12.0);
    }

    /** Somma delle modulazioni LFO attive su voce e destinazione, limitata a [-1, 1]. */
    private float lfoModValue(int voice, int destination) {
        float sum = 0f;
        // Example: LFO1 at value 1 with amount 0.3 plus LFO2 at -0.5 with amount 0.25, both
        // matching, gives 0.3 - 0.125 = 0.175.
        if (lfoOn && lfoTargetsVoice(lfoTarget, voice) && lfoDestination == destination) sum += lfoValue * lfoAmount;
        if (lfo2On && lfoTargetsVoice(lfo2Target, voice) && lfo2Destination == destination) sum += lfo2Value * lfo2Amount;
        if (lfo3On && lfoTargetsVoice(lfo3Target, voice) && lfo3Destination == destination) sum += lfo3Value * lfo3Amount;
        if (lfo4On && lfoTargetsVoice(lfo4Target, voice) && lfo4Destination == destination) sum += lfo4Value * lfo4Amount;
        return Math.max(-1.0f, Math.min(1.0f, sum));
    }

    /*
     * Generates per-voice modulation from four LFOs and from per-track Turing CV values. The phase
     * steps assume 48000 update calls per second. Each LFO runs free, follows a transport beat count
     * when synced, or plays as a one-shot envelope when it has an envelope source. triggerLfoEnvelopes
     * starts envelopes from gates, and the updateLfo methods then shape and smooth each LFO value. The
     * helpers for pitch, decay, volume, pan and filter read those values by mod index. A mod index
     * also receives Turing CV, but only when that track's destination equals it and the transport is
     * running.
     */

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
        double next = phase + 1.0 / (seconds * SR);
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
            lfoEnvPhase[lfo] += 1.0 / (lfoEnvelopeSeconds(lfoRateAt(lfo), lfoSyncAt(lfo)) * SR);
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

    /*
     * Holds groove settings for five Turing tracks and four LFOs, along with gain, decay and
     * randomizing helpers. Per-track settings live in parallel five-slot arrays indexed by track
     * number, and turingTrackForVoice maps voice numbers onto those slots. The LFO settings are
     * volatile, so a write from one thread is seen by threads that read them later. Every randomizer
     * draws from one shared Random. Snapshot is a plain holder whose fields mirror these settings and
     * many mixer and effect values.
     */

  // Linear gain up to 0.8, then up to +12 dB; output above 0.86 is soft-clipped towards 1.
  private static float doepferVca(float x, float control01) {
    // Clamping makes any control at or below 0 silence the signal and caps the boost at +12 dB for
    // any value at or above 1.
    float c = clamp01(control01);
    float gain;
    if (c <= 0.80f) {
      // At c = 0.80 both branches give a gain of 1, so the curve has no jump. At c = 0.90 the
      // other branch gives 6 dB, a gain of about 1.995.
      gain = c / 0.80f;
    } else {
      float db = ((c - 0.80f) / 0.20f) * 12.0f;
      gain = (float)Math.pow(10.0, db / 20.0);
    }
    float y = x * gain;
    float a = Math.abs(y);
    if (a <= 0.86f) return y;
    float s = Math.signum(y);
    float over = (a - 0.86f) / (1.0f - 0.86f);
    // At over = 0 this gives 0.86, which joins the linear part. At a = 1.0 (over = 1) it gives
    // 0.86 + 0.14 * (1 - e^-2.8), about 0.9915. The sign is restored afterwards.
    float soft = 0.86f + (1.0f - 0.86f) * (1.0f - (float)Math.exp(-2.8f * over));
    return s * Math.min(1.0f, soft);
  }

  // Per-sample coefficient that decays to -60 dB over 30 ms .. 2.4 s at 48 kHz.
  static float perceptualDecayCoefficient(float value01) {
    float d = clamp01(value01);
    // The length is interpolated exponentially: d = 0 gives 0.030 s, d = 0.5 gives 0.450 s and d =
    // 1 gives 0.45 * 32/6 = 2.4 s.
    double seconds = d <= 0.5f ? 0.030 * Math.pow(0.450 / 0.030, d / 0.5f)
                               : 0.450 * Math.pow(32.0 / 6.0, (d - 0.5f) / 0.5f);
    seconds = Math.max(0.010, seconds);
    // The coefficient raised to the power seconds * 48000 equals 0.001. For 0.45 s, multiplying by
    // it for 21600 samples brings a level down by 60 dB.
    return (float)Math.exp(Math.log(0.001) / (seconds * SR));
  }

  private static float clamp01(float v) {
    return Math.max(0f, Math.min(1f, v));
  }

  /**
   * Any value of which other than 0, 1 or 2 writes to the fourth LFO.
   */
  private void randomizeLfoInitial(int which) {
    // Each LFO starts on with probability 0.34 and synced with probability 0.62. Its amount falls
    // between 0.10 and 0.48.
    boolean on = random.nextFloat() < 0.34f;
    boolean sync = random.nextFloat() < 0.62f;
    int wave = random.nextInt(5);
    int rate = random.nextInt(7);
    int target = random.nextInt(7);
    // The destination is drawn after the target because the set of allowed destinations depends on
    // it.
    int destination = randomLfoDestination(target);
    float amount = 0.10f + random.nextFloat() * 0.38f;
    if (which == 0) { lfoOn = on; lfoSync = sync; lfoWave = wave; lfoRate = rate; lfoTarget = target; lfoDestination = destination; lfoAmount = amount; }
    else if (which == 1) { lfo2On = on; lfo2Sync = sync; lfo2Wave = wave; lfo2Rate = rate; lfo2Target = target; lfo2Destination = destination; lfo2Amount = amount; }
    else if (which == 2) { lfo3On = on; lfo3Sync = sync; lfo3Wave = wave; lfo3Rate = rate; lfo3Target = target; lfo3Destination = destination; lfo3Amount = amount; }
    else { lfo4On = on; lfo4Sync = sync; lfo4Wave = wave; lfo4Rate = rate; lfo4Target = target; lfo4Destination = destination; lfo4Amount = amount; }
  }

  private int randomLfoDestination(int target) {
    // Targets 0 to 3 allow any destination from 0 to 6. Targets 4 and 5 allow only 0, 1, 5 and 6.
    // Every other target, including 6, gets 5 or 6.
    if (target >= 0 && target <= 3) return random.nextInt(7);
    if (target == 4 || target == 5) {
      int[] ok = {0, 1, 5, 6};
      return ok[random.nextInt(ok.length)];
    }
    return random.nextBoolean() ? 5 : 6;
  }

  private int randomMacroSynthModel() {
    int id = random.nextInt(16);
    // Draws are repeated until an id in 0..15 is not disabled, so at least one id must stay
    // enabled or the loop never ends.
    while (MacroOsc.isDisabledSynthModel(id)) {
      id = random.nextInt(16);
    }
    return id;
  }

  private float randomMixerFilter() {
    // Returns exactly 0.5 with probability 0.28. Otherwise the offset from 0.5 is between 0.10 and
    // 0.37, so the result lies in 0.13..0.40 or 0.60..0.87.
    if (random.nextFloat() < 0.28f) return 0.5f;
    float depth = 0.10f + random.nextFloat() * 0.27f;
    return random.nextBoolean() ? (0.5f - depth) : (0.5f + depth);
  }

  private int randomMusicalPitch(boolean veryClose) {
    // Picks uniformly from the set: five values when veryClose is true, otherwise six values
    // reaching down to -12.
    int[] set = veryClose ? new int[]{-5, 0, 5, 7, 12} : new int[]{-12, -7, -5, 0, 5, 7};
    return set[random.nextInt(set.length)];
  }

  private boolean lfoTargetsVoice(int lfoTarget, int voiceNumber) {
    // An LFO target is the voice number minus one; for example, voice 3 matches target 2. Voices
    // outside 1..7 never match.
    return voiceNumber >= 1 && voiceNumber <= 7 && lfoTarget == voiceNumber - 1;
  }

  // True when the phase has passed from the end of a cycle into the start of the next one.
  private boolean lfoWrapped(double previousPhase, double phase) {
    // Only a step from above 0.75 to below 0.25 counts, so a jump from 0.6 to 0.1 is not reported.
    return previousPhase > 0.75 && phase < 0.25;
  }

  // Voices 5 and 6 share Turing track 0; voices 1..4 use their own track; anything else has none.
  private int turingTrackForVoice(int voice) {
    if (voice == 5 || voice == 6) return 0;
    if (voice >= 1 && voice <= 4) return voice;
    // The result indexes the five per-track arrays, so callers must check for -1 before using it.
    return -1;
  }

  /**
   * Holds engine settings in package-visible fields and has no behavior. Its per-track arrays have
   * the same five slots as the engine's.
   */
  static class Snapshot {
    float[] density = new float[5];
    float[] variation = new float[5];
    int[] length = new int[5];
    int[] division = new int[5];
    int[] turingShift = new int[5];
    boolean[] frozen = new boolean[5];
    /**
     * The pattern rows start as null, and each row's length comes from the array later stored in
     * it.
     */
    int[][] patterns = new int[5][];
    int[] playhead = new int[5];
    float bpm, shuffle;
    int lfoWave, lfoRate, lfoTarget, lfoDestination, lfoEnvSource;
    int lfo2Wave, lfo2Rate, lfo2Target, lfo2Destination, lfo2EnvSource;
    int lfo3Wave, lfo3Rate, lfo3Target, lfo3Destination, lfo3EnvSource;
    int lfo4Wave, lfo4Rate, lfo4Target, lfo4Destination, lfo4EnvSource;
    boolean lfoOn, lfoSync, lfo2On, lfo2Sync, lfo3On, lfo3Sync, lfo4On, lfo4Sync;
    float lfoAmount, lfo2Amount, lfo3Amount, lfo4Amount;
    float kickLevel, kickDecay, kickClick, synthLevel, synthDecay;
    float synthDrive, synthColor, synthFilterEnvAmount, synthResonance, hatLevel, hatDecay;
    float hatDrive, hatFilter, hatResonance, hatDelayWet, hatDelayTime;
    boolean hatBaseEnabled;
    float mini909Level;
    float oneShotClosedLevel, oneShotClosedPitch;
    float oneShotOpenLevel, oneShotOpenPitch;
    float oneShotRideLevel, oneShotRidePitch, oneShotCrashLevel, oneShotCrashPitch;
    int hat909Mode, ride909Mode, sample909Mask;
    boolean hat16, ride909Enabled, closed909Enabled, open909Enabled;
    boolean drop;
    boolean dropBusEnabled;

    float bassLevel, bassColor, bassDecay, bassDrive, bassFilterEnvAmount, bassNoise, bassResonance;
    int kickPitchSemitones, chordPitchSemitones;
    float kickTomBusLevel, kickTomDrive, tomLevel, tomDecay;
    float chordLevel, chordColor, chordFilter, chordAttack, chordRelease, chordDrive, chordResonance, chordReverbWet, chordRingMod, chordOsc2PitchSemitones;
    boolean chordDrivePost;
    boolean kickTuring, muteKick, muteKickTom, muteHat, muteSynth, muteBass, muteChords;
    boolean fxSendSynth, fxSendBass, fxSendChords, fxSendHat;
    float globalPitchSemitones;
    float brLevel, brResonanceGain, brDrive, brReverb, brCutoff, brReso;
    float brPreLevel, brSliceLevel;
    float brMacroAmount, brDensity, brCoupling;
    boolean brMacroRandom;
    boolean brEnabled, breakRouteSynth, breakRouteBass, breakRouteChords, breakRouteHat, breakRouteKickTom;
    boolean fxSendBreak;
    int brLength, brDivision;
    float brVariation;
    boolean brReverse, brRoll, brPitch, brChop, brMuted, brFrozen;
    BreakEngine.BreakEvent[] brEvents;
    float reverbWet, reverbDecay;
    boolean reverbFreeze;
    int reverbSource;
    float delayWet, delayFeedback, delayTime;
    boolean delaySync;
    float beatRepeatMix;
    int beatRepeatDivision;
    boolean beatRepeatOn;
    float dropFx;
    float filterSynth, filterBass, filterKickTom;
    float mixerFilterMacroA, mixerFilterMacroB;
    float mixerFilterHat, mixerFilterBreak;
    float mixerFilterResonator;

    float airMackity, bitcrush;
    boolean decayMacroOn;
    float decayMacroValue;

    boolean masterTuringOn, masterFrozen;
    float masterDensity, masterVariation, masterAmount;
    int masterLength, masterTarget, masterPlayhead;
    /**
     * This field is null until a pattern array is assigned to it.
     */
    int[] masterPattern;

    long phaseTransportEpoch, phaseClockSerial;
    int phaseTuringStep;
    boolean offbeat909;

    float bfGroove;
  }
}

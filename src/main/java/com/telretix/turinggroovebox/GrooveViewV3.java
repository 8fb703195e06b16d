/*
 * Holds the paint, colours and hit rectangles for a touch control surface over a GrooveEngine,
 * split into four pages, and turns touch positions into 0–1 control values. The constructor
 * restores the value-curve and value-display preferences, starts the master recorder, the
 * keep-alive service and the engine's performance extensions, and then builds the remote
 * controller. value and vcfCutValue map a finger's x position inside a control rectangle to a
 * parameter, and vcfCutDisplay maps a cutoff value back to a position. syncToggleKey gives toggle
 * rectangles engine key names, so isPendingControl can ask the engine whether a toggle is waiting.
 * syncPulseVisible times a short flash after each sync boundary.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Controls are found by RectF identity (==) throughout, so each control needs its own RectF
 * instance even when two share the same bounds.
 */
public final class GrooveViewV3 extends View {
    /**
     * Page ids; page starts on MIXER, and isPendingControl only reports pending toggles while that
     * page is shown.
     */
    private static final int SOUND = 0;
    private static final int MIXER = 1;
    private static final int TURING = 2;
    private static final int BREAK = 3;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    private final int bg = Color.rgb(8, 9, 11);
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);
    private final int accent = Color.rgb(238, 76, 63);

    private final GrooveEngine e;
    /**
     * Screen density multiplier used by dp; read once in the constructor.
     */
    private final float d;
    private int page = MIXER;

    private final RectF[] nav = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF bpmMinus = new RectF(), bpmPlus = new RectF(), tap = new RectF(), shuffle = new RectF(), perfSync = new RectF();
    private final RectF[] voiceRandom = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};

    private final RectF ktDrive = new RectF(), ktBf = new RectF(), kickDecay = new RectF(), tomDecay = new RectF();
    private final RectF kickPitch = new RectF(), kickPitchEnv = new RectF(), tomVol = new RectF(), tomPitch = new RectF(), kickTuring = new RectF();
    private final RectF kick909Btn = new RectF(), tom909Btn = new RectF();
    private final RectF hatOff = new RectF(), hat16 = new RectF(), hatDecay = new RectF(), hatDrive = new RectF(), hatFilter = new RectF(), hatMorph = new RectF(), hatDelay = new RectF(), hatDelayTime = new RectF();

    private final RectF macroPitchModeA = new RectF(), macroModel = new RectF(), macroBankA = new RectF();
    private final RectF macroPitchModeB = new RectF(), macroModelB = new RectF(), macroBankB = new RectF();

    private final RectF bassPitch = new RectF(), bassDecay = new RectF(), bassColor = new RectF();
    private final RectF bassDrive = new RectF(), bassFilter = new RectF(), bassReso = new RectF(), bassEnv = new RectF(), bassNoise = new RectF();
    private final RectF synthPitch = new RectF(), synthOsc2Pitch = new RectF(), synthDecay = new RectF(), synthColor = new RectF();
    private final RectF synthDrive = new RectF(), synthFilter = new RectF(), synthReso = new RectF(), synthEnv = new RectF();
    private final RectF synthOsc2Wave = new RectF(), synthOscSync = new RectF(), synthFm = new RectF();
    private final RectF chordOsc1Pitch = new RectF(), chordOsc2Pitch = new RectF(), chordAttack = new RectF(), chordRelease = new RectF();
    private final RectF chordFilter = new RectF(), chordReso = new RectF(), chordColor = new RectF(), chordDrive = new RectF();
    private final RectF chordRvb = new RectF(), chordLocalRvb = new RectF(), chordLocalDecay = new RectF(), chordLocalSize = new RectF();
    private final RectF chordOscSyncBtn = new RectF(), chordFmBtn = new RectF();
    private final RectF chordRoute = new RectF();

    private final RectF[] brOneShotLevel = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] brOneShotPitch = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixLevel = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixMute = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixFxSend = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixFilter = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF mixKickMute = new RectF();
    private final RectF pitchMacro = new RectF(), bitcrush = new RectF(), mackity = new RectF(), dropBus = new RectF();
    private final RectF delay = new RectF(), delayTime = new RectF(), delayFeedback = new RectF(), delaySync = new RectF();
    private final RectF reverb = new RectF(), reverbSource = new RectF(), reverbDecay = new RectF(), hardReset = new RectF();
    private final RectF repeatToggle = new RectF(), repeatDiv = new RectF(), repeatMix = new RectF(), dropFx = new RectF();
    private final RectF mixHatOn = new RectF(), mixHat16 = new RectF(), mixRide909 = new RectF(), mixKtTur = new RectF();
    private final RectF mixDecayMacro = new RectF(), tmp = new RectF(), drop = new RectF(), start = new RectF();

    private final RectF[] freeze = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] density = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] variation = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] length = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] division = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] shiftMinus = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] shiftReset = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] shiftPlus = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] newPattern = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] eraseStep = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Sized from newPattern so index i holds a time for newPattern[i].
     */
    private final long[] newPatternFlashUntil = new long[newPattern.length];
    private final RectF[] scale = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] accentTrack = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] morphCv = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF rootSelect = new RectF(), tuneAll = new RectF(), masterOn = new RectF(), masterFreeze = new RectF();
    private final RectF masterDensity = new RectF(), masterVariation = new RectF(), masterAmount = new RectF(), masterLength = new RectF();
    private final RectF masterTarget = new RectF(), masterNew = new RectF();
    private final RectF[] lfoOn = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoWave = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoRate = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoSync = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoTarget = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoDestination = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoEnv = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoAmount = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF genBtn = new RectF(), genRate = new RectF(), genAmt = new RectF();
    private final RectF recBtn = new RectF(), midiBtn = new RectF();
    private final RectF droneBtn = new RectF();
    private final RectF midiMasterIn = new RectF(), midiMasterOut = new RectF(), midiClockIn = new RectF(), midiClockOut = new RectF();
    private final RectF midiNotes = new RectF(), midiCc = new RectF(), midiTestNote = new RectF(), midiTestCc = new RectF(), midiChannel = new RectF(), midiCcBase = new RectF();
    private final RectF midiDevice = new RectF(), projectSave = new RectF(), projectLoad = new RectF(), audioOut = new RectF(), usbDirectStereo = new RectF(), syncSource = new RectF(), midiClockOffset = new RectF();
    private final RectF midiCurve = new RectF();
    private final RectF midiValueDisplay = new RectF();
    private final RectF linkEnable = new RectF(), linkStartStop = new RectF();
    private final RectF midiLatency = new RectF(), midiClose = new RectF();
    private final RectF[] masterCh1 = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] masterCh2 = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private boolean midiOpen = false;
    private boolean softEnd = false;
    private boolean valueDisplay = true;

    private final RectF remoteToggle = new RectF();
    private final ArrayList<RectF> remoteVisibleRects = new ArrayList<>();
    private final SparseArray<RectF> remoteDownTargets = new SparseArray<>();
    /**
     * Identity maps are used because RectF.equals compares coordinates, so two controls with equal
     * bounds (for example both still empty before layout) would share one entry in an ordinary
     * map.
     */
    private final IdentityHashMap<RectF, String> remoteKeyCache = new IdentityHashMap<>();
    private final RemoteController remote;


    private RectF activeControl = null;
    private float activeControlValue = 0f;
    private float activeTouchX = 0f;
    private final IdentityHashMap<RectF, Float> displayedValues = new IdentityHashMap<>();
    private final IdentityHashMap<RectF, Boolean> momentaryButtons = new IdentityHashMap<>();
    private final IdentityHashMap<RectF, Long> actionFlashUntil = new IdentityHashMap<>();

    private final RectF dspMeter = new RectF();

    private final RectF[] br909 = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF brTextureHold = new RectF();
    private final RectF brTextureSync = new RectF();
    private final RectF brEnable = new RectF(), brMute = new RectF(), brNew = new RectF(), brFreeze = new RectF(), brSliceMode = new RectF(), brTextureMode = new RectF();

    private final RectF brDensity = new RectF(), brVariation = new RectF(), brLength = new RectF(), brDivision = new RectF(), brAmount = new RectF(), brMacro = new RectF(), brSliceLevel = new RectF(), brPitch = new RectF(), brRoll = new RectF(), brReverse = new RectF(), brChop = new RectF();
    private final RectF brSource = new RectF(), brPre = new RectF(), brTrim = new RectF(), brBf = new RectF(), brDrive = new RectF();
    private final RectF[] brRoute = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF brCutoff = new RectF(), brReso = new RectF(), brBipolar = new RectF();
    private final RectF brLevel = new RectF(), brReverb = new RectF();
    private final RectF brCutoffA = new RectF(), brResoA = new RectF(), brHpA = new RectF(), brLpA = new RectF();
    private final RectF brBfBypass = new RectF();
    private final RectF brCutoffB = new RectF(), brResoB = new RectF(), brHpB = new RectF(), brLpB = new RectF();
    private final RectF brLink = new RectF();
    private final RectF brImport = new RectF();
    private final RectF brLoopImport = new RectF();
    private final RectF brBpmHalf = new RectF();
    private final RectF brBpmDouble = new RectF();
    private final RectF brSamplePlay = new RectF();
    private final RectF brWaveform = new RectF(), brSamplePitch = new RectF(), brSampleAttack = new RectF(), brSampleRelease = new RectF();
    private final RectF brSampleStart = new RectF(), brSampleEnd = new RectF(), brSampleLevel = new RectF();

    private final RectF brCloudPosition = new RectF(), brCloudDensity = new RectF(), brCloudSize = new RectF(), brCloudTexture = new RectF();
    private final RectF brCloudPitch = new RectF(), brCloudWet = new RectF(), brCloudSpread = new RectF(), brCloudFeedback = new RectF();
    private final RectF brCloudReverb = new RectF(), brCloudFreeze = new RectF(), brCloudBypass = new RectF();

    private final int[] lengths = {2, 4, 8, 16, 32};
    /**
     * Paired by index with divNames, so 1 shows as "1/16" and 16 as "1 BAR".
     */
    private final int[] divisions = {1, 2, 4, 8, 16, 32, 64, 128, 256};
    private final String[] divNames = {"1/16", "1/8", "1/4", "1/2", "1 BAR", "2 BAR", "4 BAR", "8 BAR", "16 BAR"};
    private final String[] masterTargets = {"ALL", "DENS", "FX", "CLOCK"};
    private final String[] waveNames = {"SIN", "TRI", "SAW", "SQR", "RND"};
    private final String[] oscWaveNames = {"SIN", "TRI", "SAW", "SQR", "PLS"};
    private final String[] rateNames = {"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};
    private final String[] genFreeRateNames = {"1s", "2s", "4s", "8s", "16s", "32s", "64s"};
    private final String[] freeRateNames = {"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};
    private final String[] lfoTargets = {"HAT", "MAC A", "MAC B", "RES", "KICK", "TOM", "SAMPLES"};
    private final String[] scaleNames = {"CHR", "MIN", "MAJ", "DOR", "PENT", "PHR"};

    private final String[] rootNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private RectF lastTapRect = null;
    private long lastTapAt = 0L;
    private boolean touchDown = false;

    private final SparseArray<RectF> pointerTargets = new SparseArray<>();
    private final SparseArray<Float> pointerGuideX = new SparseArray<>();
    private final SparseArray<Float> pointerGuideY = new SparseArray<>();

    private float lastTouchY = 0f;
    private long resetConfirmUntil = 0L;
    private int waveformDragEdge = 0;

    /**
     * One timestamp per voiceRandom rectangle; both arrays have five entries.
     */
    private final long[] voiceRandomConfirmUntil = new long[5];
    /**
     * -1 is never a valid Android pointer id, so it marks that no pointer holds the drop control.
     */
    private int dropPointerId = -1;

    public GrooveViewV3(Context context, GrooveEngine engine) {
        super(context);
        this.e = engine;
        // Taken from the display metrics before any dp conversion can run.
        this.d = getResources().getDisplayMetrics().density;
        setKeepScreenOn(true);
        setBackgroundColor(bg);
        setClickable(true);
        // One-time migration: until the "curveNormalDefaultB15" flag is stored, softEnd is forced
        // off and saved, so any earlier saved softEnd value is dropped once; after that the saved
        // value is read.
        SharedPreferences prefs = getContext().getSharedPreferences("ttg_state_v2", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("curveNormalDefaultB15", false)) {
            softEnd = false;
            prefs.edit().putBoolean("softEnd", false).putBoolean("curveNormalDefaultB15", true).apply();
        } else {
            softEnd = prefs.getBoolean("softEnd", false);
        }
        // Defaults to showing values when no preference is stored.
        valueDisplay = prefs.getBoolean("valueDisplay", true);
        MasterRecorder.init(getContext());
        AudioKeepAliveService.start(getContext());
        engine.attachPerformanceExtensions(getContext());
        // Built last; remote is final, so it must be assigned on every constructor path.
        remote = new RemoteController(getContext());
    }

    /**
     * Converts density-independent units to pixels, e.g. dp(54f) at density 2.0 is 108 px.
     */
    private float dp(float value) { return value * d; }

    /**
     * Bottom edge for page content: the view height minus the safe inset and a 54 dp strip below
     * the content.
     */
    private float contentBottom() {
        return getHeight() - safeBottom() - dp(54f);
    }
    /**
     * Limits v to the range 0 to 1.
     */
    private float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
    /**
     * True for controls that follow the soft-end curve when softEnd is on; the listed pitch,
     * filter, cutoff and similar controls always keep the normal curve. Only mixFilter[0] of the
     * mixer filters is not listed, so it does take the soft curve.
     */
    private boolean softEndControl(RectF r) {
        return r != midiClockOffset && r != shuffle && r != kickPitch && r != tomPitch && r != bassPitch
            && r != synthPitch && r != synthOsc2Pitch && r != chordOsc1Pitch && r != chordOsc2Pitch
            && r != pitchMacro && r != kickPitchEnv && r != hatFilter && r != bassFilter
            && r != synthFilter && r != chordFilter
            && r != mixFilter[1] && r != mixFilter[2] && r != mixFilter[3] && r != mixFilter[4]
            && r != mixFilter[5] && r != brCutoff && r != brCutoffA
            && r != brCutoffB && r != brBipolar && r != brPitch && r != brChop
            && r != brSamplePitch && r != brWaveform && r != brCloudPitch;
    }

    /**
     * Math.max(1f, width) avoids a division by zero on a rectangle that has not been laid out, and
     * clamp keeps a finger past either edge at 0 or 1.
     */
    private float value(RectF r, float x) {
        float linear = clamp((x - r.left) / Math.max(1f, r.width()));
        // Soft-end curve rises fast and flattens near the top: at half width it gives 1 -
        // 0.5^2.5129, about 0.82.
        if (softEnd && softEndControl(r)) return clamp(1f - (float) Math.pow(1f - linear, 2.5129));
        // Normal curve: maps to -1..1, blends linear and cubic terms, maps back. Ends stay at 0
        // and 1 and the middle stays 0.5, but the slope there is only 0.52, giving finer control
        // near centre. Example: linear 0.75 gives pre 0.5, normal 0.26 + 0.06 = 0.32, result 0.66.
        float pre = linear * 2f - 1f;
        float normal = 0.52f * pre + 0.48f * pre * pre * pre;
        return clamp(0.5f + 0.5f * normal);
    }

    /**
     * Cutoff curve linear^1.55 gives more travel to low values: half width yields about 0.34.
     */
    private float vcfCutValue(RectF r, float x) {
        float linear = clamp((x - r.left) / Math.max(1f, r.width()));
        return (float) Math.pow(linear, 1.55);
    }

    /**
     * Inverse of vcfCutValue, so a stored cutoff is drawn where the finger set it: 0.34 maps back
     * to about 0.5.
     */
    private float vcfCutDisplay(float value) {
        return (float) Math.pow(clamp(value), 1.0 / 1.55);
    }

    /**
     * Runs the action right away on the calling thread.
     */
    private void switched(Runnable action) {
        action.run();
    }

    /**
     * The key is not used here; the action runs immediately like switched.
     */
    private void switchedToggle(String key, Runnable action) {
        action.run();
    }

    /**
     * Hands the action to the engine's performSwitch instead of running it here.
     */
    private void mixerSwitched(Runnable action) {
        e.performSwitch(action);
    }

    /**
     * Passes the key with the action to the engine's performToggle; the key is the same name used
     * by isTogglePending.
     */
    private void mixerSwitchedToggle(String key, Runnable action) {
        e.performToggle(key, action);
    }

    /**
     * Maps a toggle rectangle to its engine key, or null if it has none. kickTuring and mixKtTur
     * share "kickTuring", so both show the same pending state.
     */
    private String syncToggleKey(RectF r) {
        if (r == kickTuring || r == mixKtTur) return "kickTuring";
        if (r == hatOff) return "hatOff";
        if (r == hat16) return "hat16";
        if (r == mixHatOn) return "mini909Open";
        if (r == mixHat16) return "mini909Closed";
        if (r == mixRide909) return "mini909Ride";
        if (r == mixDecayMacro) return "decayMacro";
        if (r == mixKickMute) return "muteKickOnly";
        if (r == chordRoute) return "chordRoute";
        if (r == delaySync) return "delaySync";
        if (r == repeatToggle) return "beatRepeat";
        if (r == tmp) return "tmp";
        if (r == genBtn) return "gen";
        if (r == brTextureMode) return "brSampleMode";
        if (r == brEnable) return "brEnable";
        if (r == brFreeze) return "brFreeze";
        if (r == brCloudFreeze) return "brCloudFreeze";
        // mixFxSend[0] is skipped by the i > 0 check and falls through to null; the indexed keys
        // follow the array index, e.g. mixMute[2] is "mute2".
        for (int i = 0; i < 6; i++) {
            if (r == mixMute[i]) return "mute" + i;
            if (r == mixFxSend[i] && i > 0) return "fxSend" + i;
        }
        for (int i = 0; i < 5; i++) {
            if (r == freeze[i]) return "freeze" + i;
            if (r == accentTrack[i]) return "accent" + i;
            if (r == morphCv[i]) return "morphCv" + i;
        }
        // Only lfoOn among the LFO controls has a key; any other rectangle returns null.
        for (int i = 0; i < 4; i++) if (r == lfoOn[i]) return "lfoOn" + i;
        return null;
    }

    /**
     * Rectangles without a key are never pending.
     */
    private boolean isPendingControl(RectF r) {
        if (page != MIXER) return false;
        String key = syncToggleKey(r);
        return key != null && e.isTogglePending(key);
    }

    /**
     * Shows nothing unless sync switching is enabled and the transport is running.
     */
    private boolean syncPulseVisible() {
        if (!e.syncSwitches || !e.isTransportRunning()) return false;
        // read once so both checks see the same pulse timestamp
        long pulseNanos = e.syncBoundaryPulseNanos;
        // A timestamp of 0 or less counts as no pulse; otherwise the flash lasts 180 ms
        // (180,000,000 ns) after the pulse.
        return pulseNanos > 0L && System.nanoTime() - pulseNanos < 180_000_000L;
    }

}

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

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;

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

    /**
     * One Paint shared by all drawing helpers; color and style persist between calls, so each draw
     * sets the ones it needs first.
     */
    /**
     * One shared Paint; the direct bar drawing below sets style and color first, so it does not
     * depend on whatever the helper calls left behind.
     */
    /**
     * One Paint is shared by every drawing step, so each step sets the color it needs. The
     * guide-line helpers switch to STROKE and then set FILL back, because the badge background
     * relies on FILL being the default.
     */
    /**
     * One Paint is shared by every drawing helper, so each helper sets style, colour and stroke
     * width before it draws.
     */
    /**
     * One Paint shared by every drawing helper; each helper must set the style, colour and stroke
     * width it relies on, or it inherits whatever the previous helper left.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    private final int bg = Color.rgb(8, 9, 11);
    /**
     * panel fills section backgrounds, line outlines idle buttons, and accent fills active or
     * flashing buttons.
     */
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);
    /**
     * Highlight color, used here for the DSP meter once load reaches 80 percent.
     */
    /**
     * The badge border uses this color. The guide lines use the same RGB with alpha 175, set
     * inline.
     */
    private final int accent = Color.rgb(238, 76, 63);

    /**
     * Engine read on every frame for displayed values; confirmVoiceRandom also calls
     * randomizeVoicePatch on it.
     */
    /**
     * Engine whose public fields and getters supply every value and on/off state shown; the shown
     * code only reads from it.
     */
    /** Motore audio controllato dalla View. */
    /**
     * Supplies every value the page reads: one-shot levels and pitches, the 909 pad mask, route
     * flags, the bus mute, and the break engine.
     */
    private final GrooveEngine e;
    /**
     * Screen density multiplier used by dp; read once in the constructor.
     */
    private final float d;
    /**
     * Page index read by onDraw: 0 is sound, 1 mixer, 2 turing, and any other value falls to the
     * break page; the view starts on the mixer page.
     */
    /**
     * Page indexes follow drawNav: 0 SOUND, 1 MIXER, 2 TURING, 3 SAMPLES. The view opens on MIXER,
     * and any other value goes to the SAMPLES branch in dispatchTap and findContinuousTarget.
     */
    private int page = MIXER;

    /**
     * Filled by drawNav each frame and tested only on ACTION_DOWN.
     */
    private final RectF[] nav = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * RectF.contains is false for an empty rectangle, so a control whose rect still has zero size
     * can never be hit.
     */
    /**
     * Every RectF field is compared with ==, never by its coordinates. Each control must therefore
     * be its own object, and two controls with identical bounds still stay distinct.
     */
    /**
     * Emptied at the start of drawSound because that page does not place it.
     */
    // Mixer controls: vertical volume fader + MUTE button for every voice
    /**
     * activeButton compares rects by reference against this one to decide whether to draw the sync
     * pulse dot.
     */
    private final RectF bpmMinus = new RectF(), bpmPlus = new RectF(), tap = new RectF(), shuffle = new RectF(), perfSync = new RectF();
    /**
     * Five RND buttons indexed by voice slot, matching voiceRandomConfirmUntil: 0 kick and tom, 1
     * hat, 2 macro A, 3 macro B, 4 resonator.
     */
    /**
     * Five areas; the matching index goes to confirmVoiceRandom, and these are tested before every
     * other control in soundTouch.
     */
    private final RectF[] voiceRandom = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};

    /**
     * The control each field holds is fixed by the rects arrays in drawSound, not by the field
     * name; for instance bassDecay receives the HARMONICS row and chordAttack the STRUCTURE row.
     */
    /**
     * Drum-row hit areas, which applyContinuous maps by position rather than by name: ktBf sets
     * bfGroove, kickPitchEnv sets filterKickTom, and hatFilter (below) sets mini909Level.
     */
    private final RectF ktDrive = new RectF(), ktBf = new RectF(), kickDecay = new RectF(), tomDecay = new RectF();
    private final RectF kickPitch = new RectF(), kickPitchEnv = new RectF(), tomVol = new RectF(), tomPitch = new RectF(), kickTuring = new RectF();
    private final RectF kick909Btn = new RectF(), tom909Btn = new RectF();
    private final RectF hatOff = new RectF(), hat16 = new RectF(), hatDecay = new RectF(), hatDrive = new RectF(), hatFilter = new RectF(), hatMorph = new RectF(), hatDelay = new RectF(), hatDelayTime = new RectF();

    private final RectF macroPitchModeA = new RectF(), macroModel = new RectF(), macroBankA = new RectF();
    private final RectF macroPitchModeB = new RectF(), macroModelB = new RectF(), macroBankB = new RectF();

    /**
     * The bass row drives the engine's macro A fields (for example bassDecay sets macroHarmonics),
     * the synth row drives macro B, and the chord row drives the resonator fields.
     */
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

    /**
     * Index order must match the label arrays in controlName: closed hat, open hat, crash, ride.
     */
    /**
     * Four entries each, indexed like the pads in drawBreak: 0 closed hat, 1 open hat, 2 crash, 3
     * ride.
     */
    /**
     * Indexed 0..3 to match the one-shot slot passed to setOneShotLevel and setOneShotPitch.
     */
    private final RectF[] brOneShotLevel = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] brOneShotPitch = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Six-slot arrays are indexed by mixer channel 0..5 in the order K+T, HAT, MAC A, MAC B, RES,
     * SAMPLES used by drawMixer.
     */
    /**
     * Six channels, in this index order: kick+tom, hat, macro A, macro B, resonator, samples.
     * mixFilter[0] has no entry in controlName, so it is labelled "PARAMETER". It also falls
     * through to the plain percentage in controlValue instead of the bipolar filter text.
     */
    /**
     * Index 0..4 sets the kick/tom bus, hat, bass, synth and chord levels, and index 5 sets the
     * break engine level.
     */
    private final RectF[] mixLevel = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixMute = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixFxSend = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * findContinuousTarget tests indexes 1 to 5 of this array, so index 0 never starts a drag.
     */
    private final RectF[] mixFilter = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF mixKickMute = new RectF();
    private final RectF pitchMacro = new RectF(), bitcrush = new RectF(), mackity = new RectF(), dropBus = new RectF();
    private final RectF delay = new RectF(), delayTime = new RectF(), delayFeedback = new RectF(), delaySync = new RectF();
    private final RectF reverb = new RectF(), reverbSource = new RectF(), reverbDecay = new RectF(), hardReset = new RectF();
    private final RectF repeatToggle = new RectF(), repeatDiv = new RectF(), repeatMix = new RectF(), dropFx = new RectF();
    private final RectF mixHatOn = new RectF(), mixHat16 = new RectF(), mixRide909 = new RectF(), mixKtTur = new RectF();
    private final RectF mixDecayMacro = new RectF(), tmp = new RectF(), drop = new RectF(), start = new RectF();

    /**
     * Five-slot arrays are indexed by Turing voice 0..4, matching the five cards drawn by
     * drawTuring.
     */
    /* TURING */
    private final RectF[] freeze = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Five lanes, labelled 1 to 5 by controlName (index + 1).
     */
    /**
     * Index 0..4 writes straight into e.density and e.variation, so those arrays need at least
     * five entries.
     */
    /**
     * Each of these arrays holds one rect per Turing track, five in all, indexed by the same track
     * number passed to the engine.
     */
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
    /**
     * Each of these RectF arrays holds one rectangle per slot index 0–3. drawLfo overwrites them
     * on every call, so they hold the bounds from the last time that slot was drawn.
     */
    /* TURING LFO modulators, four of them. */
    private final RectF[] lfoOn = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * One rect per LFO, four in all, indexed by the LFO number passed to the get and set
     * accessors.
     */
    private final RectF[] lfoWave = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoRate = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoSync = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoTarget = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoDestination = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] lfoEnv = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Four LFO depth controls, each set as a bipolar amount from -1 to 1.
     */
    private final RectF[] lfoAmount = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF genBtn = new RectF(), genRate = new RectF(), genAmt = new RectF();
    private final RectF recBtn = new RectF(), midiBtn = new RectF();
    private final RectF droneBtn = new RectF();
    /**
     * Hit areas filled in by drawMidi and read by midiTouch; before the first draw they are empty,
     * so no tap matches them.
     */
    private final RectF midiMasterIn = new RectF(), midiMasterOut = new RectF(), midiClockIn = new RectF(), midiClockOut = new RectF();
    private final RectF midiNotes = new RectF(), midiCc = new RectF(), midiTestNote = new RectF(), midiTestCc = new RectF(), midiChannel = new RectF(), midiCcBase = new RectF();
    private final RectF midiDevice = new RectF(), projectSave = new RectF(), projectLoad = new RectF(), audioOut = new RectF(), usbDirectStereo = new RectF(), syncSource = new RectF(), midiClockOffset = new RectF();
    private final RectF midiCurve = new RectF();
    private final RectF midiValueDisplay = new RectF();
    private final RectF linkEnable = new RectF(), linkStartStop = new RectF();
    private final RectF midiLatency = new RectF(), midiClose = new RectF();
    /**
     * One CH1 and one CH2 button per source row; the index matches the rows array in drawMidi and
     * the index passed to getMasterRoute and toggleMasterRoute.
     */
    private final RectF[] masterCh1 = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] masterCh2 = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Cleared by midiTouch when the engine has no MIDI object or when RESCAN / CLOSE is tapped.
     */
    /**
     * While true, taps go to midiTouch, midiClockOffset is the only draggable control, and remote
     * touches are limited to menu keys. Pressing a page button clears it.
     */
    /**
     * Set true by a tap on midiBtn; nothing shown here sets it back to false.
     */
    private boolean midiOpen = false;
    /**
     * Local display options, flipped in midiTouch and stored under the keys softEnd and
     * valueDisplay in the ttg_state_v2 preferences.
     */
    /**
     * When true, the vertical guide line follows the raw pointer x even if a displayed value is
     * known.
     */
    private boolean softEnd = false;
    /**
     * Gates the value overlay, which onDraw draws only while pointerTargets is non-empty.
     */
    private boolean valueDisplay = true;

    private final RectF remoteToggle = new RectF();
    /**
     * Both collections are cleared at the top of every onDraw. The map is an IdentityHashMap
     * because RectF.equals compares coordinates, so two distinct empty rectangles would otherwise
     * count as the same key.
     */
    // Regioni interattive visibili della schermata corrente, usate dalla remota
    // per l'hit-test; le chiavi dei rettangoli vengono dai nomi dei campi.
    private final ArrayList<RectF> remoteVisibleRects = new ArrayList<>();
    /**
     * Maps a pointer id to the rectangle the remote received on down, so up is sent to the same
     * key even if the finger has moved away.
     */
    private final SparseArray<RectF> remoteDownTargets = new SparseArray<>();
    /**
     * Keyed by identity because RectF equality compares coordinates, and two controls with the
     * same bounds or both empty would otherwise share one name.
     */
    /**
     * Identity maps are used because RectF.equals compares coordinates, so two controls with equal
     * bounds (for example both still empty before layout) would share one entry in an ordinary
     * map.
     */
    private final IdentityHashMap<RectF, String> remoteKeyCache = new IdentityHashMap<>();
    private final RemoteController remote;


    /**
     * A null activeControl hides the badge. activeControlValue is the normalised 0..1 value that
     * controlValue formats, whichever control is active.
     */
    /**
     * Tracks the control under the most recent finger, its x and its shown value.
     */
    /**
     * Last control handled by applyContinuous, with its resulting value and touch X.
     */
    private RectF activeControl = null;
    private float activeControlValue = 0f;
    private float activeTouchX = 0f;
    /**
     * Identity keys are needed because RectF.equals compares coordinates. In an ordinary HashMap,
     * controls with equal bounds, such as all-empty rects before layout, would overwrite each
     * other's values.
     */
    /**
     * Holds the clamped value each control last drew. On a pointer-up the remaining finger's
     * control takes its value from here.
     */
    /**
     * Keyed by identity because RectF.equals compares coordinates, so two controls with equal
     * bounds would otherwise share one entry.
     */
    /**
     * Keys compare by object identity, so a new RectF with equal coordinates becomes a separate
     * entry, and redrawing the same instance replaces its value.
     */
    private final IdentityHashMap<RectF, Float> displayedValues = new IdentityHashMap<>();
    /* Per-button tap feedback, independent of whether state toggles.
    - momentaryButtons: rects drawn as momentary buttons, which flash after a tap.
    - actionFlashUntil: uptime until which each rect is drawn highlighted. */
    private final IdentityHashMap<RectF, Boolean> momentaryButtons = new IdentityHashMap<>();
    /**
     * Identity maps key each entry by the rect object itself, because RectF equality compares
     * coordinates: a hash map keyed by value would merge two buttons with equal bounds, and would
     * lose an entry whose rect moved after insertion.
     */
    private final IdentityHashMap<RectF, Long> actionFlashUntil = new IdentityHashMap<>();

    /**
     * Placed under the MIDI button by header; while empty, drawDspMeter draws nothing.
     */
    private final RectF dspMeter = new RectF();

    /* BREAK */
    private final RectF[] br909 = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF brTextureHold = new RectF();
    private final RectF brTextureSync = new RectF();
    private final RectF brEnable = new RectF(), brMute = new RectF(), brNew = new RectF(), brFreeze = new RectF(), brSliceMode = new RectF(), brTextureMode = new RectF();

    private final RectF brDensity = new RectF(), brVariation = new RectF(), brLength = new RectF(), brDivision = new RectF(), brAmount = new RectF(), brMacro = new RectF(), brSliceLevel = new RectF(), brPitch = new RectF(), brRoll = new RectF(), brReverse = new RectF(), brChop = new RectF();
    private final RectF brSource = new RectF(), brPre = new RectF(), brTrim = new RectF(), brBf = new RectF(), brDrive = new RectF();
    /**
     * Index 0 is SLICE, 1 is K+T, and 2 to 5 are HAT, MAC A, MAC B and RES, in that order.
     */
    /**
     * Index 0 toggles the break engine's own mute; indexes 1 to 5 toggle the engine's per-voice
     * break routing flags.
     */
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

    /**
     * The discrete selector places entry i at i/4 of the width, so 8 sits at the midpoint.
     */
    private final int[] lengths = {2, 4, 8, 16, 32};
    /**
     * Parallel to divNames: divNames[i] labels divisions[i], and each value doubles the one
     * before, so 1 is 1/16 and 16 is one bar.
     */
    /**
     * Paired by index with divNames, so 1 shows as "1/16" and 16 as "1 BAR".
     */
    private final int[] divisions = {1, 2, 4, 8, 16, 32, 64, 128, 256};
    private final String[] divNames = {"1/16", "1/8", "1/4", "1/2", "1 BAR", "2 BAR", "4 BAR", "8 BAR", "16 BAR"};
    private final String[] masterTargets = {"ALL", "DENS", "FX", "CLOCK"};
    /**
     * A wave index outside 0–4 is clamped to the nearest end before lookup, so it never goes out
     * of bounds.
     */
    private final String[] waveNames = {"SIN", "TRI", "SAW", "SQR", "RND"};
    private final String[] oscWaveNames = {"SIN", "TRI", "SAW", "SQR", "PLS"};
    /**
     * Indexed by the generator rate index clamped to 0..6, so both this array and genFreeRateNames
     * need at least seven entries in matching order.
     */
    private final String[] rateNames = {"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};
    private final String[] genFreeRateNames = {"1s", "2s", "4s", "8s", "16s", "32s", "64s"};
    /**
     * This holds the same labels as rateNames, so the rate text is identical whether sync is on or
     * off.
     */
    private final String[] freeRateNames = {"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};
    /**
     * Target labels by index 0–6; drawLfo clamps out-of-range targets into this range.
     */
    private final String[] lfoTargets = {"HAT", "MAC A", "MAC B", "RES", "KICK", "TOM", "SAMPLES"};
    /**
     * Indexed by a voice's scaleMode after clamping to 0..5, so an out-of-range mode shows CHR or
     * PHR instead of throwing.
     */
    private final String[] scaleNames = {"CHR", "MIN", "MAJ", "DOR", "PENT", "PHR"};

    /**
     * Indexed through floorMod(rootNote, 12), so any integer note maps to a name; for example 14
     * shows D and -1 shows B.
     */
    private final String[] rootNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * Compared by identity, not by equals, so two rects with equal bounds still count as different
     * controls.
     */
    private RectF lastTapRect = null;
    private long lastTapAt = 0L;
    /**
     * While false, resetTap reports no double tap and leaves the tap record untouched.
     */
    private boolean touchDown = false;

    /**
     * All three arrays are keyed by pointer id. A pointer whose guide coordinate is missing falls
     * back to the target's centre in drawValueDisplay.
     */
    // Per-pointer targets: each finger drives its own control, so touching one
    // control does not move another.
    private final SparseArray<RectF> pointerTargets = new SparseArray<>();
    /**
     * The x and y coordinates of the last position seen for each tracked pointer.
     */
    private final SparseArray<Float> pointerGuideX = new SparseArray<>();
    private final SparseArray<Float> pointerGuideY = new SparseArray<>();

    /**
     * Written only by mixerTouch and read by setSlider as the y for its hit test.
     */
    /**
     * Written first by every touch handler, before any hit-test, so it holds the Y of the latest
     * tap even when that tap matched no control.
     */
    private float lastTouchY = 0f;
    /**
     * Uptime-millisecond deadline; while the current uptime is below it, the hard reset button is
     * lit and reads CONFIRM. At 0 it is never ahead of uptime, so the button reads HARD RESET.
     */
    /**
     * Zero means disarmed; otherwise the uptime in ms before which a second hardReset tap confirms.
     */
    private long resetConfirmUntil = 0L;
    /**
     * Only the value 2 selects the "SAMPLE OUT" label for brWaveform; any other value reads
     * "SAMPLE IN".
     */
    /**
     * Reset to 0 when the finger on brWaveform lifts or the gesture is cancelled.
     */
    /**
     * Waveform edge being dragged: 0 none chosen yet, 1 sample start, 2 sample end.
     */
    private int waveformDragEdge = 0;

    /**
     * Per-slot deadline in SystemClock.uptimeMillis; a slot is armed only while the current time
     * is below its entry, and 0 means disarmed.
     */
    /**
     * One timestamp per voiceRandom rectangle; both arrays have five entries.
     */
    private final long[] voiceRandomConfirmUntil = new long[5];
    /**
     * -1 means no finger holds the drop. Otherwise lifting that finger, or a cancel, calls
     * endDropHold.
     */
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
        for (int i = 0; i < INSTRUMENTS; i++) {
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

    /*
     * Draws a groovebox control surface on an Android View, reading every shown value from a
     * GrooveEngine and laying out control bounds as it paints. onDraw clears the per-frame registries,
     * hands off to one page drawer chosen by the page index, then layers the navigation, MIDI overlay
     * and value display on top, and schedules the next frame about 33 ms later. Page drawers recompute
     * the RectF fields on every pass, so each field holds the last drawn layout, and controls left off
     * a page are emptied. Voice randomization uses a two-tap confirm window tracked per slot in uptime
     * milliseconds.
     */

    /**
     * Shows e.dspLoad as a percentage and a bar. Negative load clamps to 0, the text clamps to
     * 0..999 percent, and the bar fill stops at full width. For example, load 1.25 reads "DSP
     * 125%" with a full accent bar, while load 0.5 reads "DSP 50%" in grey with a half-width white
     * bar.
     */
    private void drawDspMeter(Canvas canvas) {
        if (dspMeter.isEmpty()) return;
        float load = Math.max(0f, e.dspLoad);
        int percent = Math.max(0, Math.min(999, Math.round(load * 100f)));
        float ratio = Math.min(1f, load);
        int textColor = load >= 0.80f ? accent : grey;
        float textSize = 4.0f;
        centerText(canvas, "DSP " + percent + "%", dspMeter.left, dspMeter.right,
                dspMeter.top + dp(4.5f), textSize, textColor, false);
        // The bar is a 1.5 dp strip at the bottom of the 7 dp meter, below the text baseline at
        // 4.5 dp.
        float barBottom = dspMeter.bottom;
        float barTop = barBottom - dp(1.5f);
        // Forces fill because the shared Paint may still hold another style from an earlier
        // helper.
        p.setStyle(Paint.Style.FILL);
        p.setColor(line);
        canvas.drawRect(dspMeter.left, barTop, dspMeter.right, barBottom, p);
        p.setColor(load >= 0.80f ? accent : white);
        canvas.drawRect(dspMeter.left, barTop, dspMeter.left + dspMeter.width() * ratio, barBottom, p);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(bg);
        // Cleared before the page drawers run, so the registries only hold controls drawn in this
        // frame.
        remoteVisibleRects.clear();
        momentaryButtons.clear();
        if (page == SOUND) drawSound(canvas);
        else if (page == MIXER) drawMixer(canvas);
        else if (page == TURING) drawTuring(canvas);
        else drawBreak(canvas);
        // Drawn after the page, and the MIDI and value overlays after that, so later layers paint
        // over earlier ones.
        drawNav(canvas);
        if (midiOpen) drawMidi(canvas);
        if (pointerTargets.size() > 0 && valueDisplay) drawValueDisplay(canvas);
        // Keeps the view redrawing at roughly 30 frames per second without input, which is what
        // lets the DSP meter update and a CONF label revert to RND once its window lapses.
        postInvalidateDelayed(33);
    }

    /**
     * Draws the title block and anchors DRONE (68 dp wide) and MIDI (66 dp wide) to the right edge
     * with a 6 dp gap. It also places the DSP meter and returns 74 dp as the y where page content
     * may begin.
     */
    private float header(Canvas c, String label) {
        float pad = dp(14), titleSize = 16.0f, voiceSize = 20.0f, y = dp(28);
        text(c, "TECHNO TURING", pad, y, titleSize, white, true);
        text(c, "GROOVEBOX", pad, dp(48), voiceSize, white, true);
        droneBtn.set(getWidth()-dp(154), dp(10), getWidth()-dp(86), dp(35));
        activeButton(c, droneBtn, "DRONE", e.droneMode);
        midiBtn.set(getWidth()-dp(80), dp(10), getWidth()-dp(14), dp(35));
        button(c, midiBtn, "MIDI");
        dspMeter.set(midiBtn.left, midiBtn.bottom + dp(2), midiBtn.right, midiBtn.bottom + dp(9));
        drawDspMeter(c);
        text(c, label, pad, dp(65), 7.0f, grey, false);
        return dp(74);
    }

    private void drawSound(Canvas c) {
        perfSync.setEmpty();
        float w = getWidth(), pad = dp(14);
        float top = header(c, "SOUND / PERFORMANCE");
        float bottom = contentBottom(), gap = dp(5);
        float topH = dp(52);
        // Splits the height left after the header, the 52 dp performance panel and three 5 dp gaps
        // into three rows. For example, with content from 74 dp to 600 dp: (526 - 52 - 15) / 3 =
        // 153 dp per row. The resonator panel takes the last row and runs down to bottom.
        float rowH = (bottom - top - topH - gap * 3f) / 3f;
        RectF perf = new RectF(pad, top, w - pad, top + topH);
        panel(c, perf);
        label(c, "BPM", perf.left + dp(8), perf.top + dp(22));
        text(c, String.valueOf(Math.round(e.bpm)), perf.left + dp(42), perf.top + dp(27), 16.0f, white, true);
        // Buttons run leftward from the panel's right edge: TAP 40 dp wide, plus and minus 34 dp
        // each, with 6 dp between them.
        bpmMinus.set(perf.right-dp(126), perf.top+dp(5), perf.right-dp(92), perf.top+dp(29));
        bpmPlus.set(perf.right-dp(86), perf.top+dp(5), perf.right-dp(52), perf.top+dp(29));
        tap.set(perf.right-dp(46), perf.top+dp(5), perf.right-dp(6), perf.top+dp(29));
        button(c, bpmMinus, "-"); button(c, bpmPlus, "+"); button(c, tap, "TAP");
        label(c, "SHUF", perf.left + dp(8), perf.bottom - dp(5));
        shuffle.set(perf.left + dp(48), perf.bottom - dp(18), perf.right - dp(8), perf.bottom - dp(2));
        // Maps shuffle 0.50..0.68 onto the slider's 0..1; for example, 0.59 gives 0.5.
        slider(c, shuffle, (e.shuffle - 0.50f) / 0.18f);

        float y = perf.bottom + gap;
        // Each half is the inner width minus one gap, divided by two; hat starts one gap to the
        // right of kick.
        RectF kick = new RectF(pad, y, pad + (w-pad*2-gap)/2, y+rowH);
        RectF hat = new RectF(kick.right + gap, y, w-pad, y+rowH);
        panel(c, kick); panel(c, hat);
        title(c, kick, "KICK + TOM");
        title(c, hat, "HAT / PERC");
        // The header buttons chain right to left: T09, then K09, then K TUR, then RND. Each takes
        // its right edge from the previous button's left edge minus 2 dp, so this order of set
        // calls is required.
        float bhY = kick.top + dp(4), bhH = dp(19), smallGap = dp(2), right = kick.right-dp(6);
        tom909Btn.set(right-dp(28), bhY, right, bhY+bhH);
        kick909Btn.set(tom909Btn.left-smallGap-dp(28), bhY, tom909Btn.left-smallGap, bhY+bhH);
        kickTuring.set(kick909Btn.left-smallGap-dp(38), bhY, kick909Btn.left-smallGap, bhY+bhH);
        voiceRandom[0].set(kickTuring.left-smallGap-dp(26), bhY, kickTuring.left-smallGap, bhY+bhH);
        drawVoiceRandom(c, 0);
        activeButton(c, kickTuring, "K TUR", e.kickTuring);
        activeButton(c, kick909Btn, "K09", e.kick909Mode);
        activeButton(c, tom909Btn, "T09", e.tom909Mode);
        voiceRandom[1].set(hat.right-dp(46), hat.top+dp(4), hat.right-dp(6), hat.top+dp(23));
        drawVoiceRandom(c, 1);
        // The four arrays are parallel, and rows indexes rects, values and bi by label position,
        // so none may be shorter than labels. Pitches map -24..+24 semitones onto 0..1 for a
        // bipolar control, so 0 semitones sits at 0.5.
        String[] kickLabels = {"DRIVE","PUNCH","KICK DECAY","TOM DECAY","KICK PITCH","PITCH ENV","TOM PITCH","TOM VOL"};
        RectF[] kickS = {ktDrive,ktBf,kickDecay,tomDecay,kickPitch,kickPitchEnv,tomPitch,tomVol};
        float[] kickV = {e.kickTomDrive,e.bfGroove,e.kickDecay,e.tomDecay,(e.kickPitchSemitones+24f)/48f,e.filterKickTom,(e.tomPitchSemitones+24f)/48f,e.tomLevel};
        boolean[] kickBi = {false,false,false,false,true,false,true,false};
        rows(c, kick, kickLabels, kickS, kickV, kickBi, dp(27));
        hatOff.set(hat.left+dp(7), hat.top+dp(25), hat.centerX()-dp(3), hat.top+dp(45));
        hat16.set(hat.centerX()+dp(3), hat.top+dp(25), hat.right-dp(7), hat.top+dp(45));
        activeButton(c, hatOff, e.hatBaseModeName(), e.getHatBaseMode()!=0); activeButton(c, hat16, "16TH", e.hat16);
        String[] hatLabels = {"DECAY","DRIVE","OS LEV","MORPH","DELAY","TIME SYNC"};
        RectF[] hatS = {hatDecay,hatDrive,hatFilter,hatMorph,hatDelay,hatDelayTime};
        float[] hatV = {e.hatDecay,e.hatDrive,e.mini909Level,e.hatMorph,e.hatDelayWet,e.hatDelayTime};
        boolean[] hatBi = {false,false,false,false,false,false};
        // The 49 dp offset clears the title and the mode buttons, which occupy 25..45 dp from the
        // panel top.
        rows(c, hat, hatLabels, hatS, hatV, hatBi, dp(49));

        float y2 = y + rowH + gap;
        RectF a = new RectF(pad, y2, kick.right, y2+rowH), bPanel = new RectF(hat.left, y2, w-pad, y2+rowH);
        panel(c, a); panel(c, bPanel); title(c, a, "MACRO A"); title(c, bPanel, "MACRO B");
        voiceRandom[2].set(a.right-dp(46), a.top+dp(4), a.right-dp(6), a.top+dp(21));
        drawVoiceRandom(c, 2);
        voiceRandom[3].set(bPanel.right-dp(46), bPanel.top+dp(4), bPanel.right-dp(6), bPanel.top+dp(21));
        drawVoiceRandom(c, 3);
        // Inside the 7 dp margins, the pitch-mode button takes 22 percent and the bank button 30
        // percent of the inner width, and the model button fills the rest after two 4 dp gaps.
        float modeY = a.top+dp(23), modeGap = dp(4), modeW = (a.width()-dp(14))*0.22f;
        macroPitchModeA.set(a.left+dp(7), modeY, a.left+dp(7)+modeW, modeY+dp(19));
        macroBankA.set(macroPitchModeA.right+modeGap, modeY, macroPitchModeA.right+modeGap+(a.width()-dp(14))*0.30f, modeY+dp(19));
        macroModel.set(macroBankA.right+modeGap, modeY, a.right-dp(7), modeY+dp(19));
        activeButton(c, macroPitchModeA, e.macroPitchFree ? "FREE" : "STEP", e.macroPitchFree);
        activeButton(c, macroBankA, e.macroPercBank ? "PERC" : "SYNTH", e.macroPercBank);
        button(c, macroModel, "MODEL " + e.macroModelName());
        String[] bassLabels = {"PITCH","HARMONICS","TIMBRE","MORPH","DECAY","VCA"};
        RectF[] bassS = {bassPitch,bassDecay,bassColor,bassDrive,bassFilter,bassReso};
        float[] bassV = {(e.macroPitchValue()+24f)/48f,e.macroHarmonics,e.macroTimbre,e.macroMorph,e.macroDecay,e.macroLevel};
        boolean[] bassBi = {true,false,false,false,false,false};
        rows(c, a, bassLabels, bassS, bassV, bassBi, dp(47));
        // These fields get no row on this page and are emptied, so they keep no bounds from an
        // earlier layout.
        bassEnv.setEmpty(); bassNoise.setEmpty();

        float modeYB = bPanel.top + dp(23);
        float modeWB = (bPanel.width() - dp(14)) * 0.22f;
        macroPitchModeB.set(bPanel.left + dp(7), modeYB, bPanel.left + dp(7) + modeWB, modeYB + dp(19));
        macroBankB.set(macroPitchModeB.right + modeGap, modeYB, macroPitchModeB.right + modeGap + (bPanel.width() - dp(14)) * 0.30f, modeYB + dp(19));
        macroModelB.set(macroBankB.right + modeGap, modeYB, bPanel.right - dp(7), modeYB + dp(19));
        activeButton(c, macroPitchModeB, e.macroBPitchFree ? "FREE" : "STEP", e.macroBPitchFree);
        activeButton(c, macroBankB, e.macroBPercBank ? "PERC" : "SYNTH", e.macroBPercBank);
        button(c, macroModelB, "MODEL " + e.macroBModelName());
        String[] synthLabels = {"PITCH","HARMONICS","TIMBRE","MORPH","DECAY","VCA"};
        RectF[] synthS = {synthPitch,synthOsc2Pitch,synthDecay,synthColor,synthDrive,synthFilter};
        float[] synthV = {(e.macroBPitchValue()+24f)/48f,e.macroBHarmonics,e.macroBTimbre,e.macroBMorph,e.macroBDecay,e.macroBLevel};
        boolean[] synthBi = {true,false,false,false,false,false};
        rows(c, bPanel, synthLabels, synthS, synthV, synthBi, dp(47));
        synthEnv.setEmpty(); synthReso.setEmpty(); synthOsc2Wave.setEmpty(); synthOscSync.setEmpty(); synthFm.setEmpty();

        float y3 = y2 + rowH + gap;
        RectF chordPanel = new RectF(pad, y3, w-pad, bottom);
        panel(c, chordPanel);
        title(c, chordPanel, "RESONATOR");
        voiceRandom[4].set(chordPanel.right-dp(46), chordPanel.top+dp(4), chordPanel.right-dp(6), chordPanel.top+dp(21));
        drawVoiceRandom(c, 4);
        // The right button takes 28 percent of the inner width; the left one spans from the left
        // margin to 4 dp short of it. The fields named osc-sync and FM here show the resonator
        // model and voice count.
        float chordModeY = chordPanel.top + dp(23), chordModeGap = dp(4), chordModeW = (chordPanel.width()-dp(14))*0.28f;
        chordFmBtn.set(chordPanel.right-dp(7)-chordModeW, chordModeY, chordPanel.right-dp(7), chordModeY+dp(19));
        chordOscSyncBtn.set(chordPanel.left+dp(7), chordModeY, chordFmBtn.left-chordModeGap, chordModeY+dp(19));
        button(c, chordOscSyncBtn, "MODEL " + e.resonatorModelName());
        button(c, chordFmBtn, "VOICES " + e.resonatorVoices);
        chordRoute.setEmpty();
        String[] chordLabels = {"PITCH","STRUCTURE","BRIGHTNESS","DAMPING","POSITION","VCA"};
        RectF[] chordS = {chordOsc1Pitch,chordAttack,chordFilter,chordColor,chordRvb,chordLocalRvb};
        float[] chordV = {(e.resonatorPitchValue()+24f)/48f,e.resonatorStructure,e.resonatorBrightness,e.resonatorDamping,e.resonatorPosition,e.resonatorLevel};
        boolean[] chordBi = {true,false,false,false,false,false};
        rows(c, chordPanel, chordLabels, chordS, chordV, chordBi, dp(48));
        chordOsc2Pitch.setEmpty(); chordRelease.setEmpty(); chordReso.setEmpty(); chordDrive.setEmpty(); chordLocalDecay.setEmpty(); chordLocalSize.setEmpty();
    }

    private void drawVoiceRandom(Canvas c, int slot) {
        long now = SystemClock.uptimeMillis();
        // Shows CONF, highlighted, only while the slot's deadline is still in the future.
        boolean confirm = slot >= 0 && slot < voiceRandomConfirmUntil.length && now < voiceRandomConfirmUntil[slot];
        activeButton(c, voiceRandom[slot], confirm ? "CONF" : "RND", confirm);
    }

    // First tap arms a 3 s confirm window for the slot; a second tap within it randomizes the voice.
    private void confirmVoiceRandom(int slot) {
        // Out-of-range slots are ignored.
        if (slot < 0 || slot >= voiceRandomConfirmUntil.length) return;
        long now = SystemClock.uptimeMillis();
        if (now < voiceRandomConfirmUntil[slot]) {
            // Disarms after firing, so a third tap arms the slot again instead of randomizing
            // twice. For example, a tap at 10000 ms arms until 13000; a tap at 12000 randomizes; a
            // tap at 13500 arms again.
            voiceRandomConfirmUntil[slot] = 0L;
            e.randomizeVoicePatch(slot);
        } else {
            // Arming one slot disarms all the others, so only one RND button can be waiting for
            // confirmation at a time.
            for (int i=0;i<voiceRandomConfirmUntil.length;i++) voiceRandomConfirmUntil[i] = 0L;
            voiceRandomConfirmUntil[slot] = now + 3000L;
        }
    }

    /**
     * Splits the span from panel.top + yOffset to 4 dp above the panel bottom evenly across the
     * labels, treating that span as at least 15 dp. Each control starts 57 dp from the left to
     * leave room for its label and is at most 16 dp tall, clipped 2 dp above the panel bottom. For
     * example, a 153 dp panel with yOffset 47 gives 102 / 6 = 17 dp rows.
     */
    private void rows(Canvas c, RectF panel, String[] labels, RectF[] rects, float[] values, boolean[] bi, float yOffset) {
        float bottom = panel.bottom - dp(4);
        float top = panel.top + yOffset;
        float rowH = Math.max(dp(15), bottom - top) / Math.max(1, labels.length);
        for (int i=0;i<labels.length;i++) {
            float y = top + i*rowH;
            label(c, labels[i], panel.left+dp(7), y+dp(11));
            rects[i].set(panel.left+dp(57), y, panel.right-dp(7), Math.min(panel.bottom-dp(2), y+dp(16)));
            if (bi[i]) bipolar(c, rects[i], values[i]); else slider(c, rects[i], values[i]);
        }
    }

    /**
     * Works like rows without the 7 dp side insets, and sizes rows by totalRows rather than by the
     * label count. Columns with fewer labels therefore keep the same row height and leave their
     * trailing slots blank; for example, 3 labels with totalRows 4 leave the fourth slot empty.
     */
    private void rowsColumn(Canvas c, RectF panel, String[] labels, RectF[] rects, float[] values, boolean[] bi, float yOffset, int totalRows) {
        float bottom = panel.bottom - dp(4);
        float top = panel.top + yOffset;
        float rowH = Math.max(dp(15), bottom - top) / Math.max(1, totalRows);
        for (int i=0;i<labels.length;i++) {
            float y = top + i*rowH;
            label(c, labels[i], panel.left, y+dp(11));
            rects[i].set(panel.left+dp(57), y, panel.right, Math.min(panel.bottom-dp(2), y+dp(16)));
            if (bi[i]) bipolar(c, rects[i], values[i]); else slider(c, rects[i], values[i]);
        }
    }

    /*
     * Paints two control-surface screens of the groove box onto an Android Canvas: a six-channel mixer
     * with global-macro and FX panels, and a five-voice Turing matrix with four LFO cards and a footer
     * row. Both draw methods read live values from the engine e and write fresh bounds into the
     * long-lived RectF fields as they go, so each field always holds the position it had on the last
     * draw. Until the matching draw method has run once, those rectangles are empty. Controls with no
     * place in a given channel are cleared with setEmpty, so they have no area rather than keeping an
     * old position.
     */

    private void drawMixer(Canvas c) {
        float w = getWidth(), pad = dp(14f);
        float y0 = header(c, "POST PERFORMANCE MIXER");
        float bottom = contentBottom();
        float gap = dp(4f);
        // Splits the width into six equal columns with five gaps; at width 400 with pad 14 and gap
        // 4 (in the same units), each column is (400 - 28 - 20) / 6 ≈ 58.7.
        float cw = (w - pad * 2f - gap * 5f) / 6f;
        // Channel strips take 48% of the height between the header and the content bottom; the
        // macro, FX and START areas share the rest.
        float ch = (bottom - y0) * .48f;

        String[] labels = {"K+T", "HAT", "MAC A", "MAC B", "RES", "SAMPLES"};
        // The break engine may be absent, in which case the SAMPLES fader shows level 0.
        float breakLevel = e.breakEngine != null ? e.breakEngine.level : 0f;
        // These four arrays are parallel to labels; the first fxs entry is a placeholder because
        // channel 0 shows a kick mute in the FX slot.
        float[] levels = {e.kickTomBusLevel, e.hatLevel, e.bassLevel, e.synthLevel, e.chordLevel, breakLevel};
        float[] meters = {e.meterKickTom, e.meterHat, e.meterBass, e.meterSynth, e.meterChords, e.meterBreak};
        boolean[] mutes = {e.muteKickTom, e.muteHat, e.muteBass, e.muteSynth, e.muteChords, e.breakVoiceBusMuted};
        boolean[] fxs = {false, e.fxSendHat, e.fxSendBass, e.fxSendSynth, e.fxSendChords, e.fxSendBreak};

        for (int i = 0; i < INSTRUMENTS; i++) {
            float x = pad + i * (cw + gap);
            RectF card = new RectF(x, y0, x + cw, y0 + ch);
            panel(c, card);
            centerText(c, labels[i], card.left, card.right, card.top + dp(16f), 6f, white, true);

            boolean hasFilter = i >= 1 && i <= 5;
            // Channels with a filter reserve 24 more units under the fader (103 against 79) to fit
            // the filter control.
            float faderBottom = card.bottom - dp(hasFilter ? 103f : 79f);
            mixLevel[i].set(card.left + dp(7f), card.top + dp(27f), card.right - dp(7f), faderBottom);
            verticalMeter(c, mixLevel[i], levels[i], meters[i]);
            // Level shown as a rounded percent, e.g. 0.756 becomes "76".
            centerText(c, String.valueOf(Math.round(levels[i] * 100f)), card.left, card.right,
                    card.bottom - dp(hasFilter ? 90f : 65f), 5f, grey, false);

            if (hasFilter) {
                // Picks each channel's filter value in label order: 1 hat, 2 macro A, 3 macro B, 4
                // resonator, 5 break.
                float mix = i == 1 ? e.mixerFilterHat : i == 2 ? e.mixerFilterMacroA :
                        i == 3 ? e.mixerFilterMacroB : i == 4 ? e.mixerFilterResonator : e.mixerFilterBreak;
                mixFilter[i].set(card.left + dp(4f), card.bottom - dp(81f), card.right - dp(4f), card.bottom - dp(64f));
                bipolar(c, mixFilter[i], mix);
            } else {
                // Channel 0 has no filter; emptying its rectangle gives it no area.
                mixFilter[i].setEmpty();
            }

            // Channel 0 puts a kick-only mute where other channels have the FX send, and empties
            // its FX rectangle.
            if (i == 0) {
                mixFxSend[i].setEmpty();
                mixKickMute.set(card.left + dp(4f), card.bottom - dp(59f), card.right - dp(4f), card.bottom - dp(43f));
                activeButton(c, mixKickMute, "KICK M", e.muteKick);
            } else {
                mixFxSend[i].set(card.left + dp(4f), card.bottom - dp(59f), card.right - dp(4f), card.bottom - dp(43f));
                activeButton(c, mixFxSend[i], "FX", fxs[i]);
            }

            mixMute[i].set(card.left + dp(4f), card.bottom - dp(38f), card.right - dp(4f), card.bottom - dp(3f));
            activeButton(c, mixMute[i], "M", mutes[i]);
        }

        float macroY = y0 + ch + gap;
        RectF macro = new RectF(pad, macroY, w - pad, macroY + dp(58f));
        panel(c, macro);
        title(c, macro, "GLOBAL MACROS");
        label(c, "PITCH", macro.left + dp(7f), macro.top + dp(34f));
        pitchMacro.set(macro.left + dp(48f), macro.top + dp(23f), macro.centerX() - dp(7f), macro.top + dp(42f));
        // Maps a pitch of -12..+12 semitones onto 0..1: -12 gives 0, 0 gives 0.5, +7 gives 19/24 ≈
        // 0.79. Values outside that range are passed on unclamped.
        bipolar(c, pitchMacro, (e.globalPitchSemitones + 12f) / 24f);
        label(c, "CRUSH", macro.centerX() + dp(2f), macro.top + dp(34f));
        bitcrush.set(macro.centerX() + dp(45f), macro.top + dp(23f), macro.right - dp(85f), macro.top + dp(42f));
        slider(c, bitcrush, e.bitcrush);
        perfSync.set(macro.right - dp(78f), macro.top + dp(19f), macro.right - dp(7f), macro.top + dp(45f));
        activeButton(c, perfSync, "SYNC", e.syncSwitches);

        float fxY = macro.bottom + gap;
        RectF fx = new RectF(pad, fxY, w - pad, bottom - dp(39f));
        panel(c, fx);
        title(c, fx, "FX / TEMP PERFORMANCE");
        // Two equal blocks side by side, with three 7-unit margins (left, middle, right) taken
        // from the panel width.
        float blockW = (fx.width() - dp(21f)) / 2f;
        RectF left = new RectF(fx.left + dp(7f), fx.top + dp(24f), fx.left + dp(7f) + blockW, fx.bottom - dp(38f));
        RectF right = new RectF(left.right + dp(7f), left.top, fx.right - dp(7f), left.bottom);
        // All six rows use plain sliders because every bip flag is false; names, boxes and values
        // must stay aligned index by index.
        miniRows(c, left, new String[]{"DELAY", "TIME", "FDBK", "RVB", "DECAY", "DROP FX"},
                new RectF[]{delay, delayTime, delayFeedback, reverb, reverbDecay, dropFx},
                new float[]{e.delayWet, e.delayTime, e.delayFeedback,
                        e.reverbWet, e.reverbDecay, e.dropFx},
                new boolean[]{false, false, false, false, false, false});

        // Six rows share the right block, each at least 16 units tall; every button below is
        // min(19, rowH - 2) high, leaving at least a 2-unit gap.
        float rowH = Math.max(dp(16f), right.height() / 6f);
        hardReset.set(right.left, right.top, right.right, right.top + Math.min(dp(19f), rowH - dp(2f)));
        // One uptime read serves both the label and the lit state, so the two cannot disagree
        // within a frame.
        long nowAction = SystemClock.uptimeMillis();
        activeButton(c, hardReset, nowAction < resetConfirmUntil ? "CONFIRM" : "HARD RESET",
                nowAction < resetConfirmUntil);

        delaySync.set(right.left, right.top + rowH, right.right, right.top + rowH + Math.min(dp(19f), rowH - dp(2f)));
        activeButton(c, delaySync, e.delaySync ? "DELAY SYNC" : "DELAY FREE", e.delaySync);

        label(c, "MACKITY", right.left, right.top + rowH * 2f + dp(12f));
        mackity.set(right.left + dp(58f), right.top + rowH * 2f, right.right, right.top + rowH * 2f + Math.min(dp(19f), rowH - dp(2f)));
        slider(c, mackity, e.airMackity);

        label(c, "SIDECHAIN", right.left, right.top + rowH * 3f + dp(12f));
        // The rectangle named reverbSource holds the SIDECHAIN slider here.
        reverbSource.set(right.left + dp(58f), right.top + rowH * 3f, right.right, right.top + rowH * 3f + Math.min(dp(19f), rowH - dp(2f)));
        slider(c, reverbSource, e.sidechainAmount);

        // These half-width bounds only fix the row's outer edges, top and bottom; the next lines
        // split the same span into three.
        mixHatOn.set(right.left, right.top + rowH * 4f, right.centerX() - dp(3f), right.top + rowH * 4f + Math.min(dp(19f), rowH - dp(2f)));
        mixHat16.set(right.centerX() + dp(3f), right.top + rowH * 4f, right.right, right.top + rowH * 4f + Math.min(dp(19f), rowH - dp(2f)));
        float triLeft = mixHatOn.left, triRight = mixHat16.right;
        float triTop = Math.min(mixHatOn.top, mixHat16.top);
        float triBottom = Math.max(mixHatOn.bottom, mixHat16.bottom);
        float triGap = dp(3f);
        // Three equal buttons with two gaps; a 200-unit row gives (200 - 6) / 3 ≈ 64.7 each.
        float triWidth = (triRight - triLeft - triGap * 2f) / 3f;
        mixHatOn.set(triLeft, triTop, triLeft + triWidth, triBottom);
        mixHat16.set(mixHatOn.right + triGap, triTop, mixHatOn.right + triGap + triWidth, triBottom);
        // The ride button runs to the row's right edge, which takes up any rounding left over.
        mixRide909.set(mixHat16.right + triGap, triTop, triRight, triBottom);
        activeButton(c, mixHatOn, "HAT LEVARE", e.open909Enabled);
        activeButton(c, mixHat16, "HAT 16TH", e.closed909Enabled);
        activeButton(c, mixRide909, "RIDE", e.ride909Enabled);

        mixKtTur.set(right.left, right.top + rowH * 5f, right.centerX() - dp(3f), right.top + rowH * 5f + Math.min(dp(19f), rowH - dp(2f)));
        mixDecayMacro.set(right.centerX() + dp(3f), right.top + rowH * 5f, right.right, right.top + rowH * 5f + Math.min(dp(19f), rowH - dp(2f)));
        activeButton(c, mixKtTur, "K+T TUR", e.kickTuring);
        activeButton(c, mixDecayMacro, "DECAY", e.decayMacroOn);
        // Draws a thin bar along the bottom of the DECAY button, with the value clamped to 0..1;
        // at 0.5 on a 100-unit button, the bar covers 48 units from left + 2.
        if (e.decayMacroValue > 0f) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(white);
            float mx = mixDecayMacro.left + dp(2f) + (mixDecayMacro.width() - dp(4f)) * Math.max(0f, Math.min(1f, e.decayMacroValue));
            c.drawRect(mixDecayMacro.left + dp(2f), mixDecayMacro.bottom - dp(3f), mx, mixDecayMacro.bottom - dp(1.5f), p);
        }

        tmp.set(fx.left + dp(7f), fx.bottom - dp(30f), fx.right - dp(7f), fx.bottom - dp(5f));
        activeButton(c, tmp, e.tmpActive ? "TMP ●" : "TMP", e.tmpActive);

        start.set(pad, bottom - dp(34f), w - pad, bottom);
        wideButton(c, start, e.isTransportRunning() ? "STOP" : "START", e.isTransportRunning());
    }

    private void miniRows(Canvas c, RectF r, String[] names, RectF[] boxes, float[] vals, boolean[] bip) {
        // Rows share the rectangle's height evenly; the max guards the division when names is
        // empty. boxes, vals and bip must be at least as long as names. Each box is 16 units high
        // whatever the row height.
        float row = r.height() / Math.max(1, names.length);
        for (int i = 0; i < names.length; i++) {
            float y = r.top + i * row;
            label(c, names[i], r.left, y + dp(11f));
            boxes[i].set(r.left + dp(48f), y, r.right, y + dp(16f));
            if (bip[i]) bipolar(c, boxes[i], vals[i]);
            else slider(c, boxes[i], vals[i]);
        }
    }

    private void drawTuring(Canvas c) {
        // Inside this method p is the 14-unit padding and hides the Paint field of the same name.
        float w = getWidth(), p = dp(14f), y0 = header(c, "TURING MATRIX / 5 VOICES / 4 LFO");
        float bottom = contentBottom(), gap = dp(5f);
        float rootH = dp(29f);
        // LFO grid height after reserving 72 units per voice card, clamped to 96..176. With 800
        // units available: 800 - 29 - 30 - 360 = 381, clamped to 176.
        float patternH = Math.min(dp(176f), Math.max(dp(96f), bottom - y0 - rootH - gap * 6f - dp(72f) * 5f));
        // Voice cards share what remains; with the numbers above, (800 - 29 - 176 - 30) / 5 = 113
        // each. The six gaps are the five after the cards plus the one before the footer.
        float cardH = (bottom - y0 - rootH - patternH - gap * 6f) / 5f;
        String[] names = {"T1 KICK + TOM", "T2 HATS", "T3 MACRO A", "T4 MACRO B", "T5 RESONATOR"};

        for (int i = 0; i < 5; i++) {
            float y = y0 + i * (cardH + gap);
            RectF card = new RectF(p, y, w - p, y + cardH);
            panel(c, card);
            title(c, card, names[i]);
            // Cards under 78 units tall switch to tighter offsets and thinner sliders.
            boolean compact = cardH < dp(78f);
            float topY = card.top + (compact ? dp(3f) : dp(5f));
            float rightBottom = card.top + (compact ? dp(20f) : dp(27f));
            // The header buttons are placed at fixed offsets from the card's right edge, spanning
            // 270 units leftwards.
            shiftMinus[i].set(card.right - dp(270f), topY, card.right - dp(252f), rightBottom);
            shiftReset[i].set(card.right - dp(249f), topY, card.right - dp(207f), rightBottom);
            shiftPlus[i].set(card.right - dp(204f), topY, card.right - dp(186f), rightBottom);
            morphCv[i].set(card.right - dp(183f), topY, card.right - dp(132f), rightBottom);
            division[i].set(card.right - dp(126f), topY, card.right - dp(67f), rightBottom);
            freeze[i].set(card.right - dp(61f), topY, card.right - dp(6f), rightBottom);

            button(c, shiftMinus[i], "-");
            button(c, shiftReset[i], "SHIFT " + e.turingShift[i]);
            button(c, shiftPlus[i], "+");
            // The CV button is lit only when the voice's destination is non-negative.
            activeButton(c, morphCv[i], turingCvLabel(i, e.turingCvDestination[i]),
                    e.turingCvDestination[i] >= 0);
            button(c, division[i], divisionName(e.division[i]));
            activeButton(c, freeze[i], "FREEZE", e.frozen[i]);

            float row1 = card.top + (compact ? dp(21f) : dp(29f));
            float sliderH = dp(compact ? 10f : 15f);
            label(c, "DENS", card.left + dp(7f), row1 + (compact ? dp(8f) : dp(11f)));
            density[i].set(card.left + dp(58f), row1, card.right - dp(7f), row1 + sliderH);
            slider(c, density[i], e.density[i]);

            float row2 = card.top + (compact ? dp(34f) : dp(48f));
            label(c, "VAR", card.left + dp(7f), row2 + (compact ? dp(8f) : dp(11f)));
            variation[i].set(card.left + dp(58f), row2, card.right - dp(7f), row2 + sliderH);
            slider(c, variation[i], e.variation[i]);

            float rowY = card.bottom - (compact ? dp(2f) : dp(4f)) - dp(compact ? 11f : 16f);
            // Only the roomy layout keeps the bottom row clear of the VAR slider
            if (!compact) {
                rowY = Math.max(row2 + dp(14f), rowY);
            }
            float cellGap = dp(3f);
            // Five equal cells with four 3-unit gaps; the last cell (NEW) runs to the card's inner
            // right edge, which takes up any rounding.
            float cw = (card.width() - dp(14f) - cellGap * 4f) / 5f;
            float x = card.left + dp(7f);
            scale[i].set(x, rowY, x + cw, card.bottom - (compact ? dp(2f) : dp(4f)));
            accentTrack[i].set(x + cw + cellGap, rowY, x + 2f * cw + cellGap, card.bottom - (compact ? dp(2f) : dp(4f)));
            length[i].set(x + 2f * (cw + cellGap), rowY, x + 3f * cw + 2f * cellGap, card.bottom - (compact ? dp(2f) : dp(4f)));
            eraseStep[i].set(x + 3f * (cw + cellGap), rowY, x + 4f * cw + 3f * cellGap, card.bottom - (compact ? dp(2f) : dp(4f)));
            newPattern[i].set(x + 4f * (cw + cellGap), rowY, card.right - dp(7f), card.bottom - (compact ? dp(2f) : dp(4f)));

            button(c, scale[i], scaleNames[Math.max(0, Math.min(scaleNames.length - 1, e.scaleMode[i]))]);
            activeButton(c, accentTrack[i], "ACC", e.accentEnabled[i]);
            button(c, length[i], "STEP " + e.length[i]);
            button(c, eraseStep[i], "ERASE");
            button(c, newPattern[i], "NEW");
        }

        // The LFO area starts right after the five voice cards and their five gaps.
        float lfoY = y0 + 5f * cardH + 5f * gap;
        float lfoCardW = (w - p * 2f - gap) / 2f;
        float lfoCardH = (patternH - gap) / 2f;
        for (int i = 0; i < 4; i++) {
            // A two-by-two grid: card i goes to column i % 2 and row i / 2, so i = 3 sits
            // bottom-right.
            int col = i % 2, row = i / 2;
            float x = p + col * (lfoCardW + gap), y = lfoY + row * (lfoCardH + gap);
            drawLfo(c, new RectF(x, y, x + lfoCardW, y + lfoCardH), i);
        }

        float footerY = lfoY + patternH + gap;
        rootSelect.set(p, footerY, p + dp(48f), footerY + rootH);
        tuneAll.set(rootSelect.right + dp(5f), footerY, rootSelect.right + dp(49f), footerY + rootH);
        genBtn.set(tuneAll.right + dp(5f), footerY, tuneAll.right + dp(47f), footerY + rootH);
        genRate.set(genBtn.right + dp(5f), footerY, genBtn.right + dp(49f), footerY + rootH);
        // REC is pinned to the right edge before the amount slider is placed, because the slider's
        // right bound depends on recBtn.left.
        recBtn.set(w - dp(85f), footerY, w - p, footerY + rootH);
        genAmt.set(genRate.right + dp(5f), footerY, recBtn.left - dp(6f), footerY + rootH);
        int rateIdx = Math.max(0, Math.min(6, e.getGenRateIndex()));
        // In drone mode the same clamped index selects a seconds label instead of a note-length
        // label; index 2 shows "4s" or "1/4".
        String rateLabel = e.droneMode ? genFreeRateNames[rateIdx] : rateNames[rateIdx];
        button(c, rootSelect, "ROOT " + rootNames[Math.floorMod(e.rootNote, 12)]);
        activeButton(c, tuneAll, "TUNE", e.isTuneMode());
        activeButton(c, genBtn, "GEN", e.genOn);
        button(c, genRate, rateLabel);
        slider(c, genAmt, e.genAmount);
        // The recording state is read twice, so the label and the lit state could differ if it
        // changes between the two calls.
        activeButton(c, recBtn, MasterRecorder.isRecording() ? "REC ●" : "REC", MasterRecorder.isRecording());
    }

    /*
     * Draws the panel for one of four modulation slots and reads and writes that slot's settings on
     * the shared engine object by slot index 0–3. drawLfo reads the slot through the getLfo* getters
     * and turns the values into label text. It stores each control's drawn bounds in the per-slot
     * RectF arrays and draws the controls into them. The setLfo* methods write values back into the
     * matching engine fields. In every getter and setter, indices 0, 1 and 2 pick their own fields and
     * any other index falls through to the fourth slot's fields.
     */

    /**
     * n must be 0–3, because it indexes the four-entry rectangle arrays. The layout is measured
     * from r's right edge for the header row and from its left edge for the control row.
     */
    private void drawLfo(Canvas canvas, RectF r, int n) {
        panel(canvas, r);

        // A non-negative envelope source switches the whole slot to envelope mode, which changes
        // the title here and the sync label below.
        int env = getLfoEnvSource(n);
        title(canvas, r, (env >= 0 ? "ENV " : "LFO ") + (n + 1));

        boolean on = getLfoOn(n);
        boolean sync = getLfoSync(n);
        int wave = getLfoWave(n);
        int rate = getLfoRate(n);
        int target = getLfoTarget(n);
        int destination = getLfoDestination(n);
        float amount = getLfoAmount(n);

        lfoEnv[n].set(r.right - dp(132), r.top + dp(3), r.right - dp(78), r.top + dp(19));
        // For example, env -1 gives "ENV OFF", env 5 gives "K 4/4", and env 2 gives "ENV T3".
        String envLabel = env < 0 ? "ENV OFF" : (env == 5 ? "K 4/4" : "ENV T" + (env + 1));
        activeButton(canvas, lfoEnv[n], envLabel, env >= 0);

        lfoSync[n].set(r.right - dp(74), r.top + dp(3), r.right - dp(33), r.top + dp(19));
        // The sync flag keeps one meaning, but its wording depends on the mode: BEAT/TIME in
        // envelope mode, SYNC/FREE otherwise.
        activeButton(canvas, lfoSync[n], env >= 0 ? (sync ? "BEAT" : "TIME") : (sync ? "SYNC" : "FREE"), sync);

        lfoOn[n].set(r.right - dp(30), r.top + dp(3), r.right - dp(4), r.top + dp(19));
        activeButton(canvas, lfoOn[n], "ON", on);

        float gap = dp(1);
        // 11 dp is the 4 dp left margin, the 4 dp right margin and three 1 dp gaps. The last cell
        // ends at r.right - dp(4) rather than at a computed width, which absorbs any rounding.
        float w = (r.width() - dp(11)) / 4f;
        float y = r.top + dp(24);
        lfoWave[n].set(r.left + dp(4), y, r.left + dp(4) + w, y + dp(19));
        lfoRate[n].set(lfoWave[n].right + gap, y, lfoWave[n].right + gap + w, y + dp(19));
        lfoTarget[n].set(lfoRate[n].right + gap, y, lfoRate[n].right + gap + w, y + dp(19));
        lfoDestination[n].set(lfoTarget[n].right + gap, y, r.right - dp(4), y + dp(19));

        // The rate is clamped to 0–6 before indexing, whichever table the sync flag selects.
        String rateName = sync ? rateNames[Math.max(0, Math.min(rateNames.length - 1, rate))] : freeRateNames[Math.max(0, Math.min(freeRateNames.length - 1, rate))];
        button(canvas, lfoWave[n], waveNames[Math.max(0, Math.min(waveNames.length - 1, wave))]);
        button(canvas, lfoRate[n], rateName);
        button(canvas, lfoTarget[n], lfoTargets[Math.max(0, Math.min(lfoTargets.length - 1, target))]);
        button(canvas, lfoDestination[n], lfoDestinationName(target, destination));

        label(canvas, "AMT", r.left + dp(4), r.bottom - dp(14));
        lfoAmount[n].set(r.left + dp(29), r.bottom - dp(26), r.right - dp(4), r.bottom - dp(9));
        // The amount is stored as -1..1 and mapped onto 0..1 for the bipolar control: -1 gives 0,
        // 0 gives 0.5, 1 gives 1.
        bipolar(canvas, lfoAmount[n], clamp((amount + 1f) * 0.5f));
    }

    /**
     * A negative destination always gives "CV OFF". Target 0 has labels only for destinations 1,
     * 2, 3 and 5. Targets 1, 2 and 3 use a five-entry table for 1–5. Any other target, including
     * negatives, uses the last table. The empty string at index 0 is never returned, because of
     * the 1–5 range check.
     */
    private String turingCvLabel(int target, int destination) {
        if (destination < 0) return "CV OFF";
        if (target == 0) {
            if (destination == 1) return "CV>D";
            if (destination == 2) return "CV>BF";
            if (destination == 3) return "CV>DRV";
            if (destination == 5) return "CV>V";
            return "CV OFF";
        }
        if (target == 1) {
            String[] hatLabels = new String[]{"", "CV>D", "CV>F", "CV>DRV", "CV>M", "CV>V"};
            return destination >= 1 && destination <= 5 ? hatLabels[destination] : "CV OFF";
        }
        if (target == 2 || target == 3) {
            String[] macroLabels = new String[]{"", "CV>D", "CV>T", "CV>H", "CV>M", "CV>V"};
            return destination >= 1 && destination <= 5 ? macroLabels[destination] : "CV OFF";
        }
        String[] resonatorLabels = new String[]{"", "CV>DMP", "CV>BRI", "CV>STR", "CV>POS", "CV>V"};
        return destination >= 1 && destination <= 5 ? resonatorLabels[destination] : "CV OFF";
    }

    /**
     * Same index pattern in every getter: 0, 1 and 2 select their fields, and anything else reads
     * the fourth slot.
     */
    private boolean getLfoOn(int n) {
        if (n == 0) return e.lfoOn;
        if (n == 1) return e.lfo2On;
        if (n == 2) return e.lfo3On;
        return e.lfo4On;
    }

    private int getLfoWave(int n) {
        if (n == 0) return e.lfoWave;
        if (n == 1) return e.lfo2Wave;
        if (n == 2) return e.lfo3Wave;
        return e.lfo4Wave;
    }

    private int getLfoRate(int n) {
        if (n == 0) return e.lfoRate;
        if (n == 1) return e.lfo2Rate;
        if (n == 2) return e.lfo3Rate;
        return e.lfo4Rate;
    }

    private boolean getLfoSync(int n) {
        if (n == 0) return e.lfoSync;
        if (n == 1) return e.lfo2Sync;
        if (n == 2) return e.lfo3Sync;
        return e.lfo4Sync;
    }

    private int getLfoTarget(int n) {
        if (n == 0) return e.lfoTarget;
        if (n == 1) return e.lfo2Target;
        if (n == 2) return e.lfo3Target;
        return e.lfo4Target;
    }

    private int getLfoDestination(int n) {
        if (n == 0) return e.lfoDestination;
        if (n == 1) return e.lfo2Destination;
        if (n == 2) return e.lfo3Destination;
        return e.lfo4Destination;
    }

    private float getLfoAmount(int n) {
        if (n == 0) return e.lfoAmount;
        if (n == 1) return e.lfo2Amount;
        if (n == 2) return e.lfo3Amount;
        return e.lfo4Amount;
    }

    private int getLfoEnvSource(int n) {
        if (n == 0) return e.lfoEnvSource;
        if (n == 1) return e.lfo2EnvSource;
        if (n == 2) return e.lfo3EnvSource;
        return e.lfo4EnvSource;
    }

    /**
     * The setters store values without range checks; only setLfoAmount clamps.
     */
    private void setLfoEnvSource(int n, int value) {
        if (n == 0) { e.lfoEnvSource = value; return; }
        if (n == 1) { e.lfo2EnvSource = value; return; }
        if (n == 2) { e.lfo3EnvSource = value; return; }
        e.lfo4EnvSource = value;
    }

    private void setLfoOn(int n, boolean value) {
        if (n == 0) { e.lfoOn = value; return; }
        if (n == 1) { e.lfo2On = value; return; }
        if (n == 2) { e.lfo3On = value; return; }
        e.lfo4On = value;
    }

    private void setLfoWave(int n, int value) {
        if (n == 0) { e.lfoWave = value; return; }
        if (n == 1) { e.lfo2Wave = value; return; }
        if (n == 2) { e.lfo3Wave = value; return; }
        e.lfo4Wave = value;
    }

    private void setLfoRate(int n, int value) {
        if (n == 0) { e.lfoRate = value; return; }
        if (n == 1) { e.lfo2Rate = value; return; }
        if (n == 2) { e.lfo3Rate = value; return; }
        e.lfo4Rate = value;
    }

    private void setLfoSync(int n, boolean value) {
        if (n == 0) { e.lfoSync = value; return; }
        if (n == 1) { e.lfo2Sync = value; return; }
        if (n == 2) { e.lfo3Sync = value; return; }
        e.lfo4Sync = value;
    }

    private void setLfoTarget(int n, int value) {
        if (n == 0) { e.lfoTarget = value; return; }
        if (n == 1) { e.lfo2Target = value; return; }
        if (n == 2) { e.lfo3Target = value; return; }
        e.lfo4Target = value;
    }

    /**
     * Destinations 7–11 have fixed names whatever the target. Any other value is clamped to 0–6,
     * so 12 or more reads as "PAN" and negatives read as "PITCH". Target 4 and above, and negative
     * targets, use the last table, where "-" marks destinations with no name.
     */
    private String lfoDestinationName(int target, int destination) {
        if (destination == 7) return "MIX CUT";
        if (destination == 8) return "CH PITCH";
        if (destination == 9) return "OH PITCH";
        if (destination == 10) return "CR PITCH";
        if (destination == 11) return "RD PITCH";

        // The bounds here keep names[d] inside the seven-entry arrays.
        int d = Math.max(0, Math.min(6, destination));
        String[] names;
        if (target == 0) {
            names = new String[]{"PITCH", "DECAY", "FILTER", "DRIVE", "MORPH", "VCA", "PAN"};
        } else if (target == 1 || target == 2) {
            names = new String[]{"PITCH", "DECAY", "TIMBRE", "HARM", "MORPH", "VCA", "PAN"};
        } else if (target == 3) {
            names = new String[]{"PITCH", "DAMP", "BRIGHT", "STRUCT", "POSITION", "VCA", "PAN"};
        } else {
            names = new String[]{"PITCH", "DECAY", "-", "-", "-", "VCA", "PAN"};
        }
        return names[d];
    }

    /**
     * Scans forward from current + 1, wrapping modulo 12, and tries current itself last, at i =
     * 12. For example, current 11 tries 0 first. Java's % keeps the sign, so a negative current
     * below -1 yields negative candidates at first. If lfoDestinationAllowed rejects all twelve,
     * it falls back to 5.
     */
    private int nextLfoDestination(int target, int current) {
        for (int i = 1; i <= 12; i++) {
            int candidate = (current + i) % 12;
            if (lfoDestinationAllowed(target, candidate)) {
                return candidate;
            }
        }
        return 5;
    }

    private void setLfoDestination(int n, int value) {
        if (n == 0) { e.lfoDestination = value; return; }
        if (n == 1) { e.lfo2Destination = value; return; }
        if (n == 2) { e.lfo3Destination = value; return; }
        e.lfo4Destination = value;
    }

    private void setLfoAmount(int n, float value) {
        // The amount is clamped to -1..1 before storage, which is the range drawLfo's 0..1 mapping
        // expects.
        float v = Math.max(-1f, Math.min(1f, value));
        if (n == 0) { e.lfoAmount = v; return; }
        if (n == 1) { e.lfo2Amount = v; return; }
        if (n == 2) { e.lfo3Amount = v; return; }
        e.lfo4Amount = v;
    }

    /*
     * Draws a MIDI and options panel onto a Canvas and turns taps on it back into engine, MIDI, Link
     * and remote settings. drawMidi works out every control's rectangle from the current view size and
     * stores it in a field, then draws it from live engine state. midiTouch hit-tests those same
     * rectangles, so a tap only maps to the layout of the last draw. Most toggles write straight into
     * fields of the engine's MIDI object. Curve and value-display flags go to SharedPreferences, while
     * Link and master-routing changes are saved through StateStore.
     */

    /**
     * GrooveView v3 - MIDI / options overlay: toggles, test buttons, device and audio output selection,
     * sync source, Link, master routing and latency.
     */

    private void drawMidi(Canvas c){
        // Without a MIDI object nothing is drawn and the hit rectangles keep their last positions.
        if (e.midi==null) return;
        float w=getWidth(), h=getHeight(); RectF p=new RectF(dp(18), dp(78), w-dp(18), h-safeBottom()-dp(55));
        panel(c,p); text(c,"MIDI / OPTIONS",p.left+dp(14),p.top+dp(24),12,white,true);
        text(c,e.midi.status,p.left+dp(14),p.top+dp(43),6,grey,false);
        remoteToggle.set(p.right-dp(132), p.top+dp(6), p.right-dp(12), p.top+dp(31));
        // The remote label has three states: off, enabled but not yet connected, and connected.
        String remoteLabel = remote.isEnabled() ? (remote.getStatus().startsWith("CONNECTED") ? "REMOTE OK" : "REMOTE ...") : "REMOTE CTRL";
        activeButton(c, remoteToggle, remoteLabel, remote.isEnabled());
        // y is a layout cursor; each two-button row moves it down by cellH plus gap.
        float y=p.top+dp(55), gap=dp(5), cellH=dp(27);

        // Two-column rows split at the panel centre with half the gap on each side, so a 5dp gap
        // leaves 5dp between the buttons.
        midiMasterIn.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiMasterOut.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiMasterIn,"MIDI IN",e.midi.midiInEnabled); activeButton(c,midiMasterOut,"MIDI OUT",e.midi.midiOutEnabled); y+=cellH+gap;

        midiClockIn.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiClockOut.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiClockIn,"CLOCK IN",e.midi.clockIn); activeButton(c,midiClockOut,"CLOCK OUT",e.midi.clockOut); y+=cellH+gap;

        midiNotes.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiCc.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiNotes,"NOTES",e.midi.notesOut); activeButton(c,midiCc,"CC",e.midi.ccOut); y+=cellH+gap;

        midiTestNote.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiTestCc.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        button(c,midiTestNote,"TEST NOTE"); button(c,midiTestCc,"TEST CC"); y+=cellH+gap;

        midiChannel.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiCcBase.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        button(c,midiChannel,"CHANNEL "+e.midi.channel); button(c,midiCcBase,"CC BASE "+e.midi.ccBase); y+=cellH+gap;

        float fullX = p.left+dp(12), fullW = p.right-dp(12) - fullX;
        float smallGap = dp(4);
        midiDevice.set(fullX, y, fullX + fullW*0.5f, y+cellH);
        // The device button takes half the width, SAVE a quarter minus the gap, and LOAD the rest.
        // With fullW 300 and a 4 gap, the device spans 0 to 150, SAVE 154 to 225 and LOAD 229 to
        // 300.
        projectSave.set(midiDevice.right + smallGap, y, midiDevice.right + smallGap + (fullW*0.25f - smallGap), y+cellH);
        projectLoad.set(projectSave.right + smallGap, y, p.right-dp(12), y+cellH);
        button(c,midiDevice,"MIDI: "+e.midi.getDeviceLabel());
        button(c,projectSave,"SAVE");
        button(c,projectLoad,"LOAD");
        y+=cellH+gap;

        // Audio output: system output selector next to the USB direct stereo toggle
        float audioX=p.left+dp(12), audioW=p.right-dp(12)-audioX, audioGap=dp(4);
        audioOut.set(audioX, y, audioX+(audioW-audioGap)*0.5f, y+cellH);
        usbDirectStereo.set(audioOut.right + audioGap, y, audioX+audioW, y+cellH);
        boolean usbDirectOn = e.isUsbDirectStereo();
        // The SYS button lights only while USB direct is off, so the pair shows which output is in
        // use.
        activeButton(c,audioOut,"SYS "+e.getSystemAudioOutputLabel(),!usbDirectOn);
        activeButton(c,usbDirectStereo,"USB DIRECT 1/2",usbDirectOn);
        y+=cellH+dp(2);
        text(c,"USB DIRECT: "+e.getUsbDirectStatus(),p.left+dp(14),y+dp(8),5.5f,grey,false);
        y+=dp(12)+gap;

        syncSource.set(p.left+dp(12), y, p.right-dp(12), y+cellH);
        button(c,syncSource,"SYNC SOURCE: "+e.getSyncSourceName()); y+=cellH+gap;

        // A plus sign is added only for positive offsets; zero and negative values print as they
        // are.
        label(c,"CLOCK OFFSET "+(e.midi.clockOffsetMs>0?"+":"")+e.midi.clockOffsetMs+" ms",p.left+dp(14),y+dp(11));
        // The slider position maps an offset of -100 to +100 ms onto 0 to 1, so -25 ms draws at
        // 0.375.
        midiClockOffset.set(p.left+dp(126), y, p.right-dp(12), y+dp(16)); bipolar(c,midiClockOffset,(e.midi.clockOffsetMs+100f)/200f); y+=dp(20);
        midiCurve.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); midiValueDisplay.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        activeButton(c,midiCurve,softEnd?"CURVE: SOFT END":"CURVE: NORMAL",softEnd); activeButton(c,midiValueDisplay,valueDisplay?"VALUES: ON":"VALUES: OFF",valueDisplay); y+=cellH+gap;
        linkEnable.set(p.left+dp(12), y, p.centerX()-gap/2f, y+cellH); linkStartStop.set(p.centerX()+gap/2f, y, p.right-dp(12), y+cellH);
        // The bridge is refreshed before its enabled, status and peer values are read for this
        // frame.
        if (e.linkBridge!=null) e.linkBridge.refresh();
        boolean linkActive = e.linkBridge!=null && e.linkBridge.enabled;
        boolean startStopActive = e.linkBridge!=null && e.linkBridge.startStopSync;
        activeButton(c,linkEnable,"LINK",linkActive);
        activeButton(c,linkStartStop,"START/STOP",startStopActive); y+=cellH+dp(3);
        String linkTxt = e.linkBridge==null ? "LINK: SDK REQUIRED" : "LINK: "+e.linkBridge.status+" / PEERS "+e.linkBridge.peers;
        text(c,linkTxt,p.left+dp(14),y+dp(9),5.8f,grey,false);
        String txInfo = "TX N "+e.midi.txNoteCount+" / CC "+e.midi.txCcCount+"  "+e.midi.lastTx;
        text(c,txInfo,p.left+dp(14),y+dp(21),5.5f,grey,false);
        y+=dp(34);

        String[] rows={"KICK+TOM","HAT","MAC A","MAC B","RES","SAMPLES"};
        float availableH = (p.bottom-dp(43)) - y;
        // Six routing rows share the height between y and 43dp above the panel bottom, clamped to
        // 17 to 23dp each. For example, 120dp of space gives 20dp rows.
        float rowH = Math.max(dp(17), Math.min(dp(23), availableH/6f));
        float mw=dp(48), gap2=dp(5);
        for(int i=0;i<6;i++){
            float yy=y+i*rowH;
            label(c,rows[i],p.left+dp(14),yy+dp(12));
            // The buttons are right-aligned, with CH2 outermost and CH1 to its left; their height
            // stays 18dp whatever rowH is.
            masterCh2[i].set(p.right-dp(12)-mw, yy, p.right-dp(12), yy+dp(18));
            masterCh1[i].set(masterCh2[i].left-gap2-mw, yy, masterCh2[i].left-gap2, yy+dp(18));
            // A route of 3 lights both buttons, and 0 lights neither.
            int route = e.getMasterRoute(i);
            // bit 0 = CH1, bit 1 = CH2
            activeButton(c,masterCh1[i],"CH1",(route & 1)!=0);
            activeButton(c,masterCh2[i],"CH2",(route & 2)!=0);
        }

        // LATENCY and CLOSE always sit at the panel bottom, whatever the rows above take.
        midiLatency.set(p.left+dp(12), p.bottom-dp(36), p.centerX()-dp(3), p.bottom-dp(8));
        midiClose.set(p.centerX()+dp(3), p.bottom-dp(36), p.right-dp(12), p.bottom-dp(8));
        button(c,midiLatency,"LAT "+e.getLatencyLabel()); button(c,midiClose,"RESCAN / CLOSE");
    }
    private void midiTouch(float x,float y){
        // The remote toggle is checked before the MIDI null test, so it still works when no MIDI
        // object exists, and it returns at once.
        if(remoteToggle.contains(x,y)){boolean on=!remote.isEnabled();remote.setEnabled(on);e.setRemoteControllerMode(on);return;}
        // With no MIDI object any other tap just closes the overlay.
        TtgMidi m=e.midi; if(m==null){midiOpen=false;return;}
        // Only the first matching rectangle acts. Turning clock in on also enables MIDI in, turns
        // clock out off and sets syncSource to 2. Turning clock out on enables MIDI out and turns
        // clock in off, so a tap never leaves both clock directions on. Channel steps 1 to 16 and
        // wraps to 1, and CC base steps 0 to 127 and wraps to 0.
        if(midiMasterIn.contains(x,y))m.midiInEnabled=!m.midiInEnabled; else if(midiMasterOut.contains(x,y))m.midiOutEnabled=!m.midiOutEnabled;
        else if(midiClockIn.contains(x,y)) { m.clockIn=!m.clockIn; if(m.clockIn){m.midiInEnabled=true;m.clockOut=false; e.syncSource=2;} }
        else if(midiClockOut.contains(x,y)) { m.clockOut=!m.clockOut; if(m.clockOut){m.midiOutEnabled=true;m.clockIn=false;} }
        else if(midiNotes.contains(x,y))m.notesOut=!m.notesOut; else if(midiCc.contains(x,y))m.ccOut=!m.ccOut;
        else if(midiTestNote.contains(x,y))m.testNote(); else if(midiTestCc.contains(x,y))m.testCc();
        else if(midiChannel.contains(x,y))m.channel=m.channel<16?m.channel+1:1; else if(midiCcBase.contains(x,y))m.ccBase=m.ccBase<127?m.ccBase+1:0;
        else if(midiDevice.contains(x,y))m.nextDevice(); else if(projectSave.contains(x,y)){ if(getContext() instanceof MainActivity) ((MainActivity)getContext()).saveCurrentProject(); }
        else if(projectLoad.contains(x,y)){ if(getContext() instanceof MainActivity) ((MainActivity)getContext()).loadProjectFromBrowser(); }
        else if(audioOut.contains(x,y)) e.nextSystemAudioOutput();
        else if(usbDirectStereo.contains(x,y)) e.selectUsbDirectStereo();
        else if(syncSource.contains(x,y)) e.nextSyncSource();
        else if(midiCurve.contains(x,y)){softEnd=!softEnd;getContext().getSharedPreferences("ttg_state_v2",Context.MODE_PRIVATE).edit().putBoolean("softEnd",softEnd).apply();}
        else if(midiValueDisplay.contains(x,y)){valueDisplay=!valueDisplay;getContext().getSharedPreferences("ttg_state_v2",Context.MODE_PRIVATE).edit().putBoolean("valueDisplay",valueDisplay).apply();}
        else if(linkEnable.contains(x,y)){ if(e.linkBridge!=null){ boolean next=!e.linkBridge.enabled; e.linkBridge.setEnabled(next); if(next){e.syncSource=1;if(e.midi!=null)e.midi.clockIn=false;} else if(e.syncSource==1) e.syncSource=0; StateStore.save(getContext(),e);} }
        else if(linkStartStop.contains(x,y)){ if(e.linkBridge!=null){ e.linkBridge.setStartStopSync(!e.linkBridge.startStopSync); StateStore.save(getContext(),e);} }
        else {
            // Taps that match nothing above fall through to the routing buttons, which toggle
            // channel 0 or 1 for that row, save state and return so the bottom buttons are not
            // tested.
            for(int i=0;i<6;i++){ if(masterCh1[i].contains(x,y)){e.toggleMasterRoute(i,0); StateStore.save(getContext(),e); return;} if(masterCh2[i].contains(x,y)){e.toggleMasterRoute(i,1); StateStore.save(getContext(),e); return;} }
            // Latency profiles cycle 0, 1, 2, then back to 0. Close rescans devices and hides the
            // overlay.
            if(midiLatency.contains(x,y))e.setLatencyProfile((e.latencyProfile+1)%3); else if(midiClose.contains(x,y)){m.rescan();midiOpen=false;}
        }
    }

    /*
     * Draws the on-screen overlay for a grid of sound controls: for each touching pointer it draws a
     * thin red guide line over the control under it, and for the active control it draws a centred
     * badge with that control's label and formatted value. Each control is a RectF used only as an
     * identity key, so labels, value text and remembered values are all looked up by object reference.
     * Three pointer-keyed arrays (pointerTargets, pointerGuideX, pointerGuideY) and the
     * displayedValues map are read together in drawValueDisplay. The pair activeControl and
     * activeControlValue feeds controlName and controlValue.
     */

    /**
     * Resolves a label by a chain of identity checks where the first match wins. Any RectF not
     * listed, including null, returns "PARAMETER".
     */
    private String controlName(RectF c) {
        if (c == shuffle) return "SHUFFLE";
        if (c == midiClockOffset) return "MIDI CLOCK OFFSET";
        if (c == ktDrive) return "KICK+TOM DRIVE";
        if (c == ktBf) return "KICK+TOM BF";
        if (c == kickDecay) return "KICK DECAY";
        if (c == tomDecay) return "TOM DECAY";
        if (c == kickPitch) return "KICK PITCH";
        if (c == kickPitchEnv) return "KICK PITCH ENV";
        if (c == tomVol) return "TOM LEVEL";
        if (c == tomPitch) return "TOM PITCH";
        if (c == hatDecay) return "HAT DECAY";
        if (c == hatDrive) return "HAT DRIVE";
        if (c == hatFilter) return "OS LEVEL";
        if (c == hatMorph) return "HAT MORPH";
        if (c == hatDelay) return "HAT DELAY";
        if (c == hatDelayTime) return "HAT DELAY TIME";
        if (c == bassPitch) return "MACRO A PITCH";
        if (c == bassDecay) return "MACRO A HARMONICS";
        if (c == bassColor) return "MACRO A TIMBRE";
        if (c == bassDrive) return "MACRO A MORPH";
        if (c == bassFilter) return "MACRO A DECAY";
        if (c == bassReso) return "MACRO A VCA";
        if (c == bassEnv) return "MACRO A ENV";
        if (c == bassNoise) return "MACRO A NOISE";
        if (c == synthPitch) return "MACRO B PITCH";
        if (c == synthOsc2Pitch) return "MACRO B HARMONICS";
        if (c == synthDecay) return "MACRO B TIMBRE";
        if (c == synthColor) return "MACRO B MORPH";
        if (c == synthDrive) return "MACRO B DECAY";
        if (c == synthFilter) return "MACRO B VCA";
        if (c == chordOsc1Pitch) return "RESONATOR PITCH";
        if (c == chordAttack) return "RESONATOR STRUCTURE";
        if (c == chordFilter) return "RESONATOR BRIGHTNESS";
        if (c == chordColor) return "RESONATOR DAMPING";
        if (c == chordRvb) return "RESONATOR POSITION";
        if (c == chordLocalRvb) return "RESONATOR VCA";
        if (c == chordLocalSize) return "RESONATOR";
        if (c == pitchMacro) return "GLOBAL PITCH";
        if (c == bitcrush) return "BITCRUSH";
        if (c == mackity) return "MACKITY";
        if (c == delay) return "DELAY";
        if (c == delayTime) return "DELAY TIME";
        if (c == delayFeedback) return "DELAY FEEDBACK";
        if (c == reverb) return "REVERB";
        if (c == reverbDecay) return "REVERB DECAY";
        if (c == reverbSource) return "SIDECHAIN";
        if (c == dropFx) return "DROP FX";
        // Builds the label array on each call and picks the entry at the matching index. For
        // example, mixLevel[4] gives "RESONATOR LEVEL".
        for (int i = 0; i < INSTRUMENTS; i++) if (c == mixLevel[i]) return new String[]{"KICK+TOM LEVEL", "HAT LEVEL", "MACRO A LEVEL", "MACRO B LEVEL", "RESONATOR LEVEL", "SAMPLES LEVEL"}[i];
        if (c == mixFilter[1]) return "HAT FILTER";
        if (c == mixFilter[2]) return "MACRO A FILTER";
        if (c == mixFilter[3]) return "MACRO B FILTER";
        if (c == mixFilter[4]) return "RESONATOR FILTER";
        if (c == mixFilter[5]) return "SAMPLES FILTER";
        for (int i = 0; i < 5; i++) {
            if (c == density[i]) return "DENSITY " + (i + 1);
            if (c == variation[i]) return "VARIATION " + (i + 1);
        }
        for (int i = 0; i < 4; i++) if (c == lfoAmount[i]) return "LFO " + (i + 1) + " AMOUNT";
        if (c == genAmt) return "GEN AMOUNT";
        if (c == brDensity) return "SLICE DENSITY";
        if (c == brVariation) return "SLICE VARIATION";
        if (c == brAmount) return "SLICE MACRO AMOUNT";
        if (c == brSliceLevel) return "SLICE VOLUME";
        if (c == brDrive) return "SAMPLES WARM";
        if (c == brCutoff) return "SAMPLES SAMPLE RED";
        if (c == brReso) return "SAMPLES FREQ SHIFT";
        if (c == brBipolar) return "SAMPLES BITCRUSH";
        if (c == brLevel) return "SAMPLES LEVEL";
        for (int i = 0; i < 4; i++) {
            if (c == brOneShotLevel[i]) return new String[]{"CLOSED HAT VOL", "OPEN HAT VOL", "CRASH VOL", "RIDE VOL"}[i];
            if (c == brOneShotPitch[i]) return new String[]{"CLOSED HAT PITCH", "OPEN HAT PITCH", "CRASH PITCH", "RIDE PITCH"}[i];
        }
        if (c == brSamplePitch) return "SAMPLE PITCH";
        if (c == brSampleLevel) return "SAMPLE VOLUME";
        // The same rect is labelled by which edge is being dragged, so waveformDragEdge must be
        // set before the badge is drawn.
        if (c == brWaveform) return waveformDragEdge == 2 ? "SAMPLE OUT" : "SAMPLE IN";
        if (c == brCloudPosition) return "GRAIN FX POSITION";
        if (c == brCloudDensity) return "GRAIN FX DENSITY";
        if (c == brCloudSize) return "GRAIN FX SIZE";
        if (c == brCloudTexture) return "GRAIN FX TEXTURE";
        if (c == brCloudPitch) return "GRAIN FX PITCH";
        if (c == brCloudWet) return "GRAIN FX WET";
        if (c == brCloudSpread) return "GRAIN FX STEREO";
        if (c == brCloudFeedback) return "GRAIN FX FEEDBACK";
        if (c == brCloudReverb) return "GRAIN FX REVERB";
        return "PARAMETER";
    }

    /**
     * Turns activeControlValue into display text for control c, and c only picks the formula. The
     * free-pitch checks must come before the generic semitone branch: otherwise a free bassPitch,
     * synthPitch or chordOsc1Pitch would show rounded whole semitones instead of the engine's
     * two-decimal value.
     */
    private String controlValue(RectF c) {
        // Maps 0..1 to -100..+100 ms. For example, 0.5 gives "0 ms" and 0.25 gives "-50 ms".
        if (c == midiClockOffset) return Math.round(activeControlValue * 200f - 100f) + " ms";
        if (c == bassPitch && e.macroPitchFree) return String.format(Locale.US, "%+.2f st", e.macroPitchValue());
        if (c == synthPitch && e.macroBPitchFree) return String.format(Locale.US, "%+.2f st", e.macroBPitchValue());
        if (c == chordOsc1Pitch && e.resonatorPitchFree) return String.format(Locale.US, "%+.2f st", e.resonatorPitchValue());
        // Maps 0..1 to -24..+24 semitones. 0.75 gives "+12 st" and 0.25 gives "-12 st", with the
        // minus sign coming from the number itself. Because the test is > 0, the centre value
        // shows "0 st" with no sign.
        if (c == kickPitch || c == tomPitch || c == bassPitch || c == synthPitch || c == synthOsc2Pitch || c == chordOsc1Pitch) {
            return (Math.round(activeControlValue * 48f - 24f) > 0 ? "+" : "") + Math.round(activeControlValue * 48f - 24f) + " st";
        }
        // Half the semitone range: 0.25 × 24 - 12 = -6, so "-6 st".
        if (c == pitchMacro) return (Math.round(activeControlValue * 24f - 12f) > 0 ? "+" : "") + Math.round(activeControlValue * 24f - 12f) + " st";
        if (c == brSamplePitch || c == brCloudPitch) return (Math.round(activeControlValue * 48f - 24f) > 0 ? "+" : "") + Math.round(activeControlValue * 48f - 24f) + " st";
        for (int i = 0; i < 4; i++) if (c == brOneShotPitch[i]) return (Math.round(activeControlValue * 48f - 24f) > 0 ? "+" : "") + Math.round(activeControlValue * 48f - 24f) + " st";
        // Uses >= 0, so the centre shows "+0%", unlike the semitone text. For example, 0.8 gives
        // 160 - 100 = 60, so "+60%".
        for (int i = 0; i < 4; i++) if (c == lfoAmount[i]) return (Math.round(activeControlValue * 200f - 100f) >= 0 ? "+" : "") + Math.round(activeControlValue * 200f - 100f) + "%";
        if (c == mixFilter[1] || c == mixFilter[2] || c == mixFilter[3] || c == mixFilter[4] || c == mixFilter[5]) {
            // Bipolar filter: below center is low-pass, above is high-pass, near center bypasses.
            float centered = activeControlValue - 0.5f;
            // The dead zone is any value strictly between 0.48 and 0.52.
            if (Math.abs(centered) < 0.02f) return "BYPASS";
            // Distance from centre is scaled so each end reads 100%. For example, 0.3 gives
            // centered -0.2, so "LP 40%", and 1.0 gives "HP 100%".
            int amount = Math.round(Math.abs(centered) * 200f);
            return centered < 0f ? "LP " + amount + "%" : "HP " + amount + "%";
        }
        // Every other control falls back to a plain percentage, so 0.456 shows "46%".
        return Math.round(activeControlValue * 100f) + "%";
    }

    /**
     * Identity scan over the six mixer level rects. Only these, plus isBreakVerticalControl
     * targets, get a horizontal guide line.
     */
    private boolean isMixerLevelControl(RectF control) {
        for (RectF level : mixLevel) if (control == level) return true;
        return false;
    }

    /**
     * Top edge maps to 1 and bottom edge to 0. Math.max(1, height) avoids dividing by zero for an
     * empty rect. For example, with top 100, height 200 and y 150, the result is 1 - 0.25 = 0.75
     * before clamp.
     */
    private float verticalValue(RectF control, float y) {
        return clamp(1f - ((y - control.top) / Math.max(1f, control.height())));
    }

    /**
     * Spans the full view height at x. FILL is set back afterwards for later fills.
     */
    private void drawVerticalGuide(Canvas canvas, float x) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.2f));
        p.setColor(Color.argb(175, 238, 76, 63));
        canvas.drawLine(x, 0, x, getHeight(), p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Horizontal twin of drawVerticalGuide, spanning the full view width at y.
     */
    private void drawHorizontalGuide(Canvas canvas, float y) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.2f));
        p.setColor(Color.argb(175, 238, 76, 63));
        canvas.drawLine(0, y, getWidth(), y, p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws one guide line per tracked pointer first, then the badge if a control is active, so
     * the badge is painted over the lines.
     */
    private void drawValueDisplay(Canvas canvas) {
        for (int i = 0; i < pointerTargets.size(); i++) {
            int pointerId = pointerTargets.keyAt(i);
            RectF target = pointerTargets.valueAt(i);
            // A pointer can stay tracked after losing its target. It is skipped without drawing.
            if (target == null) continue;
            Float displayedValue = displayedValues.get(target);
            Float guideX = pointerGuideX.get(pointerId);
            Float guideY = pointerGuideY.get(pointerId);

            if (isMixerLevelControl(target) || isBreakVerticalControl(target)) {
                // A remembered value wins. Otherwise the value is derived from the pointer's y
                // with the same formula as verticalValue. With no y at all it uses centerY, which
                // gives 0.5.
                float value = clamp(displayedValue != null ? displayedValue : 1f - ((guideY != null ? guideY : target.centerY()) - target.top) / Math.max(1f, target.height()));
                // Inverse of the value mapping: value 0.75 on a rect with bottom 300 and height
                // 200 gives y = 150.
                float y = target.bottom - value * target.height();
                // Kept at least 1dp inside the view so the line is not cut off at the edges.
                drawHorizontalGuide(canvas, Math.max(dp(1f), Math.min(getHeight() - dp(1f), y)));
            } else {
                float actualX = guideX != null ? guideX : target.centerX();
                // The remembered value is used only when softEnd is off. Otherwise the line sits
                // at the pointer's x, or at the rect's centre if no x was recorded.
                float x = (!softEnd && displayedValue != null) ? target.left + target.width() * clamp(displayedValue) : actualX;
                drawVerticalGuide(canvas, Math.max(dp(1f), Math.min(getWidth() - dp(1f), x)));
            }
        }

        // Guide lines still draw without an active control; only the badge needs one.
        if (activeControl == null) return;

        float cx = getWidth() * 0.5f;
        float y = getHeight() * 0.22f;
        // The badge is 210dp wide and 70dp tall, centred horizontally at 22% of the view height.
        // It is allocated on every draw.
        RectF badge = new RectF(cx - dp(105), y - dp(35), cx + dp(105), y + dp(35));
        // Fills the dark background first, then strokes the accent border on the same rect, so the
        // border is not covered.
        p.setColor(Color.argb(235, 15, 17, 20));
        canvas.drawRoundRect(badge, dp(6), dp(6), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1f));
        p.setColor(accent);
        canvas.drawRoundRect(badge, dp(6), dp(6), p);
        p.setStyle(Paint.Style.FILL);
        // The label goes in grey just above the badge centre, and the value goes larger in white
        // below it.
        centerText(canvas, controlName(activeControl), badge.left, badge.right, y - dp(8), 8, grey, true);
        centerText(canvas, controlValue(activeControl), badge.left, badge.right, y + dp(18), 18, white, true);
    }

    /*
     * Draws the samples/edit page of a groove box onto a Canvas, reading all values from a
     * GrooveEngine and its break engine. drawBreak stacks three panels: a source area that switches
     * between a sample player and a slice sequencer, a four-pad one-shot strip, and a bus panel with
     * routing buttons, a filter column and a grain-effect column. Each drawn control's bounds are
     * written into a retained RectF field, and every control absent from the current layout is set
     * empty. Those rectangles persist after drawing, so they reflect the most recent pass.
     */

    /**
     * A View whose RectF fields keep each control's bounds from the last drawBreak pass; a field left
     * empty marks a control not shown.
     */

    private void drawBreak(Canvas canvas) {
        // Runs only when the break engine is absent, so it happens on the first draw and not on
        // later ones.
        if (e.breakEngine == null) e.attachPerformanceExtensions(getContext());
        BreakEngine br = e.breakEngine;
        float left = dp(14), right = getWidth() - dp(14), gap = dp(5);
        float top = header(canvas, "SAMPLES / EDIT");
        float bottom = contentBottom();
        // Two gaps are removed, then the height is split 37% / 18% / rest. With h = 1000 the
        // panels get 370, 180 and 450, because the bus panel runs to bottom.
        float h = bottom - top - gap * 2;
        RectF sample = new RectF(left, top, right, top + h * .37f);
        RectF one = new RectF(left, sample.bottom + gap, right, sample.bottom + gap + h * .18f);
        RectF bus = new RectF(left, one.bottom + gap, right, bottom);
        panel(canvas, sample); panel(canvas, one); panel(canvas, bus);
        // Controls not shown on this page must not receive touches
        brTextureHold.setEmpty();
        brTextureSync.setEmpty();
        brCutoffB.setEmpty();
        brResoB.setEmpty();
        brHpB.setEmpty();
        brLpB.setEmpty();
        brLink.setEmpty();
        brSampleStart.setEmpty();
        brSampleEnd.setEmpty();
        brReverb.setEmpty();

        // Controls sit 7dp inside the panel edges, and sw is the usable width that the fractional
        // positions below scale against.
        float sx = sample.left + dp(7), ex = sample.right - dp(7), sw = (ex - sx);
        // Rows 0 to 7 are used. Dividing by 8.3 rather than 8 leaves room under the last row for
        // its button height. by is capped at 25dp and otherwise stays 4dp shorter than a row.
        float row = sample.height() / 8.3f;
        float by = Math.min(dp(25), row - dp(4));
        float y = sample.top + dp(5);
        label(canvas, "SOURCE", sx, y + dp(13));

        // With sw = 300 and dp(n) taken as n, SLICE spans 45–93, SAMPLE 97–145, SLICE ON 149–204.2
        // and SAMPLES M 208.2–300, measured from sx. The 4dp steps between them are the gaps.
        float bw = sw * .16f;
        float sg = sx + sw * .15f;
        brSliceMode.set(sg, y, sg + bw, y + by);
        brTextureMode.set(sg + bw + dp(4), y, sg + bw * 2 + dp(4), y + by);
        brEnable.set(sg + bw * 2 + dp(8), y, sg + bw * 3.15f + dp(8), y + by);
        brMute.set(sg + bw * 3.15f + dp(12), y, ex, y + by);

        // SLICE and SAMPLE both read textureMode, so exactly one of them is lit.
        activeButton(canvas, brSliceMode, "SLICE", !br.textureMode);
        activeButton(canvas, brTextureMode, "SAMPLE", br.textureMode);
        activeButton(canvas, brEnable, "SLICE ON", br.enabled && !br.muted);
        activeButton(canvas, brMute, "SAMPLES M", e.breakVoiceBusMuted);

        float secondY = sample.top + dp(5) + row;
        // The two branches lay out different controls. Each branch empties the other branch's
        // rectangles, so only the visible set keeps bounds.
        if (br.textureMode) {
            brLoopImport.setEmpty();
            brBpmHalf.setEmpty();
            brBpmDouble.setEmpty();
            brNew.setEmpty();
            brFreeze.setEmpty();
            brDensity.setEmpty();
            brVariation.setEmpty();
            brLength.setEmpty();
            brDivision.setEmpty();
            brPitch.setEmpty(); brRoll.setEmpty(); brReverse.setEmpty(); brChop.setEmpty();
            brMacro.setEmpty();
            brSliceLevel.setEmpty();
            brAmount.setEmpty();

            float importW = sw * .20f;
            brImport.set(sx, secondY, sx + importW, secondY + by);
            brSamplePlay.set(brImport.right + dp(4), secondY, brImport.right + dp(4) + importW, secondY + by);
            button(canvas, brImport, "IMPORT");
            activeButton(canvas, brSamplePlay, br.isSamplePlaying() ? "STOP" : "PLAY", br.isSamplePlaying());
            String sample_name = br.getSampleName();
            if (sample_name == null) sample_name = "NO SAMPLE";
            // Names longer than 22 characters are cut to 19 plus "...". A 30-character name
            // becomes exactly 22, so a shortened name is never longer than the limit.
            if (sample_name.length() > 22) sample_name = sample_name.substring(0, 19) + "...";
            // The name is drawn in grey when a player is loaded, otherwise in the dimmer line
            // colour.
            text(canvas, sample_name, brSamplePlay.right + dp(8), secondY + dp(14), 7f, br.isPlayerLoaded() ? grey : line, true);

            float waveTop = sample.top + dp(5) + row * 2;
            // The waveform takes rows 2 to about 4.1. The controls start at row*2.28 past waveTop,
            // which leaves a 0.16-row gap.
            brWaveform.set(sx, waveTop, ex, waveTop + row * 2.12f);
            drawBreakWaveform(canvas, brWaveform, br);

            float rowsTop = waveTop + row * 2.28f;
            float mid = sx + sw * .5f;
            // The two half-width rows are separated by 8dp around the midpoint. The final flag is
            // set only for the pitch row.
            breakRow(canvas, sx, mid - dp(5), rowsTop, by, "PITCH", brSamplePitch, br.samplePitch, true);
            breakRow(canvas, mid + dp(3), ex, rowsTop, by, "VOLUME", brSampleLevel, br.sampleLevel, false);
            brSampleAttack.setEmpty();
            brSampleRelease.setEmpty();
        } else {
            brImport.setEmpty();
            brSamplePlay.setEmpty();
            brWaveform.setEmpty();
            brSamplePitch.setEmpty();
            brSampleAttack.setEmpty();
            brSampleRelease.setEmpty();
            brSampleLevel.setEmpty();

            brLoopImport.set(sx, secondY, sx + sw * .28f, secondY + by);
            button(canvas, brLoopImport, "LOAD LOOP");
            // The BPM readout is rounded to an integer. It is white for an imported loop and grey
            // otherwise.
            text(canvas, "BPM " + Math.round(br.getSliceSourceBpm()), brLoopImport.right + dp(6), secondY + dp(14), 7f, br.isImportedSliceLoop() ? white : grey, true);
            // /2 spans 66–81% of the width and x2 runs from 83% to the right edge, leaving the
            // middle for the BPM text.
            brBpmHalf.set(sx + sw * .66f, secondY, sx + sw * .81f, secondY + by);
            brBpmDouble.set(sx + sw * .83f, secondY, ex, secondY + by);
            button(canvas, brBpmHalf, "/2");
            button(canvas, brBpmDouble, "x2");

            float y2 = sample.top + dp(5) + row * 2;
            // NEW and FREEZE share row 2. Rows 3 and 4 hold the density and variation rows, row 5
            // the step length and division buttons, row 6 the macro toggle with slice volume, and
            // row 7 the amount row.
            brNew.set(sx, y2, sx + sw * .24f, y2 + by);
            brFreeze.set(sx + sw * .26f, y2, sx + sw * .50f, y2 + by);
            button(canvas, brNew, "NEW");
            activeButton(canvas, brFreeze, "FREEZE", br.frozen);
            breakRow(canvas, sx, ex, sample.top + dp(5) + row * 3, by, "DENS", brDensity, br.density, false);
            breakRow(canvas, sx, ex, sample.top + dp(5) + row * 4, by, "VAR", brVariation, br.variation, false);
            brLength.set(sx, sample.top + dp(5) + row * 5, sx + sw * .48f, sample.top + dp(5) + row * 5 + by);
            brDivision.set(sx + sw * .50f, sample.top + dp(5) + row * 5, ex, sample.top + dp(5) + row * 5 + by);
            button(canvas, brLength, "STEP " + br.length);
            button(canvas, brDivision, breakDivisionName(br.division));
            // The slice-mode layout has no pitch, roll, reverse or chop buttons, so their bounds
            // are emptied.
            brPitch.setEmpty(); brRoll.setEmpty(); brReverse.setEmpty(); brChop.setEmpty();
            brMacro.set(sx, sample.top + dp(5) + row * 6, sx + sw * .28f, sample.top + dp(5) + row * 6 + by);
            activeButton(canvas, brMacro, "MACRO", br.macroRandom);
            label(canvas, "SLICE VOL", sx + sw * .32f, sample.top + dp(5) + row * 6 + dp(13));
            brSliceLevel.set(sx + sw * .47f, sample.top + dp(5) + row * 6, ex, sample.top + dp(5) + row * 6 + by);
            slider(canvas, brSliceLevel, br.sliceLevel);
            breakRow(canvas, sx, ex, sample.top + dp(5) + row * 7, by, "AMT", brAmount, br.macroAmount, false);
        }

        title(canvas, one, "ONESHOT / DIRECT");
        String[] pad = {"CLOSED HAT", "OPEN HAT", "CRASH", "RIDE"};
        // Four pads with three 4dp gaps and 7dp margins on each side leave width − 26dp for pads,
        // so pw is a quarter of that. Pad height is 20% of the strip but never less than 13dp.
        float pw = (one.width() - dp(26)) / 4f, py = one.top + dp(20), ph = Math.max(dp(13), one.height() * .20f);
        float[] oneShotLevels = {e.oneShotClosedLevel, e.oneShotOpenLevel, e.oneShotCrashLevel, e.oneShotRideLevel};
        float[] oneShotPitches = {e.oneShotClosedPitch, e.oneShotOpenPitch, e.oneShotCrashPitch, e.oneShotRidePitch};
        for (int i = 0; i < 4; i++) {
            float px = one.left + dp(7) + i * (pw + dp(4));
            br909[i].set(px, py, px + pw, py + ph);
            // Bit i of the mask lights pad i. A mask of 4 lights only CRASH.
            activeButton(canvas, br909[i], pad[i], (e.sample909Mask & (1 << i)) != 0);
            float sliderTop = br909[i].bottom + dp(6);
            float sliderBottom = one.bottom - dp(6);
            // Forced to at least 36dp, so on a short strip the level slider may sit below
            // one.bottom. Only the pitch slider's bottom is clamped, to sliderBottom.
            float sliderH = Math.max(dp(36), sliderBottom - sliderTop);
            // Centres the 14dp level slider at 34% of the span and the pitch slider at 76%, by
            // subtracting half of 14dp from each point.
            float vhY = sliderTop + sliderH * .34f - dp(14) * .5f;
            float phY = sliderTop + sliderH * .76f - dp(14) * .5f;
            label(canvas, "V", px + dp(1), vhY + dp(10));
            // The sliders start 11dp into the pad column to leave room for the V and P letters.
            brOneShotLevel[i].set(px + dp(11), vhY, px + pw, vhY + dp(14));
            slider(canvas, brOneShotLevel[i], oneShotLevels[i]);
            label(canvas, "P", px + dp(1), phY + dp(10));
            brOneShotPitch[i].set(px + dp(11), phY, px + pw, Math.min(sliderBottom, phY + dp(14)));
            // Pitch uses the bipolar drawer, while level uses the plain slider.
            bipolar(canvas, brOneShotPitch[i], oneShotPitches[i]);
        }

        title(canvas, bus, "BUS SOURCES / VCF / GRAIN FX");
        // The source, drive, single cutoff/resonance and bipolar controls have no place in this
        // layout and are emptied.
        brSource.setEmpty();
        brDrive.setEmpty();
        brCutoff.setEmpty();
        brReso.setEmpty();
        brBipolar.setEmpty();
        float bx = bus.left + dp(7), bex = bus.right - dp(7);
        float routeGap = dp(8), routeSmall = dp(3);
        float routeTop = bus.top + dp(23);
        // The SLICE and K+T group takes 35% of the width after the 8dp gap, and the four module
        // routes take the rest. The same split sets the VCF and grain columns below, so each
        // column lines up under its routing group.
        float routeSliceEnd = bx + (bex - bx - routeGap) * .35f;
        float routeModsStart = routeSliceEnd + routeGap;
        // Two equal buttons separated by a 3dp gap. The four module buttons are sized the same way
        // with three gaps.
        float routeBtnW = (routeSliceEnd - bx - routeSmall) / 2f;
        brRoute[0].set(bx, routeTop, bx + routeBtnW, routeTop + dp(21));
        brRoute[1].set(brRoute[0].right + routeSmall, routeTop, routeSliceEnd, routeTop + dp(21));
        // SLICE is lit when the break engine is not muted, the same flag that SLICE ON reads.
        activeButton(canvas, brRoute[0], "SLICE", !br.muted);
        activeButton(canvas, brRoute[1], "K+T", e.breakRouteKickTom);
        String[] route = {"HAT", "MAC A", "MAC B", "RES"};
        boolean[] routeActive = {e.breakRouteHat, e.breakRouteBass, e.breakRouteSynth, e.breakRouteChords};
        float rw = (bex - routeModsStart - routeSmall * 3) / 4f;
        for (int i = 0; i < 4; i++) {
            float rx = routeModsStart + i * (rw + routeSmall);
            brRoute[i + 2].set(rx, routeTop, rx + rw, routeTop + dp(21));
            activeButton(canvas, brRoute[i + 2], route[i], routeActive[i]);
        }
        float sectionTop = routeTop + dp(28);
        float sectionBottom = bus.bottom - dp(7);
        // Both columns start 28dp below the route row and stop 7dp above the bus bottom.
        RectF vcf = new RectF(bx, sectionTop, routeSliceEnd, sectionBottom);
        RectF grain = new RectF(routeModsStart, sectionTop, bex, sectionBottom);
        panel(canvas, vcf); panel(canvas, grain);
        title(canvas, vcf, "VCF");
        // A 54dp BYPASS button in the column's top-right corner, matched by the grain column.
        brBfBypass.set(vcf.right - dp(61), vcf.top + dp(4), vcf.right - dp(7), vcf.top + dp(21));
        activeButton(canvas, brBfBypass, "BYPASS", br.bfBypass);
        float vx = vcf.left + dp(7), vright = vcf.right - dp(7);
        float knobRowTop = vcf.top + dp(27);
        label(canvas, "LEVEL IN", vx, knobRowTop + dp(10));
        brPre.set(vcf.left + dp(55), knobRowTop, vright, knobRowTop + dp(15));
        slider(canvas, brPre, br.preLevel);
        float cutTop = knobRowTop + dp(29);
        // The space below CUT, minus 29dp kept for the HP/LP buttons, is split into three rows
        // (CUT, RES, PUNCH), each at least 27dp.
        float vcfRowH = Math.max(dp(27), (vcf.bottom - cutTop - dp(29)) / 3f);
        label(canvas, "CUT", vx, cutTop + dp(10));
        brCutoffA.set(vcf.left + dp(35), cutTop, vright, cutTop + dp(15));
        // The cutoff slider shows vcfCutDisplay of cutoffA rather than the raw value.
        slider(canvas, brCutoffA, vcfCutDisplay(br.cutoffA));
        float resoTop = cutTop + vcfRowH;
        label(canvas, "RES", vx, resoTop + dp(10));
        brResoA.set(vcf.left + dp(35), resoTop, vright, resoTop + dp(15));
        slider(canvas, brResoA, br.resonanceA);
        float punchTop = resoTop + vcfRowH;
        label(canvas, "PUNCH", vx, punchTop + dp(10));
        brBf.set(vcf.left + dp(45), punchTop, vright, punchTop + dp(15));
        slider(canvas, brBf, br.bfGroove);
        float fy = vcf.bottom - dp(25), fw = (vcf.width() - dp(18)) / 2f;
        brHpA.set(vx, fy, vx + fw, vcf.bottom - dp(5));
        brLpA.set(brHpA.right + dp(4), fy, vright, vcf.bottom - dp(5));
        // HP and LP both read highPassA, so exactly one is lit.
        activeButton(canvas, brHpA, "HP", br.highPassA);
        activeButton(canvas, brLpA, "LP", !br.highPassA);

        title(canvas, grain, "GRAIN FX");
        brCloudBypass.set(grain.right - dp(61), grain.top + dp(4), grain.right - dp(7), grain.top + dp(21));
        activeButton(canvas, brCloudBypass, "BYPASS", br.cloudsBypass);
        float grainY = grain.top + dp(27);
        float gx = grain.left + dp(7), gright = grain.right - dp(7);
        label(canvas, "LEVEL IN", gx, grainY + dp(10));
        brLevel.set(grain.left + dp(55), grainY, gright, grainY + dp(15));
        slider(canvas, brLevel, br.level);
        float gmid = gx + (gright - gx) * .5f;
        float gt = grainY + dp(30);
        float gbottom = grain.bottom - dp(7);
        // Five rows of paired controls share the space below the input level, each row at least
        // 27dp. A tall minimum can push rows past gbottom.
        float grainRowH = Math.max(dp(27), (gbottom - gt) / 5f);
        breakRow(canvas, gx, gmid - dp(5), gt, dp(15), "POS", brCloudPosition, br.cloudsPosition, false);
        breakRow(canvas, gmid + dp(3), gright, gt, dp(15), "DENS", brCloudDensity, br.cloudsDensity, false);
        breakRow(canvas, gx, gmid - dp(5), gt + grainRowH, dp(15), "SIZE", brCloudSize, br.cloudsSize, false);
        breakRow(canvas, gmid + dp(3), gright, gt + grainRowH, dp(15), "TEXT", brCloudTexture, br.cloudsTexture, false);
        breakRow(canvas, gx, gmid - dp(5), gt + grainRowH * 2, dp(15), "PITCH", brCloudPitch, br.cloudsPitch, true);
        breakRow(canvas, gmid + dp(3), gright, gt + grainRowH * 2, dp(15), "WET", brCloudWet, br.cloudsWet, false);
        breakRow(canvas, gx, gmid - dp(5), gt + grainRowH * 3, dp(15), "STEREO", brCloudSpread, br.cloudsSpread, false);
        breakRow(canvas, gmid + dp(3), gright, gt + grainRowH * 3, dp(15), "FDBK", brCloudFeedback, br.cloudsFeedback, false);
        breakRow(canvas, gx, gmid - dp(5), gt + grainRowH * 4, dp(15), "REVERB", brCloudReverb, br.cloudsReverb, false);
        // FREEZE takes the fifth row's right slot. Its bottom is capped 1dp above gbottom.
        brCloudFreeze.set(gmid + dp(3), gt + grainRowH * 4, gright, Math.min(gbottom - dp(1), gt + grainRowH * 4 + dp(20)));
        activeButton(canvas, brCloudFreeze, "FREEZE", br.cloudsFreeze);
        // The trim control is not drawn on this page, so its bounds stay empty.
        brTrim.setEmpty();
        brReverb.setEmpty();
    }

    /*
     * A custom Android view draws a four-page groovebox control surface and turns touches into changes
     * on a GrooveEngine. Drawing helpers lay out each control's RectF every frame, register it for
     * remote hit-testing and record the value it shows. onTouchEvent first offers each event to the
     * remote forwarder, then handles page buttons, then per-finger continuous controls, then taps. The
     * rectangle objects are shared state: the same instances set during drawing are matched by
     * identity in touch handling. Remote keys for these rectangles come from field names read by
     * reflection.
     */
    /**
     * Draws a dark box, a tinted span between the clamped sampleStart and sampleEnd, the waveform
     * bars, the IN and OUT markers, a playhead while the sample plays, and a border.
     */
    private void drawBreakWaveform(Canvas c, RectF r, BreakEngine b){
        p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(10,11,13)); c.drawRect(r,p);
        float in=r.left+r.width()*clamp(b.sampleStart), out=r.left+r.width()*clamp(b.sampleEnd);
        p.setColor(Color.argb(32,238,76,63)); c.drawRect(in,r.top,out,r.bottom,p);
        // One bar per dp(2) of width, kept between 32 and 192. If dp(2) is 4 px, a 600 px box gets
        // 150 bars and a 100 px box is raised to 32.
        int samples=Math.max(32,Math.min(192,(int)(r.width()/dp(2f))));
        float[] wave=b.getWaveform(samples); float mid=r.centerY(),amp=r.height()*.42f;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(.8f)); p.setColor(grey);
        // Dividing by length-1 puts the first bar on the left edge and the last on the right edge.
        // max(1) keeps the divisor positive when there is only one value.
        for(int i=0;i<wave.length;i++){float x=r.left+r.width()*i/Math.max(1f,wave.length-1f);float h=wave[i]*amp;c.drawLine(x,mid-h,x,mid+h,p);}
        p.setStrokeWidth(dp(1.4f)); p.setColor(accent); c.drawLine(in,r.top,in,r.bottom,p); c.drawLine(out,r.top,out,r.bottom,p);
        // The labels are clamped so that IN stays at least dp(18) from the right edge and OUT at
        // least dp(3) from the left edge.
        text(c,"IN",Math.min(r.right-dp(18),in+dp(3)),r.top+dp(11),5.5f,accent,true); text(c,"OUT",Math.max(r.left+dp(3),out-dp(22)),r.top+dp(11),5.5f,accent,true);
        if(b.isSamplePlaying()){float px=r.left+r.width()*b.samplePlayhead();p.setColor(white);p.setStrokeWidth(dp(1));c.drawLine(px,r.top,px,r.bottom,p);}
        // Leaves the paint in FILL for the helper that draws next.
        p.setStyle(Paint.Style.STROKE); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawRect(r,p); p.setStyle(Paint.Style.FILL);
    }
    /**
     * v runs from the track bottom, r.bottom-dp(13), at 0 to the track top, r.top+dp(10), at 1.
     * With top 20 and bottom 120, v=0.25 puts the handle at y=95, and the accent line fills from
     * there down.
     */
    private void verticalFader(Canvas c, RectF r, float v, String n){remoteRegister(r);v=clamp(v);displayedValues.put(r,v);float x=r.centerX(),top=r.top+dp(10),bot=r.bottom-dp(13);
        p.setColor(line);p.setStrokeWidth(dp(1));c.drawLine(x,top,x,bot,p);float y=bot-(bot-top)*v;p.setColor(accent);p.setStrokeWidth(dp(2));c.drawLine(x,y,x,bot,p);p.setColor(white);c.drawRoundRect(new RectF(x-dp(6),y-dp(3),x+dp(6),y+dp(3)),dp(1.5f),dp(1.5f),p);centerText(c,n,r.left,r.right,r.bottom-dp(2),5.2f,grey,true);}
    /**
     * The label takes the first dp(38). The control fills the rest of the row and is bipolar when
     * bi is set.
     */
    private void breakRow(Canvas c, float left, float right, float y, float h, String name, RectF r, float v, boolean bi){label(c,name,left,y+dp(12));r.set(left+dp(38),y,right,y+h);if(bi)bipolar(c,r,v);else slider(c,r,v);}
    /**
     * The card body is split into six rows of max(dp(15), height-header-dp(3))/6. For example, a
     * 200 px card with a 40 px header and dp(3)=6 gives rows of about 25.7 px, and row i starts i
     * rows below the header.
     */
    private void compactBreak(Canvas c, RectF card, int i, String name, RectF r, float v,float headerHeight, boolean bi){float rowH=Math.max(dp(15),card.height()-headerHeight-dp(3))/6f;float y=card.top+headerHeight+i*rowH;label(c,name,card.left+dp(7),y+dp(11));r.set(card.left+dp(58),y,card.right-dp(7),y+dp(16));if(bi)bipolar(c,r,v);else slider(c,r,v);}
    /**
     * The width minus two dp(14) margins and three dp(4) gaps is shared by four buttons. If dp is
     * 2 px and the width is 1080, each button is (1080-56-24)/4 = 250 px. The row sits dp(43)
     * above the safe bottom inset.
     */
    private void drawNav(Canvas c){float w=getWidth();float m=dp(14),y=getHeight()-safeBottom()-dp(43),g=dp(4),bw=(w-2*m-3*g)/4f;String[]n=new String[]{"SOUND","MIXER","TURING","SAMPLES"};for(int i=0;i<4;i++){float x=m+i*(bw+g);nav[i].set(x,y,x+bw,y+dp(38));activeButton(c,nav[i],n[i],page==i);}}

    /**
     * Runs once while the cache is non-empty. Each RectF field maps to its name, and each array
     * slot maps to name#index. An exception stops the scan and keeps only the keys already added.
     */
    private void remoteBuildKeyCache(){
        if(!remoteKeyCache.isEmpty())return;
        try{
            Field[] fields=getClass().getDeclaredFields();
            for(Field f:fields){
                f.setAccessible(true);
                Object v=f.get(this);
                if(v instanceof RectF)remoteKeyCache.put((RectF)v,f.getName());
                else if(v instanceof RectF[]){RectF[]arr=(RectF[])v;for(int i=0;i<arr.length;i++)if(arr[i]!=null)remoteKeyCache.put(arr[i],f.getName()+"#"+i);}
            }
        }catch(Throwable ignored){}
    }
    /**
     * Returns null for a null target and for any rectangle that is not held in a field.
     */
    private String remoteRectKey(RectF target){if(target==null)return null;remoteBuildKeyCache();return remoteKeyCache.get(target);}
    /**
     * Empty rectangles are skipped, so controls with no layout this frame cannot be hit.
     */
    private void remoteRegister(RectF r){if(r!=null&&!r.isEmpty())remoteVisibleRects.add(r);}
    /**
     * Scans from the last registered rectangle back, so the one drawn last wins where rectangles
     * overlap. There is dp(4) of slop on every side, and only rectangles with a key count.
     */
    private RectF remoteVisibleHit(float x,float y){
        for(int i=remoteVisibleRects.size()-1;i>=0;i--){
            RectF r=remoteVisibleRects.get(i);
            if(r==null||r.isEmpty())continue;
            if(x<r.left-dp(4)||x>r.right+dp(4)||y<r.top-dp(4)||y>r.bottom+dp(4))continue;
            if(remoteRectKey(r)!=null)return r;
        }
        return null;
    }
    /**
     * Sends the position as fractions of the target, 0 to 1 inside it and beyond that outside.
     * max(1) keeps the divisor non-zero for rectangles under a pixel wide or high.
     */
    private void remoteSendRect(int action,int pointerId,RectF target,float x,float y){
        String key=remoteRectKey(target);
        if(key==null)return;
        float nx=(x-target.left)/Math.max(1f,target.width());
        float ny=(y-target.top)/Math.max(1f,target.height());
        remote.sendRectEvent(action,pointerId,page,key,nx,ny);
    }
    /**
     * Returns whether the remote took the event, but onTouchEvent ignores the result, so local
     * handling always follows. actionIndex is clamped into the pointer range.
     */
    private boolean remoteForwardSemantic(MotionEvent event,int action,int actionIndex){
        if(!remote.isEnabled()||event.getPointerCount()<=0)return false;
        int idx=Math.max(0,Math.min(actionIndex,event.getPointerCount()-1));
        int id=event.getPointerId(idx);
        float x=event.getX(idx),y=event.getY(idx);
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){
            // Con il menu MIDI aperto i tocchi sul toggle della remota non vengono inoltrati.
            if(midiOpen&&remoteToggle.contains(x,y))return true;
            RectF target=remoteVisibleHit(x,y);
            if(target==null)return false;
            String key=remoteRectKey(target);
            if(key==null)return false;
            // In MIDI/REMOTA la remota puo usare tutti i controlli del menu, ma non i key/pad.
            if(midiOpen&&!(key.startsWith("midi")||key.startsWith("link")||key.startsWith("audio")||key.startsWith("sync")||key.startsWith("masterCh")||key.startsWith("nav")||key.equals("remoteToggle")))return true;
            // Recorded before sending so the matching up can find it.
            remoteDownTargets.put(id,target);
            remoteSendRect(action,id,target,x,y);
            return true;
        }
        if(action==MotionEvent.ACTION_MOVE){
            boolean did=false;
            for(int i=0;i<event.getPointerCount();i++){
                int pid=event.getPointerId(i);
                RectF target=pointerTargets.get(pid);
                // Only pointers that hold a local continuous target are forwarded.
                if(target==null)target=remoteDownTargets.get(pid);
                if(target!=null&&pointerTargets.get(pid)!=null){remoteSendRect(action,pid,target,event.getX(i),event.getY(i));did=true;}
            }
            return did;
        }
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){
            // Up and pointer-up are sent only for pointers that got a remote down, with positions
            // relative to the rectangle from that down.
            RectF tgt=remoteDownTargets.get(id);
            if(tgt!=null){remoteSendRect(action,id,tgt,x,y);remoteDownTargets.remove(id);return true;}
            return false;
        }
        // Cancel sends nothing and just forgets all remote pointers.
        if(action==MotionEvent.ACTION_CANCEL){remoteDownTargets.clear();return true;}
        return false;
    }

    // Multitouch: each finger drives its own control and is released independently.
    @Override public boolean onTouchEvent(MotionEvent event){
        // The remote forwarder sees the event first, so it reads pointerTargets as they stood
        // before this event updates them.
        int action=event.getActionMasked();
        int actionIndex=event.getActionIndex();
        remoteForwardSemantic(event,action,actionIndex);
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){
            // Stops the parent from intercepting while any finger is down. This is undone on the
            // final up or on cancel.
            getParent().requestDisallowInterceptTouchEvent(true);
            int pid=event.getPointerId(actionIndex); float x=event.getX(actionIndex), y=event.getY(actionIndex); touchDown=true; lastTouchY=y;
            // Page buttons respond only to the first finger. Switching pages closes the MIDI menu
            // and drops every pointer mapping, because the old page's rectangles no longer apply.
            if(action==MotionEvent.ACTION_DOWN)for(int i=0;i<4;i++)if(nav[i].contains(x,y)){page=i;midiOpen=false;pointerTargets.clear();pointerGuideX.clear();pointerGuideY.clear();activeControl=null;invalidate();touchDown=false;return true;}
            RectF target=findContinuousTarget(x,y);
            // true marks the first contact for applyContinuous. The finger keeps this target until
            // it lifts, whatever it passes over.
            if(target!=null){pointerTargets.put(pid,target);pointerGuideX.put(pid,x);pointerGuideY.put(pid,y);activeControl=target;activeTouchX=x;applyContinuous(target,x,y,true);invalidate();touchDown=false;return true;}
            // A touch that hits no continuous control counts as a tap: first a visual flash, then
            // the action.
            flashMomentaryAt(x,y); dispatchTap(x,y);
            invalidate();touchDown=false;return true;
        }
        if(action==MotionEvent.ACTION_MOVE){
            touchDown=false;
            // Every tracked finger updates its own control. activeControl ends as the finger with
            // the highest pointer index.
            for(int i=0;i<event.getPointerCount();i++){int pid=event.getPointerId(i);RectF t=pointerTargets.get(pid);if(t==null)continue;float x=event.getX(i),y=event.getY(i);pointerGuideX.put(pid,x);pointerGuideY.put(pid,y);activeControl=t;activeTouchX=x;applyContinuous(t,x,y,false);}
            invalidate();return true;
        }
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){
            // Remove only the lifted finger from the mapping; other fingers
                    // keep their targets and guides.
                    int liftedPid=event.getPointerId(actionIndex);
                    RectF liftedTarget=pointerTargets.get(liftedPid);
                    if(liftedTarget==brWaveform) waveformDragEdge=0;
                    // Lifting the finger that holds the drop releases it immediately.
                    if(liftedPid==dropPointerId){ e.endDropHold(); dropPointerId=-1; }
                    pointerTargets.remove(liftedPid);pointerGuideX.remove(liftedPid);pointerGuideY.remove(liftedPid);
            // The last finger lifting clears all mappings and hands intercepting back to the
            // parent.
            if(action==MotionEvent.ACTION_UP){pointerTargets.clear();pointerGuideX.clear();pointerGuideY.clear();activeControl=null;getParent().requestDisallowInterceptTouchEvent(false);}
            else if(pointerTargets.size()>0){int last=pointerTargets.size()-1;int pid=pointerTargets.keyAt(last);activeControl=pointerTargets.valueAt(last);Float gx=pointerGuideX.get(pid);if(gx!=null)activeTouchX=gx;Float gv=displayedValues.get(activeControl);if(gv!=null)activeControlValue=gv;}else activeControl=null;
            touchDown=false;invalidate();return true;
        }
        if(action==MotionEvent.ACTION_CANCEL){
            // Release any drop hold before losing the touch.
            if(dropPointerId>=0){ e.endDropHold(); }
            dropPointerId=-1; waveformDragEdge=0;
            pointerTargets.clear();pointerGuideX.clear();pointerGuideY.clear();activeControl=null;touchDown=false;getParent().requestDisallowInterceptTouchEvent(false);return true;
        }
        // Other actions are consumed without effect.
        return true;
    }

    /**
     * Priority order: the open MIDI menu, then the drone button, then the MIDI button, then the
     * current page.
     */
    private void dispatchTap(float x,float y){
        if(midiOpen){midiTouch(x,y);return;}
        if(droneBtn.contains(x,y)){e.setDroneMode(!e.droneMode);return;}
        if(midiBtn.contains(x,y)){midiOpen=true;return;}
        if(page==SOUND)soundTouch(x,y);else if(page==MIXER){mixerTouch(x,y);}else if(page==TURING)turingTouch(x,y);else breakTouch(x,y);
    }
    /**
     * Null or empty rectangles never match. Otherwise the hit area is widened by dp(6) left and
     * right and by dp(4) above and below.
     */
    private boolean hitPad(RectF r,float x,float y){return r!=null&&!r.isEmpty()&&x>=r.left-dp(6)&&x<=r.right+dp(6)&&y>=r.top-dp(4)&&y<=r.bottom+dp(4);}

    /**
     * The first match in list order wins, so where slop areas overlap, the earlier control takes
     * the finger.
     */
    private RectF findContinuousTarget(float x,float y){
        if(midiOpen){
            if(hitPad(midiClockOffset,x,y))return midiClockOffset;
            return null;
        }
        if(page==SOUND){
            RectF[]fs=new RectF[]{shuffle,ktDrive,ktBf,kickDecay,tomDecay,kickPitch,kickPitchEnv,tomVol,tomPitch,hatDecay,hatDrive,hatFilter,hatMorph,hatDelay,hatDelayTime,bassPitch,bassDecay,bassColor,bassDrive,bassFilter,bassReso,synthPitch,synthOsc2Pitch,synthDecay,synthColor,synthDrive,synthFilter,chordOsc1Pitch,chordAttack,chordFilter,chordColor,chordRvb,chordLocalRvb};
            for(RectF r:fs)if(hitPad(r,x,y))return r;
        } else if(page==MIXER){
            for(RectF r:mixLevel)if(hitPad(r,x,y))return r;
            for(int i=1;i<=5;i++)if(hitPad(mixFilter[i],x,y))return mixFilter[i];
            RectF[]fs=new RectF[]{pitchMacro,bitcrush,mackity,delay,delayTime,delayFeedback,reverb,reverbDecay,reverbSource,dropFx};
            for(RectF r:fs)if(hitPad(r,x,y))return r;
        } else if(page==TURING){
            // For each index, density is tested before variation.
            for(int i=0;i<5;i++){if(hitPad(density[i],x,y))return density[i];if(hitPad(variation[i],x,y))return variation[i];}
            for(int i=0;i<4;i++)if(hitPad(lfoAmount[i],x,y))return lfoAmount[i]; if(hitPad(genAmt,x,y))return genAmt;
        } else {
            // The texture-mode set is used only when breakEngine exists and textureMode is set.
            // Otherwise the slice controls are tested.
            RectF[]bf = (e.breakEngine!=null&&e.breakEngine.textureMode)
                    ? new RectF[]{brWaveform,brSamplePitch,brSampleLevel}
                    : new RectF[]{brDensity,brVariation,brAmount,brSliceLevel};
            for(RectF r:bf)if(hitPad(r,x,y))return r;
            for(int i=0;i<4;i++){if(hitPad(brOneShotLevel[i],x,y))return brOneShotLevel[i];if(hitPad(brOneShotPitch[i],x,y))return brOneShotPitch[i];}
            RectF[]row=new RectF[]{brPre,brCutoffA,brResoA,brBf,brCloudPosition,brCloudDensity,brCloudSize,brCloudTexture,brCloudPitch,brCloudWet,brCloudSpread,brCloudFeedback,brCloudReverb,brLevel};
            for(RectF r:row)if(hitPad(r,x,y))return r;
        }
        return null;
    }

    /*
     * Turns a tap or drag on one of the groove box's on-screen controls into a parameter value in the
     * shared GrooveEngine or in its optional BreakEngine. Each control is a RectF hit area held in a
     * field. applyContinuous compares the touched rectangle by reference against these fields in turn,
     * turns the touch position into a 0..1 value, scales it to the parameter's range and writes it
     * into the engine, or writes a per-parameter default on a reset tap. The active control, its value
     * and the touch position stay in fields for the view's other methods.
     */

    /**
     * Holds only hit areas and touch state; every sound parameter it changes lives in the engine e or
     * its break engine.
     */

    /**
     * Dispatches one touch to the parameter its rectangle drives; reset marks the touch-down
     * event. touchDown holds reset only while this call runs, because every exit path clears it.
     */
    private void applyContinuous(RectF control, float touchX, float touchY, boolean reset) {
        // A repeated tap on a control while touching down restores its default value
        touchDown = reset; lastTouchY = touchY; boolean tap = reset && resetTap(control);
        // Break controls listed as vertical read touchY, and all others read touchX; several
        // branches below overwrite this value.
        activeControl = control; activeTouchX = touchX; activeControlValue = isBreakVerticalControl(control) ? verticalValue(control, touchY) : value(control, touchX);
        BreakEngine br = e.breakEngine;
        if (control == brWaveform && br != null) {
            // Dividing by at least 1 keeps a zero-width rectangle from dividing by zero.
            float xv = clamp((touchX - control.left) / Math.max(1f, control.width()));
            // On touch-down the nearer edge is picked, for example x 0.3 with start 0.1 and end
            // 0.9 picks the start, and that choice is kept for the rest of the drag.
            if (reset || waveformDragEdge == 0) waveformDragEdge = Math.abs(xv - br.sampleStart) <= Math.abs(xv - br.sampleEnd) ? 1 : 2;
            // Each edge is held 0.005 away from the other so start always stays below end.
            if (waveformDragEdge == 1) br.sampleStart = Math.min(xv, br.sampleEnd - 0.005f); else br.sampleEnd = Math.max(xv, br.sampleStart + 0.005f);
            activeControlValue = xv; displayedValues.put(control, xv); touchDown = false; return;
        }
        // Maps 0..1 to -100..+100 ms, so the middle gives 0. This if stands apart from the chain
        // below, so a match still runs through the later checks.
        if (control == midiClockOffset) { e.midi.clockOffsetMs = tap ? 0 : Math.round(value(control, touchX) * 200f - 100f); }
        // Shuffle spans 0.5 to 0.68. Pitch branches below map 0..1 to -24..+24 semitones (0.75
        // gives 12), rounded unless the free-pitch flag is set, octave-snapped in TUNE. Tom volume snaps values up to
        // 0.002 to silence. Hat delay time rounds to steps of 0.2, so 0.33 gives round(1.65)/5 =
        // 0.4.
        if (control == shuffle) { e.shuffle = tap ? 0.5f : 0.5f + value(control, touchX) * 0.18f; }
        else if (control == ktDrive) { e.kickTomDrive = tap ? 0.1f : value(control, touchX); }
        else if (control == ktBf) { e.bfGroove = tap ? 0.35f : value(control, touchX); }
        else if (control == kickDecay) { e.kickDecay = tap ? 0.5f : value(control, touchX); }
        else if (control == tomDecay) { e.tomDecay = tap ? 0.5f : value(control, touchX); }
        else if (control == kickPitch) { e.kickPitchSemitones = tap ? 0 : Math.round(value(control, touchX) * 48f - 24f); }
        else if (control == kickPitchEnv) { e.filterKickTom = tap ? 0.5f : value(control, touchX); }
        else if (control == tomVol) { float tv = value(control, touchX); e.tomLevel = tap ? 0.55f : (tv <= 0.002f ? 0f : tv); }
        else if (control == tomPitch) { e.tomPitchSemitones = tap ? 0 : Math.round(value(control, touchX) * 48f - 24f); }
        else if (control == hatDecay) { e.hatDecay = tap ? 0.62f : value(control, touchX); }
        else if (control == hatDrive) { e.hatDrive = tap ? 0.08f : value(control, touchX); }
        else if (control == hatFilter) { e.mini909Level = tap ? 0.8f : value(control, touchX); }
        else if (control == hatMorph) { e.hatMorph = tap ? 0.5f : value(control, touchX); }
        else if (control == hatDelay) { e.hatDelayWet = tap ? 0f : value(control, touchX); }
        else if (control == hatDelayTime) { e.hatDelayTime = tap ? 0.4f : Math.round(value(control, touchX) * 5f) / 5f; }
        else if (control == bassPitch) { e.setMacroATunePitch(tap ? 0f : value(control, touchX) * 48f - 24f); }
        else if (control == bassDecay) { e.macroHarmonics = tap ? 0.5f : value(control, touchX); }
        else if (control == bassColor) { e.macroTimbre = tap ? 0.5f : value(control, touchX); }
        else if (control == bassDrive) { e.macroMorph = tap ? 0.5f : value(control, touchX); }
        else if (control == bassFilter) { e.macroDecay = tap ? 0.45f : value(control, touchX); }
        else if (control == bassReso) { e.macroLevel = tap ? 0.78f : value(control, touchX); }
        else if (control == synthPitch) { e.setMacroBTunePitch(tap ? 0f : value(control, touchX) * 48f - 24f); }
        else if (control == synthOsc2Pitch) { e.macroBHarmonics = tap ? 0.5f : value(control, touchX); }
        else if (control == synthDecay) { e.macroBTimbre = tap ? 0.5f : value(control, touchX); }
        else if (control == synthColor) { e.macroBMorph = tap ? 0.5f : value(control, touchX); }
        else if (control == synthDrive) { e.macroBDecay = tap ? 0.48f : value(control, touchX); }
        else if (control == synthFilter) { e.macroBLevel = tap ? 0.76f : value(control, touchX); }
        else if (control == chordOsc1Pitch) { e.setResonatorTunePitch(tap ? 0f : value(control, touchX) * 48f - 24f); }
        else if (control == chordAttack) { e.resonatorStructure = tap ? 0.42f : value(control, touchX); }
        else if (control == chordFilter) { e.resonatorBrightness = tap ? 0.62f : value(control, touchX); }
        else if (control == chordColor) { e.resonatorDamping = tap ? 0.58f : value(control, touchX); }
        else if (control == chordRvb) { e.resonatorPosition = tap ? 0.48f : value(control, touchX); }
        else if (control == chordLocalRvb) { e.resonatorLevel = tap ? 0.76f : value(control, touchX); }
        else if (control == mixFilter[1]) { e.mixerFilterHat = tap ? 0.5f : value(control, touchX); }
        else if (control == mixFilter[2]) { e.mixerFilterMacroA = tap ? 0.5f : value(control, touchX); }
        else if (control == mixFilter[3]) { e.mixerFilterMacroB = tap ? 0.5f : value(control, touchX); }
        else if (control == mixFilter[4]) { e.mixerFilterResonator = tap ? 0.5f : value(control, touchX); }
        else if (control == mixFilter[5]) { e.mixerFilterBreak = tap ? 0.5f : value(control, touchX); }
        else {
            // Mixer faders return early so none of the later matching runs for them.
            for (int i = 0; i < mixLevel.length; i++) if (control == mixLevel[i]) {
                // Reset levels by channel index, the last one belonging to the break channel.
                float def = i == 0 ? 0.82f : i == 1 ? 0.84f : i == 2 ? 0.76f : i == 3 ? 0.72f : i == 4 ? 0.7f : 0.55f;
                // Mixer faders are vertical: top is full level
                float level = tap ? def : clamp(1f - (touchY - control.top) / Math.max(1f, control.height()));
                // Overrides the horizontal value from the start of the method with the fader's
                // vertical level, for example a touch 50 px below the top of a 200 px fader gives
                // 1 - 0.25 = 0.75.
                activeControlValue = level;
                // Without a break engine, channel 5 still updates activeControlValue but stores
                // nothing.
                if (i == 0) e.kickTomBusLevel = level; else if (i == 1) e.hatLevel = level; else if (i == 2) e.bassLevel = level; else if (i == 3) e.synthLevel = level; else if (i == 4) e.chordLevel = level; else if (br != null) br.level = level;
                touchDown = false; return;
            }
            // Global pitch spans one octave each way: 0..1 maps to -12..+12 semitones, unrounded.
            if (control == pitchMacro) { e.globalPitchSemitones = tap ? 0f : value(control, touchX) * 24f - 12f; }
            else if (control == bitcrush) { e.bitcrush = tap ? 0f : value(control, touchX); }
            else if (control == mackity) { e.airMackity = tap ? 0.28f : value(control, touchX); }
            else if (control == delay) { e.delayWet = tap ? 0.22f : value(control, touchX); }
            else if (control == delayTime) { e.delayTime = tap ? 0.25f : value(control, touchX); }
            else if (control == delayFeedback) { e.delayFeedback = tap ? 0.4f : value(control, touchX); }
            else if (control == reverb) { e.reverbWet = tap ? 0.05f : value(control, touchX); }
            else if (control == reverbSource) { e.sidechainAmount = tap ? 0f : value(control, touchX); }
            else if (control == reverbDecay) { e.reverbDecay = tap ? 0.42f : value(control, touchX); }
            else if (control == repeatMix) { e.beatRepeatMix = tap ? 0.58f : value(control, touchX); }
            else if (control == dropFx) { e.dropFx = tap ? 0f : value(control, touchX); }
            else {
                // Reset defaults per voice, in the same order as the density and variation arrays.
                float[] densDefaults = {0.58f, 0.44f, 0.48f, 0.32f, 0.40f};
                float[] varDefaults = {0.16f, 0.18f, 0.22f, 0.1f, 0.16f};
                for (int v = 0; v < 5; v++) {
                    // Each match returns at once, so at most one voice parameter changes per call.
                    if (control == density[v]) { e.density[v] = tap ? densDefaults[v] : value(control, touchX); touchDown = false; return; }
                    if (control == variation[v]) { e.variation[v] = tap ? varDefaults[v] : value(control, touchX); touchDown = false; return; }
                }
                for (int v = 0; v < 4; v++) if (control == lfoAmount[v]) {
                    // Slots 2 and 3 share the 0.2 default.
                    float defAmt = v == 0 ? 0.3f : v == 1 ? 0.25f : 0.2f;
                    // 0..1 is doubled and shifted to -1..1, so the middle of the control means no
                    // modulation.
                    setLfoAmount(v, tap ? defAmt : value(control, touchX) * 2f - 1f); touchDown = false; return;
                }
                // The gen amount goes through a setter instead of a field write.
                if (control == genAmt) { e.setGenAmount(tap ? 0.35f : value(control, touchX)); }
                else if (br != null) {
                    // Same value the start of the method computed, so the display follows the
                    // finger unless this is a reset tap.
                    float v = isBreakVerticalControl(control) ? verticalValue(control, touchY) : value(control, touchX);
                    // On a reset tap the shown value is left as first computed rather than the
                    // default written below.
                    activeControlValue = tap ? activeControlValue : v;
                    // The first two one-shot slots reset to 0.82 and the other two to 0.76, and
                    // the shown value is set to match.
                    for (int i = 0; i < 4; i++) if (control == brOneShotLevel[i]) { setOneShotLevel(i, tap ? (i < 2 ? 0.82f : 0.76f) : v); activeControlValue = tap ? (i < 2 ? 0.82f : 0.76f) : v; touchDown = false; return; }
                    // Pitch always reads the horizontal position, even where level reads
                    // vertically, and resets to the centre 0.5.
                    for (int i = 0; i < 4; i++) if (control == brOneShotPitch[i]) { float w = clamp((touchX - control.left) / Math.max(1f, control.width())); setOneShotPitch(i, tap ? 0.5f : w); activeControlValue = tap ? 0.5f : w; touchDown = false; return; }
                    // The remaining break and clouds parameters take v directly, except cutoff,
                    // which uses its own vcfCutValue mapping.
                    if (control == brSamplePitch) br.samplePitch = tap ? 0.5f : v;
                    else if (control == brSampleLevel) br.sampleLevel = tap ? 0.85f : v;
                    else if (control == brDensity) br.density = tap ? 0.55f : v;
                    else if (control == brVariation) br.variation = tap ? 0.25f : v;
                    else if (control == brAmount) br.setMacroAmount(tap ? 0.5f : v);
                    else if (control == brSliceLevel) br.sliceLevel = tap ? 0.85f : v;
                    else if (control == brPre) br.preLevel = tap ? 0.45f : v;
                    else if (control == brBf) br.bfGroove = tap ? 0.18f : v;
                    else if (control == brCutoffA) br.cutoffA = tap ? 0.98f : vcfCutValue(control, touchX);
                    else if (control == brResoA) br.resonanceA = tap ? 0.15f : v;
                    else if (control == brCloudPosition) br.cloudsPosition = tap ? 0.50f : v;
                    else if (control == brCloudDensity) br.cloudsDensity = tap ? 0.50f : v;
                    else if (control == brCloudSize) br.cloudsSize = tap ? 0.35f : v;
                    else if (control == brCloudTexture) br.cloudsTexture = tap ? 0.50f : v;
                    else if (control == brCloudPitch) br.cloudsPitch = tap ? 0.50f : v;
                    else if (control == brCloudWet) br.cloudsWet = tap ? 0.0f : v;
                    else if (control == brCloudSpread) br.cloudsSpread = tap ? 0.25f : v;
                    else if (control == brCloudFeedback) br.cloudsFeedback = tap ? 0.0f : v;
                    else if (control == brCloudReverb) br.cloudsReverb = tap ? 0.0f : v;
                    else if (control == brLevel) br.level = tap ? 0.55f : v;
                }
            }
        }
        // Common exit for every branch that did not return early.
        touchDown = false;
    }

    /*
     * Routes touches on a groove-box control view to parameter writes and commands on the GrooveEngine
     * held in e. soundTouch and mixerTouch each test the point (x, y) against a fixed
     * sequence of hit rectangles, and the first one that contains it decides the action. Sliders map
     * the horizontal position through value, or a vertical fraction for mixer levels, and a quick
     * second tap on the same control restores a default instead. Toggles go through the switched
     * helpers under a string key, while a few buttons call the engine directly. setSlider reads the y
     * coordinate that mixerTouch stores in lastTouchY, and resetTap uses the shared
     * lastTapRect/lastTapAt record and the touchDown flag.
     */

    /**
     * Keeps one RectF per control and no layout or drawing here, so every hit test depends on these
     * rectangles being sized before a touch arrives.
     */
  /**
   * Bounds the mixer loops and matches the six-entry mixLevel, mixMute and mixFxSend arrays; index
   * 5 is the break channel.
   */
  private static final int INSTRUMENTS = 6;
  /**
   * Length of the hard-reset confirmation window: after a first tap on hardReset, a second tap
   * within 3000 ms performs the reset.
   */
  private static final long RESET_CONFIRM_MS = 3000L;

  /**
   * Lets setSlider write any engine field through a lambda, so one routine covers the hit test,
   * the double-tap reset and the write.
   */
  private interface FloatSetter {
    void set(float value);
  }

  /**
   * Double-tap reset for sliders without blocking:
   * a double tap on the same control resets it;
   * single taps move the control immediately with no delay.
   */
  private boolean resetTap(RectF r) {
    // Returning early here also skips the record update below, so taps made while not down never
    // start a double-tap pair.
    if (!touchDown) return false;
    long now = SystemClock.uptimeMillis();
    // Example: taps on the same rect at 1000 ms and 1300 ms are 300 ms apart, within 330, so the
    // second is a double; a tap at 1400 ms would not be.
    boolean isDouble = lastTapRect == r && now - lastTapAt <= 330L;
    // The record is updated on every counted tap, including a double, so a third quick tap on the
    // same rect is reported as a double again.
    lastTapRect = r;
    lastTapAt = now;
    return isDouble;
  }

  /**
   * The first rectangle containing the point wins; sliders taken through setSlider drop out of the
   * chain when their rect does not contain the touch, so later branches are still tried.
   */
  private void soundTouch(float touchX, float touchY) {
    for (int x = 0; x < voiceRandom.length; x++) {
      if (voiceRandom[x].contains(touchX, touchY)) {
        confirmVoiceRandom(x);
        return;
      }
    }
    // BPM buttons step by exactly 1 per tap and have no double-tap reset.
    if (bpmMinus.contains(touchX, touchY)) {
      e.setBpm(e.bpm - 1f);
    } else if (bpmPlus.contains(touchX, touchY)) {
      e.setBpm(e.bpm + 1f);
    } else if (tap.contains(touchX, touchY)) {
      e.tapTempo();
    } else if (shuffle.contains(touchX, touchY)) {
      // A double tap restores straight timing of 0.5 and skips the position mapping.
      if (resetTap(shuffle)) {
        e.shuffle = 0.5f;
        return;
      }
      // Example: a touch whose value is 0.5 gives 0.5 + 0.09 = 0.59; a value of 1 gives 0.68.
      e.shuffle = 0.5f + 0.18f * value(shuffle, touchX);
    } else if (kickTuring.contains(touchX, touchY)) {
      // Each switched toggle passes a string key together with the flip, so the flip is done by
      // switchedToggle rather than here.
      switchedToggle("kickTuring", () -> e.kickTuring = !e.kickTuring);
    } else if (kick909Btn.contains(touchX, touchY)) {
      switchedToggle("kick909", () -> e.kick909Mode = !e.kick909Mode);
    } else if (tom909Btn.contains(touchX, touchY)) {
      switchedToggle("tom909", () -> e.tom909Mode = !e.tom909Mode);
    } else if (kickPitch.contains(touchX, touchY)) {
      // Example: a value of 0.75 gives 36 - 24 = 12 semitones, and 0.51 gives round(0.48) = 0; a
      // double tap gives 0.
      e.kickPitchSemitones = resetTap(kickPitch) ? 0
          : Math.round(value(kickPitch, touchX) * 48f - 24f);
    } else if (setSlider(ktDrive, touchX, 0.10f, v -> e.kickTomDrive = v)) {
      // kick/tom drive
    } else if (setSlider(ktBf, touchX, 0.35f, v -> e.bfGroove = v)) {
      // bf groove
    } else if (setSlider(kickDecay, touchX, 0.50f, v -> e.kickDecay = v)) {
      // kick decay
    } else if (setSlider(tomDecay, touchX, 0.50f, v -> e.tomDecay = v)) {
      // tom decay
    } else if (setSlider(kickPitchEnv, touchX, 0.50f, v -> e.filterKickTom = v)) {
      // kick/tom filter
    } else if (setSlider(tomVol, touchX, 0.62f, v -> e.tomLevel = v <= 0.002f ? 0f : v)) {
      // tom level, snapped to zero near the bottom
    } else if (tomPitch.contains(touchX, touchY)) {
      // Same mapping as the kick pitch: a value of 0.25 gives -12 semitones, and a double tap
      // gives 0.
      e.tomPitchSemitones = resetTap(tomPitch) ? 0
          : Math.round(value(tomPitch, touchX) * 48f - 24f);
    } else if (hatOff.contains(touchX, touchY)) {
      // The hat base mode is cycled through switched, which takes no key, unlike switchedToggle.
      switched(() -> e.cycleHatBaseMode());
    } else if (hat16.contains(touchX, touchY)) {
      switchedToggle("hat16", () -> e.hat16 = !e.hat16);
    } else if (setSlider(hatDecay, touchX, 0.62f, v -> e.hatDecay = v)) {
      // hat decay
    } else if (setSlider(hatDrive, touchX, 0.08f, v -> e.hatDrive = v)) {
      // hat drive
    } else if (setSlider(hatFilter, touchX, 0.80f, v -> e.mini909Level = v)) {
      // mini 909 level
    } else if (setSlider(hatMorph, touchX, 0.50f, v -> e.hatMorph = v)) {
      // hat morph
    } else if (setSlider(hatDelay, touchX, 0f, v -> e.hatDelayWet = v)) {
      // hat delay wet
    } else if (setSlider(hatDelayTime, touchX, 0.40f,
        v -> e.hatDelayTime = Math.round(v * 5f) / 5f)) {
      // hat delay time, in steps of 0.2
    } else if (macroPitchModeA.contains(touchX, touchY)) {
      // The macro A and B buttons call the engine directly, with no switched wrapper and no
      // double-tap handling.
      e.toggleMacroPitchMode();
    } else if (macroBankA.contains(touchX, touchY)) {
      e.toggleMacroBank();
    } else if (macroModel.contains(touchX, touchY)) {
      e.cycleMacroModel();
    } else if (macroPitchModeB.contains(touchX, touchY)) {
      e.toggleMacroBPitchMode();
    } else if (macroBankB.contains(touchX, touchY)) {
      e.toggleMacroBBank();
    } else if (macroModelB.contains(touchX, touchY)) {
      e.cycleMacroBModel();
    } else if (bassPitch.contains(touchX, touchY)) {
      // The tune pitch is not rounded, so a value of 0.6 gives 28.8 - 24 = 4.8 semitones; a double
      // tap gives 0.
      e.setMacroATunePitch(resetTap(bassPitch) ? 0f : value(bassPitch, touchX) * 48f - 24f);
    } else if (setSlider(bassDecay, touchX, 0.50f, v -> e.macroHarmonics = v)) {
      // macro A harmonics
    } else if (setSlider(bassColor, touchX, 0.50f, v -> e.macroTimbre = v)) {
      // macro A timbre
    } else if (setSlider(bassDrive, touchX, 0.50f, v -> e.macroMorph = v)) {
      // macro A morph
    } else if (setSlider(bassFilter, touchX, 0.45f, v -> e.macroDecay = v)) {
      // macro A decay
    } else if (setSlider(bassReso, touchX, 0.78f, v -> e.macroLevel = v)) {
      // macro A level
    } else if (synthPitch.contains(touchX, touchY)) {
      // Same unrounded mapping as macro A: a value of 0.4 gives -4.8 semitones.
      e.setMacroBTunePitch(resetTap(synthPitch) ? 0f : value(synthPitch, touchX) * 48f - 24f);
    } else if (setSlider(synthOsc2Pitch, touchX, 0.50f, v -> e.macroBHarmonics = v)) {
      // macro B harmonics
    } else if (setSlider(synthDecay, touchX, 0.50f, v -> e.macroBTimbre = v)) {
      // macro B timbre
    } else if (setSlider(synthColor, touchX, 0.50f, v -> e.macroBMorph = v)) {
      // macro B morph
    } else if (setSlider(synthDrive, touchX, 0.48f, v -> e.macroBDecay = v)) {
      // macro B decay
    } else if (setSlider(synthFilter, touchX, 0.76f, v -> e.macroBLevel = v)) {
      // macro B level
    } else if (chordOscSyncBtn.contains(touchX, touchY)) {
      // The resonator model and voice buttons cycle on every tap, and a double tap resets nothing.
      e.cycleResonatorModel();
    } else if (chordFmBtn.contains(touchX, touchY)) {
      e.cycleResonatorVoices();
    } else if (chordOsc1Pitch.contains(touchX, touchY)) {
      // A double tap gives 0; otherwise a value of 0.5 gives 0 and 1 gives +24.
      e.setResonatorTunePitch(resetTap(chordOsc1Pitch) ? 0f : value(chordOsc1Pitch, touchX) * 48f - 24f);
    } else if (setSlider(chordAttack, touchX, 0.42f, v -> e.resonatorStructure = v)) {
      // resonator structure
    } else if (setSlider(chordFilter, touchX, 0.62f, v -> e.resonatorBrightness = v)) {
      // resonator brightness
    } else if (setSlider(chordColor, touchX, 0.58f, v -> e.resonatorDamping = v)) {
      // resonator damping
    } else if (setSlider(chordRvb, touchX, 0.48f, v -> e.resonatorPosition = v)) {
      // resonator position
    } else if (setSlider(chordLocalRvb, touchX, 0.76f, v -> e.resonatorLevel = v)) {
      // resonator level
    }
  }

  /**
   * Returns true when the rect is hit, whether it wrote the reset value or the position value, and
   * false to let the caller's chain go on. resetNorm is written unchanged, so a setter lambda that
   * transforms its input applies to the reset value as well.
   */
  private boolean setSlider(RectF r, float touchX, float resetNorm, FloatSetter setter) {
    // The hit test uses lastTouchY, not a y passed in, so it depends on the value mixerTouch last
    // stored.
    if (!r.contains(touchX, lastTouchY)) return false;
    if (resetTap(r)) setter.set(resetNorm);
    else setter.set(value(r, touchX));
    return true;
  }

  /**
   * Level strips are tested first, then FX sends, then the kick-only mute before the per-channel
   * mutes, and finally the effect and transport controls; the first hit returns or ends the chain.
   */
  private void mixerTouch(float touchX, float touchY) {
    // Stored before any test so that setSlider sees this touch's y.
    lastTouchY = touchY;
    // May be null; the sixth level is written only when it is present, and otherwise the touch is
    // consumed with no effect.
    BreakEngine be = e.breakEngine;
    for (int x = 0; x < INSTRUMENTS; x++) {
      if (mixLevel[x].contains(touchX, touchY)) {
        // Each channel has its own double-tap default, from 0.82 for channel 0 down to 0.55 for
        // the break channel.
        float defaultValue = x == 0 ? 0.82f : x == 1 ? 0.84f : x == 2 ? 0.76f : x == 3 ? 0.72f :
            x == 4 ? 0.70f : 0.55f;
        // Levels follow the vertical position, so the top edge gives 1; example: a touch a quarter
        // of the height below the top gives 1 - 0.25 = 0.75 before clamp.
        float next = resetTap(mixLevel[x]) ? defaultValue
            : clamp(1f - ((touchY - mixLevel[x].top) / mixLevel[x].height()));
        if (x == 0) e.kickTomBusLevel = next;
        else if (x == 1) e.hatLevel = next;
        else if (x == 2) e.bassLevel = next;
        else if (x == 3) e.synthLevel = next;
        else if (x == 4) e.chordLevel = next;
        else if (be != null) be.level = next;
        return;
      }
    }
    // Starts at 1, so channel 0 has no send toggle and mixFxSend[0] is never tested.
    for (int x = 1; x < INSTRUMENTS; x++) {
      if (mixFxSend[x].contains(touchX, touchY)) {
        // The loop variable is copied to a final local because the lambda can only capture
        // effectively final values.
        final int fx = x;
        mixerSwitchedToggle("fxSend" + x, () -> {
          if (fx == 1) e.fxSendHat = !e.fxSendHat;
          else if (fx == 2) e.fxSendBass = !e.fxSendBass;
          else if (fx == 3) e.fxSendSynth = !e.fxSendSynth;
          else if (fx == 4) e.fxSendChords = !e.fxSendChords;
          else e.fxSendBreak = !e.fxSendBreak;
        });
        return;
      }
    }

    // Tested before the mute loop, so where mixKickMute overlaps a mute rect the kick-only mute
    // wins.
    if (mixKickMute.contains(touchX, touchY)) {
      mixerSwitchedToggle("muteKickOnly", () -> e.muteKick = !e.muteKick);
    } else {
      for (int x = 0; x < INSTRUMENTS; x++) {
        if (mixMute[x].contains(touchX, touchY)) {
          final int muteIndex = x;
          mixerSwitchedToggle("mute" + x, () -> {
            if (muteIndex == 0) e.muteKickTom = !e.muteKickTom;
            else if (muteIndex == 1) e.muteHat = !e.muteHat;
            else if (muteIndex == 2) e.muteBass = !e.muteBass;
            else if (muteIndex == 3) e.muteSynth = !e.muteSynth;
            else if (muteIndex == 4) e.muteChords = !e.muteChords;
            else e.breakVoiceBusMuted = !e.breakVoiceBusMuted;
          });
          return;
        }
      }
      if (pitchMacro.contains(touchX, touchY)) {
        // Maps to ±12 semitones; example: a value of 0.25 gives 6 - 12 = -6, and a double tap
        // gives 0.
        e.globalPitchSemitones = resetTap(pitchMacro) ? 0f
            : value(pitchMacro, touchX) * 24f - 12f;
      } else if (bitcrush.contains(touchX, touchY)) {
        e.bitcrush = resetTap(bitcrush) ? 0.28f : value(bitcrush, touchX);
      } else if (perfSync.contains(touchX, touchY)) {
        // A plain flip on every tap with no key and no wrapper, unlike the other mixer toggles.
        e.syncSwitches = !e.syncSwitches;
      } else if (delay.contains(touchX, touchY)) {
        // The delay and reverb controls write the position value directly, and a double tap
        // restores the fixed default shown.
        e.delayWet = resetTap(delay) ? 0.22f : value(delay, touchX);
      } else if (delayTime.contains(touchX, touchY)) {
        e.delayTime = resetTap(delayTime) ? 0.25f : value(delayTime, touchX);
      } else if (delayFeedback.contains(touchX, touchY)) {
        e.delayFeedback = resetTap(delayFeedback) ? 0.40f : value(delayFeedback, touchX);
      } else if (delaySync.contains(touchX, touchY)) {
        mixerSwitchedToggle("delaySync", () -> e.delaySync = !e.delaySync);
      } else if (reverb.contains(touchX, touchY)) {
        e.reverbWet = resetTap(reverb) ? 0.05f : value(reverb, touchX);
      } else if (reverbDecay.contains(touchX, touchY)) {
        e.reverbDecay = resetTap(reverbDecay) ? 0.42f : value(reverbDecay, touchX);
      } else if (hardReset.contains(touchX, touchY)) {
        // first tap arms the reset, a second tap within the window performs it
        long now = SystemClock.uptimeMillis();
        // A second tap inside the window clears the deadline first, so a later tap has to arm the
        // reset again.
        if (now < resetConfirmUntil) {
          resetConfirmUntil = 0L;
          e.hardResetParameters();
          // The Activity is recreated only when the view's context is one; with any other context
          // only the parameters are reset.
          if (getContext() instanceof Activity) {
            ((Activity) getContext()).recreate();
          }
        } else {
          // Example: an arming tap at 10000 ms opens the window until 13000 ms, and a tap after
          // that only re-arms it.
          resetConfirmUntil = now + RESET_CONFIRM_MS;
        }
      } else if (mixHatOn.contains(touchX, touchY)) {
        mixerSwitchedToggle("mini909Open", () -> e.toggleOpen909());
      } else if (mixHat16.contains(touchX, touchY)) {
        mixerSwitchedToggle("mini909Closed", () -> e.toggleClosed909());
      } else if (mixRide909.contains(touchX, touchY)) {
        mixerSwitchedToggle("mini909Ride", () -> e.toggleRide909());
      } else if (mixKtTur.contains(touchX, touchY)) {
        mixerSwitchedToggle("kickTuring", () -> e.kickTuring = !e.kickTuring);
      } else if (mixDecayMacro.contains(touchX, touchY)) {
        mixerSwitchedToggle("decayMacro", () -> e.decayMacroOn = !e.decayMacroOn);
      } else if (dropFx.contains(touchX, touchY)) {
        // A double tap sets drop FX to 0, its off position.
        e.dropFx = resetTap(dropFx) ? 0f : value(dropFx, touchX);
      } else if (tmp.contains(touchX, touchY)) {
        mixerSwitchedToggle("tmp", () -> e.toggleTmp());
      } else if (start.contains(touchX, touchY)) {
        // One button both starts and stops, chosen from the engine's current transport state.
        if (e.isTransportRunning()) {
          e.stop();
        } else {
          e.start();
        }
      }
    }
  }

    /*
     * A custom Android View that forms the touch and drawing surface of a groovebox and works directly
     * on the GrooveEngine held in e. The touch handlers for the Turing, Break and Sound sections each
     * record the tap's Y, test the tap against RectF fields holding control bounds, and change engine
     * state either directly or through the switched and switchedToggle wrappers. The drawing helpers
     * share the single Paint p, so each one sets style, colour and stroke before it draws. The button
     * helper registers its rect in momentaryButtons as it draws, and flashMomentaryAt later stamps a
     * flash deadline on a tapped rect in actionFlashUntil, which the next draw reads.
     */

    /* ================================================================
       TURING
       ================================================================ */

    private void turingTouch(float x, float y) {
        lastTouchY = y;
        /* Defaults restored by a reset tap on the density / variation controls. */
        float[] densities = { 0.58f, 0.44f, 0.48f, 0.32f, 0.40f };
        float[] variations = { 0.16f, 0.18f, 0.22f, 0.10f, 0.16f };

        // Checks run in a fixed order and the first rect that contains the tap wins and returns,
        // so where rects overlap the earlier check takes the tap.
        for (int i = 0; i < 5; i++) {
            if (shiftMinus[i].contains(x, y)) { final int track = i; switched(() -> e.nudgeTuringShift(track, -1)); return; }
            if (shiftReset[i].contains(x, y)) { final int track = i; switched(() -> e.resetTuringShift(track)); return; }
            if (shiftPlus[i].contains(x, y))  { final int track = i; switched(() -> e.nudgeTuringShift(track, 1));  return; }
            // nextDivision moves to the next table entry, so 8 becomes 16, 256 wraps to 1, and a
            // value not in the table becomes 1.
            if (division[i].contains(x, y))   { final int track = i; switched(() -> e.division[track] = nextDivision(e.division[track])); return; }
            if (morphCv[i].contains(x, y))   {
                final int track = i;
                switched(() -> e.cycleTuringCvDestination(track));
                return;
            }
            // The key string is distinct per track and per control kind, such as freeze2 or
            // accent2.
            if (freeze[i].contains(x, y))   { final int track = i; switchedToggle("freeze" + i, () -> e.toggleFreeze(track)); return; }
            if (scale[i].contains(x, y))     { final int track = i; switched(() -> e.cycleTuringScale(track)); return; }
            if (accentTrack[i].contains(x, y)) { final int track = i; switchedToggle("accent" + i, () -> e.accentEnabled[track] = !e.accentEnabled[track]); return; }
            if (length[i].contains(x, y)) {
                final int track = i;
                /* 16 jumps straight to 32; otherwise step up by one, wrapping to 1 after 32. */
                final int newLen = (e.length[i] == 16) ? 32 : (e.length[i] < 32 ? e.length[i] + 1 : 1);
                // newLen is worked out from the current length before switched is called; only the
                // setLength call goes into the lambda.
                switched(() -> e.setLength(track, newLen));
                return;
            }
            // Erase, density and variation apply at once, without going through switched.
            if (eraseStep[i].contains(x, y)) { e.eraseLastTuringStep(i); return; }
            // A reset tap restores the track's default from densities; any other tap stores what
            // value derives from the rect and the tap's x.
            if (density[i].contains(x, y))   { e.density[i] = resetTap(density[i]) ? densities[i] : value(density[i], x); return; }
            if (variation[i].contains(x, y)) { e.variation[i] = resetTap(variation[i]) ? variations[i] : value(variation[i], x); return; }
            if (newPattern[i].contains(x, y)) { final int track = i; switched(() -> e.randomizeTrack(track)); return; }
        }

        for (int i = 0; i < 4; i++) {
            if (lfoEnv[i].contains(x, y))  { final int lfo = i; switched(() -> {
                /* Cycle the envelope source, -1 (none) after 5. */
                int next = getLfoEnvSource(lfo) + 1;
                // Example: source 4 becomes 5, 5 goes to 6 and wraps to -1, and -1 becomes 0; any
                // source of 0 or more also switches the LFO on, but moving to -1 leaves it on.
                if (next > 5) next = -1;
                setLfoEnvSource(lfo, next);
                if (next >= 0) setLfoOn(lfo, true);
                // The envelope is reset after every change of source, including the change to -1.
                e.resetLfoEnvelope(lfo);
            }); return; }
            if (lfoSync[i].contains(x, y)) { final int lfo = i; switched(() -> setLfoSync(lfo, !getLfoSync(lfo))); return; }
            if (lfoOn[i].contains(x, y)) { final int lfo = i; switchedToggle("lfoOn" + i, () -> setLfoOn(lfo, !getLfoOn(lfo))); return; }
            // Wave cycles through 0 to 4 and rate through 0 to 6, each wrapping to 0 after its
            // highest value.
            if (lfoWave[i].contains(x, y)) { final int lfo = i; switched(() -> setLfoWave(lfo, (getLfoWave(lfo) + 1) % 5)); return; }
            if (lfoRate[i].contains(x, y)) { final int lfo = i; switched(() -> setLfoRate(lfo, (getLfoRate(lfo) + 1) % 7)); return; }
            if (lfoTarget[i].contains(x, y)) {
                final int lfo = i;
                switched(() -> {
                    int next = (getLfoTarget(lfo) + 1) % 7;
                    // The target is stored before the check below, so the check tests the current
                    // destination against the new target.
                    setLfoTarget(lfo, next);
                    /* Fall back to destination 5 when the new target does not allow the current one. */
                    if (!lfoDestinationAllowed(next, getLfoDestination(lfo))) {
                        setLfoDestination(lfo, 5);
                    }
                });
                return;
            }
            if (lfoDestination[i].contains(x, y)) {
                final int lfo = i;
                switched(() -> setLfoDestination(lfo, nextLfoDestination(getLfoTarget(lfo), getLfoDestination(lfo))));
                return;
            }
            if (lfoAmount[i].contains(x, y)) {
                float def = i == 0 ? 0.30f : (i == 1 ? 0.25f : 0.20f);
                // Defaults are 0.30 for LFO 0, 0.25 for LFO 1 and 0.20 for LFOs 2 and 3; otherwise
                // the reading is doubled and lowered by one, so 0.75 becomes 0.5 and 0.25 becomes
                // -0.5.
                float next = resetTap(lfoAmount[i]) ? def : (value(lfoAmount[i], x) * 2f - 1f);
                setLfoAmount(i, next);
                return;
            }
        }
        if (rootSelect.contains(x, y)) {
            // Root note stays in 0 to 11; 11 wraps to 0.
            switched(() -> e.rootNote = (e.rootNote + 1) % 12);
            return;
        }
        if (tuneAll.contains(x, y)) {
            e.toggleTuneMode();
            return;
        }
        // Only the gen on/off tap goes through switched; rate, amount, tune, record and drone taps
        // act at once.
        if (genBtn.contains(x, y))  { switched(() -> e.setGen(!e.genOn)); return; }
        if (genRate.contains(x, y))  { e.cycleGenRate(); return; }
        if (genAmt.contains(x, y))  {
            // A reset tap restores a generator amount of 0.35.
            e.setGenAmount(resetTap(genAmt) ? 0.35f : value(genAmt, x));
            return;
        }
        if (recBtn.contains(x, y)) {
            MasterRecorder.toggle();
            return;
        }
        if (droneBtn.contains(x, y)) {
            e.setDroneMode(!e.droneMode);
            return;
        }
        // Checked last; a tap outside every Turing rect changes nothing except lastTouchY.
        if (midiBtn.contains(x, y)) midiOpen = true;
    }

    /* ================================================================
       BREAK
       ================================================================ */

    private void breakTouch(float x, float y) {
        // Recorded before the null check, so the Y is kept even when there is no break engine.
        lastTouchY = y;
        BreakEngine be = e.breakEngine;
        // Without a break engine every Break control is ignored, including the 909 voice toggles,
        // which act on e.
        if (be == null) return;
        for (int i = 0; i < 4; i++) if (br909[i].contains(x, y)) { final int voice = i; switched(() -> e.toggle909Voice(voice)); return; }
        if (brImport.contains(x, y)) {
            // Sample import only opens when the context is a MainActivity; otherwise the tap does
            // nothing.
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).openBreakSample();
        } else if (brLoopImport.contains(x, y)) {
            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).openSliceLoop();
        } else if (brBpmHalf.contains(x, y)) {
            be.halfSliceSourceBpm();
            // The BPM is read back from the engine after halving and written to the ttg_state_v2
            // preferences with apply, which writes asynchronously.
            getContext().getSharedPreferences("ttg_state_v2", Context.MODE_PRIVATE).edit().putFloat("sliceSourceBpm", be.getSliceSourceBpm()).apply();
        } else if (brBpmDouble.contains(x, y)) {
            be.doubleSliceSourceBpm();
            getContext().getSharedPreferences("ttg_state_v2", Context.MODE_PRIVATE).edit().putFloat("sliceSourceBpm", be.getSliceSourceBpm()).apply();
        } else if (brSliceMode.contains(x, y)) {
            // Slice and texture form a pair that sets textureMode false or true rather than
            // toggling it.
            be.textureMode = false;
        } else if (brTextureMode.contains(x, y)) {
            be.textureMode = true;
        } else if (brSamplePlay.contains(x, y)) {
            be.toggleSamplePlay();
        } else if (brEnable.contains(x, y)) {
            // Cycle: disabled goes to enabled and unmuted, enabled and unmuted goes to muted, and
            // muted goes back to unmuted; this control never disables the engine.
            if (be.enabled && !be.muted) be.muted = true;
            else { be.enabled = true; be.muted = false; }
        } else if (brMute.contains(x, y)) {
            // XOR with true flips the flag.
            e.breakVoiceBusMuted ^= true;
        } else if (brBfBypass.contains(x, y)) {
            be.setBfBypass(!be.bfBypass);
        } else if (brCloudBypass.contains(x, y)) {
            be.setCloudsBypass(!be.cloudsBypass);
        } else if (brCloudFreeze.contains(x, y)) {
            be.cloudsFreeze = !be.cloudsFreeze;
        } else if (brNew.contains(x, y)) {
            be.generateNew();
        } else if (brFreeze.contains(x, y)) {
            be.toggleFreeze();
        } else if (brLength.contains(x, y)) {
            // Length steps from 1 to 16; 16 or any higher value wraps to 1.
            be.length = be.length < 16 ? be.length + 1 : 1;
        } else if (brDivision.contains(x, y)) {
            // Division cycles 0, 1, 2, which breakDivisionName shows as 1/8, 1/16 and 1/32.
            be.division = (be.division + 1) % 3;
        } else if (brMacro.contains(x, y)) {
            be.setMacroRandom(!be.macroRandom);
        } else if (brRoute[0].contains(x, y)) {
            // This flips the same muted flag that brEnable sets.
            be.muted = !be.muted;
        } else if (brRoute[1].contains(x, y)) {
            e.breakRouteKickTom ^= true;
        } else if (brRoute[2].contains(x, y)) {
            e.breakRouteHat ^= true;
        } else if (brRoute[3].contains(x, y)) {
            e.breakRouteBass ^= true;
        } else if (brRoute[4].contains(x, y)) {
            e.breakRouteSynth ^= true;
        } else if (brRoute[5].contains(x, y)) {
            e.breakRouteChords ^= true;
        } else if (brHpA.contains(x, y)) {
            // HP and LP form a pair that sets highPassA true or false.
            be.highPassA = true;
        } else if (brLpA.contains(x, y)) {
            be.highPassA = false;
        }
    }

    /* ================================================================
       SOUND
       ================================================================ */

    private void soundTouchY(float x, float y) {
        lastTouchY = y;
        soundTouch(x, y);
    }

    /* ================================================================
       SHARED HELPERS
       ================================================================ */

    private float oneShotLevel(int voice) { return voice == 0 ? e.oneShotClosedLevel : voice == 1 ? e.oneShotOpenLevel : voice == 2 ? e.oneShotCrashLevel : e.oneShotRideLevel; }

    private void setOneShotLevel(int voice, float value) {
        // The value is clamped before it is stored; the voice mapping matches oneShotLevel.
        value = clamp(value);
        if (voice == 0) e.oneShotClosedLevel = value;
        else if (voice == 1) e.oneShotOpenLevel = value;
        else if (voice == 2) e.oneShotCrashLevel = value;
        else e.oneShotRideLevel = value;
    }

    private float oneShotPitch(int voice) {
        return voice == 0 ? e.oneShotClosedPitch : voice == 1 ? e.oneShotOpenPitch : voice == 2 ? e.oneShotCrashPitch : e.oneShotRidePitch;
    }

    private void setOneShotPitch(int voice, float value) {
        // Clamped before storing, with the same voice mapping as oneShotPitch.
        value = clamp(value);
        if (voice == 0) e.oneShotClosedPitch = value;
        else if (voice == 1) e.oneShotOpenPitch = value;
        else if (voice == 2) e.oneShotCrashPitch = value;
        else e.oneShotRidePitch = value;
    }

    private String repeatName() {
        // Division 1 is 1/8, 2 is 1/4, and any other value falls back to 1/16.
        return e.beatRepeatDivision == 1 ? "1/8" : e.beatRepeatDivision == 2 ? "1/4" : "1/16";
    }

    private String breakDivisionName(int division) {
        return division == 0 ? "1/8" : division == 2 ? "1/32" : "1/16";
    }

    private int nextDivision(int current) {
        // Linear search in the table, then step to the next entry, with modulo wrapping the last
        // entry round to the first.
        for (int i = 0; i < divisions.length; i++) if (divisions[i] == current) return divisions[(i + 1) % divisions.length];
        return 1;
    }

    private String divisionName(int division) {
        // Example: 16 gives "1 BAR"; a value not in the table gives "1/16".
        for (int i = 0; i < divisions.length; i++) if (divisions[i] == division) return divNames[i];
        return "1/16";
    }

    private void title(Canvas c, RectF r, String s) {
        // Drawn 7 dp in from the left edge and 16 dp below the top of the rect.
        text(c, s, r.left + dp(7), r.top + dp(16), 8f, white, true);
    }

    private void label(Canvas c, String s, float x, float y) {
        text(c, s, x, y, 8.2f, grey, true);
    }

    /**
     * Sets every Paint field drawText depends on, so callers need not reset the shared Paint
     * first.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color, boolean boldText) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(boldText ? bold : mono);
        p.setTextSize(dp(size));
        p.setColor(color);
        c.drawText(s, x, y, p);
    }

    private String reverbSourceName() {
        String[] n = { "HAT", "SYNTH", "CHORD", "ALL" };
        // The index is clamped, so a source below 0 shows HAT and one above 3 shows ALL.
        return n[Math.max(0, Math.min(n.length - 1, e.reverbSource))];
    }

    private void panel(Canvas c, RectF r) {
        // The fill is drawn before the outline, so the outline stays visible on top.
        p.setStyle(Paint.Style.FILL);
        p.setColor(panel);
        c.drawRect(r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(line);
        c.drawRect(r, p);
    }

    /* Momentary button: outlined normally, filled with the accent colour
       while its flash time in actionFlashUntil has not yet passed. */
    private void button(Canvas c, RectF r, String s) {
        // Registering at draw time means only rects drawn through this helper at least once can
        // flash.
        remoteRegister(r);
        momentaryButtons.put(r, Boolean.TRUE);
        Long until = actionFlashUntil.get(r);
        // A rect that was never tapped has no entry, so until is null and the button draws
        // unpressed.
        boolean pressed = until != null && SystemClock.uptimeMillis() < until;
        p.setStyle(pressed ? Paint.Style.FILL : Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(pressed ? accent : line);
        c.drawRect(r, p);
        centerButton(c, r, s, 7.2f);
    }

    /* Hit-test every momentary button against (x, y) and mark the first
       match to be drawn highlighted for the next 180 ms. */
    private void flashMomentaryAt(float x, float y) {
        // The flash deadline: current uptime plus 180 ms.
        long flashUntil = SystemClock.uptimeMillis() + 180L;
        // IdentityHashMap gives no iteration order, so when momentary rects overlap, which one
        // flashes is not fixed; the break ensures only one does.
        for (RectF r : momentaryButtons.keySet()) {
            if (r != null && !r.isEmpty() && r.contains(x, y)) {
                actionFlashUntil.put(r, flashUntil);
                break;
            }
        }
    }

    /**
     * Filled with accent when a is true, otherwise outlined; a pending control gets an extra white
     * outline inset by 1.5 dp.
     */
    private void activeButton(Canvas c, RectF r, String s, boolean a) {
        remoteRegister(r);
        p.setStyle(a ? Paint.Style.FILL : Paint.Style.STROKE);
        p.setColor(a ? accent : line);
        p.setStrokeWidth(dp(1));
        c.drawRect(r, p);
        centerButton(c, r, s, 7.2f);
        if (isPendingControl(r)) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2f));
            p.setColor(white);
            c.drawRect(r.left + dp(1.5f), r.top + dp(1.5f), r.right - dp(1.5f), r.bottom - dp(1.5f), p);
        }
        // A reference comparison, so only the perfSync rect itself gets the dot, and only while
        // sync switches are on.
        if (r == perfSync && e.syncSwitches) {
            p.setStyle(Paint.Style.FILL);
            // While syncPulseVisible is true the dot is white with radius 2.8 dp, otherwise grey
            // with radius 1.8 dp.
            p.setColor(syncPulseVisible() ? white : Color.rgb(0x78, 0x7C, 0x82));
            c.drawCircle(r.right - dp(7), r.top + dp(7), dp(syncPulseVisible() ? 2.8f : 1.8f), p);
        }
    }

    /**
     * When inactive it falls back to a panel fill and outline; its label is drawn larger than the
     * other buttons' labels.
     */
    private void wideButton(Canvas c, RectF r, String s, boolean active) {
        remoteRegister(r);
        if (active) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(accent);
            c.drawRect(r, p);
        } else {
            panel(c, r);
        }
        centerButton(c, r, s, 10f);
    }

    /*
     * Draws the parts of a groovebox panel on a View: centred labels, buttons, horizontal and bipolar
     * sliders, a vertical level meter and a five-position length selector, plus a rule table for which
     * modulation source may feed which target. Most control drawers call remoteRegister with their
     * rect and then record the clamped value in displayedValues under that rect. All drawing shares
     * the one Paint p, and each helper sets the colour, stroke and typeface it needs before drawing.
     */
    /**
     * Text size drops by 0.25 per step until the text fits the width less 6 dp, or until the size
     * falls to 5.8 or below. The baseline sits at centerY plus 0.35 times the size in dp, which
     * roughly centres it vertically.
     */
    private void centerButton(Canvas canvas, RectF r, String text, float preferred) { p.setTypeface(bold); float size=preferred; p.setTextSize(dp(size)); float max=Math.max(dp(8), r.width()-dp(6)); while(p.measureText(text)>max && size>5.8f){ size-=.25f; p.setTextSize(dp(size)); } float x=r.centerX()-p.measureText(text)/2f; float y=r.centerY()+dp(size*.35f); text(canvas,text,x,y,size,white,true); }
    private void centerText(Canvas canvas,String s,float left,float right,float y,float size,int color,boolean fakeBold){ p.setTypeface(fakeBold?bold:mono); p.setTextSize(dp(size)); float x=(left+right)/2f-p.measureText(s)/2f; text(canvas,s,x,y,size,color,fakeBold); }
    /**
     * The accent fill runs from the left edge to value times the width, so 0.5 on a 100 px rect
     * ends 50 px in.
     */
    private void slider(Canvas c, RectF r, float value){ remoteRegister(r); value=clamp(value); displayedValues.put(r,value); float y=r.centerY(); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left,y,r.right,y,p); float x=r.left+r.width()*value; p.setColor(accent); p.setStrokeWidth(dp(2)); c.drawLine(r.left,y,x,y,p); p.setColor(white); c.drawCircle(x,y,dp(3.3f),p); }
    /**
     * Fill runs from the centre tick to the handle, leftward for values below 0.5, and is empty at
     * 0.5.
     */
    private void bipolar(Canvas c, RectF r, float value){ remoteRegister(r); value=clamp(value); displayedValues.put(r,value); float y=r.centerY(); float mid=r.centerX(); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left,y,r.right,y,p); c.drawLine(mid,y-dp(4),mid,y+dp(4),p); float x=r.left+r.width()*clamp(value); p.setColor(accent); p.setStrokeWidth(dp(2)); c.drawLine(mid,y,x,y,p); p.setColor(white); c.drawCircle(x,y,dp(3.3f),p); }
    private boolean isBreakVerticalControl(RectF r){ return false; }
    // Maps a linear level to 0..1 over a 42 dB range.
    private float meterVisual(float n){ n=Math.max(0f,n); if(n<.0001f) return 0f; float db=(float)(20*Math.log10(n)); return clamp((db+42f)/42f); }
    /**
     * The cap uses value linearly, while peak goes through meterVisual. For example, a peak of 0.1
     * is -20 dB, which gives (-20+42)/42 ≈ 0.52 of the height.
     */
    private void verticalMeter(Canvas c, RectF r, float value, float peak){ remoteRegister(r); value=clamp(value); displayedValues.put(r,value); float x=r.centerX(); p.setColor(line); p.setStrokeWidth(dp(2)); c.drawLine(x,r.top,x,r.bottom,p); float peakY=r.bottom-r.height()*meterVisual(peak); p.setColor(accent); p.setStrokeWidth(dp(3)); c.drawLine(x,peakY,x,r.bottom,p); float y=r.bottom-r.height()*value; p.setColor(white); RectF cap=new RectF(x-dp(7),y-dp(4),x+dp(7),y+dp(4)); c.drawRoundRect(cap,dp(2),dp(2),p); }
    /**
     * Only an exact match in lengths is highlighted. Any other value leaves all five dots grey,
     * and no entry is stored in displayedValues.
     */
    private void discrete(Canvas c, RectF r, int value){ remoteRegister(r); float y=r.centerY(); p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left,y,r.right,y,p); for(int i=0;i<5;i++){ float x=r.left+r.width()*i/4f; boolean on=lengths[i]==value; p.setColor(on?accent:grey); c.drawCircle(x,y,dp(on?3.3f:1.8f),p);} }
    // Whether an LFO on the given target may be routed to the given destination.
    private boolean lfoDestinationAllowed(int target,int destination){ if(destination>=8 && destination<=11) return target==0; if(destination==7) return target==0||target==1||target==2||target==3||target==6; if(destination==6) return target>=0&&target<=6; if(target<=3) return destination>=0&&destination<=5; if(target==4||target==5) return destination==0||destination==1||destination==5; return destination==5; }
    private float safeBottom(){ return 0f; }
}

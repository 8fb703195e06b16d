/*
 * Draws a three-page touch control surface for a GrooveEngine, reading the engine's public fields
 * on every draw and writing them from touch. onDraw draws the selected page and then the bottom
 * nav bar. Each draw pass also positions the shared RectF hit areas, and the touch handlers test
 * those same rectangles, so a control responds only where it was last drawn. Frames repeat every
 * 70 ms, so engine changes made elsewhere appear without any notification. ACTION_DOWN on the nav
 * bar switches page; any other DOWN or MOVE goes to the current page's handler, which turns the
 * position into an engine value.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

/**
 * Touch-first V2 interface with sound, mixer and Turing pages.
 */
public final class GrooveViewV2 extends View {
    /**
     * Engine fields are read directly while drawing and assigned directly from the touch handlers.
     */
    private final GrooveEngine e;
    /**
     * One Paint is shared by every drawing helper; each helper sets the style and colour it needs,
     * and the ones that switch to STROKE set FILL again before returning.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    /**
     * Screen density, used by u() to turn dp into pixels.
     */
    private final float d;

    private final int bg = Color.rgb(8, 9, 11);
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(232, 233, 235);
    private final int grey = Color.rgb(126, 130, 138);
    private final int accent = Color.rgb(238, 76, 63);

    /**
     * Page ids stored in page; they select both the draw method and the touch handler.
     */
    private static final int SOUND = 0;
    private static final int MIXER = 1;
    private static final int TURING = 2;
    /**
     * Starts on the SOUND page.
     */
    private int page = SOUND;
    /**
     * Set when the touch-down landed on a slider or fader; only then do MOVE events reach the page
     * handlers, so a button acts once per press.
     */
    private boolean dragging = false;

    // Hit areas
    private final RectF soundNav = new RectF(), mixerNav = new RectF(), turingNav = new RectF();
    /**
     * Hit rectangles are empty until the first draw of their page sets them, and an empty RectF
     * never contains a point, so controls not yet drawn cannot be hit.
     */
    private final RectF bpmMinus = new RectF(), bpmPlus = new RectF(), tap = new RectF(), shuffle = new RectF();
    private final RectF ktDrive = new RectF(), ktFilter = new RectF(), bf = new RectF(), kickClick = new RectF(), kickTuring = new RectF();
    private final RectF offbeat = new RectF(), hat16 = new RectF(), hatDecay = new RectF(), hatDrive = new RectF();
    private final RectF bassDecay = new RectF(), bassColor = new RectF(), bassDrive = new RectF(), bassFilter = new RectF();
    private final RectF synthDecay = new RectF(), synthColor = new RectF(), synthDrive = new RectF(), synthFilter = new RectF();
    private final RectF chordColor = new RectF(), chordDrive = new RectF(), chordRvb = new RectF(), chordRoute = new RectF();
    /**
     * One fader per mixer strip, in the order kick, tom, hats, bass, synth, chords, which
     * mixerTouch maps by index.
     */
    private final RectF[] level = new RectF[6];
    private final RectF ktMute = new RectF(), hatMute = new RectF(), bassMute = new RectF(), synthMute = new RectF(), chordMute = new RectF();
    private final RectF delay = new RectF(), reverb = new RectF(), repeatToggle = new RectF(), repeatDiv = new RectF(), repeatMix = new RectF();
    /**
     * tmp is the TMP button's hit area on the mixer page, not a scratch rectangle.
     */
    private final RectF dropFx = new RectF(), tmp = new RectF(), drop = new RectF(), start = new RectF();
    /**
     * Per-track arrays of three; the index is the same track index passed to the engine's
     * per-track arrays and methods.
     */
    private final RectF[] freeze = new RectF[3];
    private final RectF[] density = new RectF[3];
    private final RectF[] variation = new RectF[3];
    private final RectF[] length = new RectF[3];
    private final RectF[] division = new RectF[3];
    private final RectF[] newPattern = new RectF[3];
    private final RectF masterOn = new RectF(), masterFreeze = new RectF(), masterDensity = new RectF(), masterVariation = new RectF();
    private final RectF masterAmount = new RectF(), masterLength = new RectF(), masterTarget = new RectF(), masterNew = new RectF();
    private final RectF lfoOn = new RectF(), lfoWave = new RectF(), lfoRate = new RectF(), lfoTarget = new RectF(), lfoAmount = new RectF();

    /**
     * The five selectable lengths: touch quantizes a bar position to index 0..4 of this table, and
     * discreteLength maps a length back to its index.
     */
    private final int[] lengths = {2, 4, 8, 16, 32};
    /**
     * Names parallel to the division values {1, 2, 4, 8, 16} used in nextDivision and
     * divisionName.
     */
    private final String[] divisionNames = {"1/16", "1/8", "1/4", "1/2", "1 BAR"};
    /**
     * Label tables indexed by engine ints; their sizes (4, 5, 6, 5) match the modulo each counter
     * cycles through in turingTouch.
     */
    private final String[] targetNames = {"ALL", "DENS", "FX", "CLOCK"};
    private final String[] lfoWaveNames = {"SINE", "TRI", "SAW", "SQR", "RND"};
    private final String[] lfoRateNames = {"1/16", "1/8", "1/4", "1/2", "1 BAR", "2 BAR"};
    private final String[] lfoTargetNames = {"HAT", "BASS", "SYNTH", "CHORDS", "FX"};

    /**
     * d must be set before any u() call. Every array slot is filled here because the draw and
     * touch code call set and contains on each slot without null checks.
     */
    public GrooveViewV2(Context context, GrooveEngine engine) {
        super(context);
        this.e = engine;
        d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 6; i++) level[i] = new RectF();
        for (int i = 0; i < 3; i++) {
            freeze[i] = new RectF();
            density[i] = new RectF();
            variation[i] = new RectF();
            length[i] = new RectF();
            division[i] = new RectF();
            newPattern[i] = new RectF();
        }
        // Keeps the display awake while this view is shown.
        setKeepScreenOn(true);
        setBackgroundColor(bg);
        // Recorder setup, the keep-alive service start and the engine extension attach all run
        // with this view's context each time the view is built.
        MasterRecorder.init(getContext());
        AudioKeepAliveService.start(getContext());
        this.e.attachPerformanceExtensions(getContext());
    }

    /**
     * Converts dp to pixels; at density 2.75, u(14) is 38.5 px.
     */
    private float u(float v) { return v * d; }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(bg);
        // Any page value other than SOUND or MIXER draws the Turing page.
        if (page == SOUND) drawSound(c);
        else if (page == MIXER) drawMixer(c);
        else drawTuring(c);
        // The nav bar is drawn last, so it paints over page content that reaches into its area.
        drawNav(c);
        // Queues the next frame 70 ms later, about 14 frames per second, for as long as the view
        // keeps drawing.
        postInvalidateDelayed(70);
    }

    /**
     * Bottom margin in pixels: the stable bottom inset but at least 12 dp, or 18 dp when insets
     * are unavailable or the call throws.
     */
    private float safeBottom() {
        try {
            WindowInsets wi = getRootWindowInsets();
            // The inset is already in pixels, so only the 12 dp floor needs u().
            if (wi != null) return Math.max(u(12), wi.getStableInsetBottom());
        } catch (Throwable ignored) {}
        return u(18);
    }

    /**
     * Draws the title block and returns the y, 74 dp, where page content starts.
     */
    private float header(Canvas c, String sub) {
        float x = u(14);
        text(c, "TECHNO TURING", x, u(28), 16, white, true);
        text(c, "GROOVEBOX", x, u(48), 20, white, true);
        text(c, "UI V2", getWidth() - u(52), u(28), 8, grey, false);
        text(c, sub, x, u(65), 7, grey, false);
        // Every page lays out its content from this y down to contentBottom().
        return u(74);
    }

    /**
     * Nav buttons start 45 dp above the safe bottom, so content ends 10 dp above them.
     */
    private float contentBottom() { return getHeight() - safeBottom() - u(55); }

    private void drawSound(Canvas c) {
        float w = getWidth();
        float x = u(14);
        float top = header(c, "SOUND / PERFORMANCE");
        float bottom = contentBottom();
        float gap = u(6);
        // Four rows of cards share the available height
        float cardH = (bottom - top - gap * 3) / 4f;

        // The BPM card is capped at 64 dp. When cardH is taller, the height saved goes to the
        // chords card, which stretches to bottom.
        RectF bpm = new RectF(x, top, w - x, top + Math.min(u(64), cardH));
        panel(c, bpm);
        label(c, "BPM", bpm.left + u(8), bpm.top + u(24));
        text(c, String.valueOf(Math.round(e.bpm)), bpm.left + u(42), bpm.top + u(28), 16, white, true);
        // Minus, plus and TAP are placed from the card's right edge, so they hold their positions
        // when the width changes.
        bpmMinus.set(bpm.right - u(126), bpm.top + u(6), bpm.right - u(92), bpm.top + u(34));
        bpmPlus.set(bpm.right - u(86), bpm.top + u(6), bpm.right - u(52), bpm.top + u(34));
        tap.set(bpm.right - u(46), bpm.top + u(6), bpm.right - u(6), bpm.top + u(34));
        button(c, bpmMinus, "-");
        button(c, bpmPlus, "+");
        button(c, tap, "TAP");
        label(c, "SHUF", bpm.left + u(8), bpm.bottom - u(9));
        shuffle.set(bpm.left + u(48), bpm.bottom - u(25), bpm.right - u(8), bpm.bottom - u(5));
        // Engine shuffle spans 0.50 to 0.68, which this maps onto a 0..1 bar; 0.59 draws half
        // full.
        slider(c, shuffle, (e.shuffle - .50f) / .18f);

        float cardsTop = bpm.bottom + gap;
        // Width of each of two side-by-side cards: the inner width minus one gap, halved.
        float leftW = (w - x * 2 - gap) / 2f;
        RectF kick = new RectF(x, cardsTop, x + leftW, cardsTop + cardH);
        RectF hat = new RectF(x + leftW + gap, cardsTop, w - x, cardsTop + cardH);
        panel(c, kick);
        panel(c, hat);
        title(c, kick, "KICK + TOM");
        title(c, hat, "HAT / PERC");

        kickTuring.set(kick.right - u(74), kick.top + u(5), kick.right - u(6), kick.top + u(28));
        activeButton(c, kickTuring, "K TUR", e.kickTuring);
        // Rows sit 25 dp apart from a 27 dp start, so row 3 ends 122 dp below the card top.
        compactSlider(c, kick, 0, "DRIVE", ktDrive, e.kickTomDrive, false);
        compactSlider(c, kick, 1, "BF", bf, e.bfGroove, false);
        compactSlider(c, kick, 2, "FILTER", ktFilter, e.filterKickTom, true);
        compactSlider(c, kick, 3, "CLICK", kickClick, e.kickClick, false);

        // The two hat toggles split the card at its centre, each keeping 3 dp clear of it.
        offbeat.set(hat.left + u(7), hat.top + u(26), hat.centerX() - u(3), hat.top + u(49));
        hat16.set(hat.centerX() + u(3), hat.top + u(26), hat.right - u(7), hat.top + u(49));
        activeButton(c, offbeat, "909 OFF", e.offbeat909);
        activeButton(c, hat16, "16TH", e.hat16);
        // Hat sliders start at 54 dp so they sit below the toggles, which end at 49 dp.
        compactSliderAt(c, hat, 0, "DECAY", hatDecay, e.hatDecay, false, u(54));
        compactSliderAt(c, hat, 1, "DRIVE", hatDrive, e.hatDrive, false, u(54));

        float voiceTop = cardsTop + cardH + gap;
        RectF bass = new RectF(x, voiceTop, x + leftW, voiceTop + cardH);
        RectF synth = new RectF(x + leftW + gap, voiceTop, w - x, voiceTop + cardH);
        panel(c, bass);
        panel(c, synth);
        title(c, bass, "BASS");
        title(c, synth, "SYNTH");
        // Each hit rect is passed next to the value it shows, in the row order decay, color,
        // drive, filter.
        voiceCompact(c, bass, bassDecay, e.bassDecay, bassColor, e.bassColor, bassDrive, e.bassDrive, bassFilter, e.filterBass);
        voiceCompact(c, synth, synthDecay, e.synthDecay, synthColor, e.synthColor, synthDrive, e.synthDrive, synthFilter, e.filterSynth);

        RectF chords = new RectF(x, voiceTop + cardH + gap, w - x, bottom);
        panel(c, chords);
        title(c, chords, "CHORDS / DRONE");
        chordRoute.set(chords.right - u(98), chords.top + u(5), chords.right - u(6), chords.top + u(28));
        // The label names the current routing, and the button is lit when routing is post.
        activeButton(c, chordRoute, e.chordDrivePost ? "DRIVE POST" : "DRIVE PRE", e.chordDrivePost);
        compactSlider(c, chords, 0, "COLOR", chordColor, e.chordColor, false);
        compactSlider(c, chords, 1, "DRIVE", chordDrive, e.chordDrive, false);
        compactSlider(c, chords, 2, "CH RVB", chordRvb, e.chordReverbWet, false);
    }

    /**
     * Lays out a voice's four sliders; only the filter row is drawn bipolar.
     */
    private void voiceCompact(Canvas c, RectF box, RectF aR, float aV, RectF bR, float bV, RectF cR, float cV, RectF dR, float dV) {
        compactSlider(c, box, 0, "DECAY", aR, aV, false);
        compactSlider(c, box, 1, "COLOR", bR, bV, false);
        compactSlider(c, box, 2, "DRIVE", cR, cV, false);
        compactSlider(c, box, 3, "FILTER", dR, dV, true);
    }

    /**
     * The default 27 dp start puts row 0 below the card title.
     */
    private void compactSlider(Canvas c, RectF box, int row, String name, RectF hit, float value, boolean bi) {
        compactSliderAt(c, box, row, name, hit, value, bi, u(27));
    }

    /**
     * Row y is box.top + startOffset + row × 25 dp. The label baseline sits 14 dp below it, and
     * the 20 dp tall bar runs from 52 dp in to 7 dp short of the right edge. Setting hit here is
     * how touch areas get positioned.
     */
    private void compactSliderAt(Canvas c, RectF box, int row, String name, RectF hit, float value, boolean bi, float startOffset) {
        float y = box.top + startOffset + row * u(25);
        label(c, name, box.left + u(7), y + u(14));
        hit.set(box.left + u(52), y, box.right - u(7), y + u(20));
        // bi changes only the drawing, filled from the centre; touch still stores a plain 0..1
        // value.
        if (bi) bipolar(c, hit, value); else slider(c, hit, value);
    }

    private void drawMixer(Canvas c) {
        float w = getWidth();
        float x = u(14);
        float top = header(c, "POST PERFORMANCE MIXER");
        float bottom = contentBottom();
        float h = bottom - top;
        float gap = u(5);
        float innerW = w - x * 2;
        // Six strips share the inner width across five gaps.
        float stripW = (innerW - gap * 5) / 6f;
        // Faders take 58% of the content height; mutes, FX and START share the rest.
        float faderH = h * 0.58f;
        String[] names = {"KICK", "TOM", "HATS", "BASS", "SYNTH", "CHORDS"};
        // Order must match names and the index mapping in mixerTouch.
        float[] vals = {e.kickLevel, e.tomLevel, e.hatLevel, e.bassLevel, e.synthLevel, e.chordLevel};

        for (int i = 0; i < 6; i++) {
            float sx = x + i * (stripW + gap);
            RectF strip = new RectF(sx, top, sx + stripW, top + faderH);
            panel(c, strip);
            centerText(c, names[i], strip.left, strip.right, strip.top + u(18), 6, white, true);
            // The fader is inset 31 dp at the top for the name and 27 dp at the bottom for the
            // percentage.
            level[i].set(strip.left + u(7), strip.top + u(31), strip.right - u(7), strip.bottom - u(27));
            verticalFader(c, level[i], vals[i]);
            // Shows the level as a rounded percentage; 0.735 shows 74.
            centerText(c, String.valueOf(Math.round(vals[i] * 100f)), strip.left, strip.right, strip.bottom - u(9), 6, grey, false);
        }

        float muteTop = top + faderH + gap;
        // Five mute buttons share the width across four gaps.
        float muteW = (innerW - gap * 4) / 5f;
        // mt, mn and on are parallel arrays indexed together.
        RectF[] mt = {ktMute, hatMute, bassMute, synthMute, chordMute};
        String[] mn = {"KT MUTE", "HAT M", "B M", "S M", "C M"};
        boolean[] on = {e.muteKickTom, e.muteHat, e.muteBass, e.muteSynth, e.muteChords};
        for (int i = 0; i < 5; i++) {
            float sx = x + i * (muteW + gap);
            mt[i].set(sx, muteTop, sx + muteW, muteTop + u(29));
            activeButton(c, mt[i], mn[i], on[i]);
        }

        // The FX card starts 6 dp below the 29 dp tall mute row.
        float fxTop = muteTop + u(35);
        // Leaves 41 dp above bottom for the 35 dp START button plus a 6 dp gap.
        float fxBottom = bottom - u(41);
        RectF fx = new RectF(x, fxTop, w - x, fxBottom);
        panel(c, fx);
        title(c, fx, "FX / TEMP PERFORMANCE");
        compactSlider(c, fx, 0, "DELAY", delay, e.delayWet, false);
        compactSlider(c, fx, 1, "RVB", reverb, e.reverbWet, false);
        // The repeat row at 80 to 104 dp lies under DELAY (27 to 47 dp) and RVB (52 to 72 dp).
        // DROP FX then runs from 108 to 128 dp, and TMP and DROP start 30 dp above the card
        // bottom, so the card needs about 158 dp for these not to overlap.
        repeatToggle.set(fx.left + u(7), fx.top + u(80), fx.left + u(86), fx.top + u(104));
        activeButton(c, repeatToggle, "BEAT REP", e.beatRepeatOn);
        repeatDiv.set(fx.left + u(92), fx.top + u(80), fx.left + u(151), fx.top + u(104));
        // Shows the engine's repeat division index as a note value.
        button(c, repeatDiv, repeatName());
        label(c, "MIX", fx.left + u(160), fx.top + u(96));
        repeatMix.set(fx.left + u(188), fx.top + u(81), fx.right - u(7), fx.top + u(103));
        slider(c, repeatMix, e.beatRepeatMix);
        compactSliderAt(c, fx, 0, "DROP FX", dropFx, e.dropFx, false, u(108));
        tmp.set(fx.left + u(7), fx.bottom - u(30), fx.centerX() - u(4), fx.bottom - u(5));
        drop.set(fx.centerX() + u(4), fx.bottom - u(30), fx.right - u(7), fx.bottom - u(5));
        // A dot is appended to the label while the mode is active.
        activeButton(c, tmp, e.tmpActive ? "TMP ●" : "TMP", e.tmpActive);
        activeButton(c, drop, e.dropActive ? "DROP ●" : "DROP", e.dropActive);
        start.set(x, bottom - u(35), w - x, bottom);
        wideButton(c, start, e.running ? "STOP" : "START", e.running);
    }

    /**
     * Three fixed-height tracks, then MASTER TURING and LFO MOD split whatever height is left.
     */
    private void drawTuring(Canvas c) {
        float w = getWidth();
        float x = u(14);
        float top = header(c, "TURING MATRIX");
        float bottom = contentBottom();
        float gap = u(6);
        // Tracks are a fixed 92 dp and do not scale with the screen; the three tracks and their
        // gaps use 294 dp.
        float trackH = u(92);
        String[] labels = {"T1 KICK + TOM", "T2 BASS + SYNTH", "T3 CHORDS"};

        for (int i = 0; i < 3; i++) {
            float y = top + i * (trackH + gap);
            RectF box = new RectF(x, y, w - x, y + trackH);
            panel(c, box);
            title(c, box, labels[i]);
            // The division button sits just left of FREEZE, both pinned to the right edge.
            division[i].set(box.right - u(126), box.top + u(5), box.right - u(67), box.top + u(27));
            freeze[i].set(box.right - u(61), box.top + u(5), box.right - u(6), box.top + u(27));
            button(c, division[i], divisionName(e.division[i]));
            activeButton(c, freeze[i], "FREEZE", e.frozen[i]);
            compactSliderAt(c, box, 0, "DENS", density[i], e.density[i], false, u(31));
            compactSliderAt(c, box, 1, "VAR", variation[i], e.variation[i], false, u(31));
            label(c, "LEN", box.left + u(7), box.bottom - u(8));
            // The length bar runs from 45 dp to 70 dp short of the right edge, leaving room for
            // NEW.
            length[i].set(box.left + u(45), box.bottom - u(24), box.right - u(70), box.bottom - u(4));
            discreteLength(c, length[i], e.length[i]);
            newPattern[i].set(box.right - u(61), box.bottom - u(25), box.right - u(6), box.bottom - u(4));
            button(c, newPattern[i], "NEW");
        }

        // Master gets 58% of the remaining height minus one gap, and LFO takes the rest. With 300
        // dp left, master is (300 − 6) × 0.58 = 170.5 dp and LFO is 123.5 dp after its gap.
        float maTop = top + (trackH + gap) * 3f;
        float maBottom = maTop + (bottom - maTop - gap) * 0.58f;
        RectF ma = new RectF(x, maTop, w - x, maBottom);
        panel(c, ma);
        title(c, ma, "MASTER TURING");
        masterOn.set(ma.right - u(122), ma.top + u(5), ma.right - u(66), ma.top + u(27));
        masterFreeze.set(ma.right - u(60), ma.top + u(5), ma.right - u(6), ma.top + u(27));
        activeButton(c, masterOn, "ON", e.masterTuringOn);
        activeButton(c, masterFreeze, "FREEZE", e.masterFrozen);
        compactSliderAt(c, ma, 0, "DENS", masterDensity, e.masterDensity, false, u(31));
        compactSliderAt(c, ma, 1, "VAR", masterVariation, e.masterVariation, false, u(31));
        // Three master sliders occupy rows from 31 to 101 dp below the card top.
        compactSliderAt(c, ma, 2, "AMT", masterAmount, e.masterAmount, false, u(31));
        label(c, "LEN", ma.left + u(7), ma.bottom - u(10));
        masterLength.set(ma.left + u(45), ma.bottom - u(25), ma.right - u(143), ma.bottom - u(5));
        discreteLength(c, masterLength, e.masterLength);
        masterTarget.set(ma.right - u(136), ma.bottom - u(27), ma.right - u(69), ma.bottom - u(4));
        masterNew.set(ma.right - u(62), ma.bottom - u(27), ma.right - u(6), ma.bottom - u(4));
        // The index is clamped so an out-of-range engine value shows the nearest label instead of
        // overrunning the array.
        button(c, masterTarget, targetNames[Math.max(0, Math.min(3, e.masterTarget))]);
        button(c, masterNew, "NEW");

        float lfoTop = maBottom + gap;
        RectF lfo = new RectF(x, lfoTop, w - x, bottom);
        panel(c, lfo);
        title(c, lfo, "LFO MOD");
        lfoOn.set(lfo.right - u(58), lfo.top + u(5), lfo.right - u(6), lfo.top + u(27));
        activeButton(c, lfoOn, "ON", e.lfoOn);
        // LFO buttons use fixed dp offsets from the left edge; the target button stretches from
        // 283 dp to the right edge.
        lfoWave.set(lfo.left + u(50), lfo.top + u(30), lfo.left + u(112), lfo.top + u(53));
        label(c, "WAVE", lfo.left + u(7), lfo.top + u(46));
        button(c, lfoWave, lfoWaveNames[Math.max(0, Math.min(4, e.lfoWave))]);
        lfoRate.set(lfo.left + u(158), lfo.top + u(30), lfo.left + u(224), lfo.top + u(53));
        label(c, "RATE", lfo.left + u(120), lfo.top + u(46));
        button(c, lfoRate, lfoRateNames[Math.max(0, Math.min(5, e.lfoRate))]);
        lfoTarget.set(lfo.left + u(283), lfo.top + u(30), lfo.right - u(6), lfo.top + u(53));
        label(c, "TGT", lfo.left + u(231), lfo.top + u(46));
        button(c, lfoTarget, lfoTargetNames[Math.max(0, Math.min(4, e.lfoTarget))]);
        label(c, "AMT", lfo.left + u(7), lfo.bottom - u(10));
        lfoAmount.set(lfo.left + u(44), lfo.bottom - u(25), lfo.right - u(6), lfo.bottom - u(5));
        slider(c, lfoAmount, e.lfoAmount);
    }

    /**
     * Three equal buttons 37 dp tall, starting 45 dp above the safe bottom, with the active page
     * lit.
     */
    private void drawNav(Canvas c) {
        float x = u(14);
        float gap = u(6);
        float y = getHeight() - safeBottom() - u(45);
        float w = getWidth();
        float bw = (w - x * 2 - gap * 2) / 3f;
        soundNav.set(x, y, x + bw, y + u(37));
        mixerNav.set(x + bw + gap, y, x + bw * 2 + gap, y + u(37));
        turingNav.set(x + bw * 2 + gap * 2, y, w - x, y + u(37));
        activeButton(c, soundNav, "SOUND", page == SOUND);
        activeButton(c, mixerNav, "MIXER", page == MIXER);
        activeButton(c, turingNav, "TURING", page == TURING);
    }

    /**
     * Always returns true so the view keeps receiving the gesture. Only the first pointer's
     * coordinates are read; UP, CANCEL and pointer actions with index bits are consumed without
     * effect.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        int a = ev.getAction();
        // Only DOWN and MOVE change state.
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_MOVE) return true;
        if (a == MotionEvent.ACTION_DOWN) dragging = false; else if (!dragging) return true;
        float x = ev.getX(), y = ev.getY();
        if (a == MotionEvent.ACTION_DOWN) {
            // Pages switch only on DOWN, so dragging a slider across the nav bar does not change
            // page; the early return keeps the page handler from also running.
            if (soundNav.contains(x, y)) { page = SOUND; invalidate(); return true; }
            if (mixerNav.contains(x, y)) { page = MIXER; invalidate(); return true; }
            if (turingNav.contains(x, y)) { page = TURING; invalidate(); return true; }
        }
        // Because MOVE also dispatches here after a touch-down on a slider, sliders follow a drag.
        if (page == SOUND) soundTouch(x, y);
        else if (page == MIXER) mixerTouch(x, y);
        else turingTouch(x, y);
        // Redraws at once instead of waiting for the 70 ms loop.
        invalidate();
        return true;
    }

    /**
     * The first matching rect wins. Shuffle is quantized: value × 9 rounds to a step from 0 to 9,
     * giving 50 to 68% in 2% steps; a touch at 0.4 of the bar gives round(3.6) = 4, so shuffle
     * becomes 0.58.
     */
    private void soundTouch(float x, float y) {
        // BPM moves one step per touch event.
        if (bpmMinus.contains(x, y)) e.setBpm(e.bpm - 1);
        else if (bpmPlus.contains(x, y)) e.setBpm(e.bpm + 1);
        else if (tap.contains(x, y)) e.tapTempo();
        else if (shuffle.contains(x, y)) { int pct = 50 + Math.round(value(shuffle, x) * 9) * 2; e.shuffle = pct / 100f; }
        else if (kickTuring.contains(x, y)) e.kickTuring = !e.kickTuring;
        else if (ktDrive.contains(x, y)) e.kickTomDrive = value(ktDrive, x);
        else if (bf.contains(x, y)) e.bfGroove = value(bf, x);
        else if (ktFilter.contains(x, y)) e.filterKickTom = value(ktFilter, x);
        else if (kickClick.contains(x, y)) e.kickClick = value(kickClick, x);
        else if (offbeat.contains(x, y)) e.offbeat909 = !e.offbeat909;
        else if (hat16.contains(x, y)) e.hat16 = !e.hat16;
        else if (hatDecay.contains(x, y)) e.hatDecay = value(hatDecay, x);
        else if (hatDrive.contains(x, y)) e.hatDrive = value(hatDrive, x);
        else if (bassDecay.contains(x, y)) e.bassDecay = value(bassDecay, x);
        else if (bassColor.contains(x, y)) e.bassColor = value(bassColor, x);
        else if (bassDrive.contains(x, y)) e.bassDrive = value(bassDrive, x);
        else if (bassFilter.contains(x, y)) e.filterBass = value(bassFilter, x);
        else if (synthDecay.contains(x, y)) e.synthDecay = value(synthDecay, x);
        else if (synthColor.contains(x, y)) e.synthColor = value(synthColor, x);
        else if (synthDrive.contains(x, y)) e.synthDrive = value(synthDrive, x);
        else if (synthFilter.contains(x, y)) e.filterSynth = value(synthFilter, x);
        else if (chordColor.contains(x, y)) e.chordColor = value(chordColor, x);
        else if (chordDrive.contains(x, y)) e.chordDrive = value(chordDrive, x);
        else if (chordRvb.contains(x, y)) e.chordReverbWet = value(chordRvb, x);
        else if (chordRoute.contains(x, y)) e.chordDrivePost = !e.chordDrivePost;
    }

    /**
     * Faders are tested first; the rest is an else-if chain where the first hit wins.
     */
    private void mixerTouch(float x, float y) {
        for (int i = 0; i < 6; i++) {
            if (level[i].contains(x, y)) {
                // Inverted because screen y grows downward. For a fader with top 100 and height
                // 200, y = 150 gives 1 − 0.25 = 0.75.
                float v = 1f - ((y - level[i].top) / level[i].height());
                // Clamped to 0..1 so a touch on the fader's edge still stores a level in range.
                v = Math.max(0, Math.min(1, v));
                dragging = true;
                if (i == 0) e.kickLevel = v;
                else if (i == 1) e.tomLevel = v;
                else if (i == 2) e.hatLevel = v;
                else if (i == 3) e.bassLevel = v;
                else if (i == 4) e.synthLevel = v;
                else e.chordLevel = v;
                // Returns so a fader hit does not also test the buttons below.
                return;
            }
        }
        // The repeat division cycles 0, 1, 2, matching repeatName; START calls stop or start
        // depending on whether the engine is running.
        if (ktMute.contains(x, y)) e.muteKickTom = !e.muteKickTom;
        else if (hatMute.contains(x, y)) e.muteHat = !e.muteHat;
        else if (bassMute.contains(x, y)) e.muteBass = !e.muteBass;
        else if (synthMute.contains(x, y)) e.muteSynth = !e.muteSynth;
        else if (chordMute.contains(x, y)) e.muteChords = !e.muteChords;
        else if (delay.contains(x, y)) e.delayWet = value(delay, x);
        else if (reverb.contains(x, y)) e.reverbWet = value(reverb, x);
        else if (repeatToggle.contains(x, y)) e.beatRepeatOn = !e.beatRepeatOn;
        else if (repeatDiv.contains(x, y)) e.beatRepeatDivision = (e.beatRepeatDivision + 1) % 3;
        else if (repeatMix.contains(x, y)) e.beatRepeatMix = value(repeatMix, x);
        else if (dropFx.contains(x, y)) e.dropFx = value(dropFx, x);
        else if (tmp.contains(x, y)) e.toggleTmp();
        else if (drop.contains(x, y)) e.dropActive = !e.dropActive;
        else if (start.contains(x, y)) { if (e.running) e.stop(); else e.start(); }
    }

    /**
     * Each track's controls return as soon as one hits; after the track loop, master and LFO
     * controls form an else-if chain.
     */
    private void turingTouch(float x, float y) {
        for (int i = 0; i < 3; i++) {
            // Cycles this track's division to the next value in the table.
            if (division[i].contains(x, y)) { e.division[i] = nextDivision(e.division[i]); return; }
            if (freeze[i].contains(x, y)) { e.toggleFreeze(i); return; }
            if (density[i].contains(x, y)) { e.density[i] = value(density[i], x); return; }
            // Position × 4 rounds to an index into lengths; 0.6 gives 2.4, index 2, length 8.
            if (length[i].contains(x, y)) { int idx = Math.max(0, Math.min(4, Math.round(value(length[i], x) * 4))); e.setLength(i, lengths[idx]); return; }
            if (newPattern[i].contains(x, y)) { e.randomizeTrack(i); return; }
            // After LEN and NEW, which are drawn over the lower edge of the VAR row.
            if (variation[i].contains(x, y)) { e.variation[i] = value(variation[i], x); return; }
        }
        // The cycling counters wrap at the sizes of their label tables (4 targets, 5 waves, 6
        // rates, 5 LFO targets). The master length quantizes the same way as track length.
        if (masterOn.contains(x, y)) e.masterTuringOn = !e.masterTuringOn;
        else if (masterFreeze.contains(x, y)) e.toggleMasterFreeze();
        else if (masterDensity.contains(x, y)) e.masterDensity = value(masterDensity, x);
        else if (masterVariation.contains(x, y)) e.masterVariation = value(masterVariation, x);
        else if (masterAmount.contains(x, y)) e.masterAmount = value(masterAmount, x);
        else if (masterLength.contains(x, y)) { int idx = Math.max(0, Math.min(4, Math.round(value(masterLength, x) * 4))); e.setMasterLength(lengths[idx]); }
        else if (masterTarget.contains(x, y)) e.masterTarget = (e.masterTarget + 1) % 4;
        else if (masterNew.contains(x, y)) e.randomizeMaster();
        else if (lfoOn.contains(x, y)) e.lfoOn = !e.lfoOn;
        else if (lfoWave.contains(x, y)) e.lfoWave = (e.lfoWave + 1) % 5;
        else if (lfoRate.contains(x, y)) e.lfoRate = (e.lfoRate + 1) % 6;
        else if (lfoTarget.contains(x, y)) e.lfoTarget = (e.lfoTarget + 1) % 5;
        else if (lfoAmount.contains(x, y)) e.lfoAmount = value(lfoAmount, x);
    }

    /**
     * Cycles 1→2→4→8→16→1; any value not in the table restarts at 1.
     */
    private int nextDivision(int v) {
        int[] d = {1, 2, 4, 8, 16};
        for (int i = 0; i < 5; i++) if (d[i] == v) return d[(i + 1) % 5];
        return 1;
    }

    /**
     * Same table as nextDivision; an unknown value shows "1/16", the label for 1.
     */
    private String divisionName(int v) {
        int[] d = {1, 2, 4, 8, 16};
        for (int i = 0; i < 5; i++) if (d[i] == v) return divisionNames[i];
        return "1/16";
    }

    /**
     * 1 shows "1/8", 2 shows "1/4", and any other value, including 0, shows "1/16".
     */
    private String repeatName() {
        if (e.beatRepeatDivision == 1) return "1/8";
        if (e.beatRepeatDivision == 2) return "1/4";
        return "1/16";
    }

    /**
     * Horizontal fraction across r, clamped to 0..1. The width floor of 1 px avoids dividing by
     * zero on an empty rect. With left 100, width 200 and x = 250, the value is 0.75. Only sliders
     * read it, so it also marks the touch as a drag.
     */
    private float value(RectF r, float x) {
        dragging = true;
        return Math.max(0, Math.min(1, (x - r.left) / Math.max(1f, r.width())));
    }

    /**
     * Fill then a 1 dp outline, leaving the shared Paint in FILL.
     */
    private void panel(Canvas c, RectF r) {
        p.setStyle(Paint.Style.FILL); p.setColor(panel); c.drawRoundRect(r, u(4), u(4), p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u(1)); p.setColor(line); c.drawRoundRect(r, u(4), u(4), p);
        p.setStyle(Paint.Style.FILL);
    }

    private void title(Canvas c, RectF r, String s) { text(c, s, r.left + u(7), r.top + u(17), 8, white, true); }
    private void label(Canvas c, String s, float x, float y) { text(c, s, x, y, 7, grey, false); }

    /**
     * sp is in dp and scaled here; y is the text baseline.
     */
    private void text(Canvas c, String s, float x, float y, float sp, int col, boolean b) {
        p.setTypeface(b ? bold : mono); p.setTextSize(u(sp)); p.setColor(col); p.setStyle(Paint.Style.FILL); c.drawText(s, x, y, p);
    }

    /**
     * Typeface and size are set before measuring so the width matches what text() then draws. x =
     * l + (span − text width) / 2.
     */
    private void centerText(Canvas c, String s, float l, float r, float y, float sp, int col, boolean b) {
        p.setTypeface(b ? bold : mono); p.setTextSize(u(sp)); text(c, s, l + (r - l - p.measureText(s)) / 2f, y, sp, col, b);
    }

    /**
     * Outline only, with white bold text nudged 3 dp below the vertical centre to sit roughly
     * centred.
     */
    private void button(Canvas c, RectF r, String s) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u(1)); p.setColor(line); c.drawRoundRect(r, u(3), u(3), p);
        centerText(c, s, r.left, r.right, r.centerY() + u(3), 7, white, true); p.setStyle(Paint.Style.FILL);
    }

    /**
     * When on, the button is filled with the accent colour and its text uses the background
     * colour. When off, it is an outline with white text.
     */
    private void activeButton(Canvas c, RectF r, String s, boolean on) {
        if (on) { p.setColor(accent); p.setStyle(Paint.Style.FILL); }
        else { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(u(1)); p.setColor(line); }
        c.drawRoundRect(r, u(3), u(3), p);
        centerText(c, s, r.left, r.right, r.centerY() + u(3), 7, on ? bg : white, true); p.setStyle(Paint.Style.FILL);
    }

    private void wideButton(Canvas c, RectF r, String s, boolean on) { activeButton(c, r, s, on); }

    /**
     * Clamps v, draws the track, then fills from the left in proportion to v.
     */
    private void slider(Canvas c, RectF r, float v) {
        v = Math.max(0, Math.min(1, v));
        p.setColor(line); p.setStyle(Paint.Style.FILL); c.drawRoundRect(r, u(2), u(2), p);
        RectF fill = new RectF(r.left, r.top, r.left + r.width() * v, r.bottom); p.setColor(accent); c.drawRoundRect(fill, u(2), u(2), p);
    }

    /**
     * Fills between the centre and the value. On a 200 px bar, 0.5 fills nothing, and 0.25 fills
     * from 50 to 100 px left of the centre.
     */
    private void bipolar(Canvas c, RectF r, float v) {
        v = Math.max(0, Math.min(1, v));
        p.setColor(line); p.setStyle(Paint.Style.FILL); c.drawRoundRect(r, u(2), u(2), p);
        float center = r.centerX(); float pos = r.left + r.width() * v;
        RectF fill = new RectF(Math.min(center, pos), r.top, Math.max(center, pos), r.bottom); p.setColor(accent); c.drawRoundRect(fill, u(2), u(2), p);
    }

    /**
     * Fills upward from the bottom; 1 fills the whole fader.
     */
    private void verticalFader(Canvas c, RectF r, float v) {
        v = Math.max(0, Math.min(1, v));
        p.setColor(line); p.setStyle(Paint.Style.FILL); c.drawRoundRect(r, u(2), u(2), p);
        float top = r.bottom - r.height() * v;
        RectF fill = new RectF(r.left, top, r.right, r.bottom); p.setColor(accent); c.drawRoundRect(fill, u(2), u(2), p);
    }

    /**
     * Finds v's index in lengths, where a value not in the table gives index 0 and an empty bar,
     * then fills idx/4 of the width; a length of 16 is index 3, 75% full.
     */
    private void discreteLength(Canvas c, RectF r, int v) {
        p.setColor(line); p.setStyle(Paint.Style.FILL); c.drawRoundRect(r, u(2), u(2), p);
        int idx = 0; for (int i = 0; i < lengths.length; i++) if (lengths[i] == v) idx = i;
        RectF fill = new RectF(r.left, r.top, r.left + r.width() * (idx / 4f), r.bottom); p.setColor(accent); c.drawRoundRect(fill, u(2), u(2), p);
    }
}

/*
 * Draws a four-page groove-box control surface onto a Canvas and turns touches on it into writes
 * to a GrooveEngine, its BreakEngine, its MIDI settings and a view-owned SecondaryLfo. Each draw
 * pass both paints the current page and stores the on-screen bounds of every control into the
 * RectF fields, and the touch handlers hit-test those same RectF fields, so a control can only be
 * hit after its page has been drawn at the current size. Only the handler for the current page
 * runs, so bounds left over from other pages are never tested. The view redraws itself every 70
 * ms, so engine state changed elsewhere shows up without a touch.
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
 * 4-page control surface: sound, mixer, Turing matrix and break pages.
 */
public final class GrooveViewV2Parity extends View {
    /**
     * Page ids double as indices into nav and the tab label array, because a tab tap stores its
     * loop index straight into page.
     */
    private static final int SOUND = 0;
    private static final int MIXER = 1;
    private static final int TURING = 2;
    private static final int BREAK = 3;

    /**
     * Engine whose public fields are read to draw every control and written directly by the touch
     * handlers.
     */
    private final GrooveEngine e;
    /**
     * One Paint is shared by every drawing helper; style, colour, stroke width, typeface and text
     * size persist between calls, so each helper sets whatever it needs before drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    /**
     * Display density, used by dp() to turn layout sizes into pixels.
     */
    private final float d;
    /**
     * Fixed palette: bg for the view, panel fill and line outline for boxes and idle controls,
     * accent for active controls and slider fills.
     */
    private final int bg = Color.rgb(8, 9, 11);
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(232, 233, 235);
    private final int grey = Color.rgb(126, 130, 138);
    private final int accent = Color.rgb(238, 76, 63);

    /**
     * Current page id; any value other than SOUND, MIXER or TURING is drawn and handled as the
     * break page.
     */
    private int page = SOUND;
    /**
     * Set when the touch-down landed on a slider or fader; only then do MOVE events reach the page
     * handlers, so a button acts once per press.
     */
    private boolean dragging = false;
    /**
     * Second LFO held by the view rather than the engine; its settings are edited here and it is
     * shut down when the view leaves the window.
     */
    private final SecondaryLfo lfo2;

    /**
     * Tab bounds, rewritten by drawNav each frame; index i selects page i.
     */
    private final RectF[] nav = {new RectF(), new RectF(), new RectF(), new RectF()};

    /**
     * Hit areas for the sound page. Each is set by the draw pass and read by soundTouch.
     */
    private final RectF bpmMinus = new RectF(), bpmPlus = new RectF(), tap = new RectF();
    private final RectF shuffle = new RectF(), ktDrive = new RectF(), ktFilter = new RectF(), bf = new RectF();
    private final RectF kickClick = new RectF(), kickTuring = new RectF(), offbeat = new RectF(), hat16 = new RectF();
    private final RectF hatDecay = new RectF(), hatDrive = new RectF(), bassDecay = new RectF(), bassColor = new RectF();
    private final RectF bassDrive = new RectF(), bassFilter = new RectF(), synthDecay = new RectF(), synthColor = new RectF();
    private final RectF synthDrive = new RectF(), synthFilter = new RectF(), chordColor = new RectF(), chordDrive = new RectF();
    private final RectF chordRvb = new RectF(), chordRoute = new RectF();

    /**
     * Six mixer fader tracks in the order kick, tom, hats, bass, synth, chords; drawMixer and
     * mixerTouch both rely on this order.
     */
    private final RectF[] level = new RectF[6];
    private final RectF ktMute = new RectF(), hatMute = new RectF(), bassMute = new RectF();
    private final RectF synthMute = new RectF(), chordMute = new RectF();
    private final RectF delay = new RectF(), reverb = new RectF(), repeatToggle = new RectF();
    private final RectF repeatDiv = new RectF(), repeatMix = new RectF(), dropFx = new RectF();
    /**
     * Despite its name, tmp is the bounds of the TMP toggle button on the mixer page, not a
     * scratch rectangle.
     */
    private final RectF tmp = new RectF(), drop = new RectF(), start = new RectF();

    /**
     * Per-track hit areas for the four Turing tracks, indexed the same way as the engine's
     * division, frozen, density, variation and length arrays.
     */
    private final RectF[] freeze = new RectF[4], density = new RectF[4], variation = new RectF[4];
    private final RectF[] length = new RectF[4], division = new RectF[4], newPattern = new RectF[4];
    private final RectF masterOn = new RectF(), masterFreeze = new RectF(), masterDensity = new RectF();
    private final RectF masterVariation = new RectF(), masterAmount = new RectF(), masterLength = new RectF();
    private final RectF masterTarget = new RectF(), masterNew = new RectF();
    private final RectF lfo1On = new RectF(), lfo1Wave = new RectF(), lfo1Rate = new RectF();
    private final RectF lfo1Target = new RectF(), lfo1Amount = new RectF();
    private final RectF lfo2On = new RectF(), lfo2Wave = new RectF(), lfo2Rate = new RectF();
    private final RectF lfo2Target = new RectF(), lfo2Amount = new RectF(), genBtn = new RectF();
    private final RectF genAmt = new RectF(), recBtn = new RectF(), midiBtn = new RectF();

    private final RectF midiClockIn = new RectF(), midiClockOut = new RectF(), midiNotes = new RectF();
    private final RectF midiCc = new RectF(), midiClose = new RectF();
    /**
     * True while the MIDI overlay is shown on the Turing page; while set, turingTouch handles only
     * overlay buttons. Any tab tap clears it.
     */
    private boolean midiOpen = false;

    private final RectF brEnable = new RectF(), brMute = new RectF(), brNew = new RectF(), brFreeze = new RectF();
    private final RectF brDensity = new RectF(), brVariation = new RectF(), brLength = new RectF(), brDivision = new RectF();
    private final RectF brAmount = new RectF(), brPitch = new RectF(), brRoll = new RectF(), brReverse = new RectF();
    private final RectF brChop = new RectF(), brSource = new RectF(), brPre = new RectF(), brTrim = new RectF();
    private final RectF brBf = new RectF(), brDrive = new RectF(), brCutoff = new RectF(), brReso = new RectF();
    private final RectF brBipolar = new RectF(), brLevel = new RectF(), brReverb = new RectF();

    /**
     * Step lengths offered by the five-position length selector; the five entries match the five
     * dots drawn by discrete() and the index clamp to 0..4 in turingTouch.
     */
    private final int[] lengths = {2, 4, 8, 16, 32};
    /**
     * Division values in cycling order, paired by index with divisionNames; nextDivision and
     * divisionName both search this table.
     */
    private final int[] divisions = {1, 2, 4, 8, 16};
    private final String[] divisionNames = {"1/16", "1/8", "1/4", "1/2", "1 BAR"};
    /**
     * Labels for masterTarget, which turingTouch cycles modulo 4 to match these four entries.
     */
    private final String[] targetNames = {"ALL", "DENS", "FX", "CLOCK"};
    /**
     * Wave, rate and target labels for both LFOs; their lengths 5, 6 and 5 match the modulo used
     * when each button is tapped and the clamps in drawLfo.
     */
    private final String[] waveNames = {"SINE", "TRI", "SAW", "SQR", "RND"};
    private final String[] rateNames = {"1/16", "1/8", "1/4", "1/2", "1 BAR", "2 BAR"};
    private final String[] lfoTargetNames = {"HAT", "BASS", "SYNTH", "CHORDS", "FX"};

    /**
     * Besides building the view, the constructor has side effects: it keeps the screen on,
     * initialises MasterRecorder, starts AudioKeepAliveService, attaches the engine's performance
     * extensions (which provide breakEngine) and creates the second LFO on this engine.
     */
    public GrooveViewV2Parity(Context c, GrooveEngine engine) {
        super(c);
        e = engine;
        d = getResources().getDisplayMetrics().density;
        // Array slots start null, so every RectF must exist before the first draw pass calls set()
        // on it.
        for (int i = 0; i < 6; i++) level[i] = new RectF();
        for (int i = 0; i < 4; i++) {
            freeze[i] = new RectF(); density[i] = new RectF(); variation[i] = new RectF();
            length[i] = new RectF(); division[i] = new RectF(); newPattern[i] = new RectF();
        }
        setKeepScreenOn(true);
        setBackgroundColor(bg);
        MasterRecorder.init(getContext());
        AudioKeepAliveService.start(getContext());
        e.attachPerformanceExtensions(getContext());
        lfo2 = new SecondaryLfo(e);
    }

    /**
     * Stops the second LFO when the view leaves the window, before the base class finishes
     * detaching.
     */
    @Override
    protected void onDetachedFromWindow() {
        lfo2.shutdown();
        super.onDetachedFromWindow();
    }

    /**
     * Converts density-independent units to pixels; at density 2, dp(14) is 28 px.
     */
    private float dp(float v) {
        return v * d;
    }

    /**
     * Returns the bottom inset the layout must keep clear: the stable bottom window inset, but
     * never less than 12dp. It falls back to 18dp when no insets are available yet or the query
     * throws. Example at density 2 with a 96 px inset: max(24, 96) = 96.
     */
    private float safeBottom() {
        try {
            WindowInsets wi = getRootWindowInsets();
            if (wi != null) return Math.max(dp(12), wi.getStableInsetBottom());
        } catch (Throwable ignored) {}
        return dp(18);
    }

    /**
     * Lowest y that page content may use, leaving 54dp above the safe bottom for the tab bar,
     * which drawNav places from 43dp to 5dp above that edge.
     */
    private float contentBottom() {
        return getHeight() - safeBottom() - dp(54);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears the whole canvas first, because every page is redrawn from scratch each frame.
        canvas.drawColor(bg);
        if (page == SOUND) drawSound(canvas);
        else if (page == MIXER) drawMixer(canvas);
        else if (page == TURING) drawTuring(canvas);
        else drawBreak(canvas);
        // Tabs are drawn after the page so they always sit on top of page content.
        drawNav(canvas);
        // Schedules the next frame 70 ms later, giving a steady refresh of roughly 14 frames per
        // second while the view is attached.
        postInvalidateDelayed(70);
    }

    /**
     * Draws the shared title block and returns the y where page content may start, 74dp below the
     * top edge.
     */
    private float header(Canvas canvas, String subtitle) {
        float x = dp(14), top = dp(14);
        text(canvas, "TECHNO TURING", x, top + dp(14), 16, white, true);
        text(canvas, "GROOVEBOX", x, top + dp(34), 20, white, true);
        text(canvas, "BETA1 / UI V2", getWidth() - dp(88), top + dp(14), 7, grey, false);
        text(canvas, subtitle, x, top + dp(51), 7, grey, false);
        return top + dp(60);
    }

    /**
     * Lays out a 58dp transport strip, then three rows sharing the remaining height: rowH =
     * (bottom - y - 58dp - 3 gaps) / 3. With 400dp available this gives (400 - 58 - 18) / 3 =
     * 108dp per row. The chords panel takes whatever is left down to contentBottom.
     */
    private void drawSound(Canvas c) {
        float w = getWidth(), x = dp(14), y = header(c, "SOUND / PERFORMANCE");
        float bottom = contentBottom();
        float gap = dp(6), topH = dp(58), rowH = (bottom - y - topH - gap * 3) / 3f;
        RectF transport = new RectF(x, y, w - x, y + topH);
        panel(c, transport);
        label(c, "BPM", transport.left + dp(8), transport.top + dp(24));
        text(c, String.valueOf(Math.round(e.bpm)), transport.left + dp(42), transport.top + dp(29), 16, white, true);
        bpmMinus.set(transport.right - dp(126), transport.top + dp(6), transport.right - dp(92), transport.top + dp(32));
        bpmPlus.set(transport.right - dp(86), transport.top + dp(6), transport.right - dp(52), transport.top + dp(32));
        tap.set(transport.right - dp(46), transport.top + dp(6), transport.right - dp(6), transport.top + dp(32));
        button(c, bpmMinus, "-"); button(c, bpmPlus, "+"); button(c, tap, "TAP");
        label(c, "SHUF", transport.left + dp(8), transport.bottom - dp(7));
        shuffle.set(transport.left + dp(48), transport.bottom - dp(21), transport.right - dp(8), transport.bottom - dp(3));
        // Shuffle is stored as a swing ratio around 0.5, so 0.50 to 0.68 is mapped onto the
        // slider's 0 to 1; 0.59 draws at the middle.
        slider(c, shuffle, (e.shuffle - 0.5f) / 0.18f);

        y = transport.bottom + gap;
        // Two equal columns with one gap between them fill the width inside the 14dp side margins.
        float colW = (w - x * 2 - gap) / 2f;
        RectF kick = new RectF(x, y, x + colW, y + rowH), hat = new RectF(x + colW + gap, y, w - x, y + rowH);
        panel(c, kick); panel(c, hat);
        title(c, kick, "KICK + TOM"); title(c, hat, "HAT / PERC");
        kickTuring.set(kick.right - dp(70), kick.top + dp(4), kick.right - dp(6), kick.top + dp(25));
        // Kick Turing toggle sits in the panel's title row, so the four compact rows start below
        // it at the default 27dp.
        activeButton(c, kickTuring, "K TUR", e.kickTuring);
        compact(c, kick, 0, "DRIVE", ktDrive, e.kickTomDrive, false);
        compact(c, kick, 1, "BF", bf, e.bfGroove, false);
        compact(c, kick, 2, "FILTER", ktFilter, e.filterKickTom, true);
        compact(c, kick, 3, "CLICK", kickClick, e.kickClick, false);
        // The two hat toggles occupy 26dp to 48dp below the panel top, which is why the hat
        // sliders start lower, at 53dp instead of 27dp.
        offbeat.set(hat.left + dp(7), hat.top + dp(26), hat.centerX() - dp(3), hat.top + dp(48));
        hat16.set(hat.centerX() + dp(3), hat.top + dp(26), hat.right - dp(7), hat.top + dp(48));
        activeButton(c, offbeat, "909 OFF", e.offbeat909); activeButton(c, hat16, "16TH", e.hat16);
        compactAt(c, hat, 0, "DECAY", hatDecay, e.hatDecay, false, dp(53));
        compactAt(c, hat, 1, "DRIVE", hatDrive, e.hatDrive, false, dp(53));

        y += rowH + gap;
        RectF bass = new RectF(x, y, x + colW, y + rowH), synth = new RectF(x + colW + gap, y, w - x, y + rowH);
        panel(c, bass); panel(c, synth); title(c, bass, "BASS"); title(c, synth, "SYNTH");
        voice(c, bass, bassDecay, e.bassDecay, bassColor, e.bassColor, bassDrive, e.bassDrive, bassFilter, e.filterBass);
        voice(c, synth, synthDecay, e.synthDecay, synthColor, e.synthColor, synthDrive, e.synthDrive, synthFilter, e.filterSynth);

        // The chords panel spans both columns and runs from the row below bass and synth down to
        // contentBottom.
        RectF chords = new RectF(x, y + rowH + gap, w - x, bottom);
        panel(c, chords); title(c, chords, "CHORDS / DRONE");
        chordRoute.set(chords.right - dp(96), chords.top + dp(4), chords.right - dp(6), chords.top + dp(25));
        // The route button's label and highlight both follow chordDrivePost.
        activeButton(c, chordRoute, e.chordDrivePost ? "DRIVE POST" : "DRIVE PRE", e.chordDrivePost);
        compact(c, chords, 0, "COLOR", chordColor, e.chordColor, false);
        compact(c, chords, 1, "DRIVE", chordDrive, e.chordDrive, false);
        compact(c, chords, 2, "CH RVB", chordRvb, e.chordReverbWet, false);
    }

    /**
     * Lays out the four shared synth-voice controls in a fixed order; only the filter row is drawn
     * as a centred bipolar slider.
     */
    private void voice(Canvas c, RectF r, RectF decayHit, float decay, RectF colorHit, float color,
                       RectF driveHit, float drive, RectF filterHit, float filter) {
        compact(c, r, 0, "DECAY", decayHit, decay, false);
        compact(c, r, 1, "COLOR", colorHit, color, false);
        compact(c, r, 2, "DRIVE", driveHit, drive, false);
        compact(c, r, 3, "FILTER", filterHit, filter, true);
    }

    /**
     * Compact row with the default 27dp top offset, which clears a panel title.
     */
    private void compact(Canvas c, RectF r, int row, String name, RectF hit, float value, boolean bipolar) {
        compactAt(c, r, row, name, hit, value, bipolar, dp(27));
    }

    /**
     * Places a labelled slider on row `row`, rows being 24dp apart from `startY`, and writes its
     * bounds into `hit` so the touch handler can hit-test it. The bar starts 52dp from the panel's
     * left edge to leave room for the label and is 18dp tall. Example with startY 27dp: row 2
     * starts 75dp below the panel top.
     */
    private void compactAt(Canvas c, RectF r, int row, String name, RectF hit, float value,
                           boolean bipolar, float startY) {
        float y = r.top + startY + row * dp(24);
        label(c, name, r.left + dp(7), y + dp(13));
        hit.set(r.left + dp(52), y, r.right - dp(7), y + dp(18));
        if (bipolar) bipolar(c, hit, value); else slider(c, hit, value);
    }

    /**
     * Splits the width into six fader columns, colW = (w - 28dp - 5 gaps) / 6, whose panels fill
     * the upper 55% of the content area. Mute buttons, the FX panel and the start button are
     * stacked below them.
     */
    private void drawMixer(Canvas c) {
        float w = getWidth(), x = dp(14), y = header(c, "POST PERFORMANCE MIXER");
        float bottom = contentBottom();
        float gap = dp(5), colW = (w - x * 2 - gap * 5) / 6f;
        float faderBottom = y + (bottom - y) * 0.55f;
        String[] names = {"KICK", "TOM", "HATS", "BASS", "SYNTH", "CHORDS"};
        float[] levels = {e.kickLevel, e.tomLevel, e.hatLevel, e.bassLevel, e.synthLevel, e.chordLevel};
        for (int i = 0; i < 6; i++) {
            float cx = x + i * (colW + gap);
            RectF r = new RectF(cx, y, cx + colW, faderBottom);
            panel(c, r);
            centerText(c, names[i], r.left, r.right, r.top + dp(17), 6, white, true);
            // The fader hit area is inset 29dp from the column top and 25dp from the bottom,
            // leaving room for the name above and the percentage below.
            level[i].set(r.left + dp(7), r.top + dp(29), r.right - dp(7), r.bottom - dp(25));
            vertical(c, level[i], levels[i]);
            // The readout is the level scaled to a whole percentage; a level of 0.736 shows 74.
            centerText(c, String.valueOf(Math.round(levels[i] * 100)), r.left, r.right, r.bottom - dp(8), 6, grey, false);
        }
        float muteY = faderBottom + gap;
        // Kick and tom share one mute, so its button spans the first two fader columns plus the
        // gap between them.
        ktMute.set(x, muteY, x + colW * 2 + gap, muteY + dp(27));
        hatMute.set(x + (colW + gap) * 2, muteY, x + (colW + gap) * 2 + colW, muteY + dp(27));
        bassMute.set(x + (colW + gap) * 3, muteY, x + (colW + gap) * 3 + colW, muteY + dp(27));
        synthMute.set(x + (colW + gap) * 4, muteY, x + (colW + gap) * 4 + colW, muteY + dp(27));
        chordMute.set(x + (colW + gap) * 5, muteY, x + (colW + gap) * 5 + colW, muteY + dp(27));
        activeButton(c, ktMute, "KT MUTE", e.muteKickTom); activeButton(c, hatMute, "M", e.muteHat);
        activeButton(c, bassMute, "M", e.muteBass); activeButton(c, synthMute, "M", e.muteSynth);
        activeButton(c, chordMute, "M", e.muteChords);

        // The FX panel starts 33dp below the mutes and stops 39dp above contentBottom, leaving
        // space for the 34dp start button.
        y = muteY + dp(33);
        RectF fx = new RectF(x, y, w - x, bottom - dp(39));
        panel(c, fx); title(c, fx, "FX / TEMP PERFORMANCE");
        compact(c, fx, 0, "DELAY", delay, e.delayWet, false);
        compact(c, fx, 1, "RVB", reverb, e.reverbWet, false);
        // The beat-repeat row sits at a fixed 77dp to 100dp offset, below the two compact rows
        // (27dp to 69dp) and above the drop FX slider placed at 104dp.
        repeatToggle.set(fx.left + dp(7), fx.top + dp(77), fx.left + dp(82), fx.top + dp(100));
        repeatDiv.set(fx.left + dp(88), fx.top + dp(77), fx.left + dp(146), fx.top + dp(100));
        activeButton(c, repeatToggle, "BEAT REP", e.beatRepeatOn); button(c, repeatDiv, repeatName());
        label(c, "MIX", fx.left + dp(154), fx.top + dp(93));
        repeatMix.set(fx.left + dp(181), fx.top + dp(78), fx.right - dp(7), fx.top + dp(99));
        slider(c, repeatMix, e.beatRepeatMix);
        compactAt(c, fx, 0, "DROP FX", dropFx, e.dropFx, false, dp(104));
        tmp.set(fx.left + dp(7), fx.bottom - dp(29), fx.centerX() - dp(4), fx.bottom - dp(5));
        drop.set(fx.centerX() + dp(4), fx.bottom - dp(29), fx.right - dp(7), fx.bottom - dp(5));
        // The dot in the label shows the same state as the fill, so it stays visible in the text.
        activeButton(c, tmp, e.tmpActive ? "TMP ●" : "TMP", e.tmpActive);
        activeButton(c, drop, e.dropActive ? "DROP ●" : "DROP", e.dropActive);
        start.set(x, bottom - dp(34), w - x, bottom);
        wideButton(c, start, e.running ? "STOP" : "START", e.running);
    }

    /**
     * Stacks four track panels, a master panel, two side-by-side LFO panels and a bottom control
     * row. Track height is the leftover height split four ways but never less than 57dp, so on
     * short screens the panels below the tracks are pushed further down.
     */
    private void drawTuring(Canvas c) {
        float w = getWidth(), x = dp(14), y = header(c, "TURING MATRIX");
        float bottom = contentBottom();
        float gap = dp(4), bottomH = dp(30), lfoH = dp(82), masterH = dp(92);
        float avail = bottom - y - bottomH - lfoH - masterH - gap * 7;
        float h = Math.max(dp(57), avail / 4f);
        String[] names = {"T1 KICK+TOM", "T2 BASS", "T3 SYNTH", "T4 CHORDS"};
        for (int i = 0; i < 4; i++) {
            float top = y + i * (h + gap);
            RectF r = new RectF(x, top, w - x, top + h);
            panel(c, r); title(c, r, names[i]);
            // Division and freeze buttons share the track's title row, right-aligned.
            division[i].set(r.right - dp(122), r.top + dp(4), r.right - dp(65), r.top + dp(23));
            freeze[i].set(r.right - dp(60), r.top + dp(4), r.right - dp(6), r.top + dp(23));
            button(c, division[i], divisionName(e.division[i]));
            activeButton(c, freeze[i], "FREEZE", e.frozen[i]);
            float knobY = r.top + dp(27);
            label(c, "D", r.left + dp(7), knobY + dp(12));
            // Density and variation sliders split the track width at its centre, each after a
            // one-letter label.
            density[i].set(r.left + dp(21), knobY, r.centerX() - dp(4), knobY + dp(17));
            slider(c, density[i], e.density[i]);
            label(c, "V", r.centerX() + dp(3), knobY + dp(12));
            variation[i].set(r.centerX() + dp(17), knobY, r.right - dp(7), knobY + dp(17));
            slider(c, variation[i], e.variation[i]);
            label(c, "LEN", r.left + dp(7), r.bottom - dp(7));
            length[i].set(r.left + dp(34), r.bottom - dp(20), r.right - dp(70), r.bottom - dp(3));
            discrete(c, length[i], e.length[i]);
            newPattern[i].set(r.right - dp(63), r.bottom - dp(22), r.right - dp(6), r.bottom - dp(3));
            button(c, newPattern[i], "NEW");
        }
        // The master panel starts right after the fourth track and its trailing gap.
        float my = y + 4 * (h + gap);
        RectF master = new RectF(x, my, w - x, my + masterH);
        panel(c, master); title(c, master, "MASTER TURING");
        masterOn.set(master.right - dp(120), master.top + dp(4), master.right - dp(66), master.top + dp(24));
        masterFreeze.set(master.right - dp(60), master.top + dp(4), master.right - dp(6), master.top + dp(24));
        activeButton(c, masterOn, "ON", e.masterTuringOn);
        activeButton(c, masterFreeze, "FREEZE", e.masterFrozen);
        compactAt(c, master, 0, "DENS", masterDensity, e.masterDensity, false, dp(27));
        compactAt(c, master, 1, "VAR", masterVariation, e.masterVariation, false, dp(27));
        label(c, "AMT", master.left + dp(7), master.bottom - dp(7));
        masterAmount.set(master.left + dp(36), master.bottom - dp(20), master.centerX() - dp(6), master.bottom - dp(3));
        slider(c, masterAmount, e.masterAmount);
        masterLength.set(master.centerX() + dp(4), master.bottom - dp(20), master.right - dp(138), master.bottom - dp(3));
        discrete(c, masterLength, e.masterLength);
        masterTarget.set(master.right - dp(132), master.bottom - dp(22), master.right - dp(68), master.bottom - dp(3));
        masterNew.set(master.right - dp(62), master.bottom - dp(22), master.right - dp(6), master.bottom - dp(3));
        // The target index is clamped before indexing the label array, so an out-of-range engine
        // value shows an end label instead of throwing.
        button(c, masterTarget, targetNames[Math.max(0, Math.min(3, e.masterTarget))]);
        button(c, masterNew, "NEW");

        // Each LFO panel takes half the width minus half a gap.
        float halfW = (w - x * 2 - gap) / 2f, lfoY = master.bottom + gap;
        RectF lfo1 = new RectF(x, lfoY, x + halfW, lfoY + lfoH);
        RectF lfo2r = new RectF(x + halfW + gap, lfoY, w - x, lfoY + lfoH);
        panel(c, lfo1); panel(c, lfo2r);
        drawLfo(c, lfo1, true); drawLfo(c, lfo2r, false);
        float gy = lfo1.bottom + gap;
        genBtn.set(x, gy, x + dp(58), gy + bottomH);
        // The GEN slider stretches between the GEN button and the REC button, whose positions are
        // measured from the right edge.
        genAmt.set(x + dp(64), gy, w - dp(173), gy + bottomH);
        recBtn.set(w - dp(166), gy, w - dp(92), gy + bottomH);
        midiBtn.set(w - dp(86), gy, w - x, gy + bottomH);
        activeButton(c, genBtn, "GEN", e.genOn); slider(c, genAmt, e.genAmount);
        activeButton(c, recBtn, MasterRecorder.isRecording() ? "REC ●" : "REC", MasterRecorder.isRecording());
        button(c, midiBtn, "MIDI");
        // The MIDI overlay is drawn after every Turing control so that it covers them.
        if (midiOpen) drawMidi(c);
    }

    /**
     * Shared layout for both LFO panels: `first` picks both the RectF set written here and the
     * value source, the engine's LFO fields for LFO 1 or the SecondaryLfo for LFO 2. This keeps
     * the two panels' hit areas separate for turingTouch.
     */
    private void drawLfo(Canvas c, RectF r, boolean first) {
        title(c, r, first ? "LFO 1" : "LFO 2");
        RectF on = first ? lfo1On : lfo2On, wave = first ? lfo1Wave : lfo2Wave,
                rate = first ? lfo1Rate : lfo2Rate, target = first ? lfo1Target : lfo2Target,
                amt = first ? lfo1Amount : lfo2Amount;
        boolean enabled = first ? e.lfoOn : lfo2.on;
        int wv = first ? e.lfoWave : lfo2.wave, rt = first ? e.lfoRate : lfo2.rate,
                tg = first ? e.lfoTarget : lfo2.target;
        float amount = first ? e.lfoAmount : lfo2.amount;
        on.set(r.right - dp(43), r.top + dp(4), r.right - dp(6), r.top + dp(22));
        activeButton(c, on, "ON", enabled);
        wave.set(r.left + dp(6), r.top + dp(27), r.left + dp(55), r.top + dp(47));
        rate.set(r.left + dp(60), r.top + dp(27), r.left + dp(111), r.top + dp(47));
        target.set(r.left + dp(116), r.top + dp(27), r.right - dp(6), r.top + dp(47));
        // Indices are clamped to each label array's range before lookup.
        button(c, wave, waveNames[Math.max(0, Math.min(4, wv))]);
        button(c, rate, rateNames[Math.max(0, Math.min(5, rt))]);
        button(c, target, lfoTargetNames[Math.max(0, Math.min(4, tg))]);
        label(c, "AMT", r.left + dp(7), r.bottom - dp(8));
        amt.set(r.left + dp(34), r.bottom - dp(21), r.right - dp(7), r.bottom - dp(3));
        slider(c, amt, amount);
    }

    /**
     * Draws nothing when the engine has no MIDI object. The box runs from 178dp down to 120dp
     * above the view bottom, capped at 520dp, with two rows of 36dp toggles and a full-width close
     * button 10dp above the box bottom.
     */
    private void drawMidi(Canvas c) {
        if (e.midi == null) return;
        float w = getWidth(), h = getHeight();
        RectF box = new RectF(dp(28), dp(178), w - dp(28), Math.min(h - dp(120), dp(520)));
        panel(c, box);
        text(c, "MIDI", box.left + dp(14), box.top + dp(25), 12, white, true);
        // The status line shows whatever text the MIDI object currently holds.
        text(c, e.midi.status, box.left + dp(14), box.top + dp(45), 7, grey, false);
        float y = box.top + dp(62);
        midiClockIn.set(box.left + dp(12), y, box.centerX() - dp(4), y + dp(36));
        midiClockOut.set(box.centerX() + dp(4), y, box.right - dp(12), y + dp(36));
        activeButton(c, midiClockIn, "CLOCK IN", e.midi.clockIn);
        activeButton(c, midiClockOut, "CLOCK OUT", e.midi.clockOut);
        y += dp(44); midiNotes.set(box.left + dp(12), y, box.centerX() - dp(4), y + dp(36));
        midiCc.set(box.centerX() + dp(4), y, box.right - dp(12), y + dp(36));
        activeButton(c, midiNotes, "NOTES OUT", e.midi.notesOut); activeButton(c, midiCc, "CC OUT", e.midi.ccOut);
        midiClose.set(box.left + dp(12), box.bottom - dp(46), box.right - dp(12), box.bottom - dp(10));
        button(c, midiClose, "RESCAN / CLOSE");
    }

    /**
     * Attaches the performance extensions again if breakEngine is still null, so the fields read
     * below come from a live BreakEngine. Four equal-height panels are stacked with three gaps: h
     * = (bottom - y - 3 gaps) / 4.
     */
    private void drawBreak(Canvas c) {
        if (e.breakEngine == null) e.attachPerformanceExtensions(getContext());
        BreakEngine b = e.breakEngine;
        float w = getWidth(), x = dp(14), y = header(c, "BREAK TURING / SERIAL FX");
        float bottom = contentBottom();
        float gap = dp(5);
        float h = (bottom - y - gap * 3) / 4f;
        RectF seq = new RectF(x, y, w - x, y + h);
        RectF macro = new RectF(x, y + h + gap, w - x, y + h * 2 + gap);
        RectF serial = new RectF(x, y + h * 2 + gap * 2, w - x, y + h * 3 + gap * 2);
        RectF filter = new RectF(x, y + h * 3 + gap * 3, w - x, bottom);
        panel(c, seq); panel(c, macro); panel(c, serial); panel(c, filter);

        title(c, seq, "SEQUENCER");
        brEnable.set(seq.right - dp(126), seq.top + dp(4), seq.right - dp(68), seq.top + dp(25));
        brMute.set(seq.right - dp(62), seq.top + dp(4), seq.right - dp(6), seq.top + dp(25));
        activeButton(c, brEnable, "BREAK", b.enabled); activeButton(c, brMute, "MUTE", b.muted);
        brNew.set(seq.left + dp(7), seq.top + dp(29), seq.left + dp(62), seq.top + dp(50));
        brFreeze.set(seq.left + dp(68), seq.top + dp(29), seq.left + dp(132), seq.top + dp(50));
        button(c, brNew, "NEW"); activeButton(c, brFreeze, "FREEZE", b.frozen);
        compactAt(c, seq, 0, "DENS", brDensity, b.density, false, dp(54));
        compactAt(c, seq, 1, "VAR", brVariation, b.variation, false, dp(54));
        label(c, "LEN", seq.left + dp(7), seq.bottom - dp(8));
        brLength.set(seq.left + dp(35), seq.bottom - dp(21), seq.centerX() - dp(4), seq.bottom - dp(3));
        // Break length runs from 2 to 16 steps and is drawn as (length - 2) / 14; a length of 9
        // draws at the midpoint.
        slider(c, brLength, (b.length - 2f) / 14f);
        brDivision.set(seq.centerX() + dp(4), seq.bottom - dp(23), seq.right - dp(7), seq.bottom - dp(3));
        button(c, brDivision, breakDivisionName(b.division));

        title(c, macro, "MACROS");
        // Four macro buttons share the width left after 35dp of margins and gaps (7 + 5 + 5 + 5 +
        // 7 + 6 spare); the last button runs to the panel's right inset.
        float macroW = (macro.width() - dp(35)) / 4f;
        brPitch.set(macro.left + dp(7), macro.top + dp(27), macro.left + dp(7) + macroW, macro.top + dp(50));
        brRoll.set(brPitch.right + dp(5), macro.top + dp(27), brPitch.right + dp(5) + macroW, macro.top + dp(50));
        brReverse.set(brRoll.right + dp(5), macro.top + dp(27), brRoll.right + dp(5) + macroW, macro.top + dp(50));
        brChop.set(brReverse.right + dp(5), macro.top + dp(27), macro.right - dp(7), macro.top + dp(50));
        activeButton(c, brPitch, "PITCH", b.macroPitch); activeButton(c, brRoll, "ROLL", b.macroRoll);
        activeButton(c, brReverse, "REV", b.macroReverse); activeButton(c, brChop, "CHOP", b.macroChop);
        compactAt(c, macro, 0, "AMT", brAmount, b.macroAmount, false, dp(57));

        title(c, serial, "SERIAL INPUT / BF22");
        brSource.set(serial.right - dp(96), serial.top + dp(4), serial.right - dp(6), serial.top + dp(25));
        // The button label comes from the break engine, while breakTouch only cycles inputSource.
        button(c, brSource, b.inputSourceName());
        compactAt(c, serial, 0, "LEVEL IN", brPre, b.preLevel, false, dp(29));
        // Trim is stored in -1..1 and shown on a 0..1 slider via (trim + 1) / 2, so a trim of 0
        // sits at the middle.
        compactAt(c, serial, 1, "TRIM", brTrim, (b.trim + 1f) * 0.5f, false, dp(29));
        compactAt(c, serial, 2, "BF", brBf, b.bfGroove, false, dp(29));
        compactAt(c, serial, 3, "DRIVE", brDrive, b.inputDrive, false, dp(29));

        title(c, filter, "FILTER / OUTPUT");
        compactAt(c, filter, 0, "FILTER", brCutoff, b.cutoff, true, dp(27));
        compactAt(c, filter, 1, "RESO", brReso, b.resonance, false, dp(27));
        // The bipolar amount uses the same -1..1 to 0..1 mapping as trim, but is drawn as a plain
        // slider.
        compactAt(c, filter, 2, "BIPOLAR", brBipolar, (b.bipolar + 1f) * 0.5f, false, dp(27));
        compactAt(c, filter, 3, "LEVEL", brLevel, b.level, false, dp(27));
        compactAt(c, filter, 4, "RVB", brReverb, b.reverbWet, false, dp(27));
    }

    /**
     * Four equal tabs, navW = (w - 28dp - 3 gaps) / 4, each 38dp tall, starting 43dp above the
     * safe bottom. The tab whose index equals page is filled.
     */
    private void drawNav(Canvas c) {
        float w = getWidth(), x = dp(14), safeBottomY = getHeight() - safeBottom();
        float y = safeBottomY - dp(43), gap = dp(4), navW = (w - x * 2 - gap * 3) / 4f;
        String[] labels = {"SOUND", "MIXER", "TURING", "BREAK"};
        for (int i = 0; i < 4; i++) {
            float cx = x + i * (navW + gap);
            nav[i].set(cx, y, cx + navW, y + dp(38));
            activeButton(c, nav[i], labels[i], page == i);
        }
    }

    /**
     * Only DOWN and MOVE are handled; every event returns true so the view keeps receiving the
     * rest of the gesture. After a DOWN on a slider, MOVE events rerun the page handler, which
     * makes sliders follow a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
        if (action == MotionEvent.ACTION_DOWN) dragging = false; else if (!dragging) return true;
        float x = event.getX(), y = event.getY();
        // Tabs react only to ACTION_DOWN, so dragging a finger across the tab bar does not switch
        // pages. A switch also closes the MIDI overlay and skips the page handler for that event.
        if (action == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < 4; i++) {
                if (nav[i].contains(x, y)) {
                    page = i; midiOpen = false; invalidate(); return true;
                }
            }
        }
        if (page == SOUND) soundTouch(x, y);
        else if (page == MIXER) mixerTouch(x, y);
        else if (page == TURING) turingTouch(x, y);
        else breakTouch(x, y);
        invalidate();
        return true;
    }

    /**
     * The first rectangle containing the point wins. Shuffle example: a touch at the slider's
     * midpoint gives round(0.5 * 9) = 5, then 5 * 2 + 50 = 60, stored as 0.60. Plain sliders store
     * the horizontal position 0..1 directly.
     */
    private void soundTouch(float x, float y) {
        if (bpmMinus.contains(x, y)) e.setBpm(e.bpm - 1);
        else if (bpmPlus.contains(x, y)) e.setBpm(e.bpm + 1);
        else if (tap.contains(x, y)) e.tapTempo();
        // shuffle snaps to 50..68 % in 2 % steps
        else if (shuffle.contains(x, y)) e.shuffle = (Math.round(value(shuffle, x) * 9) * 2 + 50) / 100f;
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
     * Faders are tested first and return immediately. They map vertical position inverted: the top
     * edge gives 1 and the bottom gives 0, so a touch a quarter of the way down sets 0.75.
     */
    private void mixerTouch(float x, float y) {
        for (int i = 0; i < 6; i++) {
            if (level[i].contains(x, y)) {
                float v = clamp(1f - (y - level[i].top) / level[i].height());
                dragging = true;
                if (i == 0) e.kickLevel = v; else if (i == 1) e.tomLevel = v;
                else if (i == 2) e.hatLevel = v; else if (i == 3) e.bassLevel = v;
                else if (i == 4) e.synthLevel = v; else e.chordLevel = v;
                return;
            }
        }
        // The remaining controls are tried in order: mutes and toggles flip, sliders take the
        // horizontal position, the repeat division cycles 0 to 1 to 2 (labelled by repeatName),
        // and START/STOP calls stop or start depending on running.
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
     * While the overlay is open, every touch goes to it and the method returns even if no button
     * was hit, so controls underneath cannot change. Clock in and clock out are kept mutually
     * exclusive: enabling one clears the other. The close button rescans MIDI when there is a MIDI
     * object and always hides the overlay.
     */
    private void turingTouch(float x, float y) {
        if (midiOpen) {
            if (e.midi != null && midiClockIn.contains(x, y)) {
                e.midi.clockIn = !e.midi.clockIn;
                if (e.midi.clockIn) e.midi.clockOut = false;
            }
            else if (e.midi != null && midiClockOut.contains(x, y)) {
                e.midi.clockOut = !e.midi.clockOut;
                if (e.midi.clockOut) e.midi.clockIn = false;
            }
            else if (e.midi != null && midiNotes.contains(x, y)) e.midi.notesOut = !e.midi.notesOut;
            else if (e.midi != null && midiCc.contains(x, y)) e.midi.ccOut = !e.midi.ccOut;
            else if (midiClose.contains(x, y)) { if (e.midi != null) e.midi.rescan(); midiOpen = false; }
            return;
        }
        // For each track, the first matching control handles the touch and returns. Division taps
        // step through the divisions table via nextDivision.
        for (int i = 0; i < 4; i++) {
            if (division[i].contains(x, y)) { e.division[i] = nextDivision(e.division[i]); return; }
            if (freeze[i].contains(x, y)) { e.toggleFreeze(i); return; }
            if (length[i].contains(x, y)) {
                // Snaps the touch to one of the five length positions; a touch 60% along gives
                // round(2.4) = 2, which selects lengths[2] = 8.
                int idx = Math.max(0, Math.min(4, Math.round(value(length[i], x) * 4)));
                e.setLength(i, lengths[idx]); return;
            }
            if (newPattern[i].contains(x, y)) { e.randomizeTrack(i); return; }
            // After LEN and NEW, which a short track panel draws over the density and variation row.
            if (density[i].contains(x, y)) { e.density[i] = value(density[i], x); return; }
            if (variation[i].contains(x, y)) { e.variation[i] = value(variation[i], x); return; }
        }
        // Master and LFO controls: selector buttons cycle modulo the size of their label arrays (4
        // targets, 5 waves, 6 rates, 5 LFO targets). LFO 2 changes are written to the view's
        // SecondaryLfo, not to the engine. The master length uses the same five-position snapping
        // as the track lengths.
        if (masterOn.contains(x, y)) e.masterTuringOn = !e.masterTuringOn;
        else if (masterFreeze.contains(x, y)) e.toggleMasterFreeze();
        else if (masterDensity.contains(x, y)) e.masterDensity = value(masterDensity, x);
        else if (masterVariation.contains(x, y)) e.masterVariation = value(masterVariation, x);
        else if (masterAmount.contains(x, y)) e.masterAmount = value(masterAmount, x);
        else if (masterLength.contains(x, y)) e.setMasterLength(lengths[Math.max(0, Math.min(4, Math.round(value(masterLength, x) * 4)))]);
        else if (masterTarget.contains(x, y)) e.masterTarget = (e.masterTarget + 1) % 4;
        else if (masterNew.contains(x, y)) e.randomizeMaster();
        else if (lfo1On.contains(x, y)) e.lfoOn = !e.lfoOn;
        else if (lfo1Wave.contains(x, y)) e.lfoWave = (e.lfoWave + 1) % 5;
        else if (lfo1Rate.contains(x, y)) e.lfoRate = (e.lfoRate + 1) % 6;
        else if (lfo1Target.contains(x, y)) e.lfoTarget = (e.lfoTarget + 1) % 5;
        else if (lfo1Amount.contains(x, y)) e.lfoAmount = value(lfo1Amount, x);
        else if (lfo2On.contains(x, y)) lfo2.on = !lfo2.on;
        else if (lfo2Wave.contains(x, y)) lfo2.wave = (lfo2.wave + 1) % 5;
        else if (lfo2Rate.contains(x, y)) lfo2.rate = (lfo2.rate + 1) % 6;
        else if (lfo2Target.contains(x, y)) lfo2.target = (lfo2.target + 1) % 5;
        else if (lfo2Amount.contains(x, y)) lfo2.amount = value(lfo2Amount, x);
        else if (genBtn.contains(x, y)) e.setGen(!e.genOn);
        else if (genAmt.contains(x, y)) e.setGenAmount(value(genAmt, x));
        else if (recBtn.contains(x, y)) MasterRecorder.toggle();
        else if (midiBtn.contains(x, y)) midiOpen = true;
    }

    /**
     * Does nothing until the engine has a BreakEngine. Length maps slider position to 2..16 steps
     * via round(v * 14) + 2, so a touch at the midpoint gives 9. Division cycles 0..2 to match
     * breakDivisionName, the input source cycles through eight values, and trim and bipolar are
     * stretched back to -1..1 with v * 2 - 1.
     */
    private void breakTouch(float x, float y) {
        BreakEngine b = e.breakEngine;
        if (b == null) return;
        if (brEnable.contains(x, y)) b.enabled = !b.enabled;
        else if (brMute.contains(x, y)) b.muted = !b.muted;
        else if (brNew.contains(x, y)) b.generateNew();
        else if (brFreeze.contains(x, y)) b.toggleFreeze();
        else if (brDensity.contains(x, y)) b.density = value(brDensity, x);
        else if (brVariation.contains(x, y)) b.variation = value(brVariation, x);
        else if (brLength.contains(x, y)) b.length = Math.round(value(brLength, x) * 14) + 2;
        else if (brDivision.contains(x, y)) b.division = (b.division + 1) % 3;
        else if (brPitch.contains(x, y)) b.macroPitch = !b.macroPitch;
        else if (brRoll.contains(x, y)) b.macroRoll = !b.macroRoll;
        else if (brReverse.contains(x, y)) b.macroReverse = !b.macroReverse;
        else if (brChop.contains(x, y)) b.macroChop = !b.macroChop;
        else if (brAmount.contains(x, y)) b.macroAmount = value(brAmount, x);
        else if (brSource.contains(x, y)) b.inputSource = (b.inputSource + 1) % 8;
        else if (brPre.contains(x, y)) b.preLevel = value(brPre, x);
        else if (brTrim.contains(x, y)) b.trim = value(brTrim, x) * 2f - 1f;
        else if (brBf.contains(x, y)) b.bfGroove = value(brBf, x);
        else if (brDrive.contains(x, y)) b.inputDrive = value(brDrive, x);
        else if (brCutoff.contains(x, y)) b.cutoff = value(brCutoff, x);
        else if (brReso.contains(x, y)) b.resonance = value(brReso, x);
        else if (brBipolar.contains(x, y)) b.bipolar = value(brBipolar, x) * 2f - 1f;
        else if (brLevel.contains(x, y)) b.level = value(brLevel, x);
        else if (brReverb.contains(x, y)) b.reverbWet = value(brReverb, x);
    }

    /**
     * Beat-repeat division label: 1 and 2 have their own names, and 0 or any other value reads as
     * 1/16.
     */
    private String repeatName() {
        if (e.beatRepeatDivision == 1) return "1/8";
        else if (e.beatRepeatDivision == 2) return "1/4";
        return "1/16";
    }
    /**
     * Break division label: 0 and 2 are named, and every other value, including 1, reads as 1/16.
     */
    private String breakDivisionName(int i) {
        if (i == 0) return "1/8";
        if (i == 2) return "1/32";
        return "1/16";
    }
    /**
     * Returns the next entry after v in the divisions table, wrapping 16 back to 1. A value not in
     * the table restarts the cycle at 1.
     */
    private int nextDivision(int v) {
        for (int i = 0; i < divisions.length; i++) if (divisions[i] == v) return divisions[(i + 1) % divisions.length];
        return 1;
    }
    /**
     * Looks v up in the divisions table; a value not in the table is labelled 1/16.
     */
    private String divisionName(int v) {
        for (int i = 0; i < divisions.length; i++) if (divisions[i] == v) return divisionNames[i];
        return "1/16";
    }

    /**
     * Normalises a horizontal touch to 0..1 across the rectangle. The width floor of one pixel
     * avoids dividing by zero for a rectangle that has never been laid out. Example: left 100,
     * width 200, touch at 150 gives 0.25. Only sliders read it, so it also marks the touch as a
     * drag.
     */
    private float value(RectF r, float x) { dragging = true; return clamp((x - r.left) / Math.max(1, r.width())); }
    /**
     * Clamps to 0..1; touches on a rectangle's edges or stored values outside range end up at the
     * ends.
     */
    private float clamp(float v) { return Math.max(0, Math.min(1, v)); }

    private void title(Canvas c, RectF r, String s) { text(c, s, r.left + dp(7), r.top + dp(17), 8, white, true); }
    private void label(Canvas c, String s, float x, float y) { text(c, s, x, y, 6, grey, true); }

    /**
     * Sets every Paint property that text drawing uses, so it does not depend on what the previous
     * helper left behind.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color, boolean boldText) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(boldText ? bold : mono);
        p.setTextSize(dp(size));
        p.setColor(color);
        c.drawText(s, x, y, p);
    }

    /**
     * Fills the box, then outlines it with a 1dp stroke on the same rectangle.
     */
    private void panel(Canvas c, RectF r) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(panel);
        c.drawRect(r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(line);
        c.drawRect(r, p);
    }

    /**
     * Idle button: outline only, so the panel colour shows through behind the label.
     */
    private void button(Canvas c, RectF r, String s) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(line);
        c.drawRect(r, p);
        centerButton(c, r, s, 6);
    }

    /**
     * Active buttons are filled with the accent colour; inactive ones get only the outline.
     */
    private void activeButton(Canvas c, RectF r, String s, boolean active) {
        p.setStyle(active ? Paint.Style.FILL : Paint.Style.STROKE);
        p.setColor(active ? accent : line);
        p.setStrokeWidth(dp(1));
        c.drawRect(r, p);
        centerButton(c, r, s, 6);
    }

    /**
     * Large button: accent fill when active, otherwise drawn like a panel, with a 10-unit label.
     */
    private void wideButton(Canvas c, RectF r, String s, boolean active) {
        if (active) {
            p.setStyle(Paint.Style.FILL); p.setColor(accent); c.drawRect(r, p);
        } else panel(c, r);
        centerButton(c, r, s, 10);
    }

    /**
     * Typeface and size are set before measuring so the measured width matches the drawn text. The
     * baseline is dropped by 0.35 of the text size to centre the label vertically.
     */
    private void centerButton(Canvas c, RectF r, String s, float size) {
        p.setTypeface(bold); p.setTextSize(dp(size));
        float tw = p.measureText(s);
        text(c, s, r.centerX() - tw / 2f, r.centerY() + dp(size * 0.35f), size, white, true);
    }

    /**
     * Centres text horizontally between left and right on a caller-chosen baseline, measuring with
     * the same typeface and size that text() will use.
     */
    private void centerText(Canvas c, String s, float left, float right, float y, float size, int color, boolean boldText) {
        p.setTypeface(boldText ? bold : mono);
        p.setTextSize(dp(size));
        float tw = p.measureText(s);
        text(c, s, (left + right) / 2f - tw / 2f, y, size, color, boldText);
    }

    /**
     * The grey track spans the full width, the accent fill runs from the left edge to the knob at
     * left + width * v, and the white knob sits on top.
     */
    private void slider(Canvas c, RectF r, float v) {
        v = clamp(v);
        float y = r.centerY();
        p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left, y, r.right, y, p);
        float px = r.left + r.width() * v;
        p.setColor(accent); p.setStrokeWidth(dp(2)); c.drawLine(r.left, y, px, y, p);
        p.setColor(white); c.drawCircle(px, y, dp(3.5f), p);
    }

    /**
     * The accent fill runs from the centre tick to the knob, so a value of 0.5 draws no fill; the
     * value itself is still 0..1, not -1..1.
     */
    private void bipolar(Canvas c, RectF r, float v) {
        float y = r.centerY(), zx = r.centerX();
        p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left, y, r.right, y, p);
        c.drawLine(zx, y - dp(4), zx, y + dp(4), p);
        float x = r.left + r.width() * clamp(v);
        p.setColor(accent); p.setStrokeWidth(dp(2)); c.drawLine(zx, y, x, y, p);
        p.setColor(white); c.drawCircle(x, y, dp(3.5f), p);
    }

    /**
     * Vertical fader: the fill rises from the bottom, so v = 0.25 puts the white handle a quarter
     * of the way up the track.
     */
    private void vertical(Canvas c, RectF r, float v) {
        v = clamp(v); float x = r.centerX();
        p.setColor(line); p.setStrokeWidth(dp(2)); c.drawLine(x, r.top, x, r.bottom, p);
        float y = r.bottom - r.height() * v;
        p.setColor(accent); p.setStrokeWidth(dp(3)); c.drawLine(x, y, x, r.bottom, p);
        p.setColor(white); c.drawRoundRect(new RectF(x - dp(8), y - dp(5), x + dp(8), y + dp(5)), dp(2), dp(2), p);
    }

    /**
     * Five dots evenly spaced at i / 4 of the width, matching the rounding to positions 0..4 in
     * turingTouch. The dot whose lengths entry equals `selected` is enlarged and accent-coloured;
     * if no entry matches, all dots stay grey.
     */
    private void discrete(Canvas c, RectF r, int selected) {
        float y = r.centerY();
        p.setColor(line); p.setStrokeWidth(dp(1)); c.drawLine(r.left, y, r.right, y, p);
        for (int i = 0; i < 5; i++) {
            float x = r.left + r.width() * i / 4f;
            boolean on = lengths[i] == selected;
            p.setColor(on ? accent : grey); c.drawCircle(x, y, dp(on ? 3.5f : 2f), p);
        }
    }
}

/*
 * Draws a groovebox control surface on an Android View, reading every shown value from a
 * GrooveEngine and laying out control bounds as it paints. onDraw clears the per-frame registries,
 * hands off to one page drawer chosen by the page index, then layers the navigation, MIDI overlay
 * and value display on top, and schedules the next frame about 33 ms later. Page drawers recompute
 * the RectF fields on every pass, so each field holds the last drawn layout, and controls left off
 * a page are emptied. Voice randomization uses a two-tap confirm window tracked per slot in uptime
 * milliseconds.
 */
package com.telretix.turinggroovebox;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class GrooveViewV3 extends View {
    /**
     * Engine read on every frame for displayed values; confirmVoiceRandom also calls
     * randomizeVoicePatch on it.
     */
    private final GrooveEngine e;

    /**
     * One Paint shared by all drawing helpers; color and style persist between calls, so each draw
     * sets the ones it needs first.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int bg = Color.rgb(8, 9, 11);
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);
    /**
     * Highlight color, used here for the DSP meter once load reaches 80 percent.
     */
    private final int accent = Color.rgb(238, 76, 63);

    /**
     * Page index read by onDraw: 0 is sound, 1 mixer, 2 turing, and any other value falls to the
     * break page; the view starts on the mixer page.
     */
    private int page = 1;

    private final RectF bpmMinus = new RectF();
    private final RectF bpmPlus = new RectF();
    private final RectF tap = new RectF();
    private final RectF shuffle = new RectF();
    /**
     * Emptied at the start of drawSound because that page does not place it.
     */
    private final RectF perfSync = new RectF();
    /**
     * Five RND buttons indexed by voice slot, matching voiceRandomConfirmUntil: 0 kick and tom, 1
     * hat, 2 macro A, 3 macro B, 4 resonator.
     */
    private final RectF[] voiceRandom = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};

    /**
     * The control each field holds is fixed by the rects arrays in drawSound, not by the field
     * name; for instance bassDecay receives the HARMONICS row and chordAttack the STRUCTURE row.
     */
    private final RectF ktDrive = new RectF();
    private final RectF ktBf = new RectF();
    private final RectF kickDecay = new RectF();
    private final RectF tomDecay = new RectF();
    private final RectF kickPitch = new RectF();
    private final RectF kickPitchEnv = new RectF();
    private final RectF tomVol = new RectF();
    private final RectF tomPitch = new RectF();
    private final RectF kickTuring = new RectF();
    private final RectF kick909Btn = new RectF();
    private final RectF tom909Btn = new RectF();
    private final RectF hatOff = new RectF();
    private final RectF hat16 = new RectF();
    private final RectF hatDecay = new RectF();
    private final RectF hatDrive = new RectF();
    private final RectF hatFilter = new RectF();
    private final RectF hatMorph = new RectF();
    private final RectF hatDelay = new RectF();
    private final RectF hatDelayTime = new RectF();
    private final RectF macroPitchModeA = new RectF();
    private final RectF macroModel = new RectF();
    private final RectF macroBankA = new RectF();
    private final RectF macroPitchModeB = new RectF();
    private final RectF macroModelB = new RectF();
    private final RectF macroBankB = new RectF();
    private final RectF bassPitch = new RectF();
    private final RectF bassDecay = new RectF();
    private final RectF bassColor = new RectF();
    private final RectF bassDrive = new RectF();
    private final RectF bassFilter = new RectF();
    private final RectF bassReso = new RectF();
    private final RectF bassEnv = new RectF();
    private final RectF bassNoise = new RectF();
    private final RectF synthPitch = new RectF();
    private final RectF synthOsc2Pitch = new RectF();
    private final RectF synthDecay = new RectF();
    private final RectF synthColor = new RectF();
    private final RectF synthDrive = new RectF();
    private final RectF synthFilter = new RectF();
    private final RectF synthReso = new RectF();
    private final RectF synthEnv = new RectF();
    private final RectF synthOsc2Wave = new RectF();
    private final RectF synthOscSync = new RectF();
    private final RectF synthFm = new RectF();
    private final RectF chordOsc1Pitch = new RectF();
    private final RectF chordOsc2Pitch = new RectF();
    private final RectF chordAttack = new RectF();
    private final RectF chordRelease = new RectF();
    private final RectF chordFilter = new RectF();
    private final RectF chordReso = new RectF();
    private final RectF chordColor = new RectF();
    private final RectF chordDrive = new RectF();
    private final RectF chordRvb = new RectF();
    private final RectF chordLocalRvb = new RectF();
    private final RectF chordLocalDecay = new RectF();
    private final RectF chordLocalSize = new RectF();
    private final RectF chordOscSyncBtn = new RectF();
    private final RectF chordFmBtn = new RectF();
    private final RectF chordRoute = new RectF();
    private final RectF midiBtn = new RectF();
    private final RectF droneBtn = new RectF();

    private boolean midiOpen = false;
    /**
     * Gates the value overlay, which onDraw draws only while pointerTargets is non-empty.
     */
    private boolean valueDisplay = true;
    /**
     * Both collections are cleared at the top of every onDraw. The map is an IdentityHashMap
     * because RectF.equals compares coordinates, so two distinct empty rectangles would otherwise
     * count as the same key.
     */
    private final ArrayList<RectF> remoteVisibleRects = new ArrayList<>();
    private final IdentityHashMap<RectF, Boolean> momentaryButtons = new IdentityHashMap<>();

    /**
     * Placed under the MIDI button by header; while empty, drawDspMeter draws nothing.
     */
    private final RectF dspMeter = new RectF();
    private final SparseArray<RectF> pointerTargets = new SparseArray<>();
    /**
     * Per-slot deadline in SystemClock.uptimeMillis; a slot is armed only while the current time
     * is below its entry, and 0 means disarmed.
     */
    private final long[] voiceRandomConfirmUntil = new long[5];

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
        if (page == 0) drawSound(canvas);
        else if (page == 1) drawMixer(canvas);
        else if (page == 2) drawTuring(canvas);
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

}

/*
 * Paints two control-surface screens of the groove box onto an Android Canvas: a six-channel mixer
 * with global-macro and FX panels, and a five-voice Turing matrix with four LFO cards and a footer
 * row. Both draw methods read live values from the engine e and write fresh bounds into the
 * long-lived RectF fields as they go, so each field always holds the position it had on the last
 * draw. Until the matching draw method has run once, those rectangles are empty. Controls with no
 * place in a given channel are cleared with setEmpty, so they have no area rather than keeping an
 * old position.
 */
package com.telretix.turinggroovebox;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

public final class GrooveViewV3 extends View {
    /**
     * Engine whose public fields and getters supply every value and on/off state shown; the shown
     * code only reads from it.
     */
    private final GrooveEngine e;
    /**
     * One shared Paint; the direct bar drawing below sets style and color first, so it does not
     * depend on whatever the helper calls left behind.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int panel = Color.rgb(15, 17, 20);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);

    // Mixer controls: vertical volume fader + MUTE button for every voice
    private final RectF perfSync = new RectF();
    /**
     * Six-slot arrays are indexed by mixer channel 0..5 in the order K+T, HAT, MAC A, MAC B, RES,
     * SAMPLES used by drawMixer.
     */
    private final RectF[] mixLevel = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixMute = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixFxSend = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixFilter = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF mixKickMute = new RectF();
    private final RectF pitchMacro = new RectF();
    private final RectF bitcrush = new RectF();
    private final RectF mackity = new RectF();
    private final RectF delay = new RectF();
    private final RectF delayTime = new RectF();
    private final RectF delayFeedback = new RectF();
    private final RectF delaySync = new RectF();
    private final RectF reverb = new RectF();
    private final RectF reverbSource = new RectF();
    private final RectF reverbDecay = new RectF();
    private final RectF hardReset = new RectF();
    private final RectF dropFx = new RectF();
    private final RectF mixHatOn = new RectF();
    private final RectF mixHat16 = new RectF();
    private final RectF mixRide909 = new RectF();
    private final RectF mixKtTur = new RectF();
    private final RectF mixDecayMacro = new RectF();
    private final RectF tmp = new RectF();
    private final RectF start = new RectF();
    /**
     * Five-slot arrays are indexed by Turing voice 0..4, matching the five cards drawn by
     * drawTuring.
     */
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
    private final RectF[] scale = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] accentTrack = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] morphCv = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF rootSelect = new RectF();
    private final RectF tuneAll = new RectF();
    private final RectF genBtn = new RectF();
    private final RectF genRate = new RectF();
    private final RectF genAmt = new RectF();
    private final RectF recBtn = new RectF();
    /**
     * Indexed by the generator rate index clamped to 0..6, so both this array and genFreeRateNames
     * need at least seven entries in matching order.
     */
    private final String[] rateNames = {"1/16", "1/8", "1/4", "1/2", "1B", "2B", "4B"};
    private final String[] genFreeRateNames = {"1s", "2s", "4s", "8s", "16s", "32s", "64s"};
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
     * Uptime-millisecond deadline; while the current uptime is below it, the hard reset button is
     * lit and reads CONFIRM. At 0 it is never ahead of uptime, so the button reads HARD RESET.
     */
    private long resetConfirmUntil = 0L;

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

        for (int i = 0; i < 6; i++) {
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
        float msgH = (bottom - y0 - rootH - patternH - gap * 6f) / 5f;
        String[] names = {"T1 KICK + TOM", "T2 HATS", "T3 MACRO A", "T4 MACRO B", "T5 RESONATOR"};

        for (int i = 0; i < 5; i++) {
            float y = y0 + i * (msgH + gap);
            RectF card = new RectF(p, y, w - p, y + msgH);
            panel(c, card);
            title(c, card, names[i]);
            // Cards under 78 units tall switch to tighter offsets and thinner sliders.
            boolean compact = msgH < dp(78f);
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
        float lfoY = y0 + 5f * msgH + 5f * gap;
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

}

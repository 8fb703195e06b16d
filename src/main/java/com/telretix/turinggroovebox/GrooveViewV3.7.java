/*
 * Draws the samples/edit page of a groove box onto a Canvas, reading all values from a
 * GrooveEngine and its break engine. drawBreak stacks three panels: a source area that switches
 * between a sample player and a slice sequencer, a four-pad one-shot strip, and a bus panel with
 * routing buttons, a filter column and a grain-effect column. Each drawn control's bounds are
 * written into a retained RectF field, and every control absent from the current layout is set
 * empty. Those rectangles persist after drawing, so they reflect the most recent pass.
 */
package com.telretix.turinggroovebox;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

/**
 * A View whose RectF fields keep each control's bounds from the last drawBreak pass; a field left
 * empty marks a control not shown.
 */
public final class GrooveViewV3 extends View {
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);
    /**
     * Four entries each, indexed like the pads in drawBreak: 0 closed hat, 1 open hat, 2 crash, 3
     * ride.
     */
    private final RectF[] brOneShotLevel = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] brOneShotPitch = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] br909 = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF brTextureHold = new RectF();
    private final RectF brTextureSync = new RectF();
    private final RectF brEnable = new RectF();
    private final RectF brMute = new RectF();
    private final RectF brNew = new RectF();
    private final RectF brFreeze = new RectF();
    private final RectF brSliceMode = new RectF();
    private final RectF brTextureMode = new RectF();
    private final RectF brDensity = new RectF();
    private final RectF brVariation = new RectF();
    private final RectF brLength = new RectF();
    private final RectF brDivision = new RectF();
    private final RectF brAmount = new RectF();
    private final RectF brMacro = new RectF();
    private final RectF brSliceLevel = new RectF();
    private final RectF brPitch = new RectF();
    private final RectF brRoll = new RectF();
    private final RectF brReverse = new RectF();
    private final RectF brChop = new RectF();
    private final RectF brSource = new RectF();
    private final RectF brPre = new RectF();
    private final RectF brTrim = new RectF();
    private final RectF brBf = new RectF();
    private final RectF brDrive = new RectF();
    /**
     * Index 0 is SLICE, 1 is K+T, and 2 to 5 are HAT, MAC A, MAC B and RES, in that order.
     */
    private final RectF[] brRoute = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF brCutoff = new RectF();
    private final RectF brReso = new RectF();
    private final RectF brBipolar = new RectF();
    private final RectF brLevel = new RectF();
    private final RectF brReverb = new RectF();
    private final RectF brCutoffA = new RectF();
    private final RectF brResoA = new RectF();
    private final RectF brHpA = new RectF();
    private final RectF brLpA = new RectF();
    private final RectF brBfBypass = new RectF();
    private final RectF brCutoffB = new RectF();
    private final RectF brResoB = new RectF();
    private final RectF brHpB = new RectF();
    private final RectF brLpB = new RectF();
    private final RectF brLink = new RectF();
    private final RectF brImport = new RectF();
    private final RectF brLoopImport = new RectF();
    private final RectF brBpmHalf = new RectF();
    private final RectF brBpmDouble = new RectF();
    private final RectF brSamplePlay = new RectF();
    private final RectF brWaveform = new RectF();
    private final RectF brSamplePitch = new RectF();
    private final RectF brSampleAttack = new RectF();
    private final RectF brSampleRelease = new RectF();
    private final RectF brSampleStart = new RectF();
    private final RectF brSampleEnd = new RectF();
    private final RectF brSampleLevel = new RectF();
    private final RectF brCloudPosition = new RectF();
    private final RectF brCloudDensity = new RectF();
    private final RectF brCloudSize = new RectF();
    private final RectF brCloudTexture = new RectF();
    private final RectF brCloudPitch = new RectF();
    private final RectF brCloudWet = new RectF();
    private final RectF brCloudSpread = new RectF();
    private final RectF brCloudFeedback = new RectF();
    private final RectF brCloudReverb = new RectF();
    private final RectF brCloudFreeze = new RectF();
    private final RectF brCloudBypass = new RectF();
    /**
     * Supplies every value the page reads: one-shot levels and pitches, the 909 pad mask, route
     * flags, the bus mute, and the break engine.
     */
    private final GrooveEngine e;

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
        float[] hatLevels = {e.oneShotClosedLevel, e.oneShotOpenLevel, e.oneShotCrashLevel, e.oneShotRideLevel};
        float[] hatPitches = {e.oneShotClosedPitch, e.oneShotOpenPitch, e.oneShotCrashPitch, e.oneShotRidePitch};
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
            slider(canvas, brOneShotLevel[i], hatLevels[i]);
            label(canvas, "P", px + dp(1), phY + dp(10));
            brOneShotPitch[i].set(px + dp(11), phY, px + pw, Math.min(sliderBottom, phY + dp(14)));
            // Pitch uses the bipolar drawer, while level uses the plain slider.
            bipolar(canvas, brOneShotPitch[i], hatPitches[i]);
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
        float gap3 = Math.max(dp(27), (gbottom - gt) / 5f);
        breakRow(canvas, gx, gmid - dp(5), gt, dp(15), "POS", brCloudPosition, br.cloudsPosition, false);
        breakRow(canvas, gmid + dp(3), gright, gt, dp(15), "DENS", brCloudDensity, br.cloudsDensity, false);
        breakRow(canvas, gx, gmid - dp(5), gt + gap3, dp(15), "SIZE", brCloudSize, br.cloudsSize, false);
        breakRow(canvas, gmid + dp(3), gright, gt + gap3, dp(15), "TEXT", brCloudTexture, br.cloudsTexture, false);
        breakRow(canvas, gx, gmid - dp(5), gt + gap3 * 2, dp(15), "PITCH", brCloudPitch, br.cloudsPitch, true);
        breakRow(canvas, gmid + dp(3), gright, gt + gap3 * 2, dp(15), "WET", brCloudWet, br.cloudsWet, false);
        breakRow(canvas, gx, gmid - dp(5), gt + gap3 * 3, dp(15), "STEREO", brCloudSpread, br.cloudsSpread, false);
        breakRow(canvas, gmid + dp(3), gright, gt + gap3 * 3, dp(15), "FDBK", brCloudFeedback, br.cloudsFeedback, false);
        breakRow(canvas, gx, gmid - dp(5), gt + gap3 * 4, dp(15), "REVERB", brCloudReverb, br.cloudsReverb, false);
        // FREEZE takes the fifth row's right slot. Its bottom is capped 1dp above gbottom.
        brCloudFreeze.set(gmid + dp(3), gt + gap3 * 4, gright, Math.min(gbottom - dp(1), gt + gap3 * 4 + dp(20)));
        activeButton(canvas, brCloudFreeze, "FREEZE", br.cloudsFreeze);
        // The trim control is not drawn on this page, so its bounds stay empty.
        brTrim.setEmpty();
        brReverb.setEmpty();
    }

}

/*
 * Draws the on-screen overlay for a grid of sound controls: for each touching pointer it draws a
 * thin red guide line over the control under it, and for the active control it draws a centred
 * badge with that control's label and formatted value. Each control is a RectF used only as an
 * identity key, so labels, value text and remembered values are all looked up by object reference.
 * Three pointer-keyed arrays (pointerTargets, pointerGuideX, pointerGuideY) and the
 * displayedValues map are read together in drawValueDisplay. The pair activeControl and
 * activeControlValue feeds controlName and controlValue.
 */
package com.telretix.turinggroovebox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;
import java.util.IdentityHashMap;
import java.util.Locale;

public final class GrooveViewV3 extends View {
    private final GrooveEngine e;
    /**
     * One Paint is shared by every drawing step, so each step sets the color it needs. The
     * guide-line helpers switch to STROKE and then set FILL back, because the badge background
     * relies on FILL being the default.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int white = Color.rgb(244, 245, 247);

    private final int grey = Color.rgb(178, 182, 190);

    /**
     * The badge border uses this color. The guide lines use the same RGB with alpha 175, set
     * inline.
     */
    private final int accent = Color.rgb(238, 76, 63);

    /**
     * Every RectF field is compared with ==, never by its coordinates. Each control must therefore
     * be its own object, and two controls with identical bounds still stay distinct.
     */
    private final RectF shuffle = new RectF();

    private final RectF ktDrive = new RectF();
    private final RectF ktBf = new RectF();
    private final RectF kickDecay = new RectF();
    private final RectF tomDecay = new RectF();
    private final RectF kickPitch = new RectF();
    private final RectF kickPitchEnv = new RectF();
    private final RectF tomVol = new RectF();
    private final RectF tomPitch = new RectF();

    private final RectF hatDecay = new RectF();
    private final RectF hatDrive = new RectF();
    private final RectF hatFilter = new RectF();
    private final RectF hatMorph = new RectF();
    private final RectF hatDelay = new RectF();
    private final RectF hatDelayTime = new RectF();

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

    private final RectF chordOsc1Pitch = new RectF();
    private final RectF chordAttack = new RectF();
    private final RectF chordFilter = new RectF();
    private final RectF chordColor = new RectF();
    private final RectF chordRvb = new RectF();
    private final RectF chordLocalRvb = new RectF();
    private final RectF chordLocalSize = new RectF();

    /**
     * Index order must match the label arrays in controlName: closed hat, open hat, crash, ride.
     */
    private final RectF[] brOneShotLevel = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] brOneShotPitch = { new RectF(), new RectF(), new RectF(), new RectF() };

    /**
     * Six channels, in this index order: kick+tom, hat, macro A, macro B, resonator, samples.
     * mixFilter[0] has no entry in controlName, so it is labelled "PARAMETER". It also falls
     * through to the plain percentage in controlValue instead of the bipolar filter text.
     */
    private final RectF[] mixLevel = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] mixFilter = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };

    private final RectF pitchMacro = new RectF();
    private final RectF bitcrush = new RectF();
    private final RectF mackity = new RectF();
    private final RectF delay = new RectF();
    private final RectF delayTime = new RectF();
    private final RectF delayFeedback = new RectF();
    private final RectF reverb = new RectF();
    private final RectF reverbSource = new RectF();
    private final RectF reverbDecay = new RectF();

    private final RectF dropFx = new RectF();
    /**
     * Five lanes, labelled 1 to 5 by controlName (index + 1).
     */
    private final RectF[] density = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] variation = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };

    private final RectF[] lfoAmount = { new RectF(), new RectF(), new RectF(), new RectF() };

    private final RectF genAmt = new RectF();

    private final RectF midiClockOffset = new RectF();

    /**
     * When true, the vertical guide line follows the raw pointer x even if a displayed value is
     * known.
     */
    private boolean softEnd = false;

    /**
     * A null activeControl hides the badge. activeControlValue is the normalised 0..1 value that
     * controlValue formats, whichever control is active.
     */
    private RectF activeControl = null;
    private float activeControlValue = 0f;

    /**
     * Identity keys are needed because RectF.equals compares coordinates. In an ordinary HashMap,
     * controls with equal bounds, such as all-empty rects before layout, would overwrite each
     * other's values.
     */
    private final IdentityHashMap<RectF, Float> displayedValues = new IdentityHashMap<>();
    private final RectF brDensity = new RectF();
    private final RectF brVariation = new RectF();
    private final RectF brAmount = new RectF();
    private final RectF brSliceLevel = new RectF();
    private final RectF brDrive = new RectF();
    private final RectF brCutoff = new RectF();
    private final RectF brReso = new RectF();
    private final RectF brBipolar = new RectF();
    private final RectF brLevel = new RectF();
    private final RectF brWaveform = new RectF();
    private final RectF brSamplePitch = new RectF();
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

    /**
     * All three arrays are keyed by pointer id. A pointer whose guide coordinate is missing falls
     * back to the target's centre in drawValueDisplay.
     */
    private final SparseArray<RectF> pointerTargets = new SparseArray<>();
    private final SparseArray<Float> pointerGuideX = new SparseArray<>();
    private final SparseArray<Float> pointerGuideY = new SparseArray<>();

    /**
     * Only the value 2 selects the "SAMPLE OUT" label for brWaveform; any other value reads
     * "SAMPLE IN".
     */
    private int waveformDragEdge = 0;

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
        for (int i = 0; i < 6; i++) if (c == mixLevel[i]) return new String[]{"KICK+TOM LEVEL", "HAT LEVEL", "MACRO A LEVEL", "MACRO B LEVEL", "RESONATOR LEVEL", "SAMPLES LEVEL"}[i];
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
    private void drawWobblyVertical(Canvas canvas, float x) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.2f));
        p.setColor(Color.argb(175, 238, 76, 63));
        canvas.drawLine(x, 0, x, getHeight(), p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Horizontal twin of drawWobblyVertical, spanning the full view width at y.
     */
    private void drawWobblyHorizontal(Canvas canvas, float y) {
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
                drawWobblyHorizontal(canvas, Math.max(dp(1f), Math.min(getHeight() - dp(1f), y)));
            } else {
                float actualX = guideX != null ? guideX : target.centerX();
                // The remembered value is used only when softEnd is off. Otherwise the line sits
                // at the pointer's x, or at the rect's centre if no x was recorded.
                float x = (!softEnd && displayedValue != null) ? target.left + target.width() * clamp(displayedValue) : actualX;
                drawWobblyVertical(canvas, Math.max(dp(1f), Math.min(getWidth() - dp(1f), x)));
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
}

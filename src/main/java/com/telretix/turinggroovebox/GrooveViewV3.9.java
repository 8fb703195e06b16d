/*
 * Turns a tap or drag on one of the groove box's on-screen controls into a parameter value in the
 * shared GrooveEngine or in its optional BreakEngine. Each control is a RectF hit area held in a
 * field. applyContinuous compares the touched rectangle by reference against these fields in turn,
 * turns the touch position into a 0..1 value, scales it to the parameter's range and writes it
 * into the engine, or writes a per-parameter default on a reset tap. The active control, its value
 * and the touch position stay in fields for the view's other methods.
 */
package com.telretix.turinggroovebox;

import android.graphics.RectF;
import android.view.View;
import java.util.IdentityHashMap;

/**
 * Holds only hit areas and touch state; every sound parameter it changes lives in the engine e or
 * its break engine.
 */
public final class GrooveViewV3 extends View {
    private float lastTouchY;
    private final RectF shuffle = new RectF();
    /**
     * Drum-row hit areas, which applyContinuous maps by position rather than by name: ktBf sets
     * bfGroove, kickPitchEnv sets filterKickTom, and hatFilter (below) sets mini909Level.
     */
    private final RectF ktDrive = new RectF(), ktBf = new RectF(), kickDecay = new RectF(), tomDecay = new RectF();
    private final RectF kickPitch = new RectF(), kickPitchEnv = new RectF(), tomVol = new RectF(), tomPitch = new RectF();
    private final RectF hatDecay = new RectF(), hatDrive = new RectF(), hatFilter = new RectF(), hatMorph = new RectF(), hatDelay = new RectF(), hatDelayTime = new RectF();
    /**
     * The bass row drives the engine's macro A fields (for example bassDecay sets macroHarmonics),
     * the synth row drives macro B, and the chord row drives the resonator fields.
     */
    private final RectF bassPitch = new RectF(), bassDecay = new RectF(), bassColor = new RectF(), bassDrive = new RectF(), bassFilter = new RectF(), bassReso = new RectF();
    private final RectF synthPitch = new RectF(), synthOsc2Pitch = new RectF(), synthDecay = new RectF(), synthColor = new RectF(), synthDrive = new RectF(), synthFilter = new RectF();
    private final RectF chordOsc1Pitch = new RectF(), chordAttack = new RectF(), chordFilter = new RectF(), chordColor = new RectF(), chordRvb = new RectF(), chordLocalRvb = new RectF();
    /**
     * Indexed 0..3 to match the one-shot slot passed to setOneShotLevel and setOneShotPitch.
     */
    private final RectF[] brOneShotLevel = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] brOneShotPitch = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Index 0..4 sets the kick/tom bus, hat, bass, synth and chord levels, and index 5 sets the
     * break engine level.
     */
    private final RectF[] mixLevel = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] mixFilter = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF pitchMacro = new RectF(), bitcrush = new RectF(), mackity = new RectF(), delay = new RectF(), delayTime = new RectF(), delayFeedback = new RectF(), reverb = new RectF(), reverbSource = new RectF(), reverbDecay = new RectF(), repeatMix = new RectF(), dropFx = new RectF();
    /**
     * Index 0..4 writes straight into e.density and e.variation, so those arrays need at least
     * five entries.
     */
    private final RectF[] density = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF[] variation = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Four LFO depth controls, each set as a bipolar amount from -1 to 1.
     */
    private final RectF[] lfoAmount = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF genAmt = new RectF();
    private final RectF midiClockOffset = new RectF();
    /**
     * Last control handled by applyContinuous, with its resulting value and touch X.
     */
    private RectF activeControl = null;
    private float activeControlValue = 0f;
    private float activeTouchX = 0f;
    /**
     * Keyed by identity because RectF.equals compares coordinates, so two controls with equal
     * bounds would otherwise share one entry.
     */
    private final IdentityHashMap<RectF, Float> displayedValues = new IdentityHashMap<>();
    private final RectF brDensity = new RectF(), brVariation = new RectF(), brAmount = new RectF(), brSliceLevel = new RectF(), brPre = new RectF(), brBf = new RectF(), brLevel = new RectF(), brCutoffA = new RectF(), brResoA = new RectF(), brWaveform = new RectF(), brSamplePitch = new RectF(), brSampleLevel = new RectF();
    private final RectF brCloudPosition = new RectF(), brCloudDensity = new RectF(), brCloudSize = new RectF(), brCloudTexture = new RectF(), brCloudPitch = new RectF(), brCloudWet = new RectF(), brCloudSpread = new RectF(), brCloudFeedback = new RectF(), brCloudReverb = new RectF();
    private boolean touchDown = false;
    /**
     * Waveform edge being dragged: 0 none chosen yet, 1 sample start, 2 sample end.
     */
    private int waveformDragEdge = 0;
    private final GrooveEngine e;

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
        // gives 12), rounded unless the free-pitch flag is set. Tom volume snaps values up to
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
        else if (control == bassPitch) { float semis = tap ? 0f : value(control, touchX) * 48f - 24f; if (e.macroPitchFree) e.macroPitchFreeSemitones = semis; else e.macroPitchSemitones = Math.round(semis); }
        else if (control == bassDecay) { e.macroHarmonics = tap ? 0.5f : value(control, touchX); }
        else if (control == bassColor) { e.macroTimbre = tap ? 0.5f : value(control, touchX); }
        else if (control == bassDrive) { e.macroMorph = tap ? 0.5f : value(control, touchX); }
        else if (control == bassFilter) { e.macroDecay = tap ? 0.45f : value(control, touchX); }
        else if (control == bassReso) { e.macroLevel = tap ? 0.78f : value(control, touchX); }
        else if (control == synthPitch) { float semis = tap ? 0f : value(control, touchX) * 48f - 24f; if (e.macroBPitchFree) e.macroBPitchFreeSemitones = semis; else e.macroBPitchSemitones = Math.round(semis); }
        else if (control == synthOsc2Pitch) { e.macroBHarmonics = tap ? 0.5f : value(control, touchX); }
        else if (control == synthDecay) { e.macroBTimbre = tap ? 0.5f : value(control, touchX); }
        else if (control == synthColor) { e.macroBMorph = tap ? 0.5f : value(control, touchX); }
        else if (control == synthDrive) { e.macroBDecay = tap ? 0.48f : value(control, touchX); }
        else if (control == synthFilter) { e.macroBLevel = tap ? 0.76f : value(control, touchX); }
        else if (control == chordOsc1Pitch) { float semis = tap ? 0f : value(control, touchX) * 48f - 24f; if (e.resonatorPitchFree) e.resonatorPitchFreeSemitones = semis; else e.resonatorPitchSemitones = Math.round(semis); }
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

}

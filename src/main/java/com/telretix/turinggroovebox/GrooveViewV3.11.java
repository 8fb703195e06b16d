/*
 * A custom Android View that forms the touch and drawing surface of a groovebox and works directly
 * on the GrooveEngine held in e. The touch handlers for the Turing, Break and Sound sections each
 * record the tap's Y, test the tap against RectF fields holding control bounds, and change engine
 * state either directly or through the switched and switchedToggle wrappers. The drawing helpers
 * share the single Paint p, so each one sets style, colour and stroke before it draws. The button
 * helper registers its rect in momentaryButtons as it draws, and flashMomentaryAt later stamps a
 * flash deadline on a tapped rect in actionFlashUntil, which the next draw reads.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import java.util.IdentityHashMap;

public final class GrooveViewV3 extends View {

    /**
     * Written first by every touch handler, before any hit-test, so it holds the Y of the latest
     * tap even when that tap matched no control.
     */
    private float lastTouchY;

    /**
     * One Paint shared by every drawing helper; each helper must set the style, colour and stroke
     * width it relies on, or it inherits whatever the previous helper left.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface mono = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    private final Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    /**
     * panel fills section backgrounds, line outlines idle buttons, and accent fills active or
     * flashing buttons.
     */
    private final int panel = Color.rgb(15, 17, 20);
    private final int line = Color.rgb(60, 64, 70);
    private final int white = Color.rgb(244, 245, 247);
    private final int grey = Color.rgb(178, 182, 190);
    private final int accent = Color.rgb(0xEE, 0x4C, 0x3F);

    /**
     * activeButton compares rects by reference against this one to decide whether to draw the sync
     * pulse dot.
     */
    private final RectF perfSync = new RectF();

    /* TURING */
    private final RectF[] freeze   = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    /**
     * Each of these arrays holds one rect per Turing track, five in all, indexed by the same track
     * number passed to the engine.
     */
    private final RectF[] density = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] variation = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] length   = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] division = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] shiftMinus = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] shiftReset = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] shiftPlus = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] newPattern = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] eraseStep = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] scale = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] accentTrack = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] morphCv  = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF rootSelect = new RectF();
    private final RectF tuneAll = new RectF();

    /* TURING LFO modulators, four of them. */
    private final RectF[] lfoOn       = { new RectF(), new RectF(), new RectF(), new RectF() };
    /**
     * One rect per LFO, four in all, indexed by the LFO number passed to the get and set
     * accessors.
     */
    private final RectF[] lfoWave     = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] lfoRate     = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] lfoSync     = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] lfoTarget   = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] lfoDestination = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] lfoEnv = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF[] lfoAmount = { new RectF(), new RectF(), new RectF(), new RectF() };

    private final RectF genBtn     = new RectF();
    private final RectF genRate    = new RectF();
    private final RectF genAmt     = new RectF();
    private final RectF recBtn     = new RectF();
    private final RectF midiBtn    = new RectF();
    private final RectF droneBtn   = new RectF();
    /**
     * Set true by a tap on midiBtn; nothing shown here sets it back to false.
     */
    private boolean midiOpen = false;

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

    /* BREAK */
    private final RectF[] br909 = { new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF brEnable = new RectF();
    private final RectF brMute = new RectF();
    private final RectF brNew = new RectF();
    private final RectF brFreeze = new RectF();
    private final RectF brSliceMode = new RectF();
    private final RectF brTextureMode = new RectF();
    private final RectF brLength = new RectF();
    private final RectF brDivision = new RectF();
    private final RectF brMacro = new RectF();
    /**
     * Index 0 toggles the break engine's own mute; indexes 1 to 5 toggle the engine's per-voice
     * break routing flags.
     */
    private final RectF[] brRoute = { new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF() };
    private final RectF brHpA = new RectF();
    private final RectF brLpA = new RectF();
    private final RectF brBfBypass = new RectF();
    private final RectF brImport = new RectF();
    private final RectF brLoopImport = new RectF();
    private final RectF brBpmHalf = new RectF();
    private final RectF brBpmDouble = new RectF();
    private final RectF brSamplePlay = new RectF();
    private final RectF brCloudFreeze = new RectF();
    private final RectF brCloudBypass = new RectF();
    /**
     * Parallel to divNames: divNames[i] labels divisions[i], and each value doubles the one
     * before, so 1 is 1/16 and 16 is one bar.
     */
    private final int[] divisions = { 1, 2, 4, 8, 16, 32, 64, 128, 256 };
    private final String[] divNames = { "1/16", "1/8", "1/4", "1/2", "1 BAR", "2 BAR", "4 BAR", "8 BAR", "16 BAR" };

    private final GrooveEngine e;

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
        // Despite its name, this holds the flash deadline: current uptime plus 180 ms.
        long now = SystemClock.uptimeMillis() + 180L;
        // IdentityHashMap gives no iteration order, so when momentary rects overlap, which one
        // flashes is not fixed; the break ensures only one does.
        for (RectF r : momentaryButtons.keySet()) {
            if (r != null && !r.isEmpty() && r.contains(x, y)) {
                actionFlashUntil.put(r, now);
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

}

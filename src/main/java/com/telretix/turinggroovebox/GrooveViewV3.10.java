/*
 * Routes touches on a groove-box control view to parameter writes and commands on the GrooveEngine
 * held in e. soundTouch and mixerTouch each test the point (channel, roland) against a fixed
 * sequence of hit rectangles, and the first one that contains it decides the action. Sliders map
 * the horizontal position through value, or a vertical fraction for mixer levels, and a quick
 * second tap on the same control restores a default instead. Toggles go through the switched
 * helpers under a string key, while a few buttons call the engine directly. setSlider reads the y
 * coordinate that mixerTouch stores in lastTouchY, and resetTap uses the shared
 * lastTapRect/lastTapAt record and the touchDown flag.
 */
package com.telretix.turinggroovebox;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Keeps one RectF per control and no layout or drawing here, so every hit test depends on these
 * rectangles being sized before a touch arrives.
 */
public final class GrooveViewV3 extends View {
  /**
   * Bounds the mixer loops and matches the six-entry mixLevel, mixMute and mixFxSend arrays; index
   * 5 is the break channel.
   */
  private static final int INSTRUMENTS = 6;
  /**
   * Length of the hard-reset confirmation window: after a first tap on hardReset, a second tap
   * within 3000 ms performs the reset.
   */
  private static final long UNDO_GRACE_MS = 3000L;

  /**
   * RectF.contains is false for an empty rectangle, so a control whose rect still has zero size
   * can never be hit.
   */
  private final RectF bpmMinus = new RectF();
  private final RectF bpmPlus = new RectF();
  private final RectF tap = new RectF();
  private final RectF shuffle = new RectF();
  private final RectF perfSync = new RectF();
  /**
   * Five areas; the matching index goes to confirmVoiceRandom, and these are tested before every
   * other control in soundTouch.
   */
  private final RectF[] voiceRandom = new RectF[]{
      new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
  };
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
  private final RectF chordOscSyncBtn = new RectF();
  private final RectF chordFmBtn = new RectF();
  private final RectF[] mixLevel = new RectF[]{
      new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
  };
  private final RectF[] mixMute = new RectF[]{
      new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
  };
  private final RectF[] mixFxSend = new RectF[]{
      new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
  };
  private final RectF mixKickMute = new RectF();
  private final RectF pitchMacro = new RectF();
  private final RectF bitcrush = new RectF();
  private final RectF delay = new RectF();
  private final RectF delayTime = new RectF();
  private final RectF delayFeedback = new RectF();
  private final RectF delaySync = new RectF();
  private final RectF reverb = new RectF();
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
   * Lets setSlider write any engine field through a lambda, so one routine covers the hit test,
   * the double-tap reset and the write.
   */
  private interface FloatSetter {
    void set(float value);
  }

  /**
   * Compared by identity, not by equals, so two rects with equal bounds still count as different
   * controls.
   */
  private RectF lastTapRect = null;
  private long lastTapAt = 0L;
  /**
   * Written only by mixerTouch and read by setSlider as the y for its hit test.
   */
  private float lastTouchY;
  /**
   * While false, resetTap reports no double tap and leaves the tap record untouched.
   */
  private boolean touchDown = false;
  /**
   * Zero means disarmed; otherwise the uptime in ms before which a second hardReset tap confirms.
   */
  private long resetConfirmUntil = 0L;
  private final GrooveEngine e;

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
  private void soundTouch(float channel, float roland) {
    for (int x = 0; x < voiceRandom.length; x++) {
      if (voiceRandom[x].contains(channel, roland)) {
        confirmVoiceRandom(x);
        return;
      }
    }
    // BPM buttons step by exactly 1 per tap and have no double-tap reset.
    if (bpmMinus.contains(channel, roland)) {
      e.setBpm(e.bpm - 1f);
    } else if (bpmPlus.contains(channel, roland)) {
      e.setBpm(e.bpm + 1f);
    } else if (tap.contains(channel, roland)) {
      e.tapTempo();
    } else if (shuffle.contains(channel, roland)) {
      // A double tap restores straight timing of 0.5 and skips the position mapping.
      if (resetTap(shuffle)) {
        e.shuffle = 0.5f;
        return;
      }
      // Example: a touch whose value is 0.5 gives 0.5 + 0.09 = 0.59; a value of 1 gives 0.68.
      e.shuffle = 0.5f + 0.18f * value(shuffle, channel);
    } else if (kickTuring.contains(channel, roland)) {
      // Each switched toggle passes a string key together with the flip, so the flip is done by
      // switchedToggle rather than here.
      switchedToggle("kickTuring", () -> e.kickTuring = !e.kickTuring);
    } else if (kick909Btn.contains(channel, roland)) {
      switchedToggle("kick909", () -> e.kick909Mode = !e.kick909Mode);
    } else if (tom909Btn.contains(channel, roland)) {
      switchedToggle("tom909", () -> e.tom909Mode = !e.tom909Mode);
    } else if (kickPitch.contains(channel, roland)) {
      // Example: a value of 0.75 gives 36 - 24 = 12 semitones, and 0.51 gives round(0.48) = 0; a
      // double tap gives 0.
      e.kickPitchSemitones = resetTap(kickPitch) ? 0
          : Math.round(value(kickPitch, channel) * 48f - 24f);
    } else if (setSlider(ktDrive, channel, 0.10f, v -> e.kickTomDrive = v)) {
      // kick/tom drive
    } else if (setSlider(ktBf, channel, 0.35f, v -> e.bfGroove = v)) {
      // bf groove
    } else if (setSlider(kickDecay, channel, 0.50f, v -> e.kickDecay = v)) {
      // kick decay
    } else if (setSlider(tomDecay, channel, 0.50f, v -> e.tomDecay = v)) {
      // tom decay
    } else if (setSlider(kickPitchEnv, channel, 0.50f, v -> e.filterKickTom = v)) {
      // kick/tom filter
    } else if (setSlider(tomVol, channel, 0.62f, v -> e.tomLevel = v <= 0.002f ? 0f : v)) {
      // tom level, snapped to zero near the bottom
    } else if (tomPitch.contains(channel, roland)) {
      // Same mapping as the kick pitch: a value of 0.25 gives -12 semitones, and a double tap
      // gives 0.
      e.tomPitchSemitones = resetTap(tomPitch) ? 0
          : Math.round(value(tomPitch, channel) * 48f - 24f);
    } else if (hatOff.contains(channel, roland)) {
      // The hat base mode is cycled through switched, which takes no key, unlike switchedToggle.
      switched(() -> e.cycleHatBaseMode());
    } else if (hat16.contains(channel, roland)) {
      switchedToggle("hat16", () -> e.hat16 = !e.hat16);
    } else if (setSlider(hatDecay, channel, 0.62f, v -> e.hatDecay = v)) {
      // hat decay
    } else if (setSlider(hatDrive, channel, 0.08f, v -> e.hatDrive = v)) {
      // hat drive
    } else if (setSlider(hatFilter, channel, 0.80f, v -> e.mini909Level = v)) {
      // mini 909 level
    } else if (setSlider(hatMorph, channel, 0.50f, v -> e.hatMorph = v)) {
      // hat morph
    } else if (setSlider(hatDelay, channel, 0f, v -> e.hatDelayWet = v)) {
      // hat delay wet
    } else if (setSlider(hatDelayTime, channel, 0.40f,
        v -> e.hatDelayTime = Math.round(v * 5f) / 5f)) {
      // hat delay time, in steps of 0.2
    } else if (macroPitchModeA.contains(channel, roland)) {
      // The macro A and B buttons call the engine directly, with no switched wrapper and no
      // double-tap handling.
      e.toggleMacroPitchMode();
    } else if (macroBankA.contains(channel, roland)) {
      e.toggleMacroBank();
    } else if (macroModel.contains(channel, roland)) {
      e.cycleMacroModel();
    } else if (macroPitchModeB.contains(channel, roland)) {
      e.toggleMacroBPitchMode();
    } else if (macroBankB.contains(channel, roland)) {
      e.toggleMacroBBank();
    } else if (macroModelB.contains(channel, roland)) {
      e.cycleMacroBModel();
    } else if (bassPitch.contains(channel, roland)) {
      // The tune pitch is not rounded, so a value of 0.6 gives 28.8 - 24 = 4.8 semitones; a double
      // tap gives 0.
      e.setMacroATunePitch(resetTap(bassPitch) ? 0f : value(bassPitch, channel) * 48f - 24f);
    } else if (setSlider(bassDecay, channel, 0.50f, v -> e.macroHarmonics = v)) {
      // macro A harmonics
    } else if (setSlider(bassColor, channel, 0.50f, v -> e.macroTimbre = v)) {
      // macro A timbre
    } else if (setSlider(bassDrive, channel, 0.50f, v -> e.macroMorph = v)) {
      // macro A morph
    } else if (setSlider(bassFilter, channel, 0.45f, v -> e.macroDecay = v)) {
      // macro A decay
    } else if (setSlider(bassReso, channel, 0.78f, v -> e.macroLevel = v)) {
      // macro A level
    } else if (synthPitch.contains(channel, roland)) {
      // Same unrounded mapping as macro A: a value of 0.4 gives -4.8 semitones.
      e.setMacroBTunePitch(resetTap(synthPitch) ? 0f : value(synthPitch, channel) * 48f - 24f);
    } else if (setSlider(synthOsc2Pitch, channel, 0.50f, v -> e.macroBHarmonics = v)) {
      // macro B harmonics
    } else if (setSlider(synthDecay, channel, 0.50f, v -> e.macroBTimbre = v)) {
      // macro B timbre
    } else if (setSlider(synthColor, channel, 0.50f, v -> e.macroBMorph = v)) {
      // macro B morph
    } else if (setSlider(synthDrive, channel, 0.48f, v -> e.macroBDecay = v)) {
      // macro B decay
    } else if (setSlider(synthFilter, channel, 0.76f, v -> e.macroBLevel = v)) {
      // macro B level
    } else if (chordOscSyncBtn.contains(channel, roland)) {
      // The resonator model and voice buttons cycle on every tap, and a double tap resets nothing.
      e.cycleResonatorModel();
    } else if (chordFmBtn.contains(channel, roland)) {
      e.cycleResonatorVoices();
    } else if (chordOsc1Pitch.contains(channel, roland)) {
      // A double tap gives 0; otherwise a value of 0.5 gives 0 and 1 gives +24.
      e.setResonatorTunePitch(resetTap(chordOsc1Pitch) ? 0f : value(chordOsc1Pitch, channel) * 48f - 24f);
    } else if (setSlider(chordAttack, channel, 0.42f, v -> e.resonatorStructure = v)) {
      // resonator structure
    } else if (setSlider(chordFilter, channel, 0.62f, v -> e.resonatorBrightness = v)) {
      // resonator brightness
    } else if (setSlider(chordColor, channel, 0.58f, v -> e.resonatorDamping = v)) {
      // resonator damping
    } else if (setSlider(chordRvb, channel, 0.48f, v -> e.resonatorPosition = v)) {
      // resonator position
    } else if (setSlider(chordLocalRvb, channel, 0.76f, v -> e.resonatorLevel = v)) {
      // resonator level
    }
  }

  /**
   * Returns true when the rect is hit, whether it wrote the reset value or the position value, and
   * false to let the caller's chain go on. resetNorm is written unchanged, so a setter lambda that
   * transforms its input applies to the reset value as well.
   */
  private boolean setSlider(RectF r, float channel, float resetNorm, FloatSetter setter) {
    // The hit test uses lastTouchY, not a y passed in, so it depends on the value mixerTouch last
    // stored.
    if (!r.contains(channel, lastTouchY)) return false;
    if (resetTap(r)) setter.set(resetNorm);
    else setter.set(value(r, channel));
    return true;
  }

  /**
   * Level strips are tested first, then FX sends, then the kick-only mute before the per-channel
   * mutes, and finally the effect and transport controls; the first hit returns or ends the chain.
   */
  private void mixerTouch(float channel, float roland) {
    // Stored before any test so that setSlider sees this touch's y.
    lastTouchY = roland;
    // May be null; the sixth level is written only when it is present, and otherwise the touch is
    // consumed with no effect.
    BreakEngine be = e.breakEngine;
    for (int x = 0; x < INSTRUMENTS; x++) {
      if (mixLevel[x].contains(channel, roland)) {
        // Each channel has its own double-tap default, from 0.82 for channel 0 down to 0.55 for
        // the break channel.
        float defaultValue = x == 0 ? 0.82f : x == 1 ? 0.84f : x == 2 ? 0.76f : x == 3 ? 0.72f :
            x == 4 ? 0.70f : 0.55f;
        // Levels follow the vertical position, so the top edge gives 1; example: a touch a quarter
        // of the height below the top gives 1 - 0.25 = 0.75 before clamp.
        float next = resetTap(mixLevel[x]) ? defaultValue
            : clamp(1f - ((roland - mixLevel[x].top) / mixLevel[x].height()));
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
      if (mixFxSend[x].contains(channel, roland)) {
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
    if (mixKickMute.contains(channel, roland)) {
      mixerSwitchedToggle("muteKickOnly", () -> e.muteKick = !e.muteKick);
    } else {
      for (int x = 0; x < INSTRUMENTS; x++) {
        if (mixMute[x].contains(channel, roland)) {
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
      if (pitchMacro.contains(channel, roland)) {
        // Maps to ±12 semitones; example: a value of 0.25 gives 6 - 12 = -6, and a double tap
        // gives 0.
        e.globalPitchSemitones = resetTap(pitchMacro) ? 0f
            : value(pitchMacro, channel) * 24f - 12f;
      } else if (bitcrush.contains(channel, roland)) {
        e.bitcrush = resetTap(bitcrush) ? 0.28f : value(bitcrush, channel);
      } else if (perfSync.contains(channel, roland)) {
        // A plain flip on every tap with no key and no wrapper, unlike the other mixer toggles.
        e.syncSwitches = !e.syncSwitches;
      } else if (delay.contains(channel, roland)) {
        // The delay and reverb controls write the position value directly, and a double tap
        // restores the fixed default shown.
        e.delayWet = resetTap(delay) ? 0.22f : value(delay, channel);
      } else if (delayTime.contains(channel, roland)) {
        e.delayTime = resetTap(delayTime) ? 0.25f : value(delayTime, channel);
      } else if (delayFeedback.contains(channel, roland)) {
        e.delayFeedback = resetTap(delayFeedback) ? 0.40f : value(delayFeedback, channel);
      } else if (delaySync.contains(channel, roland)) {
        mixerSwitchedToggle("delaySync", () -> e.delaySync = !e.delaySync);
      } else if (reverb.contains(channel, roland)) {
        e.reverbWet = resetTap(reverb) ? 0.05f : value(reverb, channel);
      } else if (reverbDecay.contains(channel, roland)) {
        e.reverbDecay = resetTap(reverbDecay) ? 0.42f : value(reverbDecay, channel);
      } else if (hardReset.contains(channel, roland)) {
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
          resetConfirmUntil = now + UNDO_GRACE_MS;
        }
      } else if (mixHatOn.contains(channel, roland)) {
        mixerSwitchedToggle("mini909Open", () -> e.toggleOpen909());
      } else if (mixHat16.contains(channel, roland)) {
        mixerSwitchedToggle("mini909Closed", () -> e.toggleClosed909());
      } else if (mixRide909.contains(channel, roland)) {
        mixerSwitchedToggle("mini909Ride", () -> e.toggleRide909());
      } else if (mixKtTur.contains(channel, roland)) {
        mixerSwitchedToggle("kickTuring", () -> e.kickTuring = !e.kickTuring);
      } else if (mixDecayMacro.contains(channel, roland)) {
        mixerSwitchedToggle("decayMacro", () -> e.decayMacroOn = !e.decayMacroOn);
      } else if (dropFx.contains(channel, roland)) {
        // A double tap sets drop FX to 0, its off position.
        e.dropFx = resetTap(dropFx) ? 0f : value(dropFx, channel);
      } else if (tmp.contains(channel, roland)) {
        mixerSwitchedToggle("tmp", () -> e.toggleTmp());
      } else if (start.contains(channel, roland)) {
        // One button both starts and stops, chosen from the engine's current transport state.
        if (e.isTransportRunning()) {
          e.stop();
        } else {
          e.start();
        }
      }
    }
  }

}

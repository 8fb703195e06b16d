/*
 * Holds groove settings for five Turing tracks and four LFOs, along with gain, decay and
 * randomizing helpers. Per-track settings live in parallel five-slot arrays indexed by track
 * number, and turingTrackForVoice maps voice numbers onto those slots. The LFO settings are
 * volatile, so a write from one thread is seen by threads that read them later. Every randomizer
 * draws from one shared Random. Snapshot is a plain holder whose fields mirror these settings and
 * many mixer and effect values.
 */
package com.telretix.turinggroovebox;

import java.util.Random;

public class GrooveEngine implements Runnable {
  /**
   * Slot i of each per-track array belongs to Turing track i, so the six arrays must stay five
   * long and in step.
   */
  public final float[] density = {0.58f, 0.44f, 0.48f, 0.32f, 0.40f};
  public final float[] variation = {0.16f, 0.18f, 0.22f, 0.10f, 0.16f};

  public final int[] length = {16, 16, 16, 8, 16};
  public final int[] division = {1, 1, 1, 16, 4};
  public final int[] turingShift = {0, 0, 0, 0, 0};
  public final boolean[] frozen = {false, false, false, false, false};

  /**
   * Shared by every randomizer, so their draws interleave in one sequence.
   */
  private final Random random = new Random();

  public volatile boolean lfoOn = false;
  public volatile int lfoWave = 0;
  public volatile int lfoRate = 2;
  public volatile boolean lfoSync = false;
  public volatile int lfoTarget = 2;
  public volatile int lfoDestination = 0;
  public volatile float lfoAmount = 0.30f;

  public volatile boolean lfo2On = false;
  public volatile int lfo2Wave = 0;
  public volatile int lfo2Rate = 4;
  public volatile boolean lfo2Sync = false;
  public volatile int lfo2Target = 0;
  public volatile int lfo2Destination = 0;
  public volatile float lfo2Amount = 0.25f;

  public volatile boolean lfo3On = false;
  public volatile int lfo3Wave = 0;
  public volatile int lfo3Rate = 5;
  public volatile boolean lfo3Sync = false;
  public volatile int lfo3Target = 3;
  public volatile int lfo3Destination = 1;
  public volatile float lfo3Amount = 0.20f;

  public volatile boolean lfo4On = false;
  public volatile int lfo4Wave = 0;
  public volatile int lfo4Rate = 3;
  public volatile boolean lfo4Sync = false;
  public volatile int lfo4Target = 1;
  public volatile int lfo4Destination = 2;
  public volatile float lfo4Amount = 0.20f;

  // Linear gain up to 0.8, then up to +12 dB; output above 0.86 is soft-clipped towards 1.
  private static float doepferVca(float x, float control01) {
    // Clamping makes any control at or below 0 silence the signal and caps the boost at +12 dB for
    // any value at or above 1.
    float c = clamp01(control01);
    float gain;
    if (c <= 0.80f) {
      // At c = 0.80 both branches give a gain of 1, so the curve has no jump. At c = 0.90 the
      // other branch gives 6 dB, a gain of about 1.995.
      gain = c / 0.80f;
    } else {
      float db = ((c - 0.80f) / 0.20f) * 12.0f;
      gain = (float)Math.pow(10.0, db / 20.0);
    }
    float y = x * gain;
    float a = Math.abs(y);
    if (a <= 0.86f) return y;
    float s = Math.signum(y);
    float over = (a - 0.86f) / (1.0f - 0.86f);
    // At over = 0 this gives 0.86, which joins the linear part. At a = 1.0 (over = 1) it gives
    // 0.86 + 0.14 * (1 - e^-2.8), about 0.9915. The sign is restored afterwards.
    float soft = 0.86f + (1.0f - 0.86f) * (1.0f - (float)Math.exp(-2.8f * over));
    return s * Math.min(1.0f, soft);
  }

  // Per-sample coefficient that decays to -60 dB over 30 ms .. 2.4 s at 48 kHz.
  static float perceptualDecayCoefficient(float value01) {
    float d = clamp01(value01);
    // The length is interpolated exponentially: d = 0 gives 0.030 s, d = 0.5 gives 0.450 s and d =
    // 1 gives 0.45 * 32/6 = 2.4 s.
    double seconds = d <= 0.5f ? 0.030 * Math.pow(0.450 / 0.030, d / 0.5f)
                               : 0.450 * Math.pow(32.0 / 6.0, (d - 0.5f) / 0.5f);
    seconds = Math.max(0.010, seconds);
    // The coefficient raised to the power seconds * 48000 equals 0.001. For 0.45 s, multiplying by
    // it for 21600 samples brings a level down by 60 dB.
    return (float)Math.exp(Math.log(0.001) / (seconds * 48000.0));
  }

  private static float clamp01(float v) {
    return Math.max(0f, Math.min(1f, v));
  }

  /**
   * Any value of which other than 0, 1 or 2 writes to the fourth LFO.
   */
  private void randomizeLfoInitial(int which) {
    // Each LFO starts on with probability 0.34 and synced with probability 0.62. Its amount falls
    // between 0.10 and 0.48.
    boolean on = random.nextFloat() < 0.34f;
    boolean sync = random.nextFloat() < 0.62f;
    int wave = random.nextInt(5);
    int rate = random.nextInt(7);
    int target = random.nextInt(7);
    // The destination is drawn after the target because the set of allowed destinations depends on
    // it.
    int destination = randomLfoDestination(target);
    float amount = 0.10f + random.nextFloat() * 0.38f;
    if (which == 0) { lfoOn = on; lfoSync = sync; lfoWave = wave; lfoRate = rate; lfoTarget = target; lfoDestination = destination; lfoAmount = amount; }
    else if (which == 1) { lfo2On = on; lfo2Sync = sync; lfo2Wave = wave; lfo2Rate = rate; lfo2Target = target; lfo2Destination = destination; lfo2Amount = amount; }
    else if (which == 2) { lfo3On = on; lfo3Sync = sync; lfo3Wave = wave; lfo3Rate = rate; lfo3Target = target; lfo3Destination = destination; lfo3Amount = amount; }
    else { lfo4On = on; lfo4Sync = sync; lfo4Wave = wave; lfo4Rate = rate; lfo4Target = target; lfo4Destination = destination; lfo4Amount = amount; }
  }

  private int randomLfoDestination(int target) {
    // Targets 0 to 3 allow any destination from 0 to 6. Targets 4 and 5 allow only 0, 1, 5 and 6.
    // Every other target, including 6, gets 5 or 6.
    if (target >= 0 && target <= 3) return random.nextInt(7);
    if (target == 4 || target == 5) {
      int[] ok = {0, 1, 5, 6};
      return ok[random.nextInt(ok.length)];
    }
    return random.nextBoolean() ? 5 : 6;
  }

  private int randomMacroSynthModel() {
    int id = random.nextInt(16);
    // Draws are repeated until an id in 0..15 is not disabled, so at least one id must stay
    // enabled or the loop never ends.
    while (MacroOsc.isDisabledSynthModel(id)) {
      id = random.nextInt(16);
    }
    return id;
  }

  private float randomMixerFilter() {
    // Returns exactly 0.5 with probability 0.28. Otherwise the offset from 0.5 is between 0.10 and
    // 0.37, so the result lies in 0.13..0.40 or 0.60..0.87.
    if (random.nextFloat() < 0.28f) return 0.5f;
    float depth = 0.10f + random.nextFloat() * 0.27f;
    return random.nextBoolean() ? (0.5f - depth) : (0.5f + depth);
  }

  private int randomMusicalPitch(boolean veryClose) {
    // Picks uniformly from the set: five values when veryClose is true, otherwise six values
    // reaching down to -12.
    int[] set = veryClose ? new int[]{-5, 0, 5, 7, 12} : new int[]{-12, -7, -5, 0, 5, 7};
    return set[random.nextInt(set.length)];
  }

  private boolean lfoTargetsVoice(int lfoTarget, int voiceNumber) {
    // An LFO target is the voice number minus one; for example, voice 3 matches target 2. Voices
    // outside 1..7 never match.
    return voiceNumber >= 1 && voiceNumber <= 7 && lfoTarget == voiceNumber - 1;
  }

  // True when the phase has passed from the end of a cycle into the start of the next one.
  private boolean lfoWrapped(double previousPhase, double phase) {
    // Only a step from above 0.75 to below 0.25 counts, so a jump from 0.6 to 0.1 is not reported.
    return previousPhase > 0.75 && phase < 0.25;
  }

  // Voices 5 and 6 share Turing track 0; voices 1..4 use their own track; anything else has none.
  private int turingTrackForVoice(int voice) {
    if (voice == 5 || voice == 6) return 0;
    if (voice >= 1 && voice <= 4) return voice;
    // The result indexes the five per-track arrays, so callers must check for -1 before using it.
    return -1;
  }

  /**
   * Holds engine settings in package-visible fields and has no behavior. Its per-track arrays have
   * the same five slots as the engine's.
   */
  static class Snapshot {
    float[] density = new float[5];
    float[] variation = new float[5];
    int[] length = new int[5];
    int[] division = new int[5];
    int[] turingShift = new int[5];
    boolean[] frozen = new boolean[5];
    /**
     * The pattern rows start as null, and each row's length comes from the array later stored in
     * it.
     */
    int[][] patterns = new int[5][];
    int[] playhead = new int[5];
    float bpm, shuffle;
    int lfoWave, lfoRate, lfoTarget, lfoDestination, lfoEnvSource;
    int lfo2Wave, lfo2Rate, lfo2Target, lfo2Destination, lfo2EnvSource;
    int lfo3Wave, lfo3Rate, lfo3Target, lfo3Destination, lfo3EnvSource;
    int lfo4Wave, lfo4Rate, lfo4Target, lfo4Destination, lfo4EnvSource;
    boolean lfoOn, lfoSync, lfo2On, lfo2Sync, lfo3On, lfo3Sync, lfo4On, lfo4Sync;
    float lfoAmount, lfo2Amount, lfo3Amount, lfo4Amount;
    float kickLevel, kickDecay, kickClick, synthLevel, synthDecay;
    float synthDrive, synthColor, synthFilterEnvAmount, synthResonance, hatLevel, hatDecay;
    float hatDrive, hatFilter, hatResonance, hatDelayWet, hatDelayTime;
    boolean hatBaseEnabled;
    float mini909Level;
    float oneShotClosedLevel, oneShotClosedPitch;
    float oneShotOpenLevel, oneShotOpenPitch;
    float oneShotRideLevel, oneShotRidePitch, oneShotCrashLevel, oneShotCrashPitch;
    int hat909Mode, ride909Mode, sample909Mask;
    boolean hat16, ride909Enabled, closed909Enabled, open909Enabled;
    boolean drop;
    boolean dropBusEnabled;

    float bassLevel, bassColor, bassDecay, bassDrive, bassFilterEnvAmount, bassNoise, bassResonance;
    int kickPitchSemitones, chordPitchSemitones;
    float kickTomBusLevel, kickTomDrive, tomLevel, tomDecay;
    float chordLevel, chordColor, chordFilter, chordAttack, chordRelease, chordDrive, chordResonance, chordReverbWet, chordRingMod, chordOsc2PitchSemitones;
    boolean chordDrivePost;
    boolean kickTuring, muteKick, muteKickTom, muteHat, muteSynth, muteBass, muteChords;
    boolean fxSendSynth, fxSendBass, fxSendChords, fxSendHat;
    float globalPitchSemitones;
    float brLevel, brBipolar, brDrive, brReverb, brCutoff, brReso;
    float brPreLevel, brSliceLevel;
    float brMacroAmount, brDensity, brCoupling;
    boolean brMacroRandom;
    boolean brEnabled, breakRouteSynth, breakRouteBass, breakRouteChords, breakRouteHat, breakRouteKickTom;
    boolean fxSendBreak;
    int brLength, brDivision;
    float brVariation;
    boolean brReverse, brRoll, brPitch, brChop, brMuted, brFrozen;
    BreakEngine.BreakEvent[] brEvents;
    float reverbWet, reverbDecay;
    boolean reverbFreeze;
    int reverbSource;
    float delayWet, delayFeedback, delayTime;
    boolean delaySync;
    float beatRepeatMix;
    int beatRepeatDivision;
    boolean beatRepeatOn;
    float dropFx;
    float filterSynth, filterBass, filterKickTom;
    float mixerFilterMacroA, mixerFilterMacroB;
    float mixerFilterHat, mixerFilterBreak;
    float mixerFilterResonator;

    float airMackity, bitcrush;
    boolean decayMacroOn;
    float decayMacroValue;

    boolean masterTuringOn, masterFrozen;
    float masterDensity, masterVariation, masterAmount;
    int masterLength, masterTarget, masterPlayhead;
    /**
     * This field is null until a pattern array is assigned to it.
     */
    int[] masterPattern;

    long phaseTransportEpoch, phaseClockSerial;
    int phaseTuringStep;
    boolean offbeat909;

    float bfGroove;
  }
}

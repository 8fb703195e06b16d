/*
 * Keeps the groovebox's shared control state in volatile fields that other threads read.
 * Synchronized methods switch pitch modes, oscillator models, banks and the drop hold. It also
 * holds per-sample helpers for the master path: a two-stage DC blocker per channel, a beat-synced
 * sidechain duck, a step limiter, mute ramps, a meter follower and a bitcrusher. Their filter and
 * counter state lives in plain fields, so results depend on each helper being called once per
 * sample, in order.
 */
package com.telretix.turinggroovebox;

public class GrooveEngine implements Runnable {
    TtgMidi midi;
    public volatile float bpm = 134.0f;

    public volatile boolean dropActive = false;

    // While set, legacy MIDI notes are not sent out
    private volatile boolean receivingMidi = false;
    public volatile boolean muteKickTom = false;

    public volatile boolean muteKick=false, muteHat=false;
    public volatile boolean muteBass=false, muteSynth=false, muteChords=false;

    /**
     * Each macro oscillator remembers the last model used in each bank, so toggling the bank
     * brings back the earlier choice.
     */
    public volatile int macroModel = 8;          public volatile boolean macroPercBank = false;
    public volatile int macroLastSynthModel = 8; public volatile int macroLastPercModel = 20;
    public volatile int macroPitchSemitones = 0;   public volatile boolean macroPitchFree = false;
    public volatile float macroPitchFreeSemitones = 0.0f;

    public volatile int macroBModel = 14;        public volatile boolean macroBPercBank = false;
    public volatile int macroBLastSynthModel = 14; public volatile int macroBLastPercModel = 21;
    public volatile int macroBPitchSemitones = 0; public volatile boolean macroBPitchFree = false;
    public volatile float macroBPitchFreeSemitones = 0.0f;

    public volatile int resonatorModel = 0; public volatile int resonatorVoices = 2;
    public volatile float resonatorPitchFreeSemitones = 0.0f;
    public volatile boolean breakVoiceBusMuted = false;

    public volatile float dropFx = 0.0f;
    
    /**
     * dropHoldSaved keeps the dropFx value from the start of a hold so that endDropHold can put it
     * back.
     */
    private volatile boolean dropHold = false; private volatile float dropHoldSaved = 0.0f;
    /**
     * Input and output history for the two DC-blocker stages of each channel. resetMasterDcBlock
     * clears all eight values together.
     */
    private float masterDcInL1 = 0f, masterDcOutL1 = 0f, masterDcInL2 = 0f, masterDcOutL2 = 0f;
    private float masterDcInR1 = 0f, masterDcOutR1 = 0f, masterDcInR2 = 0f, masterDcOutR2 = 0f;
    /**
     * sidechainAge counts samples since the duck started. A value of -1 means no duck is running.
     */
    private int sidechainAge = -1; private float mini909DeclickState = 0f;
    /**
     * Mute gains ramp between 0 and 1 rather than jumping to them.
     */
    private float muteGainKickTom = 1f, muteGainKick = 1f, muteGainHat = 1f;
    private float muteGainBass = 1f, muteGainSynth = 1f, muteGainChords = 1f, muteGainBreak = 1f;
    private float smBitcrush = 0.0f, smSidechainAmount = 0.0f; private float crushHeld = 0.0f; private int crushCounter = 0;

    public String macroBModelName() { return MacroOsc.modelName(macroBModel); }

    public float macroPitchValue() {
        return macroPitchFree ? macroPitchFreeSemitones : macroPitchSemitones;
    }

    public float macroBPitchValue() {
        return macroBPitchFree ? macroBPitchFreeSemitones : macroBPitchSemitones;
    }

    public synchronized void toggleMacroPitchMode() {
        if (macroPitchFree) {
            // The free value is rounded and clamped to ±24, so 3.6 becomes 4 and 30.2 becomes 24.
            macroPitchSemitones = Math.max(-24, Math.min(24, Math.round(macroPitchFreeSemitones)));
            macroPitchFree = false;
        } else {
            // Free mode starts from the current whole-semitone value, so the pitch does not jump.
            macroPitchFreeSemitones = (float) macroPitchSemitones;
            macroPitchFree = true;
        }
    }

    public synchronized void toggleMacroBPitchMode() {
        if (macroBPitchFree) {
            macroBPitchSemitones = Math.max(-24, Math.min(24, Math.round(macroBPitchFreeSemitones)));
            macroBPitchFree = false;
        } else {
            macroBPitchFreeSemitones = (float) macroBPitchSemitones;
            macroBPitchFree = true;
        }
    }

    public synchronized void cycleMacroModel() {
        macroModel = MacroOsc.cycleModelInBank(macroModel, macroPercBank);
        // Records the new model as the last one used in the active bank.
        if (macroPercBank) macroLastPercModel = macroModel; else macroLastSynthModel = macroModel;
    }

    public synchronized void cycleMacroBModel() {
        macroBModel = MacroOsc.cycleModelInBank(macroBModel, macroBPercBank);
        if (macroBPercBank) macroBLastPercModel = macroBModel; else macroBLastSynthModel = macroBModel;
    }

    public synchronized void toggleMacroBank() {
        // Saves the current model into the bank being left before the flag flips, then restores
        // the other bank's last model and passes it through sanitizeModel.
        if (macroPercBank) macroLastPercModel = macroModel; else macroLastSynthModel = macroModel;
        macroPercBank = !macroPercBank;
        macroModel = macroPercBank ? macroLastPercModel : macroLastSynthModel;
        macroModel = MacroOsc.sanitizeModel(macroModel, macroPercBank);
    }

    public synchronized void toggleMacroBBank() {
        if (macroBPercBank) macroBLastPercModel = macroBModel; else macroBLastSynthModel = macroBModel;
        macroBPercBank = !macroBPercBank;
        macroBModel = macroBPercBank ? macroBLastPercModel : macroBLastSynthModel;
        macroBModel = MacroOsc.sanitizeModel(macroBModel, macroBPercBank);
    }

    public String resonatorModelName() { return ResonatorVoice.modelName(resonatorModel); }
    public float resonatorPitchValue() { return resonatorPitchFreeSemitones; }
    /**
     * Wraps through models 0 to 5.
     */
    public synchronized void cycleResonatorModel() { resonatorModel = (resonatorModel + 1) % 6; }
    /**
     * Cycles the voice count 1 → 2 → 4 → 1. Any other value goes to 1.
     */
    public synchronized void cycleResonatorVoices() { resonatorVoices = resonatorVoices == 1 ? 2 : (resonatorVoices == 2 ? 4 : 1); }

    private void sendLegacyMidiNote(int note, int vel) {
        if (receivingMidi) return;
        // Reads midi once, so the null check and the call use the same reference.
        TtgMidi out = midi;
        if (out == null) return;
        out.note(note, vel);
    }

    // Two cascaded one-pole DC blockers per channel
    private float masterDcBlock(float input, boolean right) {
        // Non-finite values are zeroed on the way in and after each stage, so NaN or infinity
        // never enters the feedback state.
        if (!Float.isFinite(input)) {
            input = 0.0f;
        }
        // Each stage computes y = x − x1 + R·y1. With R this close to 1, at 48 kHz the cutoff is
        // about 7 Hz.
        float dcCoeff = 0.999084f;
        if (right) {
            float outR1 = input - masterDcInR1 + (dcCoeff * masterDcOutR1);
            masterDcInR1 = input;
            if (!Float.isFinite(outR1)) {
                outR1 = 0.0f;
            }
            masterDcOutR1 = outR1;
            float outR2 = outR1 - masterDcInR2 + (dcCoeff * masterDcOutR2);
            masterDcInR2 = outR1;
            if (!Float.isFinite(outR2)) {
                outR2 = 0.0f;
            }
            masterDcOutR2 = outR2;
            return outR2;
        }
        float outL1 = input - masterDcInL1 + (dcCoeff * masterDcOutL1);
        masterDcInL1 = input;
        if (!Float.isFinite(outL1)) {
            outL1 = 0.0f;
        }
        masterDcOutL1 = outL1;
        float outL2 = outL1 - masterDcInL2 + (dcCoeff * masterDcOutL2);
        masterDcInL2 = outL1;
        // The left channel passes its result through the input variable, but behaves the same as
        // the right.
        if (Float.isFinite(outL2)) {
            input = outL2;
        } else {
            input = 0.0f;
        }
        masterDcOutL2 = input;
        return input;
    }

    private void resetMasterDcBlock() {
        masterDcInL1 = 0.0f;
        masterDcOutL1 = 0.0f;
        masterDcInL2 = 0.0f;
        masterDcOutL2 = 0.0f;
        masterDcInR1 = 0.0f;
        masterDcOutR1 = 0.0f;
        masterDcInR2 = 0.0f;
        masterDcOutR2 = 0.0f;
    }

    // Ducking envelope: fast attack, release scaled to the beat length and depth
    private float processSidechainGain() {
        float depth = clamp01(smSidechainAmount);
        // Returns unity gain when the depth is negligible or no duck is running.
        if (depth <= 0.0005f || sidechainAge < 0) return 1.0f;
        final float sampleRate = 48000.0f;
        // The tempo floor of 40 BPM caps a beat at 1.5 s.
        float beatSeconds = 60.0f / Math.max(40.0f, bpm);
        float attackSamples = Math.max(1.0f, sampleRate * 0.004f);
        // At 134 BPM a beat is about 21493 samples. Attack is 192 samples. At depth 1, release is
        // 0.58 of a beat, about 12466 samples.
        float releaseSamples = Math.max(1.0f, beatSeconds * sampleRate * (0.20f + 0.38f * depth));
        float maxAge = beatSeconds * sampleRate * 1.25f;
        // The duck ends 1.25 beats after its trigger, about 26866 samples at 134 BPM. Age then
        // returns to idle.
        if ((float) sidechainAge > maxAge) { sidechainAge = -1; return 1.0f; }
        // Post-increment: the current age is used, then advanced for the next sample.
        float age = (float) sidechainAge++;
        float attack = 1.0f - (float) Math.exp(-age / attackSamples);
        float release = (float) Math.exp(-age / releaseSamples);
        // Gain starts at 1 because attack is 0 at age 0, dips to at most 1 − 0.94·depth, then
        // recovers.
        return 1.0f - depth * 0.94f * attack * release;
    }

    // Limits the per-sample change of the signal
    private float declickMini909(float input) {
        if (!Float.isFinite(input)) {
            input = 0.0f;
        }
        float previous = mini909DeclickState;
        // A jump from 0 to 1 is spread over three samples: 0.34, 0.68, 1.0.
        float maxStep = 0.34f;
        float delta = input - previous;
        if (delta > maxStep) {
            input = previous + maxStep;
        } else if (delta < -maxStep) {
            input = previous - maxStep;
        }
        mini909DeclickState = input;
        return input;
    }

    private static float slewMute(float gain, boolean muted) {
        float target = muted ? 0.0f : 1.0f;
        // A full fade takes 192 calls, 4 ms at 48 kHz. Min and max stop the gain exactly on its
        // target.
        float step = 1.0f / 192.0f;
        if (gain < target) {
            return Math.min(target, gain + step);
        }
        return gain > target ? Math.max(target, gain - step) : gain;
    }

    private void updateMixerMuteGains() {
        muteGainKickTom = slewMute(muteGainKickTom, muteKickTom);
        muteGainKick = slewMute(muteGainKick, muteKick);
        muteGainHat = slewMute(muteGainHat, muteHat);
        muteGainBass = slewMute(muteGainBass, muteBass);
        muteGainSynth = slewMute(muteGainSynth, muteSynth);
        muteGainChords = slewMute(muteGainChords, muteChords);
        muteGainBreak = slewMute(muteGainBreak, breakVoiceBusMuted);
    }

    private boolean allMixerMuteGainsSilent() {
        return muteGainKickTom <= 0.0001f && muteGainHat <= 0.0001f
                && muteGainBass <= 0.0001f && muteGainSynth <= 0.0001f
                && muteGainChords <= 0.0001f && muteGainBreak <= 0.0001f;
    }

    private float followMeter(float current, float value) {
        // Input is scaled by 1.8 and clamped, so a magnitude of about 0.56 reads as full scale.
        float target = clamp01(Math.abs(value) * 1.80f);
        float smoothing;
        if (target > current) {
            // The meter rises 100 times faster than it falls.
            smoothing = 0.012f;
        } else {
            smoothing = 0.00012f;
        }
        return current + (target - current) * smoothing;
    }

    // Sample-and-hold plus bit-depth reduction, blended in by the squared amount
    private float processBitcrush(float input) {
        float amount = clamp01(smBitcrush);
        // While bypassed, the held value follows the input, so enabling the crush does not start
        // from a stale sample.
        if (amount <= 0.002f) { crushHeld = input; crushCounter = 0; return input; }
        // At amount 0.5, hold is 9 and bits is 10, giving 511 levels. At amount 1, hold is 16 and
        // bits is 4, giving 7 levels.
        int hold = 1 + Math.round(amount * 15.0f);
        int bits = Math.max(4, 16 - Math.round(amount * 12.0f));
        if (crushCounter <= 0) {
            int levels = (1 << (bits - 1)) - 1;
            crushHeld = Math.round(input * levels) / (float) levels;
            // A fresh sample is taken when the counter reaches zero, which happens every hold + 1
            // calls.
            crushCounter = hold;
        } else {
            crushCounter--;
        }
        // Squaring the amount keeps low settings subtle: 0.5 blends in only 25% of the crushed
        // signal.
        float curve = amount * amount;
        return input * (1.0f - curve) + crushHeld * curve;
    }

    public synchronized void beginDropHold() {
        // A repeated begin is ignored, so the saved value is not overwritten by a dropFx that has
        // already been changed.
        if (dropHold) return;
        dropHoldSaved = clamp01(dropFx);
        dropHold = true;
        dropActive = true;
    }

    public synchronized void endDropHold() {
        if (!dropHold) return;
        // Restores the dropFx value from before the hold and clears both drop flags.
        dropFx = dropHoldSaved;
        dropHold = false;
        dropActive = false;
    }

    public boolean isDropHold() { return dropHold; }

}

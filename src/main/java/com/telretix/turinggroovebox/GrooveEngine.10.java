/*
 * Generates audio one sample at a time at 48 kHz for several voices (a decaying bass, a
 * two-oscillator synth, a four-note chord, a macro oscillator and a resonator) and runs the
 * filters and saturation applied to them. Each voice keeps its phases, envelopes and filter memory
 * in fields that advance by one sample per call, so every process method must be called exactly
 * once per output sample. triggerChord sets pitch and level targets that processChords then glides
 * towards. The volatile public fields are control values that other threads may write while audio
 * runs, and volatile makes each new value visible to the audio thread.
 */
package com.telretix.turinggroovebox;

public class GrooveEngine implements Runnable {
    private double bassAttack;
    private double bassEnv;
    private double bassLP;
    private double bassPhase;
    private double cp1;
    private double cp2;
    private double cp3;
    private double cp4;
    private double fBass;
    private double fHat;
    private double fHatBand;
    private double fKT;
    private double fSynth;
    private double fSynthBand;
    TtgMidi midi;
    private double synthAttack;
    private double synthEnv;
    private double synthFilterEnv;
    private double synthLP;
    private double synthPhase;
    private double synthPhase2;

    public volatile float decayMacroValue = 0.0f;
    private volatile boolean receivingMidi = false;
    public volatile boolean transportRunning = false;
    public volatile boolean droneMode = false;
    public volatile int bassPitchSemitones = 0;
    public volatile float macroDecay = 0.45f;

    public volatile int macroBModel = 14;
    public volatile float macroBHarmonics = 0.5f;
    public volatile float macroBTimbre = 0.5f;
    public volatile float macroBMorph = 0.5f;
    public volatile float macroBDecay = 0.48f;
    public volatile float macroBLevel = 0.76f;
    private volatile float macroBSequenceNote = 50.0f;
    private final MacroOsc macroOscB = new MacroOsc();


    public volatile int synthPitchSemitones = 0;
    public volatile int synthOsc2Wave = 0;
    public volatile boolean synthOscSync = false;
    public volatile boolean synthFm = false;
    public volatile int resonatorModel = 0;
    public volatile int resonatorVoices = 2;
    public volatile float resonatorStructure = 0.42f;
    public volatile float resonatorBrightness = 0.62f;
    public volatile float resonatorDamping = 0.58f;
    public volatile float resonatorPosition = 0.48f;
    public volatile float resonatorLevel = 0.76f;
    private volatile float resonatorSequenceNote = 50.0f;
    private final ResonatorVoice resonatorVoice = new ResonatorVoice();

    public volatile int chordPitchSemitones = 0;
    public volatile boolean chordOscSync = false;
    public volatile boolean chordFm = false;

    /**
     * Accent amount per voice: index 2 scales the bass, index 3 the synth and Macro B, and index 4
     * the chords and the resonator.
     */
    private final float[] voiceAccent = new float[5];
    private float smBassDecay = 0.45f;       private float smBassColor = 0.35f;  private float smBassNoise = 0.0f;
    private float smSynthDecay = 0.48f;      private float smSynthColor = 0.45f; private float smSynthOsc2Pitch = 0.0f;
    private float smChordColor = 0.45f;      private float smChordRing = 0.0f;
    private float smChordOsc2Pitch = 0.0f;
    private float smChordAttack = 0.35f;     private float smChordRelease = 0.78f;
    private float smGlobalPitch = 0.0f;

    /**
     * Seed for the xorshift bass noise; it must be non-zero, because a zero state would make every
     * shift-and-xor step return zero.
     */
    private int bassNoiseState = 1831565813;
    private double bassFreq = 73.4;
    private double synthFreq = 220.0;
    private double chordRingPhase = 0.0;

    /**
     * Second-oscillator phases for the four chord notes start at different points, so the notes do
     * not begin in phase.
     */
    private double cp1b = 0.11, cp2b = 0.23, cp3b = 0.37, cp4b = 0.49;
    private double cf1 = 146.0, cf2 = 174.0, cf3 = 220.0, cf4 = 293.0;
    private double cf1Target = 146.0, cf2Target = 174.0, cf3Target = 220.0, cf4Target = 293.0;
    private double chordEnv = 0.35, chordEnvTarget = 0.35;

    private double fHat909 = 0.0, fHat909Band = 0.0;
    private double fBreak = 0.0, fBreakBand = 0.0;

    private double mixerFilterEnvA = 0.0;
    private double mixerFilterEnvB = 0.0;
    private double mixerFilterEnvR = 0.0;

    /**
     * Holds the Macro B stop-fade gain between samples; it is reset to 1 while the transport runs.
     */
    private double macroBStopGain = 1.0;
    private volatile boolean macroBStopFadeActive = false;

    private float processMacroOscB() {
        float semis = macroBSequenceNote + macroBPitchValue() + smGlobalPitch
                + performanceModValue(3, 0) * 12f;
        float harmonics = clamp01(macroBHarmonics + performanceModValue(3, 3) * 0.45f);
        float timbre = clamp01(macroBTimbre + performanceModValue(3, 2) * 0.45f);
        float morph = morphValue(3, macroBMorph);
        float decay = clamp01(macroBDecay
                + performanceModValue(3, 1) * 0.48f
                + decayMacroValue * 0.7f);
        float raw = macroOscB.nextSample(macroBModel, semis, harmonics, timbre, morph, decay, 1f, droneMode);
        float out = doepferVca(raw * (1f + voiceAccent[3] * 0.25f), macroBLevel);
        // While the transport runs, any fade is cancelled and the gain goes back to 1. When
        // stopped with no fade active, the last gain is kept, so after a finished fade the output
        // stays at 0.
        if (transportRunning) {
            macroBStopGain = 1.0;
            macroBStopFadeActive = false;
            return out;
        }
        if (macroBStopFadeActive) {
            // After the transport stops, fade Macro B out over 288 samples.
            double gain = Math.max(0.0, macroBStopGain - 0.003472222222222222);
            macroBStopGain = gain;
            float faded = out * (float) gain;
            // At zero gain the oscillator is panicked and the Macro B mixer envelope and the
            // fSynth filter memory are cleared. bipolar also uses that memory for any state other
            // than 0 or 1.
            if (gain <= 0.0) {
                macroBStopFadeActive = false;
                try {
                    macroOscB.panic();
                } catch (Throwable ignored) {
                }
                mixerFilterEnvB = 0.0;
                fSynthBand = 0.0;
                fSynth = 0.0;
            }
            return faded;
        }
        return out * (float) macroBStopGain;
    }

    private float processResonator() {
        float semis = resonatorSequenceNote + resonatorPitchValue() + smGlobalPitch
                + performanceModValue(4, 0) * 12f;
        float structure = clamp01(resonatorStructure
                + performanceModValue(4, 3) * 0.42f);
        float brightness = clamp01(resonatorBrightness
                + performanceModValue(4, 2) * 0.42f);
        float damping = clamp01(resonatorDamping
                + performanceModValue(4, 1) * 0.46f
                + decayMacroValue * 0.35f);
        float position = morphValue(4, resonatorPosition);
        float raw = resonatorVoice.nextSample(resonatorModel, resonatorVoices, semis,
                structure, brightness, damping, position, 1f);
        return doepferVca(raw * (1f + voiceAccent[4] * 0.20f),
                resonatorLevel);
    }

    private float processBass() {
        // Once the envelope is below 0.0001 the voice returns silence and its phase, noise and
        // filter state stop advancing.
        if (bassEnv < 0.0001) return 0f;
        // The attack ramp rises by 1/110 per sample and reaches full level after 110 samples,
        // about 2.3 ms.
        if ((bassAttack += 0.00909090909090909) > 1) bassAttack = 1;

        // Phase increment in cycles per sample: with all pitch factors at 1, 73.4 Hz gives 73.4 /
        // 48000 ≈ 0.00153.
        double inc = bassFreq * voicePitchFactor(bassPitchSemitones) * globalPitchFactor() * pitchLfoFactor(2) / 48000.0;
        bassPhase = (bassPhase + inc) % 1.0;
        float phase = (float) bassPhase;
        float bassPos = morphValue(2, smBassColor);
        float sig = waveMorph(phase, bassPos);
        // Xorshift noise source mixed into the bass tone.
        bassNoiseState ^= bassNoiseState << 13;
        bassNoiseState ^= bassNoiseState >>> 17;
        bassNoiseState ^= bassNoiseState << 5;
        // The low 16 bits, 0 to 65535, are mapped to roughly -1 to +1.
        float noise = ((bassNoiseState & 0xFFFF) / 32768.0f) - 1f;
        float noisyTone = sig + noise * smBassNoise * (0.55f + (float) bassEnv * 0.45f);
        // Accent adds an octave-up sine.
        float osc3Motion = (float) Math.sin(phase * Math.PI * 4.0) * voiceAccent[2] * 0.18f;
        noisyTone += osc3Motion;
        // Per-sample decay multiplier.
        float bassDecay = Math.max(0f, Math.min(1f, smBassDecay
                + decayLfoValue(2) * 0.48f
                + decayMacroValue * 0.7f)) * 0.00335f + 0.9965f;
        // Drone mode holds the envelope at its current level.
        if (!droneMode) {
            bassEnv *= (float) Math.pow(bassDecay, 0.6666666666666666);
        }
        // Cutoff runs from 160 Hz at colour 0 to 4460 Hz at colour 1. One-pole coefficient: 160 Hz
        // gives 1 - exp(-2π·160/48000) ≈ 0.0207.
        double lpCutoff = smBassColor * 4300f + 160f;
        double lpAlpha = 1.0 - Math.exp(lpCutoff * -6.283185307179586 / 48000.0);
        bassLP += lpAlpha * (noisyTone - bassLP);
        double drive = 1.2 + smBassColor * 2.5;
        // tanh soft-clips the filtered tone after the envelope, attack ramp and a drive of 1.2 to
        // 3.7. Accent adds up to 65 % more drive.
        float out = (float) Math.tanh(bassLP * bassEnv * bassAttack * drive * (1.0 + voiceAccent[2] * 0.65));
        return out * 0.28f;
    }

    private float processSynth() {
        if (synthEnv < 0.0001) return 0f;

        // The synth attack takes 125 samples (0.008 per step), about 2.6 ms.
        if ((synthAttack += 0.008) > 1) synthAttack = 1;
        double baseInc = synthFreq * voicePitchFactor(synthPitchSemitones) * globalPitchFactor() * pitchLfoFactor(3) / 48000.0;
        double inc = baseInc;
        // OSC 2 is read before the phases advance so it can frequency-modulate OSC 1.
        int osc2Pos = Math.max(0, Math.min(4, synthOsc2Wave));
        float osc2ForFm = waveFrame((float) synthPhase2, osc2Pos, 0.5f);
        if (synthFm) {
            double fmDepth = 0.42;
            // The ratio is floored at 0.30, so deep negative modulation can never stop or reverse
            // OSC 1.
            double fmRatio = Math.max(0.30, 1.0 + osc2ForFm * fmDepth);
            inc *= fmRatio;
        }
        double nextPhase = synthPhase + inc;
        boolean wrapped = nextPhase >= 1.0;
        // floor is used instead of % so that the wrap flag computed above marks the sample where
        // OSC 1 passed 1.0. Hard sync needs that flag.
        synthPhase = nextPhase - Math.floor(nextPhase);

        // Hard sync resets OSC 2 whenever OSC 1 wraps; otherwise it runs at its own
        // pitch offset from the unmodulated OSC 1 frequency.
        double osc2Ratio = Math.pow(2.0, smSynthOsc2Pitch / 12.0);
        if (synthOscSync && wrapped) {
            synthPhase2 = 0.0;
        } else {
            // OSC 2 follows baseInc, not the FM-modified increment, so FM on OSC 1 does not detune
            // OSC 2.
            synthPhase2 = (synthPhase2 + baseInc * osc2Ratio) % 1.0;
        }

        float waveBase = morphValue(3, smSynthColor);
        float shape = waveBase;
        float osc1 = waveMorph((float) synthPhase, shape);
        float osc2 = waveFrame((float) synthPhase2, osc2Pos, shape);

        float synthSample = osc1 * 0.72f + osc2 * 0.28f;

        // Accent blends in a slightly brighter copy of OSC 1, phase-shifted by OSC 2.
        float accent = voiceAccent[3];
        if (accent > 0.001f) {
            float edgePhase = (float) synthPhase + osc2 * 0.055f;
            float edge = waveMorph(edgePhase, clamp01(shape + 0.12f));
            synthSample = synthSample * (1f - accent * 0.16f) + edge * accent * 0.16f;
        }

        synthFilterEnv *= 0.99925;

        // Per-sample decay multiplier.
        float decay = Math.max(0f, Math.min(1f, smSynthDecay
                + decayLfoValue(3) * 0.48f
                + decayMacroValue * 0.7f)) * 0.00355f + 0.9962f;
        if (!droneMode) {
            synthEnv *= (float) Math.pow(decay, 0.6666666666666666);
        }
        // The low-pass cutoff runs from 300 Hz to 10.8 kHz with colour. Drive runs from 1.1 to
        // 2.7.
        double lpCutoff = smSynthColor * 10500f + 300f;

        double lpAlpha = 1.0 - Math.exp(lpCutoff * -6.283185307179586 / 48000.0);
        synthLP += lpAlpha * (synthSample - synthLP);
        double drive = 1.1 + smSynthColor * 1.6;

        float out = (float) Math.tanh(synthLP * synthEnv * synthAttack * drive * (1.0 + voiceAccent[3] * 0.62));

        return out * 0.23f;
    }

    private void triggerChord(int stepSerial) {
        // scaleNote gives the root as a semitone offset from 73.416 Hz (D2).
        int note = scaleNote(4, stepSerial);
        // Bits 4-5 select the chord quality, bits 7-8 the inversion.
        int variant = (stepSerial >>> 4) & 3;
        int third = 3, seventh = 10;
        // Intervals in semitones above the root: variant 1 uses 2 and variant 2 uses 5 in place of
        // 3, and variant 3 moves the top tone from 10 to 14.
        if (variant == 0) { third = 3; seventh = 10; }
        else if (variant == 1) { third = 2; seventh = 10; }
        else if (variant == 2) { third = 5; seventh = 10; }
        else { third = 3; seventh = 14; }
        double root = 73.416 * Math.pow(2.0, note / 12.0);
        double thirdFreq = root * Math.pow(2.0, third / 12.0);
        double fifthFreq = root * Math.pow(2.0, 7.0 / 12.0);
        double seventhFreq = root * Math.pow(2.0, seventh / 12.0);
        // MIDI notes go out only when MIDI is not being received and a MIDI output is set. For
        // note 0 the root is 69 + 12·log2(73.416/440) ≈ 38.
        if (!receivingMidi && midi != null) {
            int rootMidi = (int) Math.round(69.0 + 12.0 * Math.log(root / 440.0) / Math.log(2.0));
            // Velocity is 76 with no accent and 118 at accent 1, capped at 127.
            int velocity = Math.min(127, 76 + Math.round(voiceAccent[4] * 42f));
            midi.note(rootMidi, velocity);
            midi.note(rootMidi + third, velocity);
            midi.note(rootMidi + 7, velocity);
            midi.note(rootMidi + seventh, velocity);
        }
        int inversion = (stepSerial >>> 7) & 3;
        // Each inversion step raises one more of the lower chord tones by an octave.
        double inv1 = inversion >= 1 ? root * 2.0 : root;
        double inv2 = inversion >= 2 ? thirdFreq * 2.0 : thirdFreq;
        double inv3 = inversion >= 3 ? fifthFreq * 2.0 : fifthFreq;
        // Only the targets change here. processChords glides the actual frequencies towards them.
        cf1Target = inv1; cf2Target = inv2; cf3Target = inv3; cf4Target = seventhFreq;
        // Level target runs from 0.82 with no accent to 1.14 at full accent.
        chordEnvTarget = 0.82 + voiceAccent[4] * 0.32;

    }

    private float processChords() {
        // Each sample closes 0.042 % of the gap, a time constant of about 2381 samples, roughly 50
        // ms.
        final double chordPortamento = 0.00042;
        cf1 += (cf1Target - cf1) * chordPortamento;
        cf2 += (cf2Target - cf2) * chordPortamento;
        cf3 += (cf3Target - cf3) * chordPortamento;
        cf4 += (cf4Target - cf4) * chordPortamento;

        // Attack time is 0.05·480^x seconds: 0.05 s at 0 and 24 s at 1. The default 0.35 gives
        // about 0.43 s.
        double attackSeconds = Math.max(0.01, Math.pow(480.0, clamp01(smChordAttack)) * 0.05);
        double attackCoef = 1.0 - Math.exp(-1.0 / (attackSeconds * 48000.0));
        // Release time is 0.05·240^x seconds, scaled by up to ±22 % of an octave by the decay LFO
        // and clamped to 0.05–12 s.
        double releaseSeconds = Math.pow(240.0, clamp01(smChordRelease + decayMacroValue * 0.45f)) * 0.05 * Math.pow(2.0,
                decayLfoValue(4) * 0.22);
        releaseSeconds = Math.max(0.05, Math.min(12.0, releaseSeconds));
        double releaseCoef = Math.exp(-1.0 / (releaseSeconds * 48000.0));
        // The envelope moves towards its target with the attack coefficient when rising and the
        // release rate when falling.
        chordEnv += (chordEnvTarget - chordEnv) * (chordEnvTarget >= chordEnv ? attackCoef : (1.0 - releaseCoef));
        if (!droneMode) {
            // The target also decays every sample, so after a trigger the envelope first rises and
            // then follows the sinking target down. Drone mode keeps the target fixed.
            chordEnvTarget *= releaseCoef;
            if (chordEnvTarget < 0.00001) chordEnvTarget = 0.0;
            if (chordEnvTarget == 0.0 && chordEnv < 0.00001) chordEnv = 0.0;
        }

        float globalRatio = voicePitchFactor(chordPitchSemitones) * globalPitchFactor() * pitchLfoFactor(4);
        // OSC 2 pitch offset with a slight detune.
        double oscRatio = Math.pow(2.0, smChordOsc2Pitch / 12.0) * 1.003;
        float waveBase = morphValue(4, smChordColor);
        float voiceColor = clamp01(0.18f + waveBase);
        float shape = voiceColor;
        double fmDepth = chordFm ? 0.3 : 0.0;
        // Each OSC 2 frequency-modulates its matching OSC 1 when Chord FM is on.
        double p1Step = cf1 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp1b, shape) * fmDepth) / 48000.0;
        double p2Step = cf2 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp2b, shape) * fmDepth) / 48000.0;
        double p3Step = cf3 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp3b, shape) * fmDepth) / 48000.0;
        double p4Step = cf4 * globalRatio * Math.max(0.25, 1.0 + waveMorph((float) cp4b, shape) * fmDepth) / 48000.0;
        cp1 = cp1 + p1Step; cp2 = cp2 + p2Step; cp3 = cp3 + p3Step; cp4 = cp4 + p4Step;
        // Wrap flags are taken before the phases are reduced so that sync can reset the matching
        // OSC 2.
        boolean s1 = cp1 >= 1.0; boolean s2 = cp2 >= 1.0; boolean s3 = cp3 >= 1.0; boolean s4 = cp4 >= 1.0;
        cp1 -= Math.floor(cp1); cp2 -= Math.floor(cp2); cp3 -= Math.floor(cp3); cp4 -= Math.floor(cp4);
        cp1b = chordOscSync && s1 ? 0.0 : (cp1b + cf1 * globalRatio * oscRatio / 48000.0) % 1.0;
        cp2b = chordOscSync && s2 ? 0.0 : (cp2b + cf2 * globalRatio * oscRatio / 48000.0) % 1.0;
        cp3b = chordOscSync && s3 ? 0.0 : (cp3b + cf3 * globalRatio * oscRatio / 48000.0) % 1.0;
        cp4b = chordOscSync && s4 ? 0.0 : (cp4b + cf4 * globalRatio * oscRatio / 48000.0) % 1.0;
        // Each layer averages the four notes, which keeps the sum within the range of one
        // waveform.
        double osc1 = (waveMorph((float) cp1, waveBase) + waveMorph((float) cp2, waveBase) + waveMorph((float) cp3, waveBase) + waveMorph((float) cp4, waveBase)) * 0.25;
        double osc2 = (waveMorph((float) cp1b, shape) + waveMorph((float) cp2b, shape) + waveMorph((float) cp3b, shape) + waveMorph((float) cp4b, shape)) * 0.25;
        // Adds sines at the 2nd, 3rd and 4th harmonics of the lower three notes, mixed in by
        // colour.
        double harmonicBite = (Math.sin(cp1 * Math.PI * 4.0) + Math.sin(cp2 * Math.PI * 6.0)
                + Math.sin(cp3 * Math.PI * 8.0)) / 3.0;
        double crossBeat = osc2 * Math.sin((cp1 + cp2b) * Math.PI * 2.0) * waveBase;
        // Output is scaled by the envelope and 0.18, and boosted by up to 48 % at full accent.
        float out = (float)((osc1 * 0.72 + osc2 * 0.28 + harmonicBite * smChordColor * 0.30
                + crossBeat * 0.22) * chordEnv * 0.18 * (1.0 + voiceAccent[4] * 0.48));

        // Ring modulation with a sine whose rate rises with the amount.
        float ring = clamp01(smChordRing);
        // Below 0.002 the ring stage is bypassed and its phase is not advanced.
        if (ring <= 0.002f) return out;
        // Modulator rate rises from 55 Hz at ring 0 to 815 Hz at ring 1.
        chordRingPhase += (760.0 * ring * ring + 55.0) * 6.283185307179586 / 48000.0;
        if (chordRingPhase > 6.283185307179586) chordRingPhase -= 6.283185307179586;
        // At ring 1 the dry signal is gone, leaving out·sin·1.18.
        return out * (1f - ring) + (float) Math.sin(chordRingPhase) * out * 1.18f * ring;
    }

    private float saturate(float value, float amount) {
        // Amounts under 0.002 pass the signal through. Amount 0.5, for example, gives k = 3.5 and
        // a 40 % wet mix.
        if (amount < 0.002f) return value;
        float k = 1.0f + amount * amount * 10.0f;
        float wet = (float) Math.tanh(value * k);
        float mix = amount * 0.8f;
        return value * (1f - mix) + wet * mix;
    }

    private float bipolar(float value, float pos, int state) {
        // The centre band passes the input unchanged; below it a one-pole low-pass,
        // above it the matching high-pass.
        if (pos >= 0.485f && pos <= 0.515f) return value;

        // State 0 uses fKT, 1 uses fBass, and any other value uses fSynth. processMacroOscB also
        // clears fSynth when its fade ends.
        double last = state == 0 ? fKT : (state == 1 ? fBass : fSynth);

        if (pos < 0.485f) {
            float t = pos / 0.485f;
            // Low-pass cutoff rises from 70 Hz at pos 0 towards 14.07 kHz at the centre band.
            double fc = t * 14000f + 70f;
            double a = 1.0 - Math.exp(fc * -6.283185307179586 / 48000.0);
            last += a * (value - last);
            if (state == 0) fKT = last; else if (state == 1) fBass = last; else fSynth = last;
            return (float) last;
        }

        // High-pass cutoff runs from 40 Hz just above the centre to 6240 Hz at pos 1. Subtracting
        // the low-passed part leaves the high band.
        float t = (pos - 0.515f) / 0.485f;
        double fc = t * 6200f + 40f;
        double a = 1.0 - Math.exp(fc * -6.283185307179586 / 48000.0);
        last += a * (value - last);
        if (state == 0) fKT = last; else if (state == 1) fBass = last; else fSynth = last;
        return value - (float) last;
    }

    private float processMixerTuringFilter(float value, float pos, int state) {
        // Mixer-side filter with its own decaying envelope per channel.
        double triggerEnv = state == 1 ? mixerFilterEnvA : (state == 2 ? mixerFilterEnvB : mixerFilterEnvR);

        // The envelope pulls the position towards the neutral centre and raises the resonance.
        float bipolar = clamp01(pos);
        // At envelope 1 the position moves 92 % of the way to 0.5, and resonance rises from 0.30
        // to 0.48.
        float displaced = bipolar + (0.5f - bipolar) * (float) (0.92 * triggerEnv);
        float resonance = 0.30f + (float) triggerEnv * 0.18f;
        float processed = resonantBipolar(value, displaced, resonance, state);

        float decayControl = state == 1 ? macroDecay : (state == 2 ? macroBDecay : resonatorDamping);
        // Control 0–1 gives a per-sample decay of 0.99855 to 0.99983, so the 0.99988 cap is never
        // reached within that range.
        double decay = Math.min(0.99988, clamp01(decayControl) * 0.00128 + 0.99855);
        triggerEnv *= decay;
        // Snapping to zero below 0.00002 stops the envelope from decaying forever in tiny values.
        if (triggerEnv < 0.00002) triggerEnv = 0.0;

        if (state == 1) mixerFilterEnvA = triggerEnv;
        else if (state == 2) mixerFilterEnvB = triggerEnv;
        else mixerFilterEnvR = triggerEnv;
        return processed;
    }

    private float hatStyleBipolar(float value, float pos, float q, int state) {
        // State-variable filter: low-pass below the centre, high-pass above it,
        // with q controlling the resonance and soft limiting on the integrators.
        float p = clamp01(pos);
        q = clamp01(q);

        // Neutral zone around the centre.
        if (p >= 0.485f && p <= 0.515f) return value;

        // State 0 uses the fHat pair, 5 uses the fHat909 pair, and any other value uses the fBreak
        // pair of integrators.
        double ic1 = state == 0 ? fHat : (state == 5 ? fHat909 : fBreak);
        double ic2 = state == 0 ? fHatBand : (state == 5 ? fHat909Band : fBreakBand);

        boolean lowPass = p < 0.5f;
        // Because of the neutral zone, low-pass applies only for p below 0.485.
        float t = clamp01((lowPass ? p : p - 0.515f) / 0.485f);
        // Low-pass cutoff runs from 55 Hz to 16 kHz (55·290.9), and high-pass from 35 Hz to 11 kHz
        // (35·314.29).
        double cutoff = lowPass ? Math.pow(290.90909090909093, t) * 55.0 : Math.pow(314.2857142857143, t) * 35.0;
        // Frequency coefficient is 2·sin(π·fc/48000), limited to 0.001–0.82. At 16 kHz the raw
        // value, 1.73, is capped at 0.82 to keep the loop stable.
        double g = Math.max(0.001,
                Math.min(0.82, Math.sin(Math.min(cutoff, 20160.0) * Math.PI / 48000.0) * 2.0));
        // The damping factor falls from 1.65 at q 0 to 0.27 at q 1, so higher q gives more
        // resonance.
        double high = value - ic1 - (1.65 - q * 1.38) * ic2;
        double band = ic2 + g * high;
        double low = ic1 + g * band;
        // Integrators beyond ±3 are squashed with tanh so high resonance cannot run away.
        if (Math.abs(low) > 3.0) low = Math.tanh(low) * 3.0;
        if (Math.abs(band) > 3.0) band = Math.tanh(band) * 3.0;

        if (state == 0) { fHat = low; fHatBand = band; }
        else if (state == 5) { fHat909 = low; fHat909Band = band; }
        else { fBreak = low; fBreakBand = band; }
        return lowPass ? (float) low : (float) high;
    }
}

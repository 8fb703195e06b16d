/*
 * Runs the groovebox's real-time audio loop on its own thread. It renders fixed-size blocks of
 * interleaved stereo one sample at a time and hands each block to a direct router or to an
 * AudioTrack. For each sample it advances the step clock from MIDI clock, the Link beat or an
 * internal shuffled counter, and renders every voice through its filters, drive and mute gains. It
 * then splits voices between the break engine, the dry mix and the delay and reverb sends. The
 * result goes either to a mono master with a pan offset or, in split mode, to per-track left and
 * right routes, followed by shared saturation and limiting. The public volatile fields are the
 * controls and meters that other threads read and write.
 */
package com.telretix.turinggroovebox;
import android.media.AudioTrack;
import android.os.Process;
import java.util.concurrent.atomic.AtomicInteger;

public class GrooveEngine implements Runnable {
    TtgAudioRouter audioRouter;
    public BreakEngine breakEngine;
    TtgLinkBridge linkBridge;
    TtgMidi midi;
    public Mini909 mini909;
    private AudioTrack track;
    public volatile boolean open909Enabled = true, closed909Enabled = true, ride909Enabled = false;
    /**
     * Passed unchanged to mini909.processFixed every sample together with the three enabled flags.
     */
    public volatile int sample909Mask = 11;
    /**
     * Two-element stereo frame that breakEngine.process fills each sample; its two halves are
     * averaged into the break bus, and it is reused so the loop allocates nothing.
     */
    private final float[] mini909BusFrame = new float[2];
    /**
     * Only the value 1 selects Link. Any other value uses the internal counter, and MIDI clock
     * input overrides both whenever it is enabled.
     */
    public volatile int syncSource = 0;
    public volatile boolean running = false;
    /**
     * Ratio of the time spent rendering a block to the time that block lasts at 48 kHz, smoothed
     * and clamped to 0..3 at the end of each block.
     */
    public volatile float dspLoad = 0f;
    public volatile boolean transportRunning = false, droneMode = false;


    public volatile float bpm = 134f, shuffle = 0.50f;
    public volatile boolean muteKickTom = false, muteHat = false, muteBass = false, muteSynth = false, muteChords = false;
    public volatile float tomLevel = 0.55f;
    public volatile float meterKickTom = 0f, meterHat = 0f, meterBass = 0f, meterSynth = 0f, meterChords = 0f, meterBreak = 0f;
    public volatile boolean fxSendHat = true, fxSendBass = false, fxSendSynth = true, fxSendChords = true, fxSendBreak = false;
    public volatile boolean breakVoiceBusMuted = false;
    public volatile boolean breakRouteKickTom = false, breakRouteHat = false, breakRouteBass = false, breakRouteSynth = false, breakRouteChords = false;
    public volatile boolean beatRepeatOn = false;
    /**
     * Rebuilt from zero every sample; it holds the filtered, muted mono break output that feeds
     * the pan sum, the sends and the split routes.
     */
    private volatile float breakMasterBus = 0f;

    private final AirwindowsFx airMasterFxL = new AirwindowsFx();
    private final AirwindowsFx airMasterFxR = new AirwindowsFx();
    private final CloudsReverbProcessor masterCloudsReverb = new CloudsReverbProcessor();
    /**
     * Multiplies the length of every internal step; at 1 the tempo follows bpm exactly.
     */
    private float structuralClock = 1f;
    private double lfoTransportBeats = 0.0;
    public volatile boolean remoteControllerMode = false;
    /**
     * Its parity selects which side of the shuffle ratio the current step uses, and it is handed
     * to the break engine as the phase reference.
     */
    private int masterStep = 0;
    /**
     * Samples elapsed since the last internal step. It is reduced by the step length rather than
     * reset, so the fractional remainder carries over and the average tempo does not drift.
     */
    private double clockCounter = 0.0;
    /**
     * Long.MIN_VALUE means not yet locked to Link; otherwise it is the last sixteenth-note tick
     * already clocked.
     */
    private long linkClock16 = Long.MIN_VALUE;

    private volatile boolean linkTransportGuard = false;
    private final AtomicInteger pendingMidiClockSteps = new AtomicInteger();

    private float smKickLevel = 0.86f, smHatLevel = 0.80f, smBassLevel = 0.72f, smSynthLevel = 0.65f, smChordLevel = 0.60f, smKTBusLevel = 1.0f;
    private float smMixerFilterHat = 0.50f, smMixerFilterMacroA = 0.50f, smMixerFilterMacroB = 0.50f,
            smMixerFilterResonator = 0.50f, smMixerFilterBreak = 0.50f;
    private float smMini909Level = 0.80f;
    private float smOneShotClosedLevel = 0.82f, smOneShotOpenLevel = 0.82f,
            smOneShotCrashLevel = 0.76f, smOneShotRideLevel = 0.76f;
    private float smOneShotClosedPitch = 0.50f, smOneShotOpenPitch = 0.50f,
            smOneShotCrashPitch = 0.50f, smOneShotRidePitch = 0.50f;
    /**
     * Scratch arrays refilled each sample and passed to processFixed in the order closed, open,
     * crash, ride, so no per-sample arrays are created.
     */
    private final float[] oneShotLevelFrame = {0.82f, 0.82f, 0.76f, 0.76f};
    private final float[] oneShotPitchFrame = {0.50f, 0.50f, 0.50f, 0.50f};
    private float mini909DeclickState = 0f;

    private float muteGainKickTom = 1f, muteGainKick = 1f, muteGainHat = 1f, muteGainBass = 1f,
            muteGainSynth = 1f, muteGainChords = 1f, muteGainBreak = 1f;
    private float smBF = 0.35f, smKTDrive = 0.10f, smKTDrive2 = 0.0f, smHatDrive = 0.08f,
            smHatDelay = 0.0f, smDelay = 0.22f, smRvb = 0.05f, smAirMackity = 0.28f;

    /**
     * Current glide frequencies that move toward the target values below by a one-pole step each
     * sample.
     */
    private double synthFreq = 220.0, bassFreq = 73.4;
    private double synthTargetFreq = 220.0, bassTargetFreq = 73.4;

    private float delayOutL = 0f, delayOutR = 0f;

    private float hatDelayOutL = 0f, hatDelayOutR = 0f;


    @Override public void run() {
        // If raising the priority fails, the loop still runs at the default thread priority.
        try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Throwable ignored) {}
        int frames = getLatencyFrames();
        // Interleaved stereo: sample i goes to out[2i] for left and out[2i+1] for right.
        float[] out = new float[frames * 2];
        while (running) {
            long dspStartedAt = System.nanoTime();
            for (int i = 0; i < frames; i++) {
                smooth();


                // Advances the LFO beat position by beats per sample, where 2880000 is 48000
                // samples times 60 seconds. At 120 bpm that is 1/24000 beat per sample, or 2 beats
                // per second. Tempos below 40 are treated as 40.
                if (transportRunning || droneMode) lfoTransportBeats += Math.max(40f, bpm) / 2880000.0;
                updateLfo();
                updateLfo2();
                updateLfo3();
                updateLfo4();

                // Clock source: MIDI clock pulses take priority, then the Link beat grid, then the internal sample counter.
                boolean midiSyncActive = midi != null && midi.midiInEnabled && midi.clockIn;
                boolean linkActive = syncSource == 1 && linkBridge != null && linkBridge.enabled;

                // When Link start/stop sync is on, the Link playing state drives start or stop.
                // The guard flag is raised only for that call, and finally clears it even if the
                // call throws.
                if (linkActive && linkBridge.startStopSync) {
                    boolean linkPlaying = linkBridge.isPlaying(transportRunning);
                    if (linkPlaying != transportRunning) {
                        linkTransportGuard = true;
                        try {
                            if (linkPlaying) start(); else stop();
                        } finally {
                            linkTransportGuard = false;
                        }
                    }
                }

                if (transportRunning) {
                    if (midiSyncActive) {
                        // Takes all pending MIDI steps atomically and runs them within this one
                        // sample. Increments that arrive after the swap stay counted for the next
                        // sample.
                        int pending = pendingMidiClockSteps.getAndSet(0);
                        while (pending-- > 0) clock();
                    } else if (linkActive) {
                        // Converts Link beats to sixteenth-note ticks. The 1e-9 bias keeps a value
                        // such as 2.9999999999 ticks from flooring to 2 because of rounding.
                        long targetTick16 = (long)Math.floor((linkBridge.getBeat() * 4.0) + 1.0e-9);
                        if (linkClock16 == Long.MIN_VALUE) {
                            linkClock16 = targetTick16;
                        } else if (targetTick16 < linkClock16 || targetTick16 - linkClock16 > 16) {
                            // Relock when the Link position moves backwards or jumps more than 16 ticks ahead.
                            linkClock16 = targetTick16;
                        } else {
                            // Runs at most four clocks per sample and catches up over later
                            // samples. A target 10 ticks ahead, for example, is reached in runs of
                            // 4, 4 and 2.
                            int burst = 0;
                            while (linkClock16 < targetTick16 && burst++ < 4) {
                                linkClock16++;
                                clock();
                            }
                        }
                    } else {
                        // Internal clock: counts samples here and fires the step further down,
                        // once the shuffled step length is reached.
                        clockCounter++;
                    }
                }

                // Samples per sixteenth note at 48 kHz. At 134 bpm this is 2880000 / 134 / 4 ≈
                // 5373.1.
                double baseSamplesPerStep = (48000.0 * 60.0) / bpm / 4.0;
                // Shuffle is clamped to 0.50..0.68. Odd masterStep values use 1 - w, so each pair
                // of steps still lasts two base steps. At shuffle 0.60 and 134 bpm the even step
                // is ≈ 6447.8 samples and the odd step ≈ 4298.5.
                double w = Math.max(0.50, Math.min(0.68, shuffle));
                if ((masterStep & 1) != 0) w = 1.0 - w;
                double samplesPerStep = baseSamplesPerStep * (w * 2.0) * structuralClock;

                if (transportRunning && breakEngine != null) {
                    // Gives the break engine its position inside the current step as a fraction
                    // kept within [0, 0.999999]. The step length is floored at 1 to avoid dividing
                    // by a tiny value.
                    double frac = clockCounter - 1.0;
                    double rel = Math.max(0.0, Math.min(0.999999, frac / Math.max(1.0, samplesPerStep)));
                    breakEngine.syncMasterPhase(masterStep, rel);
                }

                if (transportRunning && !midiSyncActive && !linkActive && clockCounter >= samplesPerStep) {
                    clockCounter -= samplesPerStep;
                    // The phase is reset to exactly 0 just before the step fires, so the break
                    // engine lines up with the new step.
                    if (breakEngine != null) breakEngine.syncMasterPhase(masterStep, 0.0);
                    clock();
                }

                // One-pole glide: 0.0009 per sample gives a time constant of about 1111 samples,
                // roughly 23 ms at 48 kHz. The synth glides slightly faster at 0.0012.
                bassFreq += (bassTargetFreq - bassFreq) * 0.0009;
                synthFreq += (synthTargetFreq - synthFreq) * 0.0012;

                // Sommatoria voci per assegnazione BF/KT/HAT
                float kickRaw = processKick() * volumeLfoGain(5);
                float tomRaw = processTom() * volumeLfoGain(6);
                float hatRaw = processHat() * volumeLfoGain(1);
                float macroRaw = processMacroOsc() * volumeLfoGain(2);
                float macroBRaw = processMacroOscB() * volumeLfoGain(3);
                float resonatorRaw = processResonator() * volumeLfoGain(4);
                updateMixerMuteGains();

                // The tom is summed at its own clamped level, and a level at or below 0.002 counts
                // as fully silent.
                float ktChannel = smKickLevel * kickRaw * muteGainKick +
                        (tomLevel <= 0.002f ? 0f : clamp01(tomLevel)) * tomRaw;

                float bfDrive = clamp01(smBF + performanceModValue(5, 2) * 0.45f);

                float ktDrive = clamp01(smKTDrive + performanceModValue(5, 3) * 0.45f);
                float ktOut = processBF(ktChannel, bfDrive);
                ktOut = saturate(ktOut, ktDrive);
                if (smKTDrive2 > 0.001f) ktOut = saturate(ktOut, smKTDrive2);

                float hatDrive = clamp01(smHatDrive + performanceModValue(1, 3) * 0.45f);
                // Hat drive below 0.08 also lowers the hat level proportionally. A drive of 0.04
                // gives a scale of 0.5, and 0 silences the synthesized hat.
                float hatDriveScale = clamp01(smHatDrive / 0.08f);
                float hatDrivenOut = saturate(hatRaw, hatDrive) * hatDriveScale;
                float mini909Out = 0f;
                if (mini909 != null) {
                    oneShotLevelFrame[0] = smOneShotClosedLevel;
                    oneShotLevelFrame[1] = smOneShotOpenLevel;
                    oneShotLevelFrame[2] = smOneShotCrashLevel;
                    oneShotLevelFrame[3] = smOneShotRideLevel;
                    oneShotPitchFrame[0] = clamp01(smOneShotClosedPitch + lfoModValue(1, 8) * 0.50f);
                    oneShotPitchFrame[1] = clamp01(smOneShotOpenPitch + lfoModValue(1, 9) * 0.50f);
                    oneShotPitchFrame[2] = clamp01(smOneShotCrashPitch + lfoModValue(1, 10) * 0.50f);
                    oneShotPitchFrame[3] = clamp01(smOneShotRidePitch + lfoModValue(1, 11) * 0.50f);
                    mini909Out = declickMini909(mini909.processFixed(
                            sample909Mask, closed909Enabled, open909Enabled, ride909Enabled,
                            oneShotLevelFrame, oneShotPitchFrame) * smMini909Level);
                } else {
                    // Clears the declick state so a newly attached mini909 starts from zero.
                    mini909DeclickState = 0f;
                }
                float hatMixerFilterLfo = mixerFilterLfoPosition(smMixerFilterHat, 1);
                // The synthesized hat and the 909 hat share one LFO position but go through
                // separate filter instances (indices 0 and 5), so they can be routed apart later.
                float hatFilteredOut = hatStyleBipolar(hatDrivenOut, hatMixerFilterLfo, 0.30f, 0) * smHatLevel * muteGainHat;
                float hat909FilteredOut = hatStyleBipolar(mini909Out, hatMixerFilterLfo, 0.30f, 5) * smHatLevel * muteGainHat;
                float hatOut = hatFilteredOut + hat909FilteredOut;
                macroRaw = processMixerTuringFilter(macroRaw, mixerFilterLfoPosition(smMixerFilterMacroA, 2), 1) * smBassLevel;
                macroRaw *= muteGainBass;
                macroBRaw = processMixerTuringFilter(macroBRaw, mixerFilterLfoPosition(smMixerFilterMacroB, 3), 2) * smSynthLevel;
                macroBRaw *= muteGainSynth;
                resonatorRaw = processMixerTuringFilter(resonatorRaw, mixerFilterLfoPosition(smMixerFilterResonator, 4), 3) * smChordLevel;
                resonatorRaw *= muteGainChords;

                // These meters read the signals before break routing zeroes them, so routed voices
                // still show activity. The kick/tom meter is read after the break return is added.
                meterHat = followMeter(meterHat, hatOut);
                meterBass = followMeter(meterBass, macroRaw);
                meterSynth = followMeter(meterSynth, macroBRaw);
                meterChords = followMeter(meterChords, resonatorRaw);

                // BF e cloud ricevono stream separati; le voci instradate escono dal mix dry.
                if (breakEngine != null) {
                    // A routed kick/tom feeds the break engine's BF input and leaves the dry path.
                    // Unrouted, the input is cleared every sample so no stale value lingers.
                    if (breakRouteKickTom) {
                        breakEngine.externalInput = ktOut;
                        ktOut = 0f;
                    } else {
                        breakEngine.externalInput = 0f;
                    }
                    float cloudSend = 0f;
                    // Only the synthesized hat goes to the cloud send; the 909 hat stays in the
                    // dry hat signal.
                    if (breakRouteHat) {
                        cloudSend += hatFilteredOut;
                        hatOut = hat909FilteredOut;
                    }
                    if (breakRouteBass) { cloudSend += macroRaw; macroRaw = 0f; }
                    if (breakRouteSynth) { cloudSend += macroBRaw; macroBRaw = 0f; }
                    if (breakRouteChords) { cloudSend += resonatorRaw; resonatorRaw = 0f; }
                    breakEngine.cloudExternalInput = cloudSend;
                }

                // Eco stereo separato per Hi-Hat, prima degli effetti globali.
                processHatDelayStereo(hatOut);

                // One mono send feeds both the delay and the reverb. The break bus is added
                // further down, once it has been computed.
                float delayToneSend = 0f;
                if (fxSendHat) delayToneSend += hatOut;
                if (fxSendBass) delayToneSend += macroRaw;
                if (fxSendSynth) delayToneSend += macroBRaw;
                if (fxSendChords) delayToneSend += resonatorRaw;


                // Bus break: ritorno BF sommato a kick/tom, uscita stereo del break ridotta a mono.
                float breakOut = 0f;
                float finalKickTomLevel;
                breakMasterBus = 0f;
                if (breakEngine != null) {
                    breakEngine.bpm = bpm;
                    breakEngine.process(mini909BusFrame);
                    // The BF return from the break engine is summed into the kick/tom bus before
                    // the bus level and mute gain are applied.
                    finalKickTomLevel = (ktOut + breakEngine.getBfReturnMono()) * smKTBusLevel * muteGainKickTom;
                    breakMasterBus = (mini909BusFrame[0] + mini909BusFrame[1]) * 0.5f * volumeLfoGain(7);
                    breakMasterBus = hatStyleBipolar(breakMasterBus, mixerFilterLfoPosition(smMixerFilterBreak, 7), 0.30f, 4);
                    breakMasterBus *= muteGainBreak;
                    breakOut = breakMasterBus;
                } else {
                    finalKickTomLevel = ktOut * smKTBusLevel * muteGainKickTom;
                }

                meterKickTom = followMeter(meterKickTom, finalKickTomLevel);
                meterBreak = followMeter(meterBreak, breakOut);

                float ktEnv = Math.abs(smKickLevel * kickRaw * muteGainKick);
                float tomEnv = Math.abs(tomRaw * clamp01(tomLevel));
                // Kick and tom pans are averaged, weighted by each one's absolute level. When both
                // are below 1e-6 the pan is 0, which avoids a division by zero.
                float ktPan = ktEnv + tomEnv > 0.000001f ?
                        (ktEnv * panLfoValue(5) + tomEnv * panLfoValue(6)) / (ktEnv + tomEnv) : 0f;
                float panSum = ktPan * finalKickTomLevel +
                        panLfoValue(1) * hatOut +
                        panLfoValue(2) * macroRaw +
                        panLfoValue(3) * macroBRaw +
                        panLfoValue(4) * resonatorRaw +
                        panLfoValue(7) * breakOut;
                if (fxSendBreak) delayToneSend += breakMasterBus;
                // Delay: send dalle tracce selezionate.
                processDelayStereo(delayToneSend);

                float reverbMono = processReverb(delayToneSend);

                // Equal-power crossfade: dry gain is cos and wet gain is sin of amount times pi/2.
                // With smRvb 0.05, dry ≈ 0.997 and wet ≈ 0.079. Only the tracks that send to the
                // effects are reduced by the dry gain.
                float reverbAmt = clamp01(smRvb);
                double reverbAngle = reverbAmt * Math.PI * 0.5;
                float reverbDryGain = (float)Math.cos(reverbAngle);
                float reverbWetGain = (float)Math.sin(reverbAngle);
                float hatReverbSend = hatOut * (fxSendHat ? reverbDryGain : 1f);
                float bassReverbSend = macroRaw * (fxSendBass ? reverbDryGain : 1f);
                float synthReverbSend = macroBRaw * (fxSendSynth ? reverbDryGain : 1f);
                float chordsReverbSend = resonatorRaw * (fxSendChords ? reverbDryGain : 1f);
                float breakReverbSend = breakMasterBus * (fxSendBreak ? reverbDryGain : 1f);
                boolean cloudsReady = masterCloudsReverb.available();
                // When the clouds reverb is unavailable, the fallback reverb gets dynamic makeup
                // and tail lift plus a fixed gain of 1.55 × 1.1 = 1.705. tanh then bounds the
                // result to ±1.
                float reverbTailWet = reverbMono * reverbWetGain * (cloudsReady ? 1f : updateReverbMakeup(delayToneSend, reverbMono)) * (cloudsReady ? 1f : updateReverbTailLift(delayToneSend)) * (cloudsReady ? 1f : 1.55f) * (cloudsReady ? 1f : 1.1f);
                float reverbMasterWet = (float)Math.tanh(reverbTailWet);
                // The ducking gain applies to every track send and to the delay and reverb
                // returns, but not to the kick/tom bus.
                float sidechainGain = processSidechainGain();
                float hatDuckedSend = hatReverbSend * sidechainGain;
                float bassDuckedSend = bassReverbSend * sidechainGain;
                float synthDuckedSend = synthReverbSend * sidechainGain;
                float chordsDuckedSend = chordsReverbSend * sidechainGain;
                float breakDuckedSend = breakReverbSend * sidechainGain;
                float reverbMasterWetDucked = reverbMasterWet * sidechainGain;
                float delayWetL = delayOutL * smDelay * sidechainGain;
                float delayWetR = delayOutR * smDelay * sidechainGain;
                // Splits the delay return into mid and side. Mid joins the mono sum and side is
                // added with opposite signs, which keeps the delay's stereo width.
                float delaySide = (delayWetR - delayWetL) * 0.5f;
                float delayMonoWet = (delayWetL + delayWetR) * 0.5f;

                float mainLeft;
                float mainRight;
                if (!masterSplitActive()) {
                    // Mono master: the summed mix goes through the drop, bitcrush and beat-repeat
                    // effects once and is then copied to both channels.
                    mainLeft = processBitcrush(processDropFx(finalKickTomLevel +
                            hatDuckedSend + bassDuckedSend + synthDuckedSend + chordsDuckedSend +
                            (delayMonoWet + reverbMasterWetDucked) + breakDuckedSend));
                    mainLeft = processBeatRepeat(mainLeft, beatRepeatOn);
                    mainRight = mainLeft;
                    float hatDelayGain = smHatDelay * muteGainHat;

                    mainLeft += -delaySide;
                    mainRight += delaySide;
                    mainLeft += hatDelayOutL * hatDelayGain;
                    mainRight += hatDelayOutR * hatDelayGain;
                    // The pan sum is added to the right channel and subtracted from the left when
                    // it enters the left saturator, so it shifts the balance between the channels.
                    float panMain = panSum * 0.72f;
                    mainRight += panMain;


                    mainLeft = airMasterFxL.mackity(mainLeft - panMain, smAirMackity);
                    mainRight = airMasterFxR.mackity(mainRight, smAirMackity);
                    mainLeft = airMasterFxL.tape(mainLeft, 0.16f);
                    mainRight = airMasterFxR.tape(mainRight, 0.16f);
                    mainLeft = masterDcBlock(mainLeft, false);
                    mainRight = masterDcBlock(mainRight, true);
                    // The final tanh stage keeps each channel strictly inside ±0.7.
                    mainLeft = (float)Math.tanh(mainLeft * 0.90f) * 0.70f;
                    mainRight = (float)Math.tanh(mainRight * 0.90f) * 0.70f;
                } else {
                    mainLeft = 0f;
                    mainRight = 0f;
                    if (routeLeft(0)) mainLeft += finalKickTomLevel;
                    if (routeRight(0)) mainRight += finalKickTomLevel;
                    if (routeLeft(1)) mainLeft += hatDuckedSend;
                    if (routeRight(1)) mainRight += hatDuckedSend;
                    if (routeLeft(2)) mainLeft += bassDuckedSend;
                    if (routeRight(2)) mainRight += bassDuckedSend;
                    if (routeLeft(3)) mainLeft += synthDuckedSend;
                    if (routeRight(3)) mainRight += synthDuckedSend;
                    if (routeLeft(4)) mainLeft += chordsDuckedSend;
                    if (routeRight(4)) mainRight += chordsDuckedSend;
                    if (routeLeft(5)) mainLeft += breakDuckedSend;
                    if (routeRight(5)) mainRight += breakDuckedSend;
                    // Each side receives the delay and reverb returns only if at least one track
                    // that sends to the effects is routed there. The break counts only while its
                    // bus is non-silent.
                    boolean wetLeft = fxSendHat && routeLeft(1) ||
                            fxSendBass && routeLeft(2) ||
                            fxSendSynth && routeLeft(3) ||
                            fxSendChords && routeLeft(4) ||
                            fxSendBreak && Math.abs(breakMasterBus) > 0.000001f && routeLeft(5);
                    boolean wetRight = fxSendHat && routeRight(1) ||
                            fxSendBass && routeRight(2) ||
                            fxSendSynth && routeRight(3) ||
                            fxSendChords && routeRight(4) ||
                            fxSendBreak && Math.abs(breakMasterBus) > 0.000001f && routeRight(5);
                    if (wetLeft) mainLeft += delayWetL + reverbMasterWetDucked;
                    if (wetRight) mainRight += delayWetR + reverbMasterWetDucked;
                    mainLeft = processDropFxSplit(mainLeft, 0);
                    mainRight = processDropFxSplit(mainRight, 1);
                    mainLeft = processBitcrushSplit(mainLeft, 0);
                    mainRight = processBitcrushSplit(mainRight, 1);
                    mainLeft = processBeatRepeatSplit(mainLeft, beatRepeatOn, 0);
                    mainRight = processBeatRepeatSplit(mainRight, beatRepeatOn, 1);
                    // Hat delay route: 3 keeps the stereo delay as it is. Otherwise the delay is
                    // summed to mono and bit 1 adds it to the left and bit 2 to the right, so 0
                    // drops it.
                    int hatDelayRoute = getMasterRoute(1);
                    float hatDelayGain = smHatDelay * muteGainHat;
                    if (hatDelayRoute == 3) {
                        mainLeft += hatDelayOutL * hatDelayGain;
                        mainRight += hatDelayOutR * hatDelayGain;
                    } else {
                        float hatDelayMono = (hatDelayOutL + hatDelayOutR) * 0.5f * hatDelayGain;
                        if ((hatDelayRoute & 1) != 0) mainLeft += hatDelayMono;
                        if ((hatDelayRoute & 2) != 0) mainRight += hatDelayMono;
                    }
                    mainLeft = airMasterFxL.mackity(mainLeft, smAirMackity);
                    mainRight = airMasterFxR.mackity(mainRight, smAirMackity);
                    mainLeft = airMasterFxL.tape(mainLeft, 0.16f);
                    mainRight = airMasterFxR.tape(mainRight, 0.16f);
                    mainLeft = masterDcBlock(mainLeft, false);
                    mainRight = masterDcBlock(mainRight, true);
                    mainLeft = (float)Math.tanh(mainLeft * 0.90f) * 0.70f;
                    mainRight = (float)Math.tanh(mainRight * 0.90f) * 0.70f;
                }

                // Forces silence when every track is muted and all mute gains have fully faded.
                // Without this, the delay and reverb returns, which no mute gain scales, would
                // keep ringing.
                if (muteKickTom && muteHat && muteBass && muteSynth && muteChords && breakVoiceBusMuted && allMixerMuteGainsSilent()) { mainLeft = 0f; mainRight = 0f; }
                // A non-finite sample is replaced with 0 so it never reaches the output or the
                // recorder.
                if (!Float.isFinite(mainLeft)) mainLeft = 0f;
                if (!Float.isFinite(mainRight)) mainRight = 0f;
                // In remote controller mode, clocking, metering and rendering go on but the output
                // is zeroed, and the recorder also receives the zeros.
                if (remoteControllerMode) { mainLeft = 0f; mainRight = 0f; }
                out[i*2] = mainLeft; out[i*2+1] = mainRight;
                MasterRecorder.push(mainLeft, mainRight);
            }
            // Load is elapsed time divided by the block's playback time. A 256-frame block lasts
            // about 5.33 ms, so rendering it in 2.67 ms gives 0.5.
            float measuredLoad = (float)((System.nanoTime() - dspStartedAt) / (frames * 1_000_000_000.0 / 48000.0));
            if (Float.isFinite(measuredLoad)) {
                measuredLoad = Math.max(0f, Math.min(3f, measuredLoad));
                // The first measurement is taken as it is; later ones are blended 18% into an
                // exponential average.
                dspLoad = dspLoad <= 0f ? measuredLoad : dspLoad * 0.82f + measuredLoad * 0.18f;
            }
            // The fields are read once into locals so the check and the call below use the same
            // reference.
            AudioTrack localTrack = track;
            TtgAudioRouter router = audioRouter;
            // The direct router takes priority. Otherwise the blocking AudioTrack write waits
            // until the block has been accepted, which paces the loop to playback.
            if (router != null && router.isDirect()) router.pushDirect(out, frames);
            else if (localTrack != null) localTrack.write(out, 0, out.length, AudioTrack.WRITE_BLOCKING);
        }
    }
}

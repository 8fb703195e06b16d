/*
 * Runs a stereo 48 kHz float audio stream on its own max-priority thread and holds the live sound
 * parameters as volatile fields that other threads write. start() builds the AudioTrack and thread
 * only once; while audio runs, it only rewinds the transport. start(), stop() and the MIDI
 * transport handlers share one reset sequence: step counters, Turing playheads, break engine, 909,
 * tom and kick voices. MIDI clock pulses go into an atomic counter capped at four for the audio
 * thread to consume, and MIDI notes and CCs map to voice triggers and macro fields. smooth() eases
 * each smoothed copy toward its live target, and shutdown() joins the thread before releasing the
 * track and voices.
 */
package com.telretix.turinggroovebox;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The instance is the Runnable for the audio thread that start() creates, so one engine owns at
 * most the single thread and track it stores.
 */
public class GrooveEngine implements Runnable {
    // Runtime configuration
    public volatile float bpm = 134;
    /**
     * start() clamps this to 0.50..0.68 when it places the first step, and 0.50 gives a straight
     * 16th.
     */
    public volatile float shuffle = 0.50f;
    public volatile float kickLevel = 0.84f;
    public volatile float tomLevel = 0.55f;
    public volatile float hatLevel = 0.84f;
    public volatile float bassLevel = 0.76f;
    public volatile float synthLevel = 0.72f;
    public volatile float chordLevel = 0.70f;
    public volatile float mixerFilterHat = 0.50f;
    public volatile float mixerFilterMacroA = 0.50f;
    public volatile float mixerFilterMacroB = 0.50f;
    public volatile float mixerFilterResonator = 0.50f;
    public volatile float mixerFilterBreak = 0.50f;
    public volatile float kickTomBusLevel = 0.82f;
    public volatile float filterKickTom = 0.5f;
    public volatile float bfGroove = 0.35f;
    // Kick / tom parameters
    public volatile float kickTomDrive = 0.10f;
    public volatile float kickDecay = 0.5f;
    public volatile float tomDecay = 0.5f;
    public volatile float kickTomDrive2 = 0.0f;
    public volatile float kickClick = 0.28f;
    // Hat parameters
    public volatile float hatDecay = 0.62f;
    public volatile float hatDrive = 0.08f;
    public volatile float hatFilter = 0.50f;
    public volatile float hatResonance = 0.50f;
    public volatile float hatMorph = 0.50f;
    public volatile float hatDelayWet = 0.0f;
    public volatile float hatDelayTime = 0.40f;
    // Bass parameters
    public volatile float filterBass = 0.50f;
    public volatile float bassDecay = 0.45f;
    public volatile float bassColor = 0.35f;
    public volatile float bassDrive = 0.08f;
    public volatile float bassResonance = 0.5f;
    public volatile float bassFilterEnvAmount = 0.35f;
    public volatile float bassNoise = 0.0f;
    public volatile float mini909HatLevel = 0.82f;
    public volatile float mini909CrashRideLevel = 0.76f;
    public volatile float oneShotClosedLevel = 0.82f, oneShotOpenLevel = 0.82f, oneShotCrashLevel = 0.76f, oneShotRideLevel = 0.76f;
    public volatile float oneShotClosedPitch = 0.5f, oneShotOpenPitch = 0.5f, oneShotCrashPitch = 0.5f, oneShotRidePitch = 0.5f;
    public volatile float mini909Level = 0.80f;
    public volatile boolean decayMacroOn = false;
    /**
     * Set only while a MIDI-originated transport call runs, so start() and stop() do not echo
     * transportStart/transportStop back out to MIDI.
     */
    private volatile boolean suppressMidiTransport = false;
    /**
     * True only for the span of a midiNoteOn dispatch, including the early return for macro voice
     * B.
     */
    private volatile boolean receivingMidi = false;
    public volatile float macroTimbre = 0.5f;
    private final MacroOsc macroOsc = new MacroOsc();
    public volatile float macroBTimbre = 0.5f;
    /**
     * Written by midiNoteOn with any note that is not mapped to kick, hat or tom.
     */
    private volatile float macroBSequenceNote = 50f;
    private final MacroOsc macroOscB = new MacroOsc();
    // Synth parameters
    public volatile float filterSynth = 0.5f;
    public volatile float synthDecay = 0.48f;
    public volatile float synthColor = 0.45f;
    public volatile float synthDrive = 0.08f;
    public volatile float synthResonance = 0.5f;
    public volatile float resonatorBrightness = 0.62f;
    private final ResonatorVoice resonatorVoice = new ResonatorVoice();
    // Effects
    public volatile float reverbWet = 0.05f;
    public volatile float sidechainAmount = 0.0f;
    private volatile float breakMasterBus = 0.0f;
    /**
     * One accent per voice slot; midiNoteOn writes slot 3 with the clamped velocity, and stop()
     * zeroes all five in drone mode.
     */
    private final float[] voiceAccent = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    /**
     * Five machines whose playheads are rewound at every transport reset.
     */
    public final TuringMachine[] turing = {new TuringMachine(), new TuringMachine(), new TuringMachine(),
            new TuringMachine(), new TuringMachine()};
    private final CloudsReverbProcessor masterCloudsReverb = new CloudsReverbProcessor();
    private float structuralClock = 1.0f;
    /**
     * Zeroed by each transport reset, except stop() in drone mode.
     */
    private double lfoTransportBeats = 0.0;

    public volatile boolean droneMode = false;

    private final ConcurrentLinkedQueue<Runnable> queuedSwitches = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by string, so a key holds one pending action at a time; it is cleared together with
     * queuedSwitches.
     */
    private final LinkedHashMap<String, Runnable> queuedToggleSwitches = new LinkedHashMap<>();
    public volatile boolean running = false;
    public volatile boolean transportRunning = false;
    /**
     * When set, start() only marks the transport as running and builds no audio.
     */
    public volatile boolean remoteControllerMode = false;
    private int masterStep = 0;
    private int turingStep = 0;
    /**
     * Incremented by each start() reset and by stop(); the in-place reset in midiTransportStart
     * leaves it unchanged.
     */
    private long transportEpoch = 0L;
    /**
     * Counts samples toward the next step; start() preloads it so the first step lands one
     * shuffled 16th later.
     */
    private double clockCounter = 0;
    private Thread thread;
    private AudioTrack track;
    TtgAudioRouter audioRouter;
    TtgMidi midi;
    TtgLinkBridge linkBridge;
    public BreakEngine breakEngine;
    private long linkClock16 = Long.MIN_VALUE;
    /**
     * While true, start() and stop() do not push play state to the Link bridge.
     */
    private volatile boolean linkTransportGuard = false;

    // MIDI clock steps waiting for the audio thread, capped at four.
    private final java.util.concurrent.atomic.AtomicInteger pendingMidiClockSteps =
            new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * stop() zeroes these envelope and filter states, as well as fBass, fBassBand, fChord and
     * fChordBand.
     */
    private double mixerFilterEnvA = 0.0;
    private double mixerFilterEnvR = 0.0;
    /**
     * stop() raises this flag for voice B, while macro voice A and the resonator get panic().
     */
    private volatile boolean macroBStopFadeActive = false;
    private double fBass;
    private double fBassBand;
    private double fChord;
    private double fChordBand;

    // ── Start / stop ──────────────────────────────────────────────────────────
    // Calling start() while the audio thread is already running only restarts
    // the transport, without creating a second AudioTrack or thread.
    public boolean start() {
        // Returns before any running check, so the transport can be marked running with no audio
        // thread at all.
        if (remoteControllerMode) {
            // In remote controller mode no AudioTrack or sequencer time is created.
            transportRunning = true;
            return true;
        }
        // Already running: only the transport is rewound, and master DC block, reverb and
        // breakMasterBus keep their state.
        if (running) {
            if (!transportRunning) {
                pendingMidiClockSteps.set(0);
                masterStep = 0; turingStep = 0; linkClock16 = Long.MIN_VALUE; lfoTransportBeats = 0.0; structuralClock = 1f; queuedSwitches.clear();
                queuedToggleSwitches.clear();
                for (TuringMachine t : turing) t.resetPlayhead();
                transportEpoch++;
                if (breakEngine != null) breakEngine.resetTransport();
                reset909Playback();
                resetTomVoice();
                resetKickVoice();
                // Example at 134 bpm: 2,880,000 / 134 ≈ 21,492.5 samples per beat, a 16th ≈ 5,373
                // samples; shuffle 0.50 keeps 5,373, while 0.68 gives ≈ 7,307. Tempo is floored at
                // 40 bpm.
                double sf = Math.max(0.50, Math.min(0.68, shuffle));
                // Samples per beat at 48 kHz, so the first step fires after one shuffled 16th.
                double samplesPerBeat = 2.88E06 / Math.max(40.0f, bpm); clockCounter = (samplesPerBeat / 4.0) * sf * 2.0;
                transportRunning = true;
                // Play state reaches Link only when the bridge is enabled with start/stop sync,
                // and only when the call did not come from Link itself.
                if (!linkTransportGuard && linkBridge != null && linkBridge.enabled && linkBridge.startStopSync) linkBridge.setPlaying(true);
                if (!suppressMidiTransport && midi != null) midi.transportStart();
            }
            return true;
        }
        // Any exception while building or starting leaves running false and returns false, so a
        // later start() tries again from scratch.
        try {
            AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(requestedAudioBufferBytes(AudioTrack.getMinBufferSize(48000,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_FLOAT)))
                .setTransferMode(AudioTrack.MODE_STREAM);
            // Requested after the other builder settings; the track is still checked for
            // initialization below.
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            track = builder.build();
            // A track that failed to initialize is released at once and start() reports failure
            // without touching transport state.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release(); track = null; return false;
            }
            // Routing is applied before playback begins.
            if (audioRouter != null) audioRouter.apply(track);
            // A fresh start clears the master DC blocker, reverb and break bus as well as the step
            // counters.
            masterStep=0; turingStep=0; clockCounter=0; linkClock16 = Long.MIN_VALUE; lfoTransportBeats = 0.0; breakMasterBus=0f; resetMasterDcBlock(); masterCloudsReverb.reset();
            for (TuringMachine t : turing) t.resetPlayhead();
            transportEpoch++;
            if (breakEngine != null) breakEngine.resetTransport();
            reset909Playback();
            resetTomVoice();
            resetKickVoice();
            // Both flags are set before the thread starts, so the first pass of the audio loop
            // already sees a running transport.
            running = true;
            transportRunning = true;
            if (!linkTransportGuard && linkBridge != null && linkBridge.enabled && linkBridge.startStopSync) linkBridge.setPlaying(true);
            if (!suppressMidiTransport && midi != null) midi.transportStart();
            // The track is playing before the thread that feeds it is started.
            track.play();
            thread = new Thread(this, "TTG-Audio");
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
            return true;
        } catch (Exception e) { running = false; return false; }
    }

    // Stores one MIDI clock step for the audio thread to consume.
    public void midiClockStep() {
        // Adds one step but never holds more than four; with four pending, another pulse leaves it
        // at four.
        pendingMidiClockSteps.updateAndGet(pending -> Math.min(4, pending + 1));
    }

    // Stops the transport while leaving the audio route ready for Start.
    public synchronized void stop() {
        // Synchronized with the MIDI transport handlers, so a MIDI stop cannot interleave with a
        // MIDI start.
        transportRunning = false;
        pendingMidiClockSteps.set(0);
        masterStep = 0; turingStep = 0; clockCounter = 0; linkClock16 = Long.MIN_VALUE;
        // In drone mode the LFO transport position keeps running across a stop.
        if (!droneMode) { lfoTransportBeats = 0.0; }
        structuralClock = 1f;
        // In drone mode the accents are cleared while the LFO position is kept.
        if (droneMode) java.util.Arrays.fill(voiceAccent,0f);
        queuedSwitches.clear();
        queuedToggleSwitches.clear();
        for (TuringMachine t : turing) t.resetPlayhead();
        transportEpoch++;
        if (breakEngine != null) breakEngine.resetTransport();
        reset909Playback();
        resetTomVoice();
        resetKickVoice();
        // Silence the synth voices, then clear the filter states.
        try{
            // Each panic sits in its own catch so a failure in one voice does not skip the rest of
            // stop().
            macroOsc.panic();
        }catch(Throwable ignored){}
        macroBStopFadeActive=true;
        try{
            resonatorVoice.panic();
        }catch(Throwable ignored){}
        mixerFilterEnvR=0.0; mixerFilterEnvA=0.0;
        fChordBand=0.0; fChord=0.0; fBassBand=0.0; fBass=0.0;
        // Sent last, after the local reset, and skipped when MIDI or Link triggered the stop.
        if (!linkTransportGuard && linkBridge != null && linkBridge.enabled && linkBridge.startStopSync) linkBridge.setPlaying(false);
        if (!suppressMidiTransport && midi != null) midi.transportStop();
    }

    public synchronized void midiTransportStart() {
        // The finally block restores the flag even if start() throws, so later UI starts still
        // send MIDI transport.
        suppressMidiTransport = true;
        try {
            pendingMidiClockSteps.set(0);
            // Not running: start() builds the audio, and with the flag set it sends no
            // transportStart back to MIDI.
            if (!running) {
                start();
            } else {
                // In-place reset: unlike start(), it leaves linkClock16 and transportEpoch
                // untouched.
                masterStep = 0; turingStep = 0; clockCounter = 0; lfoTransportBeats = 0.0; structuralClock = 1f; queuedSwitches.clear();
                queuedToggleSwitches.clear();
                for (TuringMachine t : turing) t.resetPlayhead();
                if (breakEngine != null) breakEngine.resetTransport();
                reset909Playback();
                resetTomVoice();
                resetKickVoice();
                transportRunning = true;
            }
        } finally { suppressMidiTransport = false; }
    }

    /**
     * Continue keeps the step position; it only resumes, or starts the engine when audio is not
     * running.
     */
    public synchronized void midiTransportContinue() {
        suppressMidiTransport = true;
        try {
            if (!running) start();
            else transportRunning = true;
        } finally { suppressMidiTransport = false; }
    }

    public synchronized void midiTransportStop() {
        // Pending clock pulses are dropped before the stop; stop() clears them again under the
        // lock.
        pendingMidiClockSteps.set(0);
        suppressMidiTransport = true;
        try { stop(); } finally { suppressMidiTransport = false; }
    }

    // Note 36 plays the kick, 42/44/46 the hat, the tom notes the tom at their
    // pitch; any other note plays macro voice B.
    public synchronized void midiNoteOn(int midiNote, int vel) {
        // Velocity maps to 0.15..1, so velocity 10 (≈ 0.079) plays at 0.15 and 127 plays at 1.
        float velocity = Math.max(0.15f, Math.min(1f, vel / 127f));
        receivingMidi = true;
        try {
            if(midiNote==36) triggerKick(velocity);
            else if(midiNote==42||midiNote==44||midiNote==46) triggerHat(velocity);
            else if(midiNote==38||midiNote==40||midiNote==41||midiNote==43||midiNote==45||
                    midiNote==47||midiNote==48||midiNote==50)
                triggerTom(Math.pow(2,(midiNote-69)/12.0)*440.0,velocity);
            else{
                // This path returns inside the try, and the finally still clears receivingMidi.
                macroBSequenceNote = midiNote;
                voiceAccent[3] = velocity;
                macroOscB.trigger(velocity);
                return;
            }
        } finally { receivingMidi = false; }
    }
    public synchronized void midiNoteOff(int midiNote) {}

    // Hardware CC: CC 20-25 set macro values, CC 26 toggles the decay macro.
    public synchronized void midiCcIn(int cc, int val) {
        // Raw values 0..127 become 0..1; out-of-range input is clamped, and CCs outside 20..26 are
        // ignored.
        float v = Math.max(0f, Math.min(1f, val / 127f));
        switch(cc){
            case 20:hatMorph=v;break;
            case 21:macroTimbre=v;break;
            case 22:macroBTimbre=v;break;
            case 23:resonatorBrightness=v;break;
            case 24:reverbWet=v;break;
            case 25:sidechainAmount=v;break;
            // A switch: values 64 and up turn the decay macro on, lower values turn it off.
            case 26:decayMacroOn=(val>=64);break;
        }
    }

    public void shutdown() {
        // Both flags drop before the join, so the audio loop can see that it should exit.
        transportRunning = false;
        running = false;
        if (thread != null) {
            // Waits up to 500 ms; the track is stopped and released after that wait, whether or
            // not the thread has ended.
            try { thread.join(500); } catch (Exception ignored) {}
            thread = null;
        }
        if (track != null) {
            try { track.stop(); } catch (Exception ignored) {}
            track.release();
            track = null;
        }
        // Each close has its own catch so one failing voice cannot stop the others, MIDI, Link or
        // the router from shutting down.
        try{
            macroOsc.close();
        }catch(Throwable ignored){}
        try{
            macroOscB.close();
        }catch(Throwable ignored){}
        try{
            resonatorVoice.close();
        }catch(Throwable ignored){}
        try{
            if(breakEngine!=null)breakEngine.close();
        }catch(Throwable ignored){}
        if (midi!=null) midi.shutdown();
        if (linkBridge!=null) linkBridge.shutdown();
        if (audioRouter!=null) audioRouter.shutdown();
    }

    private void smooth() {
        // One-pole per-sample smoothing of the live parameters.
        final float RATE = 0.00170f;
        smKickLevel+=(kickLevel-smKickLevel)*RATE; smTomLevel+=(tomLevel-smTomLevel)*RATE; smHatLevel+=(hatLevel-smHatLevel)*RATE; smBassLevel+=(bassLevel-smBassLevel)*RATE; smSynthLevel+=(synthLevel-smSynthLevel)*RATE; smChordLevel+=(chordLevel-smChordLevel)*RATE; smKTBusLevel+=(kickTomBusLevel-smKTBusLevel)*RATE; smMixerFilterHat+=(mixerFilterHat-smMixerFilterHat)*RATE; smMixerFilterMacroA+=(mixerFilterMacroA-smMixerFilterMacroA)*RATE; smMixerFilterMacroB+=(mixerFilterMacroB-smMixerFilterMacroB)*RATE; smMixerFilterResonator+=(mixerFilterResonator-smMixerFilterResonator)*RATE; smMixerFilterBreak+=(mixerFilterBreak-smMixerFilterBreak)*RATE; smMini909HatLevel+=(mini909HatLevel-smMini909HatLevel)*RATE; smMini909CrashRideLevel+=(mini909CrashRideLevel-smMini909CrashRideLevel)*RATE; smMini909Level+=(mini909Level-smMini909Level)*RATE; smOneShotClosedLevel+=(oneShotClosedLevel-smOneShotClosedLevel)*RATE; smOneShotOpenLevel+=(oneShotOpenLevel-smOneShotOpenLevel)*RATE; smOneShotCrashLevel+=(oneShotCrashLevel-smOneShotCrashLevel)*RATE; smOneShotRideLevel+=(oneShotRideLevel-smOneShotRideLevel)*RATE; smOneShotClosedPitch+=(oneShotClosedPitch-smOneShotClosedPitch)*RATE; smOneShotOpenPitch+=(oneShotOpenPitch-smOneShotOpenPitch)*RATE; smOneShotCrashPitch+=(oneShotCrashPitch-smOneShotCrashPitch)*RATE; smOneShotRidePitch+=(oneShotRidePitch-smOneShotRidePitch)*RATE; smKTFilter+=(filterKickTom-smKTFilter)*RATE; smBassFilter+=(filterBass-smBassFilter)*RATE; smSynthFilter+=(filterSynth-smSynthFilter)*RATE; smBF+=(bfGroove-smBF)*RATE;
        smKTDrive+=(kickTomDrive-smKTDrive)*RATE; smKickDecay+=(kickDecay-smKickDecay)*RATE; smTomDecay+=(tomDecay-smTomDecay)*RATE;
        smKTDrive2+=(kickTomDrive2-smKTDrive2)*RATE; smKickClick+=(kickClick-smKickClick)*RATE;
        final float hatSmoothRate=RATE;
        // Hat resonance is pinned to its centre value.
        smHatDecay+=(hatDecay-smHatDecay)*hatSmoothRate; smHatDrive+=(hatDrive-smHatDrive)*hatSmoothRate; smHatFilter+=(hatFilter-smHatFilter)*hatSmoothRate; hatResonance=0.50f; smHatResonance+=(0.50f-smHatResonance)*hatSmoothRate; smHatMorph+=(hatMorph-smHatMorph)*hatSmoothRate; smHatDelay+=(hatDelayWet-smHatDelay)*hatSmoothRate; smHatDelayTime+=(hatDelayTime-smHatDelayTime)*hatSmoothRate;
        smBassDecay+=(bassDecay-smBassDecay)*RATE; smBassColor+=(bassColor-smBassColor)*RATE; smBassDrive+=(bassDrive-smBassDrive)*RATE; smBassResonance+=(bassResonance-smBassResonance)*RATE; smBassFilterEnvAmount+=(bassFilterEnvAmount-smBassFilterEnvAmount)*RATE; smBassNoise+=(bassNoise-smBassNoise)*RATE;
        smSynthDecay+=(synthDecay-smSynthDecay)*RATE; smSynthColor+=(synthColor-smSynthColor)*RATE; smSynthDrive+=(synthDrive-smSynthDrive)*RATE; smSynthResonance+=(synthResonance-smSynthResonance)*RATE; smSynthFilterEnvAmount+=(synthFilterEnvAmount-smSynthFilterEnvAmount)*RATE; smSynthOsc2Pitch+=(synthOsc2PitchSemitones-smSynthOsc2Pitch)*RATE;
        smChordColor+=(chordColor-smChordColor)*RATE; smChordDrive+=(chordDrive-smChordDrive)*RATE; smChordRvb+=(chordReverbWet-smChordRvb)*RATE; smChordRing+=(chordRingMod-smChordRing)*RATE; smChordLocalRvb+=(chordLocalReverbWet-smChordLocalRvb)*RATE; smChordLocalDecay+=(chordLocalReverbDecay-smChordLocalDecay)*RATE; smChordLocalSize+=(chordLocalReverbSize-smChordLocalSize)*RATE; smChordOsc2Pitch+=(chordOsc2PitchSemitones-smChordOsc2Pitch)*RATE; smChordAttack+=(chordAttack-smChordAttack)*RATE; smChordRelease+=(chordRelease-smChordRelease)*RATE; smChordFilter+=(chordFilter-smChordFilter)*RATE; smChordResonance+=(chordResonance-smChordResonance)*RATE;
        // Effect sends, reverb, pitch and sidechain use the same rate, so all the smoothed values
        // glide together.
        smDelay+=(delayWet-smDelay)*RATE; smDelayTime+=(delayTime-smDelayTime)*RATE; smDelayFeedback+=(delayFeedback-smDelayFeedback)*RATE; smRvb+=(reverbWet-smRvb)*RATE; smReverbDecay+=(reverbDecay-smReverbDecay)*RATE; smGlobalPitch+=(globalPitchSemitones-smGlobalPitch)*RATE; smBitcrush+=(bitcrush-smBitcrush)*RATE; smAirMackity+=(airMackity-smAirMackity)*RATE; smSidechainAmount+=(sidechainAmount-smSidechainAmount)*RATE; smRepeat+=(beatRepeatMix-smRepeat)*RATE; smDropFx+=(dropFx-smDropFx)*RATE;
    }
}

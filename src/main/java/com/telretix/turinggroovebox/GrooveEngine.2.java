/*
 * Holds the state and controls of a groove box audio engine: drum, bass, synth and chord voices,
 * the sample players, and the delay, reverb, repeat and drop effects. It also holds per-bus master
 * route masks. attachPerformanceExtensions builds the sample voices and helper objects from
 * Android raw resources, creating each only once, and randomizes the starting parameters a single
 * time. Control methods write volatile fields or forward to the helpers, reading each helper into
 * a local first so a null check and its use see the same reference. While synced switching is on
 * and the transport runs, switch actions are held in two queues and run later by
 * applyQueuedSwitches. Keyed toggles sit in an ordered map, and plain actions sit in a FIFO.
 */
package com.telretix.turinggroovebox;

import android.media.AudioTrack;

/**
 * An instance can be handed to a thread as a Runnable. The many volatile public fields let other
 * threads change settings and see each other's writes.
 */
public class GrooveEngine implements Runnable {

    /**
     * Together with offbeat909, this encodes the three hat modes read by getHatBaseMode. When both
     * flags are true, this one wins and the mode is 4/4.
     */
    public volatile boolean hatBaseEnabled = true;
    public volatile boolean offbeat909 = false;

    /**
     * Passed to MacroOsc.modelName to get the display name.
     */
    public volatile int macroModel = 8;
    private final MacroOsc macroOsc = new MacroOsc();
    private final MacroOsc macroOscB = new MacroOsc();
    private final ResonatorVoice resonatorVoice = new ResonatorVoice();

    private double mixerFilterEnvA = 0.0;
    private double mixerFilterEnvB = 0.0;
    private double mixerFilterEnvR = 0.0;
    private double macroBStopGain = 1.0;
    private volatile boolean macroBStopFadeActive = false;

    private float smChordDrive = 0.08f;
    private float smChordRvb = 0.48f;
    private float smChordRing = 0.0f;
    private float smChordLocalRvb = 0.0f;
    private float smChordLocalDecay = 0.42f;
    private float smChordLocalSize = 0.78f;
    private float smChordOsc2Pitch = 0.0f;
    private float smChordAttack = 0.35f;
    private float smChordRelease = 0.78f;
    private float smChordFilter = 0.5f;
    private float smChordResonance = 0.4f;
    private float smDelay = 0.22f;
    private float smDelayTime = 0.25f;
    private float smDelayFeedback = 0.40f;
    private float smRvb = 0.05f;
    private float smReverbDecay = 0.42f;
    private float smGlobalPitch = 0.0f;
    private float smBitcrush = 0.0f;
    private float smAirMackity = 0.28f;
    private float smSidechainAmount = 0.0f;
    private float smRepeat = 0.58f;
    private float smDropFx = 0.0f;
    private boolean repeatWasOn = false;
    private double dropLP = 0.0;
    private double dropFxLP1 = 0.0;
    private double dropFxLP2 = 0.0;
    private double dropFxPhase = 0.0;
    private float crushHeld = 0.0f;
    private int crushCounter = 0;
    /**
     * Each two-element array keeps one state per slot, in parallel with the single-value drop and
     * crush fields above.
     */
    private final double[] splitDropFxLP1 = new double[]{0.0, 0.0};
    private final double[] splitDropFxLP2 = new double[]{0.0, 0.0};
    private final float[] splitCrushHeld = new float[]{0.0f, 0.0f};
    private final int[] splitCrushCounter = new int[]{0, 0};

    public volatile boolean open909Enabled = true;
    public volatile boolean closed909Enabled = true;
    public volatile boolean ride909Enabled = false;
    /**
     * Bit 3 is kept in step with ride909Enabled by both ride toggles; the other bits are flipped
     * by index in toggle909Voice.
     */
    public volatile int sample909Mask = 0b1011;

    /**
     * id 3 flips the ride flag and then forces bit 3 to match it. Any other id XORs bit (1 << id):
     * for example, id 1 turns 0b1011 into 0b1001.
     */
    public void toggle909Voice(int id){
        if (id == 3) {
            ride909Enabled = !ride909Enabled;
            if (ride909Enabled) sample909Mask |= 0b1000; else sample909Mask &= ~0b1000;
        } else {
            sample909Mask ^= (1 << id);
        }
    }
    public void toggleOpen909(){ open909Enabled = !open909Enabled; }
    public void toggleClosed909(){ closed909Enabled = !closed909Enabled; }
    /**
     * Repeats the id 3 branch of toggle909Voice, so either entry point leaves the flag and bit 3
     * in agreement.
     */
    public void toggleRide909(){ ride909Enabled = !ride909Enabled; if(ride909Enabled) sample909Mask |= 0b1000; else sample909Mask &= ~0b1000; }

    public Mini909 mini909;

    private Tom909Sample tom909;
    private Kick909Sample kick909;

    private double kickEnv;
    private double kickAttack;
    private double kickPhase;
    private double kickClickEnv;
    private double tomEnv;
    private double tomAttack;
    private double tomPhase;
    private double hatEnv;
    private AudioTrack track;

    /**
     * Uses eventSerial 0 when no break engine exists yet. It also clears the declick state so the
     * next sample starts from zero.
     */
    private void reset909Playback(){
        if (mini909 != null) mini909.reset(breakEngine == null ? 0L : breakEngine.eventSerial);
        mini909DeclickState = 0.0f;
    }
    private void resetTomVoice(){
        tomEnv = 0.0; tomAttack = 0.0; tomPhase = 0.0;
        if (tom909 != null) tom909.reset();
    }
    /**
     * Clears every kick envelope and phase along with the sample player, so a retrigger starts
     * from silence.
     */
    private void resetKickVoice(){
        kickEnv = 0.0; kickAttack = 0.0; kickPhase = 0.0; kickClickEnv = 0.0;
        if (kick909 != null) kick909.reset();
    }

    public BreakEngine breakEngine;

    /**
     * Each member is built only when null, so repeat calls are cheap and keep existing objects.
     * Failing to load the four cymbal samples throws IllegalStateException. The tom and kick
     * samples are optional: if the resource lookup returns 0 or loading throws IOException, the
     * field stays null, and code elsewhere tests for null before using it. The Link bridge takes
     * the bpm current at the time of the call.
     */
    public void attachPerformanceExtensions(android.content.Context context) {
        if (breakEngine == null) breakEngine = new BreakEngine(context);
        if (mini909 == null) {
            try {
                android.content.res.Resources r = context.getResources();
                String p = context.getPackageName();
                mini909 = new Mini909(new java.io.InputStream[]{
                        r.openRawResource(r.getIdentifier("ttg909_ch", "raw", p)),
                        r.openRawResource(r.getIdentifier("ttg909_oh", "raw", p)),
                        r.openRawResource(r.getIdentifier("ttg909_crash", "raw", p)),
                        r.openRawResource(r.getIdentifier("ttg909_ride", "raw", p))});
            } catch (java.io.IOException e) { throw new IllegalStateException("Cannot load 909 samples", e); }
        }
        if (tom909 == null) {
            try {
                android.content.res.Resources r = context.getResources();
                int id = r.getIdentifier("ttg909_tom_l2", "raw", context.getPackageName());
                // getIdentifier returns 0 when no resource has that name, so the tom player is
                // left unset.
                if (id != 0) tom909 = new Tom909Sample(r.openRawResource(id));
            } catch (java.io.IOException e) { tom909 = null; }
        }
        if (kick909 == null) {
            try {
                android.content.res.Resources r = context.getResources();
                int id = r.getIdentifier("ttg909_kick", "raw", context.getPackageName());
                if (id != 0) kick909 = new Kick909Sample(r.openRawResource(id));
            } catch (java.io.IOException e) { kick909 = null; }
        }
        if (genFlow == null) genFlow = new GenFlow(this);
        if (midi == null) midi = new TtgMidi(context, this);
        if (audioRouter == null) audioRouter = new TtgAudioRouter(context);
        if (linkBridge == null) linkBridge = new TtgLinkBridge(context, bpm);
        // The flag makes parameter randomization happen once per engine, however often this method
        // is called.
        if (!startupRandomized) { startupRandomized = true; randomizeInitialParameters(); }
    }

    public boolean genOn = false;
    public float genAmount = 0.35f;
    private boolean startupRandomized = false;
    /**
     * 0 means internal, 1 means Link and 2 means MIDI, as getSyncSourceName maps them.
     */
    public volatile int syncSource = 0;
    GenFlow genFlow;

    public void setGen(boolean genOn){
        this.genOn = genOn;
        GenFlow g = genFlow;
        if (g != null) g.setEnabled(genOn);
    }
    public void setGenWindow(int bars){
        GenFlow g = genFlow;
        if (g != null) g.setWindowBars(bars);
    }
    public int getGenWindow(){
        GenFlow g = genFlow;
        // Reports 8 bars before the GenFlow helper exists.
        return g != null ? g.windowBars : 8;
    }
    public void cycleGenRate(){
        GenFlow g = genFlow;
        if (g != null) g.cycleRate(droneMode);
    }
    public int getGenRateIndex(){
        GenFlow g = genFlow;
        if (g != null) return g.getRateIndex(droneMode);
        // Defaults to rate index 3 in drone mode and 6 otherwise when no GenFlow exists.
        return droneMode ? 3 : 6;
    }

    public volatile boolean running = false;
    public volatile int latencyProfile = 1;
    public volatile boolean transportRunning = false;
    public volatile boolean droneMode = false;
    public volatile boolean syncSwitches = false;
    /**
     * A lock-free FIFO for plain actions, drained in arrival order by applyQueuedSwitches.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> queuedSwitches = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * An insertion-ordered map of keyed toggles. Every method that reaches it is synchronized
     * except applyQueuedSwitches.
     */
    private final java.util.LinkedHashMap<String, Runnable> queuedToggleSwitches = new java.util.LinkedHashMap<>();
    public volatile float bpm = 134.0f;

    // Route masks: bit 1 = left master, bit 2 = right master
    public volatile int masterRouteKickTom = 0b11;
    public volatile int masterRouteHat = 0b11;
    public volatile int masterRouteBass = 0b11;
    public volatile int masterRouteSynth = 0b11;
    public volatile int masterRouteChords = 0b11;
    public volatile int masterRouteBreak = 0b11;

    /**
     * Reset to 0 when drone mode starts the audio with the transport stopped.
     */
    private double clockCounter = 0.0;

    TtgLinkBridge linkBridge;

    TtgMidi midi;

    TtgAudioRouter audioRouter;

    public String getAudioOutputLabel(){
        TtgAudioRouter r = audioRouter;
        // Falls back to fixed labels until the router is created.
        return r != null ? r.getLabel() : "SYSTEM AUTO";
    }
    public String getSystemAudioOutputLabel(){
        TtgAudioRouter r = audioRouter;
        return r != null ? r.getSystemLabel() : "AUTO";
    }
    public String getUsbDirectStatus(){
        TtgAudioRouter r = audioRouter;
        return r != null ? r.getDirectStatus() : "USB DIRECT OFF";
    }
    public boolean isUsbDirectStereo(){
        TtgAudioRouter r = audioRouter;
        return r != null && r.isUsbStereo();
    }
    /**
     * After the router changes output, the new route is applied to the live AudioTrack if one
     * exists.
     */
    public void nextAudioOutput(){
        TtgAudioRouter r = audioRouter;
        if (r != null) {
            r.nextOutput();
            AudioTrack t = track;
            if (t != null) audioRouter.apply(t);
        }
    }
    public void nextSystemAudioOutput(){
        TtgAudioRouter r = audioRouter;
        if (r != null) {
            r.nextSystemOutput();
            AudioTrack t = track;
            if (t != null) audioRouter.apply(t);
        }
    }
    public void selectUsbDirectStereo(){
        TtgAudioRouter r = audioRouter;
        if (r != null) {
            r.selectUsbStereo();
            AudioTrack t = track;
            if (t != null) audioRouter.apply(t);
        }
    }

    public String getSyncSourceName(){
        if (syncSource == 2) return "MIDI";
        if (syncSource == 1) return "LINK";
        return "INTERNAL";
    }

    // Cycles INTERNAL -> LINK -> MIDI
    public void nextSyncSource(){
        // Steps 0 → 1 → 2 → 0. linkClock16 goes back to Long.MIN_VALUE so no old Link position
        // carries over into the new source.
        syncSource = (syncSource + 1) % 3;
        linkClock16 = Long.MIN_VALUE;
        // MIDI sync turns on MIDI input and clock-in, turns off clock-out, and disables Link. Link
        // sync only turns MIDI clock-in off and enables Link. Internal sync turns both off.
        if (syncSource == 2) {
            TtgMidi m = midi;
            if (m != null) { m.midiInEnabled = true; midi.clockIn = true; midi.clockOut = false; }
            TtgLinkBridge l = linkBridge;
            if (l != null) l.setEnabled(false);
        } else if (syncSource == 1) {
            TtgMidi m = midi;
            if (m != null) m.clockIn = false;
            TtgLinkBridge l = linkBridge;
            if (l != null) l.setEnabled(true);
        } else {
            TtgMidi m = midi;
            if (m != null) m.clockIn = false;
            TtgLinkBridge l = linkBridge;
            if (l != null) l.setEnabled(false);
        }
    }

    public void setGenAmount(float amount){
        // Clamped to 0..1 before being stored here and in GenFlow, so 1.4 becomes 1.0 and -0.2
        // becomes 0.
        float a = genAmount = Math.max(0.0f, Math.min(1.0f, amount));
        GenFlow g = genFlow;
        if (g != null) g.amount = a;
    }

    /**
     * A null action is ignored. Actions are deferred only when synced switching is on and the
     * transport is running; otherwise they run at once on the calling thread.
     */
    public void performSwitch(Runnable action){
        if (action == null) return;
        if (syncSwitches && transportRunning) { queuedSwitches.offer(action); return; }
        action.run();
    }

    // A second toggle with the same key while queued cancels the pending one
    public synchronized void performToggle(String key, Runnable action){
        if (action == null) return;
        if (syncSwitches && transportRunning) {
            if (key == null) { queuedSwitches.offer(action); return; }
            if (queuedToggleSwitches.containsKey(key)) queuedToggleSwitches.remove(key);
            else queuedToggleSwitches.put(key, action);
            return;
        }
        action.run();
    }

    public synchronized boolean isTogglePending(String key){
        return key != null && queuedToggleSwitches.containsKey(key);
    }

    /**
     * Keyed toggles run first, in the order first queued, and then the FIFO is polled until empty.
     * Actions offered during that drain therefore run in the same pass.
     */
    private void applyQueuedSwitches(){
        for (Runnable r : queuedToggleSwitches.values()) r.run();
        queuedToggleSwitches.clear();
        Runnable r;
        while ((r = queuedSwitches.poll()) != null) r.run();
    }

    public boolean isTransportRunning(){ return transportRunning; }

    /**
     * The profile is clamped to 0..2, so 5 acts as 2 and gives 128 frames, and -1 acts as 0 and
     * gives 512.
     */
    public int getLatencyFrames(){
        int p = Math.max(0, Math.min(2, latencyProfile));
        if (p == 0) return 512;
        if (p == 2) return 128;
        return 256;
    }
    public String getLatencyLabel(){
        int p = Math.max(0, Math.min(2, latencyProfile));
        if (p == 0) return "SAFE 512";
        if (p == 2) return "ULTRA 128";
        return "LOW 256";
    }
    private int requestedAudioBufferBytes(int minBytes){
        int p = Math.max(0, Math.min(2, latencyProfile));
        // Never below the device minimum: with minBytes 8192 and profile 2 the result is 8192, not
        // 2048.
        return Math.max(minBytes, p == 0 ? 32768 : p == 2 ? 2048 : 4096);
    }
    public void setLatencyProfile(int profile){
        int p = Math.max(0, Math.min(2, profile));
        // Setting the profile already in use does nothing and skips the restart.
        if (p == latencyProfile) return;
        boolean wasRunning = running;
        boolean wasTransportRunning = transportRunning;
        latencyProfile = p;
        if (wasRunning) {
            // Restart the audio thread so the new buffer size takes effect
            shutdown();
            // Restarting keeps the transport state. If it was stopped before, it is stopped again
            // after start succeeds. If start returns false, stop is not called.
            if (start() && !wasTransportRunning) stop();
        }
    }

    // 2 = 4/4, 1 = offbeat, 0 = off
    public int getHatBaseMode(){
        if (hatBaseEnabled) return 2;
        return offbeat909 ? 1 : 0;
    }
    public String hatBaseModeName(){
        int m = getHatBaseMode();
        if (m == 2) return "4/4";
        if (m == 1) return "OFFBEAT";
        return "OFF";
    }
    /**
     * Cycles 4/4 → offbeat → off → 4/4.
     */
    public synchronized void cycleHatBaseMode(){
        int m = getHatBaseMode();
        if (m == 2) { hatBaseEnabled = false; offbeat909 = true; }
        else if (m == 1) { hatBaseEnabled = false; offbeat909 = false; }
        else { hatBaseEnabled = true; offbeat909 = false; }
    }

    public synchronized void setDroneMode(boolean droneMode){
        if (this.droneMode == droneMode) return;
        this.droneMode = droneMode;
        if (droneMode) {
            // Drone mode starts the audio thread if needed but leaves the transport stopped and
            // drops any queued switches. All voices are then triggered at moderate levels.
            if (!running) {
                start();
                transportRunning = false;
                clockCounter = 0.0;
                queuedSwitches.clear();
            }
            triggerKick(0.45f);
            triggerTom(110.0, 0.42f);
            triggerHat(0.32f);
            macroOsc.trigger(0.45f);
            macroOscB.trigger(0.45f);
            resonatorVoice.trigger(0.45f);
        } else {
            // Leaving drone mode zeros the envelopes, resets the sample players and panics each
            // oscillator. Each panic is wrapped on its own, so a throw in one does not stop the
            // others.
            kickEnv = 0.0;
            tomEnv = 0.0;
            hatEnv = 0.0;
            if (kick909 != null) kick909.reset();
            if (tom909 != null) tom909.reset();
            try { macroOsc.panic(); } catch (Throwable ignored) {}
            try { macroOscB.panic(); } catch (Throwable ignored) {}
            try { resonatorVoice.panic(); } catch (Throwable ignored) {}
        }
    }

    // Buses: 0 kick/tom, 1 hat, 2 bass, 3 synth, 4 chords, other break
    public int getMasterRoute(int bus){
        if (bus == 0) return masterRouteKickTom;
        if (bus == 1) return masterRouteHat;
        if (bus == 2) return masterRouteBass;
        if (bus == 3) return masterRouteSynth;
        if (bus == 4) return masterRouteChords;
        return masterRouteBreak;
    }
    public void setMasterRouteMask(int bus, int mask){
        // The mask is clamped to 0..3, and any bus number outside 0..4 writes the break route.
        int m = Math.max(0, Math.min(3, mask));
        if (bus == 0) masterRouteKickTom = m;
        else if (bus == 1) masterRouteHat = m;
        else if (bus == 2) masterRouteBass = m;
        else if (bus == 3) masterRouteSynth = m;
        else if (bus == 4) masterRouteChords = m;
        else masterRouteBreak = m;
    }
    public void toggleMasterRoute(int bus, int side){
        // XOR flips only the chosen side: side 0 flips 0b01 and any other value flips 0b10. For
        // example, 0b11 with side 0 becomes 0b10 (right only).
        setMasterRouteMask(bus, (side == 0 ? 0b01 : 0b10) ^ getMasterRoute(bus));
    }
    public void resetMasterRoutes(){
        masterRouteBreak = 0b11;
        masterRouteChords = 0b11;
        masterRouteSynth = 0b11;
        masterRouteBass = 0b11;
        masterRouteHat = 0b11;
        masterRouteKickTom = 0b11;
    }
    /**
     * True as soon as any bus is not sent to both sides.
     */
    private boolean masterSplitActive(){
        return masterRouteKickTom != 0b11 || masterRouteHat != 0b11 || masterRouteBass != 0b11 || masterRouteSynth != 0b11
                || masterRouteChords != 0b11 || masterRouteBreak != 0b11;
    }
    private boolean routeLeft(int bus){ return (getMasterRoute(bus) & 0b01) != 0; }
    private boolean routeRight(int bus){ return (getMasterRoute(bus) & 0b10) != 0; }

    public String macroModelName(){ return MacroOsc.modelName(macroModel); }

    private long linkClock16 = Long.MIN_VALUE;

    private float mini909DeclickState = 0.0f;

    private double tomFreq = 110.0;
    private int hatAgeSamples = 0;
    private double hatBodyPhase = 0.0;
    /**
     * Both noise states are seeded non-zero.
     */
    private int noise = 0x12345678;
    private int bassNoiseState = 0x6d2b79f5;
    private double bassFreq = 73.4;
    private double bassTargetFreq = 73.4;
    private double synthFreq = 220.0;
    private double synthTargetFreq = 220.0;
    private double chordRingPhase = 0.0;
    private double cp1b = 0.11, cp2b = 0.23, cp3b = 0.37, cp4b = 0.49;
    private double cf1 = 146.0, cf2 = 174.0, cf3 = 220.0, cf4 = 293.0;
    private double cf1Target = 146.0, cf2Target = 174.0, cf3Target = 220.0, cf4Target = 293.0;
    private double chordEnv = 0.35, chordEnvTarget = 0.35;
    private double fHat909 = 0.0, fHat909Band = 0.0;
    private double fBreak = 0.0, fBreakBand = 0.0;
    /**
     * The array length sets the longest delay in samples. The target starts at 12000 samples.
     */
    private final float[] delayL = new float[288000];
    private final float[] delayR = new float[288000];
    private int delayHead = 0;
    private double delaySamplesSmoothed = -1.0;
    private double delayTargetSamples = 12000.0;
    private float delayLastCtl = -10.0f, delayLastBpm = -10.0f;
    private boolean delayLastSync = false;
    private float delayDampL = 0.0f, delayDampR = 0.0f;
    private float delayOutL = 0.0f, delayOutR = 0.0f;
    /**
     * The left and right allpass lines have different lengths, 149 and 211.
     */
    private final float[] delayApL = new float[149];
    private final float[] delayApR = new float[211];
    private int delayApLi = 0;
    private int delayApRi = 0;
    private final float[] hatDelayL = new float[192000];
    private final float[] hatDelayR = new float[192000];
    private int hatDelayHead = 0;
    private float hatDelayOutL = 0.0f, hatDelayOutR = 0.0f;
    private final float[] rv1 = new float[1557];
    private final float[] rv2 = new float[1791];
    private final float[] rv3 = new float[1999];
    private final float[] sh1 = new float[3253];
    private final float[] sh2 = new float[3911];
    private final float[] sh3 = new float[4787];
    private final float[] sh4 = new float[5653];
    private int sh1i = 0;
    private int sh2i = 0;
    private int sh3i = 0;
    private int sh4i = 0;
    private float shD1 = 0.0f, shD2 = 0.0f, shD3 = 0.0f, shD4 = 0.0f, shIn = 0.0f, shAir = 0.0f;
    private double shPhase = 0.0;
    private final float[] rvbAp1 = new float[241];
    private final float[] rvbAp2 = new float[347];
    private final float[] rvbAp3 = new float[503];
    private final float[] rvbAp4 = new float[719];
    private int rvbAp1i = 0;
    private int rvbAp2i = 0;
    private int rvbAp3i = 0;
    private int rvbAp4i = 0;

    private float rvbDryPower = 0.0f;
    private float rvbWetPower = 0.0f;
    private float rvbMakeup = 1.0f;
    private float rvbFastEnv = 0.0f;
    private float rvbSlowEnv = 0.0f;
    private float rvbTailGain = 1.0f;
    /**
     * A ring buffer with separate write and read indices. splitRepeat keeps two more buffers of
     * the same size, with their own indices and on-flags.
     */
    private final float[] repeat = new float[96000];
    private int repeatWrite = 0;
    private int repeatRead = 0;
    private final float[][] splitRepeat = new float[][]{new float[96000], new float[96000]};
    private final int[] splitRepeatWrite = new int[]{0, 0};
    private final int[] splitRepeatRead = new int[]{0, 0};
    private final boolean[] splitRepeatWasOn = new boolean[]{false, false};
    private double chRPhase = 0.0;
    /**
     * The chord-bus reverb reuses the same delay lengths as the main reverb's allpass (rvbAp) and
     * sh lines, each with its own index.
     */
    private final float[] chAp1 = new float[241];
    private final float[] chAp2 = new float[347];
    private final float[] chAp3 = new float[503];
    private final float[] chAp4 = new float[719];
    private int chAp1i = 0;
    private int chAp2i = 0;
    private int chAp3i = 0;
    private int chAp4i = 0;
    private final float[] chR1 = new float[3253];
    private final float[] chR2 = new float[3911];
    private final float[] chR3 = new float[4787];
    private final float[] chR4 = new float[5653];
    private int chR1i = 0;
    private int chR2i = 0;
    private int chR3i = 0;
    private int chR4i = 0;
    private float chRD1 = 0.0f, chRD2 = 0.0f, chRD3 = 0.0f, chRD4 = 0.0f;
}

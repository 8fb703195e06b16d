/*
 * Decodes four streams of signed six-bit PCM into float buffers and mixes them one output sample
 * per process call. Clock methods decide on each step which voices restart through trigger, and
 * the process methods advance every voice's read position and apply three envelopes: a short
 * attack ramp, a fade near the buffer's end, and a release fade of the voice's last value. Voices
 * 0 and 1 choke each other. All per-voice arrays are shared state indexed 0..3, and bit v of every
 * enabled mask gates voice v.
 */
package com.telretix.turinggroovebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Four-voice 909 sample player: closed hat, open hat, crash and ride. */
public final class Mini909 {
    /**
     * Values overlap: CLOSED/OFF are 0 and OPEN/ON are 1, so a hat mode of ON picks voice 1 and
     * fires like OPEN; CRASH and RIDE also serve as voice indices 2 and 3.
     */
    public static final int CLOSED = 0, OPEN = 1, QUARTERS = 2, SIXTEENTHS = 3;
    public static final int CRASH = 2, RIDE = 3;
    public static final int OFF = 0, ON = 1;
    private final float[][] samples = new float[4][];
    /**
     * -1 marks an idle voice; otherwise it holds the next integer sample index.
     */
    private final int[] position = {-1,-1,-1,-1};
    /**
     * Fractional read position, advanced only by the pitched processFixed.
     */
    private final double[] playPosition = {0,0,0,0};
    /**
     * -10 lies outside the clamped 0..1 control range, so the first pitchStepFor call always
     * computes a step.
     */
    private final float[] cachedPitchCtl = {-10,-10,-10,-10};
    private final double[] pitchStep = {1,1,1,1};
    private final int[] attackAge = new int[4];
    private final int[] releaseAge = new int[4];
    /**
     * tail captures last when a voice is cut or retriggered, so the old sound fades over
     * RELEASE_RAMP samples instead of stopping with a click.
     */
    private final float[] last = new float[4], tail = new float[4], gain = new float[4];
    private long lastBreakEvent;
    /**
     * Ramp lengths are counted in process calls, that is, output samples.
     */
    private static final int ATTACK_RAMP = 12, RELEASE_RAMP = 64;
    private static final float[] UNITY = {1f,1f,1f,1f};

    public Mini909(InputStream[] streams) throws IOException {
        if (streams.length != 4) throw new IOException("Expected four 909 samples");
        for (int v = 0; v < 4; v++) {
            try (InputStream in = streams[v]; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
                // Fewer than two bytes is rejected; leading zero bytes are skipped, but the loop
                // bound keeps at least one byte.
                byte[] bytes = b.toByteArray(); int s = 0; if (bytes.length < 2) throw new IOException("Empty 909 sample");
                while (s < bytes.length - 1 && bytes[s] == 0) s++;
                samples[v] = new float[bytes.length - s];
                for (int i = s, o = 0; i < bytes.length; i++, o++) {
                    // Each byte must lie in -32..31 and is scaled by 1/32, so 16 becomes 0.5 and
                    // -32 becomes -1.0.
                    if (bytes[i] < -32 || bytes[i] > 31) throw new IOException("Invalid six-bit PCM"); samples[v][o] = bytes[i] / 32f;
                }
            }
        }
    }

    public static int nextDivisionMode(int mode) {
        // Any value outside ON, QUARTERS and SIXTEENTHS is first treated as ON, so OFF steps to
        // QUARTERS.
        mode = normalizeDivisionMode(mode);
        return mode == ON ? QUARTERS : (mode == QUARTERS ? SIXTEENTHS : ON);
    }

    public static String hatModeName(int mode) {
        // Any value outside 1..3 is named "OFF".
        return mode == ON ? "ON" : (mode == QUARTERS ? "4/4" : (mode == SIXTEENTHS ? "16TH" : "OFF"));
    }

    public static String rideModeName(int mode) {
        return mode == ON ? "ON" : (mode == QUARTERS ? "4/8" : (mode == SIXTEENTHS ? "16TH" : "OFF"));
    }

    /** Same as hatModeName. */
    public static String modeName(int mode) { return hatModeName(mode); }

    /** Same as hatFires. */
    public static boolean fires(int mode, int step) { return hatFires(mode, step); }

    public void clock(int step, int hatMode, int rideMode, int enabled) {
        int voice = hatVoice(hatMode);
        // Mode decides both the voice (1 for OPEN, else 0) and the steps it fires on.
        if (hatFires(hatMode, step) && (enabled & (1 << voice)) != 0) trigger(voice, .82f);
        if (rideFires(rideMode, step) && (enabled & 8) != 0) trigger(3, .68f);
    }

    public void clockFixed(int step, boolean closedHat, boolean openHat, boolean ride, int enabled) {
        // On steps where step%4 is 2 with openHat set, voice 1 fires and voice 0 is skipped for
        // that step.
        if ((step & 3) == 2 && openHat && (enabled & 2) != 0) trigger(1, .82f);
        else if (closedHat && (enabled & 1) != 0) trigger(0, .82f);
        if (ride && (step & 1) == 0 && (enabled & 8) != 0) trigger(3, .68f);
        // Voice 2 fires once every 32 steps: 0, 32, 64 and so on.
        if ((step & 31) == 0 && (enabled & 4) != 0) trigger(2, .62f);
    }

    public void followBreak(long event, int enabled) {
        if (event != lastBreakEvent) {
            // lastBreakEvent updates even while voice 2 is disabled, so enabling it later does not
            // fire a stale event.
            lastBreakEvent = event; if ((enabled & 4) != 0) trigger(2, .62f);
        }
    }

    private void release(int voice) {
        // Idle voices are left alone so an already running release fade is not restarted.
        if (position[voice] >= 0) { tail[voice] = last[voice]; position[voice] = -1; releaseAge[voice] = 0; }
    }
    private void trigger(int voice, float level) {
        // The tail restarts its 64-sample fade while the new hit ramps in over 12 samples,
        // crossfading the retrigger.
        if (voice == 0) release(1); if (voice == 1) release(0); tail[voice] = last[voice];
        position[voice] = 0; playPosition[voice] = 0; attackAge[voice]=0; releaseAge[voice]=0; gain[voice] = level;
    }
    public void reset(long currentBreakEvent) {
        lastBreakEvent = currentBreakEvent;
        // Ages start full, so no fade or attack ramp is applied until the next trigger.
        for (int i=0;i<4;i++){position[i]=-1;playPosition[i]=0;cachedPitchCtl[i]=-10f;pitchStep[i]=1.0;last[i]=tail[i]=0;attackAge[i]=ATTACK_RAMP;releaseAge[i]=RELEASE_RAMP;}
    }
    public float process(int enabled, int hatMode, int rideMode) { return process(enabled, hatMode, rideMode, UNITY); }
    public float process(int enabled, int hatMode, int rideMode, float[] voiceGain) {
        float out = 0; int activeVoice = hatVoice(hatMode);
        for (int v = 0; v < 4; v++) {
            boolean allowed = (enabled & (1 << v)) != 0;
            // Hat voices also need a non-OFF mode and must match hatVoice, so a mode change
            // releases the hat that no longer applies.
            if (v <= 1) allowed &= hatMode != OFF && v == activeVoice;
            if (v == 3) allowed &= rideMode != OFF;
            if (!allowed) release(v);
            float value = tail[v] * (1f - Math.min(1f, releaseAge[v] / (float) RELEASE_RAMP));
            int sample=position[v];
            // The end fade takes the last 64 samples to silence: in a 1000-sample buffer, index
            // 968 is scaled by 31/64. One extra call past the end marks the voice idle.
            if(sample >=0){position[v]=sample+1;if(sample<samples[v].length){value+=samples[v][sample]*gain[v]*Math.min(1f,attackAge[v]/(float)ATTACK_RAMP)*Math.min(1f,(samples[v].length-1-sample)/(float)RELEASE_RAMP);}else position[v]=-1;}
            // Once the release ramp completes the tail is cleared, so it stops contributing.
            if(attackAge[v]<ATTACK_RAMP) attackAge[v]++; if(releaseAge[v]<RELEASE_RAMP) releaseAge[v]++; if(releaseAge[v]>=RELEASE_RAMP) tail[v]=0;
            last[v] = value;
            // Missing or short gain arrays count as 1; given gains are clamped to 0..1.
            out += value * (voiceGain == null || v >= voiceGain.length ? 1f : Math.max(0f, Math.min(1f, voiceGain[v])));
        }
        return out;
    }

    /** Cached playback rate for a 0..1 pitch control; 0.5 is unity, the range spans two octaves each way. */
    private double pitchStepFor(int voice, float ctl) {
        ctl=Math.max(0f,Math.min(1f,ctl));
        // Recomputes only when the control moves more than 0.0005; 0.75 gives 2^1, doubling the
        // read rate.
        if (Math.abs(ctl-cachedPitchCtl[voice])>.0005f){ cachedPitchCtl[voice]=ctl;pitchStep[voice]=Math.pow(2,(ctl-.5f)*48.0/12.0); }
        return pitchStep[voice];
    }
    /**
     * Delegates to the unpitched float-gain variant, not the pitched one.
     */
    public float processFixed(int enabled, boolean closedHat, boolean openHat, boolean ride) { return processFixed(enabled, closedHat, openHat, ride, 1f, 1f); }
    public float processFixed(int enabled, boolean closedHat, boolean openHat, boolean ride, float[] voiceGain, float[] voicePitch) {
        float out=0;
        for(int v=0;v<4;v++){boolean on=(enabled&(1<<v))!=0;if(v==0)on&=closedHat;else if(v==1)on&=openHat;else if(v==3)on&=ride;if(!on)release(v);float value=tail[v]*(1f-Math.min(1f,releaseAge[v]/(float)RELEASE_RAMP));if(position[v]>=0){
            // Linear interpolation between neighbours: at 10.25 the value is x[10] +
            // (x[11]-x[10])*0.25, with the neighbour clamped to the last index.
            double fp=playPosition[v];int s=(int)fp;if(s<samples[v].length){int next=Math.min(samples[v].length-1,s+1);value+=(samples[v][s]+(samples[v][next]-samples[v][s])*(float)(fp-s))*gain[v]*Math.min(1f,attackAge[v]/(float)ATTACK_RAMP)*Math.min(1f,(samples[v].length-1-s)/(float)RELEASE_RAMP);
            // A missing pitch entry uses 0.5, the unity rate; position mirrors the integer part so
            // the idle and release checks keep working.
            float pitch=voicePitch==null||v>=voicePitch.length?.5f:voicePitch[v];playPosition[v]+=pitchStepFor(v,pitch);position[v]=(int)playPosition[v];}else position[v]=-1;}
            if(attackAge[v]<ATTACK_RAMP)attackAge[v]++;if(releaseAge[v]<RELEASE_RAMP)releaseAge[v]++;if(releaseAge[v]>=RELEASE_RAMP)tail[v]=0;last[v]=value;
            out+=value*(voiceGain==null||v>=voiceGain.length?1f:Math.max(0f,Math.min(1f,voiceGain[v])));}
        return out;
    }

    /** Hat voices are scaled by the first gain, crash and ride by the second. */
    public float processFixed(int enabled, boolean closedHat, boolean openHat, boolean ride, float hatGain, float highGain) {
        // Both gains are clamped to 0..1 before use.
        float out=0f, hat=Math.max(0f,Math.min(1f,hatGain)), high=Math.max(0f,Math.min(1f,highGain));
        for(int v=0;v<4;v++){
            boolean on=(enabled&(1<<v))!=0;
            // Voice 2 is gated only by its enabled bit.
            if(v==0)on&=closedHat;
            else if(v==1)on&=openHat;
            else if(v==3)on&=ride;
            if(!on)release(v);
            float value=tail[v]*(1f-Math.min(1f,releaseAge[v]/(float)RELEASE_RAMP));
            int s=position[v];
            if(s>=0){position[v]=s+1;if(s<samples[v].length){value+=samples[v][s]*gain[v]*Math.min(1f,attackAge[v]/(float)ATTACK_RAMP)*Math.min(1f,(samples[v].length-1-s)/(float)RELEASE_RAMP);}else position[v]=-1;}
            if(attackAge[v]<ATTACK_RAMP)attackAge[v]++;
            if(releaseAge[v]<RELEASE_RAMP)releaseAge[v]++;
            if(releaseAge[v]>=RELEASE_RAMP)tail[v]=0;
            last[v]=value; out+=value*(v<=1?hat:high);
        }
        return out;
    }

    /**
     * OPEN/ON fires when step%4 is 2 (e.g. step 6), QUARTERS when step%4 is 0, SIXTEENTHS on every
     * step, OFF never.
     */
    public static boolean hatFires(int mode, int step) { return mode==OPEN?(step&3)==2:(mode==QUARTERS?(step&3)==0:mode==SIXTEENTHS); }
    public static int hatVoice(int mode) { return mode==OPEN?1:0; }
    /**
     * Cycles ON, OFF, QUARTERS, SIXTEENTHS, back to ON; any other value goes to ON.
     */
    public static int nextMode(int mode) { return mode==ON?OFF:(mode==OFF?QUARTERS:(mode==QUARTERS?SIXTEENTHS:ON)); }
    public static int normalizeDivisionMode(int mode) { return mode==ON||mode==QUARTERS||mode==SIXTEENTHS?mode:ON; }
    /**
     * Unlike hatFires, QUARTERS fires on every even step.
     */
    public static boolean rideFires(int mode, int step) { return mode==OPEN?(step&3)==2:(mode==QUARTERS?(step&1)==0:mode==SIXTEENTHS); }
}

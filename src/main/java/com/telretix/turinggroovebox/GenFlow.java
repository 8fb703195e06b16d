/*
 * Runs a background thread that, every 50 ms while enabled, reads the engine's mode flags by
 * reflection and nudges many float parameters on the engine, its float arrays and an optional
 * break engine. In sync mode it picks random targets near each parameter's current value at step
 * boundaries and glides each parameter toward its target by a fraction per pass. In drone mode it
 * swings each parameter sinusoidally around a center taken from its live value. The worker thread
 * alone touches the maps and oscillators. Callers act only through the volatile flags and rate
 * indices, which the loop reads on its next pass.
 */
package com.telretix.turinggroovebox;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * GEN — slow per-parameter wandering so nothing loops identically.
 *
 * SYNC: meaningful parameters get new random targets every 1..64 master steps
 * and glide toward them.
 *
 * FREE (drone mode): parameters oscillate *periodically* around a center
 * with a per-parameter phase and speed, so the drift is rhythmic rather than
 * noisy. Each parameter's current value becomes the wandering center; a change
 * from outside re-centers it. Period 1 … 64 seconds.
 *
 * Only mutates fields via reflection. Targets are chosen from the *current*
 * values (not re-seeded defaults) so the result never snaps back to an initial
 * setup, and are clamped to per-parameter bounds.
 */
public final class GenFlow implements Runnable {
    /**
     * Every reflective read and write goes to this object; plain keys are field names on it.
     */
    private final Object engine; private final Random random = new Random();
    /**
     * Cleared by stop to end the loop.
     */
    private volatile boolean alive = true;
    public volatile boolean enabled = false;
    /**
     * Scales how far values wander: each parameter's span is multiplied by this after clamping to
     * 0..1.
     */
    public volatile float amount = 0.35f;
    public volatile int windowBars = 8; // GEN DECAY: 0, 4, 8, 16 or 32

    /**
     * Index 0..6 into divisors 1, 2, 4 … 64 master steps; out-of-range values are clamped when
     * read.
     */
    public volatile int syncRateIndex = 6; // SYNC default 64 steps; range 1..64 steps
    /**
     * Index 0..6 into periods 1, 2, 4 … 64 seconds, clamped when read.
     */
    public volatile int freeRateIndex = 3; // FREE default 8s; range 1 … 64s

    /**
     * Keys are a plain field name, 'name[i]' for an array element, or 'br.field' for a
     * break-engine field.
     */
    private final Map<String, Float> targets = new HashMap<>();
    /**
     * -1 means no step seen since the last reset, so the next observed step is only recorded and
     * picks no targets.
     */
    private int lastMasterStep = -1;
    private final Map<String, FreeOsc> freeOsc = new HashMap<>();
    /**
     * 0 means no previous FREE tick, so the first tick measures dt as zero.
     */
    private long lastFreeTickNs = 0L;
    /**
     * Smoothed copy of amount, so a knob change widens or narrows the FREE swing gradually.
     */
    private float freeSmAmount = 0.35f;
    private boolean lastDroneMode = false;
    /**
     * Set by setEnabled(true) and consumed once by the loop, which then rebuilds all state from
     * current values.
     */
    private volatile boolean reanchorRequested = false;
    private volatile boolean rateChangedRequested = false;
    private final Thread thread;

    /** One FREE oscillator: wanders around a center taken from the parameter's current value. */
    private static final class FreeOsc {
        /**
         * lo and hi are hard bounds, span is the widest swing at amount 1, and speedMul is a
         * per-oscillator rate factor so parameters don't move in lockstep.
         */
        final String key; final float lo, hi, span; final double speedMul;
        /**
         * lastWritten is compared with the live value to detect an outside edit.
         */
        float center; boolean initialized; float lastWritten; double phase;
        FreeOsc(String key, float lo, float hi, float span, double speedMul){
            this.key=key; this.lo=lo; this.hi=hi; this.span=span; this.speedMul=speedMul;
        }
    }

    /**
     * The worker starts as soon as the object is built, before a caller can set any public field.
     */
    GenFlow(Object engine){ this.engine=engine; thread=new Thread(this,"TTG-GEN"); thread.start(); }
    /**
     * The interrupt cuts the current 50 ms sleep short; the loop finishes that pass and then
     * exits.
     */
    public void stop(){ alive=false; thread.interrupt(); }
    /**
     * Enabling requests a reanchor, so targets or oscillators are rebuilt from the values present
     * at that moment.
     */
    public void setEnabled(boolean on){ enabled=on; if(on) reanchorRequested=true; }

    /** GEN DECAY: legal values only (0, 4, 8, 16, 32); invalid → ignore (never clamp arbitrary 3 → 4). */
    public void setWindowBars(int bars){
        if(bars==4||bars==8||bars==16||bars==32||bars==0) windowBars=bars;
    }

    public void cycleRate(boolean free){
        // Wraps 6 back to 0, so repeated calls cycle through all seven rates.
        if(free) freeRateIndex=(freeRateIndex+1)%7; else syncRateIndex=(syncRateIndex+1)%7;
        rateChangedRequested=true;
    }

    public int getRateIndex(boolean free){ return free?freeRateIndex:syncRateIndex; }

    public void run(){
        while(alive){
            try{Thread.sleep(50);}catch(InterruptedException ignored){}
            // Resetting the FREE clock while disabled keeps re-enabling from producing one large
            // time step.
            if(!enabled){ lastFreeTickNs=0L; continue; }
            boolean drone=getBoolean("droneMode",false);
            boolean playing=getBoolean("transportRunning",false);
            long now=System.nanoTime();
            // This block and the mode-switch block below both discard all targets and oscillators
            // and rebuild only the structure for the current mode.
            if(reanchorRequested){
                reanchorRequested=false; targets.clear(); freeOsc.clear();
                lastMasterStep=-1; lastDroneMode=drone; lastFreeTickNs=now;
                freeSmAmount=clamp01(amount);
                if(drone) initFreeOscillators(); else chooseTargets();
            }
            if(drone!=lastDroneMode){
                lastDroneMode=drone; targets.clear(); freeOsc.clear();
                lastMasterStep=-1; lastFreeTickNs=now; freeSmAmount=clamp01(amount);
                if(drone) initFreeOscillators(); else chooseTargets();
            }
            if(rateChangedRequested){
                rateChangedRequested=false;
                // Forgetting the last step means no targets are picked on the first step seen
                // after a rate change.
                if(!drone) lastMasterStep=-1;
            }

            // Drone mode skips the step logic and the glide entirely.
            if(drone){ oscillateFree(now); continue; }

            if(playing){
                int step=getInt("masterStep",-1);
                // Steps are only compared for change, so several steps passing between polls count
                // as one; a boundary skipped that way picks nothing, e.g. divisor 16 with steps
                // seen 15 then 17.
                if(step>=0 && step!=lastMasterStep){
                    int div=syncStepDivisor();
                    // Example: divisor 4 fires on steps 4, 8, 12 and so on, but never on the first
                    // step seen after a reset.
                    if(lastMasterStep>=0 && step%div==0) chooseTargets();
                    lastMasterStep=step;
                }
            }else lastMasterStep=-1;

            // Retries every pass while no parameter could be read.
            if(targets.isEmpty()) chooseTargets();
            glideToTargets();
        }
    }

    // ===== FREE: periodic oscillation =====================================

    private void initFreeOscillators(){
        // Keys and bounds (lo, hi, span) mirror chooseTargets, so both modes keep each parameter
        // in the same range.
        freeOsc.clear();
        addFree("shuffle",.50f,.66f,.045f);
        addFree("kickTomDrive",0f,.45f,.12f);
        addFree("kickTomDrive2",0f,.55f,.12f);
        addFree("bfGroove",.05f,.82f,.18f);
        addFree("filterKickTom",.18f,.82f,.12f);
        addFree("kickClick",.08f,.62f,.10f);
        addFree("kickLevel",.68f,.94f,.10f);
        addFree("tomLevel",.35f,.78f,.16f);
        addFree("hatLevel",.30f,.92f,.24f);
        addFree("bassLevel",.38f,.88f,.20f);
        addFree("synthLevel",.28f,.86f,.24f);
        addFree("chordLevel",.22f,.82f,.22f);
        addFree("hatDecay",.14f,.98f,.34f);
        addFree("hatDrive",0f,.62f,.22f);
        addFree("macroDecay",.12f,.94f,.30f);
        addFree("macroTimbre",.04f,.96f,.28f);
        addFree("macroHarmonics",.04f,.96f,.22f);
        addFree("macroMorph",.04f,.96f,.28f);
        addFree("synthDecay",.12f,.96f,.32f);
        addFree("synthColor",.04f,.96f,.30f);
        addFree("synthDrive",0f,.70f,.22f);
        addFree("filterSynth",.08f,.92f,.30f);
        addFree("chordColor",.08f,.95f,.26f);
        addFree("chordDrive",0f,.58f,.18f);
        addFree("chordReverbWet",.08f,.86f,.24f);
        addFree("delayWet",0f,.62f,.22f);
        addFree("reverbWet",0f,.72f,.24f);
        addFree("beatRepeatMix",.15f,.84f,.16f);
        addFree("dropFx",0f,.88f,.18f);
        addFreeArray("density",.06f,.94f,.22f);
        addFreeArray("variation",.00f,.86f,.18f);
        // Break keys are added only if that object exists now; if it later goes away, readKey
        // returns null and those oscillators are skipped.
        if(getObject("breakEngine")!=null){
            addFree("br.density",.12f,.92f,.22f);
            addFree("br.variation",.00f,.82f,.20f);
            addFree("br.macroAmount",.08f,.92f,.24f);
            addFree("br.preLevel",.20f,.95f,.16f);
            addFree("br.level",.20f,.92f,.18f);
            addFree("br.cutoffA",.08f,.98f,.24f);
            addFree("br.resonanceA",0f,.88f,.20f);
            addFree("br.cutoffB",.08f,.98f,.24f);
            addFree("br.resonanceB",0f,.88f,.20f);
            addFree("br.bfGroove",0f,.82f,.18f);
            addFree("br.delayWet",0f,.78f,.22f);
        }
    }

    private void addFree(String key,float lo,float hi,float span){
        // A field that is missing or can't be read as float gets no oscillator.
        Float v=readKey(key); if(v==null) return;
        // Speed factor is uniform in [0.72, 1.28).
        double speedMul=0.72+random.nextDouble()*0.56;
        FreeOsc o=new FreeOsc(key,lo,hi,span,speedMul);
        freeOsc.put(key,o);
        recenterFree(o,v,freeSmAmount);
    }

    private void addFreeArray(String key,float lo,float hi,float span){
        Object o=getObject(key);
        if(!(o instanceof float[])) return;
        float[] a=(float[])o;
        for(int i=0;i<a.length;i++){
            // Each element joins with probability about 0.72, drawn once per rebuild, so some
            // slots stay untouched.
            if(random.nextFloat()>0.72f) continue;
            addFree(key+"["+i+"]",lo,hi,span);
        }
    }

    private void oscillateFree(long now){
        // Rebuilds when a previous build found nothing.
        if(freeOsc.isEmpty()) initFreeOscillators();
        if(lastFreeTickNs==0L) lastFreeTickNs=now;
        double dt=(now-lastFreeTickNs)/1e9;
        lastFreeTickNs=now;
        // Capping dt at 0.2 s keeps a stall or clock jump from advancing the phase by more than a
        // small step.
        if(dt<0) dt=0; if(dt>0.2) dt=0.2;
        final float a=clamp01(amount);
        // At the usual 50 ms tick blend is 0.4, so freeSmAmount covers 40% of the gap to amount
        // per pass.
        float blend=(float)Math.min(1.0,dt*8.0);
        freeSmAmount=freeSmAmount+(a-freeSmAmount)*blend;
        double periodSec=freePeriodSeconds();
        for(FreeOsc o:freeOsc.values()){
            Float cur=readKey(o.key);
            if(cur==null) continue;
            if(!o.initialized){ recenterFree(o,cur,freeSmAmount); continue; }
            // A live value more than 0.0025 from the last write means it was moved from outside;
            // it becomes the new center and no swing is written for it this pass.
            if(Math.abs(cur-o.lastWritten)>0.0025f){
                recenterFree(o,cur,freeSmAmount);
                continue;
            }
            // Example: period 8 s, speedMul 1, dt 0.05 → phase grows about 0.039 rad, a full cycle
            // in 8 s.
            o.phase+=dt*(Math.PI*2.0)/periodSec*o.speedMul;
            if(o.phase>Math.PI*2.0) o.phase=o.phase%(Math.PI*2.0);
            float v=freeValue(o,freeSmAmount);
            // lastWritten changes only on a successful write, so a failed write keeps the old
            // reference for outside-edit detection.
            if(writeKey(o.key,v)) o.lastWritten=v;
        }
    }

    private void recenterFree(FreeOsc o,float centered,float smAmount){
        // The clamped center is written back at once, so an out-of-range value is pulled into
        // bounds on recentering.
        o.center=clamp(centered,o.lo,o.hi);
        o.phase=phasePassingThroughCenter(o,smAmount);
        o.lastWritten=o.center; o.initialized=true;
        writeKey(o.key,o.center);
    }

    private double phasePassingThroughCenter(FreeOsc o,float smAmount){
        // Picks the phase whose sine puts freeValue exactly on the center, so the swing starts
        // without a jump. Example lo 0, hi .45, span .12, amount .35, center 0: window [0, .042],
        // mid .021, k -1, phase -π/2, value 0.
        float d=o.span*clamp01(smAmount);
        float lo=Math.max(o.lo,o.center-d), hi=Math.min(o.hi,o.center+d);
        float halfRange=(hi-lo)*0.5f;
        // Zero-width window: any phase yields the center.
        if(halfRange<1e-6f) return 0.0;
        float mid=(lo+hi)*0.5f;
        float k=(o.center-mid)/halfRange;
        // Keeps rounding from pushing asin outside its domain.
        if(k>1f) k=1f; if(k<-1f) k=-1f;
        return Math.asin(k);
    }

    private float freeValue(FreeOsc o,float smAmount){
        // Same window as phasePassingThroughCenter; the sine sweeps mid ± half its width, so near
        // a bound the center is not the middle of the swing.
        float d=o.span*clamp01(smAmount);
        float lo=Math.max(o.lo,o.center-d);
        float hi=Math.min(o.hi,o.center+d);
        float mid=(lo+hi)*0.5f, range=hi-lo;
        if(range<1e-6f) return o.center;
        return clamp(mid+range*0.5f*(float)Math.sin(o.phase),o.lo,o.hi);
    }

    private double freePeriodSeconds(){
        int i=Math.max(0,Math.min(6,freeRateIndex));
        double[] p={1,2,4,8,16,32,64};
        return p[i];
    }

    private int syncStepDivisor(){
        int i=Math.max(0,Math.min(6,syncRateIndex));
        switch(i){
            case 0:return  1;
            case 1:return  2;
            case 2:return  4;
            case 3:return  8;
            case 4:return 16;
            case 5:return 32;
            default:return 64;
        }
    }

    // ===== SYNC: step-quantized random anchors =============================

    private void chooseTargets(){
        // Each call replaces all targets, so a parameter that fails to read this time loses its
        // previous target.
        targets.clear();
        target("shuffle",.50f,.66f,.045f);
        target("kickTomDrive",0f,.45f,.12f);
        target("kickTomDrive2",0f,.55f,.12f);
        target("bfGroove",.05f,.82f,.18f);
        target("filterKickTom",.18f,.82f,.12f);
        target("kickClick",.08f,.62f,.10f);
        target("kickLevel",.68f,.94f,.10f);
        target("tomLevel",.35f,.78f,.16f);
        target("hatLevel",.30f,.92f,.24f);
        target("bassLevel",.38f,.88f,.20f);
        target("synthLevel",.28f,.86f,.24f);
        target("chordLevel",.22f,.82f,.22f);
        target("hatDecay",.14f,.98f,.34f);
        target("hatDrive",0f,.62f,.22f);
        target("macroDecay",.12f,.94f,.30f);
        target("macroTimbre",.04f,.96f,.28f);
        target("macroHarmonics",.04f,.96f,.22f);
        target("macroMorph",.04f,.96f,.28f);
        target("synthDecay",.12f,.96f,.32f);
        target("synthColor",.04f,.96f,.30f);
        target("synthDrive",0f,.70f,.22f);
        target("filterSynth",.08f,.92f,.30f);
        target("chordColor",.08f,.95f,.26f);
        target("chordDrive",0f,.58f,.18f);
        target("chordReverbWet",.08f,.86f,.24f);
        target("delayWet",0f,.62f,.22f);
        target("reverbWet",0f,.72f,.24f);
        target("beatRepeatMix",.15f,.84f,.16f);
        target("dropFx",0f,.88f,.18f);
        targetArray("density",.06f,.94f,.22f);
        targetArray("variation",.00f,.86f,.18f);
        Object br=getObject("breakEngine");
        if(br!=null){
            targetOn(br,"density",.12f,.92f,.22f,"br.density");
            targetOn(br,"variation",.00f,.82f,.20f,"br.variation");
            targetOn(br,"macroAmount",.08f,.92f,.24f,"br.macroAmount");
            targetOn(br,"preLevel",.20f,.95f,.16f,"br.preLevel");
            targetOn(br,"level",.20f,.92f,.18f,"br.level");
            targetOn(br,"cutoffA",.08f,.98f,.24f,"br.cutoffA");
            targetOn(br,"resonanceA",0f,.88f,.20f,"br.resonanceA");
            targetOn(br,"cutoffB",.08f,.98f,.24f,"br.cutoffB");
            targetOn(br,"resonanceB",0f,.88f,.20f,"br.resonanceB");
            targetOn(br,"bfGroove",0f,.82f,.18f,"br.bfGroove");
            targetOn(br,"delayWet",0f,.78f,.22f,"br.delayWet");
        }
    }

    private void target(String key,float lo,float hi,float span){
        Float cur=getFloat(key); if(cur==null)return;
        // Example: hatLevel span .24 at amount .35 gives spread .084; from .50 the target lands in
        // [.416, .584], then is clamped to .30..0.92.
        float spread=span*clamp01(amount);
        targets.put(key,clamp(cur+(random.nextFloat()*2f-1f)*spread,lo,hi));
    }

    private void targetArray(String key,float lo,float hi,float span){
        Object o=getObject(key);
        if(!(o instanceof float[])) return;
        float[] a=(float[])o;
        for(int i=0;i<a.length;i++){
            // A fresh random subset of elements gets targets on every call.
            if(random.nextFloat()>0.72f) continue;
            float spread=clamp01(amount)*span;
            targets.put(key+"["+i+"]",clamp(a[i]+(random.nextFloat()*2f-1f)*spread,lo,hi));
        }
    }

    private void targetOn(Object owner,String field,float lo,float hi,float span,String outKey){
        // Reads the field on owner but stores it under outKey, the 'br.' form that glideToTargets
        // decodes.
        Float cur=getFloatOn(owner,field); if(cur==null)return;
        float spread=span*clamp01(amount);
        targets.put(outKey,clamp(cur+(random.nextFloat()*2f-1f)*spread,lo,hi));
    }

    private void glideToTargets(){
        // Each pass moves every value a fixed fraction of its remaining gap, an exponential
        // approach.
        for(Map.Entry<String,Float> en:targets.entrySet()){
            String key=en.getKey(); float tgt=en.getValue();
            try{
                if(key.startsWith("br.")){
                    Object br=getObject("breakEngine");
                    // Break-engine fields move 1.26% of the gap per pass.
                    if(br!=null) glideField(br,key.substring(3),tgt,0.012599999f);
                    continue;
                }
                if(key.endsWith("]")){
                    int b=key.indexOf('['), i=Integer.parseInt(key.substring(b+1,key.length()-1));
                    Object o=getObject(key.substring(0,b));
                    if(o instanceof float[]&&i>=0&&i<((float[])o).length){
                        float[] a=(float[])o;
                        // Array elements move 0.99% of the gap per pass, slower than plain fields.
                        a[i]=a[i]+(tgt-a[i])*.018f*.55f;
                    }
                    continue;
                }
                // Plain fields move 1.8% per pass; a 0.1 gap shrinks to about 0.04 after 50
                // passes.
                glideField(engine,key,tgt,.018f);
            }catch(Throwable ignored){}
        }
    }

    private void glideField(Object owner,String field,float tgt,float a){
        try{
            Field f=findField(owner.getClass(),field); if(f==null)return;
            f.setAccessible(true); float cur=f.getFloat(owner); f.setFloat(owner,cur+(tgt-cur)*a);
        }catch(Throwable ignored){}
    }

    /**
     * 'br.' keys read a break-engine field, keys ending in ']' read an array element, others read
     * an engine field; any failure gives null.
     */
    private Float readKey(String key){
        try{
            if(key.startsWith("br.")){
                Object br=getObject("breakEngine");
                if(br==null)return null;
                return getFloatOn(br,key.substring(3));
            }
            if(key.endsWith("]")){
                // A key like 'density[3]' splits into field 'density' and index 3.
                int b=key.indexOf('['), i=Integer.parseInt(key.substring(b+1,key.length()-1));
                Object o=getObject(key.substring(0,b));
                if(!(o instanceof float[]))return null;
                float[] a=(float[])o;
                return(i>=0&&i<a.length)?a[i]:null;
            }
            return getFloat(key);
        }catch(Throwable ignored){return null;}
    }

    /**
     * Same decoding as readKey; returns whether the value was stored.
     */
    private boolean writeKey(String key,float v){
        try{
            if(key.startsWith("br.")){
                Object br=getObject("breakEngine");
                return br!=null&&setFloatOn(br,key.substring(3),v);
            }
            if(key.endsWith("]")){
                int b=key.indexOf('['), i=Integer.parseInt(key.substring(b+1,key.length()-1));
                Object o=getObject(key.substring(0,b));
                if(!(o instanceof float[]))return false;
                float[] a=(float[])o;
                if(i<0||i>=a.length)return false;
                a[i]=v; return true;
            }
            return setFloatOn(engine,key,v);
        }catch(Throwable ignored){return false;}
    }

    private boolean setFloatOn(Object owner,String field,float value){
        try{
            Field f=findField(owner.getClass(),field); if(f==null)return false;
            f.setAccessible(true); f.setFloat(owner,value); return true;
        }catch(Throwable ignored){return false;}
    }

    private Float getFloat(String field){ return getFloatOn(engine,field); }

    private Float getFloatOn(Object owner,String field){
        try{
            Field f=findField(owner.getClass(),field); if(f==null)return null;
            f.setAccessible(true); return f.getFloat(owner);
        }catch(Throwable ignored){return null;}
    }

    private int getInt(String field,int fb){
        try{Field f=findField(engine.getClass(),field);if(f!=null){f.setAccessible(true);return f.getInt(engine);}}catch(Throwable ignored){}
        return fb;
    }

    private boolean getBoolean(String field,boolean fb){
        try{Field f=findField(engine.getClass(),field);if(f!=null){f.setAccessible(true);return f.getBoolean(engine);}}catch(Throwable ignored){}
        return fb;
    }

    private Object getObject(String field){
        try{Field f=findField(engine.getClass(),field);if(f==null)return null;f.setAccessible(true);return f.get(engine);}catch(Throwable ignored){}
        return null;
    }

    /**
     * Walks up through each superclass, so inherited private fields are found; null if no class
     * declares the name.
     */
    private Field findField(Class<?> c,String name){
        while(c!=null){
            try{return c.getDeclaredField(name);}catch(Throwable ignored){}
            c=c.getSuperclass();
        }
        return null;
    }

    private static float clamp01(float v){return clamp(v,0f,1f);}

    private static float clamp(float v,float lo,float hi){return Math.max(lo,Math.min(hi,v));}
}

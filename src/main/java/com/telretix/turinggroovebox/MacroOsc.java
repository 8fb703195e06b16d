package com.telretix.turinggroovebox;

public final class MacroOsc {
    static { boolean ok=false; try { System.loadLibrary("ttg_plaits"); ok=true; } catch (Throwable ignored) {} NATIVE_AVAILABLE=ok; }
    public static final int MODEL_COUNT = 24;
    public static final int SYNTH_FIRST = 0, SYNTH_COUNT = 16;
    public static final int PERC_FIRST = 16, PERC_COUNT = 8;
    public static final int FM1_MODEL = 2, FM2_MODEL = 3, FM3_MODEL = 4;
    public static final int CHIP_MODEL = 7;
    private static final boolean NATIVE_AVAILABLE;
    private static final String[] MODEL_NAMES = {"","PHASE","","","","TERRAIN","STR MACH","CHIP","","WAVESHAPE","","GRAIN","ADDITIVE","WAVETABLE","CHORD","SPEECH","SWARM","NOISE","PARTICLE","STRING","MODAL","","","HH"};
    private static native long nativeCreate(); private static native void nativeDestroy(long p); private static native void nativeRender(long p,int model,float note,float harmonics,float timbre,float morph,float timbreMod,boolean trig,float accent,boolean sustain,float[] out);
    private long handle=0; private final float[] block=new float[24]; private int idx=block.length; private volatile boolean pendingTrig=false; private volatile float accent=.8f; private int lastModel=-1; private volatile boolean pendingPanic=false; private double fallbackPhase=0, fallbackEnv=0;
    public MacroOsc(){ if(NATIVE_AVAILABLE){ try{ handle=nativeCreate(); }catch(Throwable ignored){ handle=0; } } }
    public static String modelName(int m){ m = sanitizeModel(m, isPercModel(m)); return MODEL_NAMES[Math.floorMod(m,MODEL_NAMES.length)]; }
    public static boolean isPercModel(int m){ return Math.floorMod(m,MODEL_COUNT)>=PERC_FIRST; }
    public static boolean isDisabledSynthModel(int m){ int u=Math.floorMod(m,MODEL_COUNT); return u==FM1_MODEL || u==FM2_MODEL || u==FM3_MODEL || u==CHIP_MODEL; }
    public static int firstModel(boolean percussion){ return percussion?PERC_FIRST:SYNTH_FIRST; }
    public static int sanitizeModel(int m, boolean percussion){ int u=Math.floorMod(m,MODEL_COUNT); if(percussion){ if(u<PERC_FIRST || u>=MODEL_COUNT) return PERC_FIRST; return u; } if(u<SYNTH_FIRST || u>=PERC_FIRST || isDisabledSynthModel(u)) return SYNTH_FIRST; return u; }
    public static int cycleModelInBank(int m, boolean percussion){ m=sanitizeModel(m,percussion); if(percussion) return PERC_FIRST+((m-PERC_FIRST+1)%PERC_COUNT); int out=m; do{ out=(out+1)%PERC_FIRST; }while(isDisabledSynthModel(out)); return out; }
    public void trigger(float v){ accent=Math.max(0f,Math.min(1f,v)); pendingTrig=true; fallbackEnv=.9+accent*.1; }
    public float nextSample(int model,float note,float harmonics,float timbre,float morph,float timbreMod,float level,boolean sustain){
        model = sanitizeModel(model, isPercModel(model));
        if(handle==0 && NATIVE_AVAILABLE && !pendingPanic){ try{ handle=nativeCreate(); }catch(Throwable ignored){ handle=0; } if(handle!=0){ lastModel=-1; idx=block.length; } }
        if(pendingPanic){ pendingPanic=false; pendingTrig=false; for(int i=0;i<block.length;i++) block[i]=0f; idx=block.length; fallbackPhase=0; fallbackEnv=0; if(handle!=0){ try{nativeDestroy(handle);}catch(Throwable ignored){} } try{ handle=nativeCreate(); }catch(Throwable ignored){ handle=0; } lastModel=model; }
        if(model!=lastModel){ if(handle!=0){ try{nativeDestroy(handle);}catch(Throwable ignored){} } try{ handle=nativeCreate(); }catch(Throwable ignored){ handle=0; } lastModel=model; idx=block.length; pendingTrig=false; }
        if(idx>=block.length){ boolean t=pendingTrig; pendingTrig=false; if(handle==0){ for(int i=0;i<block.length;i++) block[i]=fallback(note,timbre,morph,timbreMod,sustain);} else { try{ nativeRender(handle,model,note,clamp(harmonics),clamp(timbre),clamp(morph),clamp(timbreMod),t,accent,sustain,block);}catch(Throwable e){ for(int i=0;i<block.length;i++) block[i]=fallback(note,timbre,morph,timbreMod,sustain);} } idx=0; }
        return block[idx++]*clamp(level);
    }
    public void panic(){ pendingTrig=false; pendingPanic=true; }
    public synchronized void close(){ if(handle!=0){ try{nativeDestroy(handle);}catch(Throwable ignored){} handle=0; } }
    private float fallback(float n,float h,float m,float d,boolean s){ double inc=440.0*Math.pow(2.0,(n-69.0)/12.0)/48000.0; fallbackPhase+=inc; fallbackPhase-=Math.floor(fallbackPhase); double sine=Math.sin(2*Math.PI*fallbackPhase); double saw=2*fallbackPhase-1; if(!s) fallbackEnv*=.9994+clamp(d)*.00055; return (float)((sine*(1-clamp(h))+saw*clamp(h))*(.18+.18*clamp(m))*fallbackEnv); }
    private static float clamp(float v){ return Math.max(0,Math.min(1,v)); }
}

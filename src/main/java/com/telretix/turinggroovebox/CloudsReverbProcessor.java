/*
 * GrooveEngine's master reverb as rendered by the Clouds reverb in the native ttg_plaits library,
 * mono in and mono out. Like MacroOsc and ResonatorVoice it loads that library once and creates a
 * native instance; available() tells whether one serves. Where the library is absent (it is not
 * part of this project), available() stays false and GrooveEngine's processReverb uses its
 * DattorroPlate instead. reset() only raises a flag that the next process acts on, so it is safe
 * from the UI thread; the instance is replaced then, so no tail carries over.
 */
package com.telretix.turinggroovebox;

/** Native Clouds reverb for the master bus; GrooveEngine falls back to DattorroPlate without it. */
final class CloudsReverbProcessor {
    private static final boolean NATIVE_AVAILABLE;
    static { boolean loaded = false; try { System.loadLibrary("ttg_plaits"); loaded = true; } catch (Throwable ignored) {} NATIVE_AVAILABLE = loaded; }
    private static native long nativeCreateReverb();
    private static native void nativeDestroyReverb(long p);
    private static native float nativeProcessReverb(long p, float in, float decay, boolean freeze);

    private long handle;
    private volatile boolean pendingReset;

    CloudsReverbProcessor() { handle = create(); }

    private static long create() {
        if (!NATIVE_AVAILABLE) return 0L;
        try { return nativeCreateReverb(); } catch (Throwable ignored) { return 0L; }
    }

    boolean available() { return handle != 0L; }

    void reset() { pendingReset = true; }

    float process(float in, float decay, boolean freeze) {
        if (pendingReset) {
            pendingReset = false;
            if (handle != 0L) { try { nativeDestroyReverb(handle); } catch (Throwable ignored) {} }
            handle = create();
        }
        if (handle == 0L) return Float.NaN;
        try { return nativeProcessReverb(handle, in, Math.max(0f, Math.min(1f, decay)), freeze); }
        catch (Throwable e) { handle = 0L; return Float.NaN; }
    }
}

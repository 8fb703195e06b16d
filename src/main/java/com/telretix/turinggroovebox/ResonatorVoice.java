/*
 * Produces one audio sample per call from a voice with six models, which a native engine renders
 * in blocks of 24 samples. A decaying sine stands in when the library or an instance is
 * unavailable. trigger and panic only set volatile flags, and nextSample on the audio thread acts
 * on them: panic and model changes at once, triggers at the next block boundary. A model change or
 * a panic destroys the native instance and creates a new one, so its state does not carry over.
 */
package com.telretix.turinggroovebox;

/** Resonator voice rendered by the native ttg_plaits library, with a sine fallback. */
public final class ResonatorVoice {
    public static final int MODEL_COUNT = 6;
    private static final String[] MODEL_NAMES = {"MODAL", "SYMP STR", "STRING",
            "FM VOICE", "QUANT STR", "STR + RVB"};
    private static final boolean NATIVE_AVAILABLE;
    static { boolean loaded = false; try { System.loadLibrary("ttg_plaits"); loaded = true; } catch (Throwable ignored) {} NATIVE_AVAILABLE = loaded; }

    private long handle;
    /**
     * blockIndex starts at the block length so the first nextSample renders a fresh block.
     */
    private final float[] block = new float[24]; private int blockIndex = block.length;
    private volatile boolean pendingTrigger = false;
    private volatile float pendingAccent = 0.8f;
    private int lastModel = -1;
    private volatile boolean pendingPanic = false;
    private double fallbackPhase, fallbackEnv;

    public ResonatorVoice() {
        handle = NATIVE_AVAILABLE ? safeNativeCreate() : 0L;
    }

    /**
     * floorMod keeps negative numbers in range: model -1 maps to "STR + RVB".
     */
    public static String modelName(int model) { return MODEL_NAMES[Math.floorMod(model, MODEL_NAMES.length)]; }

    public void trigger(float accent) {
        pendingAccent = clamp(accent); pendingTrigger = true;
        // The fallback envelope is set at once: accent 0.8 gives 0.98 and accent 1 gives 1.0.
        fallbackEnv = 0.9 + pendingAccent * 0.10;
    }

    public float nextSample(int requestedModel, int requestedVoices, float pitch, float x, float y,
                            float z, float width, float gain) {
        int model = Math.floorMod(requestedModel, MODEL_COUNT);
        // Creation is retried when the constructor got no instance, but not while a panic is
        // pending, because the panic step recreates the instance itself.
        if (handle == 0L && NATIVE_AVAILABLE && !pendingPanic) { try { handle = nativeCreate(); } catch (Throwable ignored) { handle = 0L; } if (handle != 0L) { lastModel = -1; blockIndex = block.length; } }
        // Panic clears the block and the fallback state and replaces the native instance; setting
        // lastModel keeps the next step from recreating it a second time.
        if (pendingPanic) { pendingPanic = false; pendingTrigger = false; for (int i = 0; i < block.length; i++) block[i] = 0f; blockIndex = block.length; fallbackPhase = 0.0; fallbackEnv = 0.0; if (handle != 0L) { try { nativeDestroy(handle); } catch (Throwable ignored) {} } try { handle = nativeCreate(); } catch (Throwable ignored) { handle = 0L; } lastModel = model; }
        // A fresh instance (lastModel -1) has no old model to drop, so it is kept along with a
        // trigger that came before the first sample.
        if (model != lastModel) { if (lastModel >= 0) { if (handle != 0L) { try { nativeDestroy(handle); } catch (Throwable ignored) {} } try { handle = nativeCreate(); } catch (Throwable ignored) { handle = 0L; } pendingTrigger = false; } lastModel = model; blockIndex = block.length; }
        if (blockIndex >= block.length) {
            // A trigger is consumed only at a block boundary, so it reaches the native engine at
            // the start of the next 24-sample block.
            boolean gate = pendingTrigger; pendingTrigger = false;
            if (handle == 0L) {
                for (int i = 0; i < block.length; i++) block[i] = fallback(pitch, y, z);
            } else try {
                // Controls are clamped to 0..1 and the voice count is snapped to 1, 2 or 4, so 3
                // voices render as 2 and 7 render as 4.
                nativeRender(handle, model, normalizeVoices(requestedVoices), pitch, clamp(x), clamp(y), clamp(z), clamp(width), gate, pendingAccent, block);
            } catch (Throwable ignored) {
                for (int i = 0; i < block.length; i++) block[i] = fallback(pitch, y, z);
            }
            blockIndex = 0;
        }
        // Gain is applied to each sample, so level changes take effect inside a block.
        return block[blockIndex++] * clamp(gain);
    }

    public void panic() { pendingTrigger = false; pendingPanic = true; }
    public synchronized void close() { if (handle != 0L) { try { nativeDestroy(handle); } catch (Throwable ignored) {} handle = 0L; } }

    /**
     * Pitch 69 gives 440 Hz and 81 gives 880 Hz; phase steps assume 48 kHz. The per-sample
     * envelope factor runs from 0.9994 at decay 0 to 0.99995 at decay 1.
     */
    private float fallback(float pitch, float level, float decay) { double freq = 440.0 * Math.pow(2.0, (pitch - 69.0) / 12.0); fallbackPhase += freq / 48_000.0; fallbackPhase -= Math.floor(fallbackPhase); fallbackEnv *= 0.9994 + clamp(decay) * 0.00055; return (float) (Math.sin(Math.PI * 2.0 * fallbackPhase) * fallbackEnv * (0.10 + clamp(level) * 0.15)); }
    private long safeNativeCreate(){ try { return nativeCreate(); } catch(Throwable ignored){ return 0L; } }
    private static float clamp(float v){return Math.max(0f,Math.min(1f,v));} private static int normalizeVoices(int v){return v>=4?4:(v>=2?2:1);}

    private static native long nativeCreate();
    private static native void nativeDestroy(long ptr);
    private static native void nativeRender(long ptr, int model, int voices, float pitch, float x, float y,
                                            float z, float width, boolean trigger, float accent, float[] out);
}

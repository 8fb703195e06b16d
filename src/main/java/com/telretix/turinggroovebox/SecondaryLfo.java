/*
 * Runs a background loop that, while on, modulates one engine level with a tempo-synced wave and
 * writes the result straight into the engine's fields. For each field it keeps a base value and
 * the last value it wrote. A field that has moved more than 0.03 from the last write counts as a
 * user edit and becomes the new base. While off, and when the target changes, each level that
 * still holds the loop's last write gets its base back; while off, the bases are then recaptured.
 * Targets outside 0..3 modulate delay and reverb wet together.
 */
package com.telretix.turinggroovebox;

/**
 * Low-frequency oscillator on its own thread. It modulates one module level
 * (or Delay/Reverb) by multiplying around a base value that follows manual edits.
 */
final class SecondaryLfo implements Runnable {
    final GrooveEngine engine;
    private final Thread thread;
    volatile boolean on = false;
    volatile int wave = 0;     // 0 sine, 1 triangle, 2 saw, 3 square, 4 random
    volatile int rate = 2;     // 0 = 1/4 beat ... 5 = 8 beats per cycle
    volatile int target = 1;   // 0 hat,1 bass,2 synth,3 chord,4 delay/reverb
    volatile float amount = 0.25f;
    private volatile boolean alive = true;
    private double phase = 0;
    private float randomFrom = 0f, randomTo = 0f;
    private int lastCycle = -1;
    private int lastTarget = target;
    private float baseHat, baseBass, baseSynth, baseChord, baseDelay, baseReverb;
    private float lastHat, lastBass, lastSynth, lastChord, lastDelay, lastReverb;
    private boolean initialized = false;

    SecondaryLfo(GrooveEngine engine) {
        this.engine = engine; captureBase();
        thread = new Thread(this, "TTG-LFO2");
        thread.setPriority(Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 1));
        thread.start();
    }

    /**
     * Waits at most 250 ms for the loop to stop, then writes back the base of each level that still
     * holds the loop's last write.
     */
    void shutdown() { alive = false; try { thread.join(250);} catch (Throwable ignored) {} restoreBase(); }

    private void captureBase() {
        baseHat = engine.hatLevel; baseBass = engine.bassLevel;
        baseSynth = engine.synthLevel; baseChord = engine.chordLevel;
        baseDelay = engine.delayWet; baseReverb = engine.reverbWet;
        lastHat = baseHat; lastBass = baseBass; lastSynth = baseSynth;
        lastChord = baseChord; lastDelay = baseDelay; lastReverb = baseReverb;
        initialized = true;
    }

    private void trackManualEdits() {
        if (!initialized) captureBase();
        float eps = 0.03f;
        // The 0.03 margin tells a user edit apart from this loop's own writes: if the last write
        // was 0.50 and the field now reads 0.60, then 0.60 becomes the base.
        if (Math.abs(engine.hatLevel - lastHat) > eps) baseHat = engine.hatLevel;
        if (Math.abs(engine.bassLevel - lastBass) > eps) baseBass = engine.bassLevel;
        if (Math.abs(engine.synthLevel - lastSynth) > eps) baseSynth = engine.synthLevel;
        if (Math.abs(engine.chordLevel - lastChord) > eps) baseChord = engine.chordLevel;
        if (Math.abs(engine.delayWet - lastDelay) > eps) baseDelay = engine.delayWet;
        if (Math.abs(engine.reverbWet - lastReverb) > eps) baseReverb = engine.reverbWet;
    }

    private void restoreBase() {
        // A level that no longer holds this loop's last write was set by the user since, and
        // stays as the user left it.
        if (!initialized) return;
        if (engine.hatLevel == lastHat) engine.hatLevel = baseHat;
        if (engine.bassLevel == lastBass) engine.bassLevel = baseBass;
        if (engine.synthLevel == lastSynth) engine.synthLevel = baseSynth;
        if (engine.chordLevel == lastChord) engine.chordLevel = baseChord;
        if (engine.delayWet == lastDelay) engine.delayWet = baseDelay;
        if (engine.reverbWet == lastReverb) engine.reverbWet = baseReverb;
    }

    @Override public void run() {
        long lastNs = System.nanoTime();
        while (alive) {
            long now = System.nanoTime();
            // The step is capped at 50 ms so a long stall cannot jump the phase, and a clock that
            // goes backwards gives 0.
            double dt = Math.max(0.0, Math.min(0.050, (now - lastNs) / 1_000_000_000.0));
            lastNs = now;
            // While off, the bases are written back and recaptured, so switching on starts from
            // the current engine values.
            if (!on) { restoreBase(); captureBase(); sleep(12); continue; }
            trackManualEdits();
            // The target left behind goes back to its base before the new one is modulated.
            if (target != lastTarget) { restoreBase(); lastTarget = target; }
            double div = switch (rate) {
                case 0 -> 0.25; case 1 -> 0.5; case 2 -> 1.0; case 3 -> 2.0; case 4 -> 4.0; case 5 -> 8.0; default -> 16.0;
            };
            // Cycle length in seconds: at 120 bpm a beat lasts 0.5 s, so rate 2 gives 0.5 s and
            // rate 5 gives 4 s. A tempo below 40 counts as 40, and a period is never shorter than
            // 30 ms.
            double period = Math.max(0.03, (60.0 / Math.max(40.0, engine.bpm) * div));
            phase += dt / period;
            // The wrap keeps phase in 0..1.
            if (phase >= 1.0) phase -= Math.floor(phase);
            float v = waveValue(phase) * Math.max(0f, Math.min(1f, amount));
            apply(v);
            sleep(5);
        }
    }

    private float waveValue(double p) {
        switch (wave) {
            // Triangle gives -1 at phase 0, 1 at 0.5 and -1 again at 1.
            case 1: return (float)(1.0 - Math.abs(p - 0.5) * 4.0);
            case 2: return (float)(p * 2.0 - 1.0);
            case 3: return p < 0.5 ? 1f : -1f;
            case 4: {
                // Picks a new random value once per beat, counted from System.nanoTime and
                // independent of the phase, then ramps from the previous value using the phase.
                int c = (int)Math.floor(System.nanoTime() / 1_000_000L / Math.max(1, (long)(60000.0 / Math.max(40.0, engine.bpm))));
                if (c != lastCycle) { lastCycle = c; randomFrom = randomTo; randomTo = (float)(Math.random()*2.0 - 1.0); }
                return randomFrom + (randomTo - randomFrom) * (float)p;
            }
            default: return (float)Math.sin(p * 2.0 * Math.PI);
        }
    }

    private void apply(float v) {
        // Multiplier around the base: base 0.5 with v 0.4 gives m 1.3 and a level of 0.65, while v
        // 1 gives 1.75, clamped to 1.6.
        float m = clamp(1f + v * 0.75f, 0.05f, 1.60f);
        if (target == 0) { engine.hatLevel = clamp(baseHat * m, 0f, 1f); lastHat = engine.hatLevel; }
        else if (target == 1) { engine.bassLevel = clamp(baseBass * m, 0f, 1f); lastBass = engine.bassLevel; }
        else if (target == 2) { engine.synthLevel = clamp(baseSynth * m, 0f, 1f); lastSynth = engine.synthLevel; }
        else if (target == 3) { engine.chordLevel = clamp(baseChord * m, 0f, 1f); lastChord = engine.chordLevel; }
        else { engine.delayWet = clamp(baseDelay * (1f+v*0.8f), 0f, 1f); lastDelay = engine.delayWet;
            engine.reverbWet = clamp(baseReverb * (1f+v*0.6f), 0f, 1f); lastReverb = engine.reverbWet; }
    }

    private static float clamp(float v, float a, float b){ return Math.max(a, Math.min(b, v)); }
    /**
     * An interrupt is swallowed, so the loop ends only when alive is cleared.
     */
    private static void sleep(long ms){ try { Thread.sleep(ms); } catch (Throwable ignored) {} }
}

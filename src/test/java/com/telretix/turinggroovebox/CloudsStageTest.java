/*
 * Checks two reverb paths. First, BreakEngine's Clouds grain stage leaves a tail after a tone only
 * when wet is above zero. Second, GrooveEngine's private processReverb, reached by reflection,
 * rings after an impulse, dies away over about 5 s of silence, and with reverbFreeze set keeps its
 * level instead.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudsStageTest {
    /** Feeds a 0.25 s tone into the break's Clouds send, then silence; returns the peak of the second after it (past 50 ms). */
    private static float tailAfterTone(float wet) {
        BreakEngine be = new BreakEngine(RuntimeEnvironment.getApplication());
        be.cloudsWet = wet; be.cloudsPosition = 0.1f;
        float[] out = new float[2];
        // Runs 12000 samples of a 0.05 rad/sample sine at amplitude 0.5, which is about 382 Hz at
        // 48 kHz.
        for (int i = 0; i < 12000; i++) { be.cloudExternalInput = 0.5f * (float) Math.sin(i * 0.05); be.process(out); }
        be.cloudExternalInput = 0f;
        float peak = 0f;
        // Skips the first 2400 samples of the silent second and sums the absolute values of both
        // channels.
        for (int i = 0; i < 48000; i++) { be.process(out); if (i > 2400) peak = Math.max(peak, Math.abs(out[0]) + Math.abs(out[1])); }
        return peak;
    }

    @Test public void breakCloudsStageReplaysGrainsWhenWet() {
        // With the stage fully dry, the tail must be zero to within 1e-6.
        assertEquals(0f, tailAfterTone(0f), 1e-6f);
        assertTrue(tailAfterTone(1f) > 0.02f);
    }

    private static float reverbPeak(GrooveEngine engine, Method processReverb, float impulse, int from, int to) throws Exception {
        float peak = 0f;
        for (int i = 0; i < to; i++) {
            // The impulse goes in only on the first sample of each call, because i restarts at 0.
            float y = (float) processReverb.invoke(engine, i == 0 ? impulse : 0f);
            if (i >= from) peak = Math.max(peak, Math.abs(y));
        }
        return peak;
    }

    @Test public void masterReverbTailsOnAndFreezeHoldsIt() throws Exception {
        Method processReverb = GrooveEngine.class.getDeclaredMethod("processReverb", float.class);
        processReverb.setAccessible(true);
        GrooveEngine engine = new GrooveEngine();
        // Peak between 4800 and 9600 samples after a unit impulse.
        float early = reverbPeak(engine, processReverb, 1f, 4800, 9600);
        assertTrue(early > 1e-3f);
        // 240000 silent samples let the tail decay before it is measured again.
        reverbPeak(engine, processReverb, 0f, 0, 240000);
        assertTrue(reverbPeak(engine, processReverb, 0f, 0, 4800) < early * 0.1f);

        GrooveEngine frozen = new GrooveEngine();
        // The impulse rings for 4800 samples before freeze is set.
        reverbPeak(frozen, processReverb, 1f, 0, 4800);
        frozen.reverbFreeze = true;
        float held = reverbPeak(frozen, processReverb, 0f, 240000, 288000);
        assertTrue(held > early * 0.3f);
    }
}

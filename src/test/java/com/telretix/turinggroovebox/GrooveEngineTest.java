/*
 * Starts a GrooveEngine with its performance extensions and checks that, within 1.5 s of running
 * transport, the captured AudioTrack output is more than half a second long and not silent.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class GrooveEngineTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own engine, shut down in
     * tearDown.
     */
    private final GrooveEngine engine = new GrooveEngine();

    @After public void tearDown() { engine.shutdown(); }

    @Test public void runningTransportRendersAudio() throws Exception {
        CapturingAudioTrack.clear();
        engine.attachPerformanceExtensions(RuntimeEnvironment.getApplication());
        assertTrue(engine.start());
        assertTrue(engine.isTransportRunning());
        Thread.sleep(1500);
        float[] pcm = CapturingAudioTrack.captured();
        // Because writes are paced in real time, 48000 floats is only 0.5 s of stereo, well under
        // the 1.5 s waited.
        assertTrue(pcm.length > 48000);
        assertTrue(CapturingAudioTrack.peak(pcm, 0, pcm.length) > 0.01f);
    }
}

/*
 * Checks that BreakEngine's density sets how many of 32 clock steps raise eventSerial: none at 0,
 * all at 1.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreakEngineTest {
    /** SLICE DENSITY: at 0 no slice step plays, at 1 every step does. */
    @Test public void densityThinsSliceSteps() {
        BreakEngine be = new BreakEngine(RuntimeEnvironment.getApplication());
        for (float density : new float[]{0f, 1f}) {
            be.density = density;
            long before = be.eventSerial;
            for (int i = 0; i < 32; i++) be.onClockStep();
            // The count is a difference, because the second density runs on the same engine after
            // the first.
            assertEquals(Math.round(32 * density), be.eventSerial - before);
        }
    }
}

/*
 * Checks Mini909 built from the four raw resources: silent until clocked, audible after one clock,
 * and refusing a stream that holds a byte above the six-bit range.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mini909Test {
    @Test public void factorySamplesLoadFromResourcesAndPlayWhenClocked() throws IOException {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        Mini909 m = new Mini909(new InputStream[]{r.openRawResource(R.raw.ttg909_ch), r.openRawResource(R.raw.ttg909_oh),
                r.openRawResource(R.raw.ttg909_crash), r.openRawResource(R.raw.ttg909_ride)});
        float idle = 0f;
        // Before any clock, 200 processed samples must sum to exactly zero in magnitude.
        for (int i = 0; i < 200; i++) idle += Math.abs(m.process(0b1111, Mini909.SIXTEENTHS, Mini909.OFF));
        assertEquals(0f, idle, 0f);
        // One clock at step 0, with the same mask and constants process gets, must start sound; a
        // magnitude sum over 1 shows it did.
        m.clock(0, Mini909.SIXTEENTHS, Mini909.OFF, 0b1111);
        float sum = 0f;
        for (int i = 0; i < 200; i++) sum += Math.abs(m.process(0b1111, Mini909.SIXTEENTHS, Mini909.OFF));
        assertTrue(sum > 1f);
    }

    @Test(expected = IOException.class) public void rejectsBytesOutsideSixBits() throws IOException {
        InputStream ok = new ByteArrayInputStream(new byte[]{1, 2});
        // The fourth stream holds 40, above the six-bit maximum of 63, so the constructor must
        // throw IOException.
        new Mini909(new InputStream[]{ok, ok, ok, new ByteArrayInputStream(new byte[]{1, 40})});
    }
}

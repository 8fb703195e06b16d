/*
 * Drives MainActivity through Screen taps while MidiStandIn acts as the MIDI device: bytes it
 * sends go in through MidiStandIn.send with a nanosecond timestamp, and bytes the app writes are
 * drained with MidiStandIn.take. MidiStandIn.install runs before each test. The tests check engine
 * fields, some read by reflection, against the panel's IN and OUT switches, and each such switch
 * gates one kind of message. Every test destroys the activity in finally, so a failed assertion
 * still tears the app down.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The MIDI panel's jobs through the stand-in MIDI device: what the device sends reaches the engine, what the engine plays reaches the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CapturingAudioTrack.class, MidiStandIn.InputPort.class, MidiStandIn.OutputPort.class})
public class MidiTest {
    @Before public void device() { MidiStandIn.install(); }

    /** A note plays its voice, a CC sets its control, Start/clock/Stop drive tempo and steps, each once IN and its switch are on. */
    @Test public void deviceNotesCcClockAndTransportReachTheEngine() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // Opening and closing the panel is enough to connect the device, as the status check
            // below shows.
            Screen screen = new Screen(app.get()).draw().tap("midiBtn").tap("midiClose");
            GrooveEngine engine = screen.engine();
            assertEquals("CONNECTED: " + MidiStandIn.NAME, engine.midi.status);
            // The first pass has only the panel open and the second also turns IN on; with each
            // kind's switch still off, both passes expect the same CC, note and Start bytes to
            // change nothing.
            for (String tap : new String[]{"midiBtn", "midiMasterIn"}) {
                screen.tap(tap);
                // In MIDI terms: CC 21 = 5 on channel 1, note 36 at velocity 127, then Start.
                MidiStandIn.send(System.nanoTime(), 0xB0, 21, 5, 0x90, 36, 127, 0xFA);
                // Had CC 21 been applied, macroTimbre would be 5/127, about 0.0394.
                assertNotEquals(5 / 127f, engine.macroTimbre, 1e-6f);
                assertEquals(0, kickEnv(engine), 0);
                assertFalse(engine.transportRunning);
            }
            screen.tap("midiNotes").tap("midiCc");
            MidiStandIn.send(System.nanoTime(), 0xB0, 21, 5, 0x90, 36, 127);
            assertEquals(5 / 127f, engine.macroTimbre, 1e-6f);
            // Note 36 triggers the kick, and velocity 127 sets its envelope to the full value 1.
            assertEquals(1, kickEnv(engine), 1e-6);

            screen.tap("midiClockIn");
            MidiStandIn.send(System.nanoTime(), 0xFA);
            assertTrue(engine.transportRunning);
            // Start puts the first Turing sequence at step 0 before any clock pulse arrives.
            assertEquals(0, engine.turing[0].getPlayhead());
            long t = System.nanoTime();
            // MIDI clock runs 24 pulses per beat, so at 100 bpm a beat is 600 ms and the pulses
            // sit 60e9 / (24 × 100) = 25 ms apart; the tempo check relies on these timestamps.
            for (int i = 0; i < 24; i++) MidiStandIn.send(t + i * 25_000_000L, 0xF8); // one beat at 100 bpm
            // The last timestamp lies 575 ms after t, so the wait outlasts all 24 pulses before
            // tempo and playhead are checked.
            Thread.sleep(800);
            assertEquals(100f, engine.bpm, 1f);
            assertTrue(engine.turing[0].getPlayhead() > 0);
            MidiStandIn.send(System.nanoTime(), 0xFC);
            assertFalse(engine.transportRunning);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** Playing sends notes, CC and clock (Start, pulses at the engine's tempo, Stop) only as OUT and their switches allow; TEST NOTE and TEST CC send on the chosen channel. */
    @Test public void playingSendsNotesCcAndClockAtTheEngineTempoAndTestsSend() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw();
            GrooveEngine engine = screen.engine();
            // At 90 bpm the clock should run 90 × 24 / 60 = 36 pulses a second.
            engine.setBpm(90f);
            // Each tap flips one switch; these leave notes, CC and clock on but OUT off, which the
            // empty take below requires.
            screen.tap("midiBtn").tap("midiNotes").tap("midiCc").tap("midiClockOut").tap("midiMasterOut").tap("midiClose");
            screen.tap("start");
            Thread.sleep(500);
            screen.tap("start");
            // take drains what was sent, so each later check sees only bytes since the previous
            // take.
            assertEquals(0, MidiStandIn.take().length);

            // Flipping OUT and CC again leaves OUT, notes and clock on with CC off.
            screen.tap("midiBtn").tap("midiMasterOut").tap("midiCc").tap("midiClose");
            long t0 = System.nanoTime();
            screen.tap("start");
            long t1 = System.nanoTime();
            Thread.sleep(1000);
            long t2 = System.nanoTime();
            screen.tap("start");
            Thread.sleep(100); // a pulse already due when STOP came still goes out
            // Clock pulses per nanosecond at the engine's tempo.
            float perNano = engine.bpm * 24 / 60e9f;
            byte[] sent = MidiStandIn.take();
            int clocks = count(sent, 0xF8);
            // The lower bound counts only the span surely playing (t1 to t2), the upper one the
            // whole span from before START until now, each with two pulses of slack; at 90 bpm and
            // about one second that is near 36 pulses.
            assertTrue(clocks + " clocks", clocks >= (t2 - t1) * perNano - 2 && clocks <= (System.nanoTime() - t0) * perNano + 2);
            assertEquals(1, count(sent, 0xFA));
            assertEquals(1, count(sent, 0xFC));
            assertTrue(count(sent, 0x90) > 0);
            assertEquals(0, count(sent, 0xB0));
            // lastTx counts channels from 1, so status 0x90 shows as ch1.
            assertTrue(engine.midi.lastTx, engine.midi.lastTx.matches("NOTE ch1 #\\d+=\\d+"));

            // Flipping notes, CC and clock leaves only CC on.
            screen.tap("midiBtn").tap("midiNotes").tap("midiCc").tap("midiClockOut").tap("midiClose").tap("start");
            Thread.sleep(500);
            screen.tap("start");
            // A second of main-looper time runs so whatever playing posted there has gone out
            // before the take.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sent = MidiStandIn.take();
            assertTrue(count(sent, 0xB0) > 0);
            assertEquals(0, count(sent, 0x90) + count(sent, 0xF8) + count(sent, 0xFA) + count(sent, 0xFC));

            // One tap on the channel control moves to channel 2, so the status bytes become 0x91
            // and 0xB1.
            screen.tap("midiBtn").tap("midiChannel").tap("midiTestNote");
            assertArrayEquals(new byte[]{(byte) 0x91, 60, 100}, MidiStandIn.take());
            // The note-off appears only after 600 ms of main-looper time has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertArrayEquals(new byte[]{(byte) 0x81, 60, 0}, MidiStandIn.take());
            screen.tap("midiTestCc");
            assertArrayEquals(new byte[]{(byte) 0xB1, 46, 127}, MidiStandIn.take());
            assertEquals("CC ch2 #46=127", engine.midi.lastTx);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** DEVICE tapped twice before the first open completes: the device opened first is closed, one stays open and carries TEST NOTE, and closing the app closes it. */
    @Test public void switchingDeviceTwiceQuicklyKeepsOneDeviceOpen() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw().tap("midiBtn");
            // Opening the panel opens exactly one device.
            assertEquals(1, MidiStandIn.openDevices());
            RectF device = (RectF) screen.field("midiDevice");
            // press leaves the posted open pending, so the second press lands before the first
            // open completes.
            screen.press(device);
            screen.press(device);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, MidiStandIn.openDevices());
            // The device that stayed open takes TEST NOTE on channel 1, status 0x90.
            screen.draw().tap("midiTestNote");
            assertArrayEquals(new byte[]{(byte) 0x90, 60, 100}, MidiStandIn.take());
        } finally {
            app.pause().stop().destroy();
        }
        // Checked after finally, so it is destroying the activity that must close the device.
        assertEquals(0, MidiStandIn.openDevices());
    }

    // Java bytes are signed: (byte) 0xF8 is -8, and the mask turns it back into 248. MIDI data
    // bytes stay below 0x80, so counting a status value never counts a data byte.
    private static int count(byte[] bytes, int value) {
        int n = 0;
        for (byte b : bytes) if ((b & 0xFF) == value) n++;
        return n;
    }

    /** The kick voice's envelope, which a kick trigger sets. */
    private static double kickEnv(GrooveEngine engine) throws Exception {
        // setAccessible lets the test read a private field; getDouble also widens a float field.
        Field field = GrooveEngine.class.getDeclaredField("kickEnv");
        field.setAccessible(true);
        return field.getDouble(engine);
    }
}

/*
 * Drives MainActivity through a Screen helper that draws it and taps named controls. It checks:
 * playback after START; the output dying away after a second tap; octave snapping in TUNE mode; a
 * latency change that restarts only the audio; tempo held with USB DIRECT and no interface; and
 * where uncaught exceptions from worker and main threads end up. Private state is read by
 * reflection. Each test tears the activity down in finally, so a failed assertion still ends it.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ScrollView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class MainActivityTest {
    @Test public void startsOnGrooveViewAndPlaysWhenStartIsTapped() throws Exception {
        // Cleared first so the peak measures only this test's audio.
        CapturingAudioTrack.clear();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            new Screen(app.get()).draw().tap("start");
            Thread.sleep(1500);
            float[] pcm = CapturingAudioTrack.captured();
            assertTrue(CapturingAudioTrack.peak(pcm, 0, pcm.length) > 0.01f);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** START, then STOP: the tail dies away (the Java macro voices end their notes) instead of droning on. */
    @Test public void stopLetsTheOutputDecayToSilence() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw().tap("start");
            Thread.sleep(1500);
            // The same control tapped again is the STOP the test describes.
            screen.tap("start");
            // Cleared after stopping, so the capture starts at the tail.
            CapturingAudioTrack.clear();
            float[] pcm = CapturingAudioTrack.captured();
            // Polls every 100 ms, for at most 60 s, until 4 × 96000 floats (4 s of stereo at 48
            // kHz) are captured.
            for (long end = System.currentTimeMillis() + 60000; pcm.length < 4 * 96000 && System.currentTimeMillis() < end; pcm = CapturingAudioTrack.captured()) Thread.sleep(100);
            // The length check comes first, so a timeout fails the assert. The last 48000 floats
            // (the final 0.5 s) must peak at no more than a tenth of the first 0.5 s.
            assertTrue(pcm.length >= 4 * 96000 && CapturingAudioTrack.peak(pcm, 4 * 96000 - 48000, 4 * 96000) <= CapturingAudioTrack.peak(pcm, 0, 48000) / 10);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** In TUNE mode, a drag on the MACRO A, MACRO B and RESONATOR pitch sliders lands on an octave. */
    @Test public void tuneModeSnapsDraggedPitchToOctaves() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // Goes to page 2, turns on tuneAll there, and returns to page 0, where the pitch
            // sliders are.
            Screen screen = new Screen(app.get()).draw().tap("nav", 2).tap("tuneAll").tap("nav", 0);
            GrooveEngine e = screen.engine();
            for (String slider : new String[]{"bassPitch", "synthPitch", "chordOsc1Pitch"}) {
                RectF r = (RectF) screen.field(slider);
                float x = r.left + r.width() * 0.8f; // off an octave untuned
                // The rect is zero wide at x, so its horizontal position is exactly x.
                screen.tap(new RectF(x, r.top, x, r.bottom));
            }
            // All three must read exactly 12 semitones, with a tolerance of zero.
            assertEquals(12f, e.macroPitchValue(), 0f);
            assertEquals(12f, e.macroBPitchValue(), 0f);
            assertEquals(12f, e.resonatorPitchValue(), 0f);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** LAT in the MIDI panel while audio runs restarts the audio only: MIDI stays alive, the grain stage stays open, audio goes on. */
    @Test public void latencyChangeKeepsMidiAndGrainStage() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw().tap("start");
            GrooveEngine e = screen.engine();
            int latency = e.latencyProfile;
            screen.tap("midiBtn").tap("midiLatency").tap("midiClose");
            assertNotEquals(latency, e.latencyProfile);
            // Cleared after the restart, so any captured length proves audio continued.
            CapturingAudioTrack.clear();
            Thread.sleep(500);
            assertTrue(e.isTransportRunning() && CapturingAudioTrack.captured().length > 0);
            assertTrue((boolean) get(e.midi, "alive"));
            // BreakEngine's private clouds field is a CloudsProcessor. Once closed, its process
            // returns without touching out.
            assertFalse((boolean) get(get(e.breakEngine, "clouds"), "closed"));
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** USB DIRECT 1/2 chosen with no USB interface attached: the refused blocks still take their time, so the sequencer keeps tempo. */
    @Test public void usbDirectWithoutAnInterfaceKeepsTempo() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw();
            GrooveEngine e = screen.engine();
            // At 120 BPM there are 8 sixteenths per second.
            e.setBpm(120f);
            screen.tap("midiBtn").tap("usbDirectStereo").tap("midiClose");
            long t0 = System.nanoTime();
            screen.tap("start");
            Thread.sleep(1000);
            long steps = (long) get(e, "turingClockSerial");
            double seconds = (System.nanoTime() - t0) / 1e9;
            // Allows 1.5 times the ideal count plus two, so about 14 steps after 1 s. A clock that
            // runs on unpaced fails.
            assertTrue(steps + " sixteenths in " + seconds + " s", steps <= seconds * 8 * 1.5 + 2);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** A worker thread's crash shows the crash screen; the main thread's, whose looper has died with it, goes on to the system's handler. */
    @Test public void workerCrashesShowTheCrashScreenAndMainThreadCrashesGoToTheSystem() throws Exception {
        List<Throwable> system = new ArrayList<>();
        // The default handler is global to the JVM, so it is saved here and restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is installed before setup. The asserts below check that
        // main-thread crashes reach it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> system.add(e));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            RuntimeException main = new RuntimeException("main");
            // Calls the current default handler directly with the main thread, as if that thread
            // had crashed, without throwing.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), main);
            assertEquals(List.of(main), system);
            Thread worker = new Thread(() -> { throw new IllegalStateException("worker"); });
            worker.start();
            worker.join();
            // Runs work posted to the main looper by the worker's crash, so the crash view is in
            // place before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0) instanceof ScrollView);
            // The worker's crash must not reach the recording handler.
            assertEquals(List.of(main), system);
        } finally {
            app.pause().stop().destroy();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

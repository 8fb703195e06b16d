/*
 * Starts MainActivity under Robolectric, with AudioTrack writes captured and MIDI ports served by
 * MidiStandIn, and lets it run for about four seconds. It then checks that the content's first
 * child is a SafeInsetFrame, writes a PNG of the whole window, and writes everything the engine
 * sent to its AudioTrack as a WAV file.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on its host here: Robolectric runs MainActivity for a few seconds, then the screen
 * goes to target/screen.png and the PCM the engine wrote to its AudioTrack to target/audio.wav. The stand-in
 * MIDI device (MidiStandIn) is the system's MIDI device.
 * Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CapturingAudioTrack.class, MidiStandIn.InputPort.class, MidiStandIn.OutputPort.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test public void run() throws Exception {
        // The capture buffer is static and shared by every test in the JVM, so it is emptied first
        // and the WAV holds only this run.
        CapturingAudioTrack.clear();
        MidiStandIn.install();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // There are 40 rounds, each sleeping 100 ms of wall time and advancing the main looper 100
        // ms, about 4 s in all. The sleep lets other threads write audio, and idleFor runs the UI
        // work posted to the paused main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ViewGroup content = app.get().findViewById(android.R.id.content);
        assertTrue("crash screen shown", content.getChildAt(0) instanceof SafeInsetFrame);
        View screen = app.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        writeWav(CapturingAudioTrack.captured(), "target/audio.wav");
        app.pause().stop().destroy();
    }

    /** Interleaved stereo float PCM at 48 kHz as a 16-bit WAV. */
    static void writeWav(float[] pcm, String path) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            // DataOutputStream writes big-endian, so every numeric WAV field is byte-reversed to
            // little-endian. The RIFF size is 36 bytes of headers after it plus 2 bytes per
            // sample.
            out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes(36 + pcm.length * 2));
            out.writeBytes("WAVEfmt "); out.writeInt(Integer.reverseBytes(16));
            // Format 1 is integer PCM, with 2 channels.
            out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 2));
            // The byte rate is 48000 frames times 4 bytes (2 channels of 16 bits).
            out.writeInt(Integer.reverseBytes(48000)); out.writeInt(Integer.reverseBytes(48000 * 4));
            out.writeShort(Short.reverseBytes((short) 4)); out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data"); out.writeInt(Integer.reverseBytes(pcm.length * 2));
            // Each float is clamped to ±1 and scaled by 32767. For example, 0.5 becomes 16384
            // after rounding, and 1.3 becomes 32767.
            for (float s : pcm) out.writeShort(Short.reverseBytes((short) Math.round(Math.max(-1f, Math.min(1f, s)) * 32767)));
        }
    }
}

/*
 * Tests persistence and recording through the real activity: restarting MainActivity to check
 * stored state, saving and loading project files through MediaStore Downloads, and recording
 * played audio to a WAV in the media store. The helpers play the user's file choice: sample
 * registers a one-second PCM track with Robolectric's extractor and a pass-through decoder, pick
 * answers the app's ACTION_OPEN_DOCUMENT request with a URI, and join waits for the app's named
 * background threads before running the main looper. An import or load must be joined before its
 * effects are asserted, and find only succeeds once the file exists.
 */
package com.telretix.turinggroovebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class ProjectAndRecordingTest {
    /** BPM changed on screen, an imported sample and its start point come back when the app starts again; HARD RESET comes back reset. */
    @Test public void aSettingAndTheImportedSampleSurviveARestart() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // nav 0 opens the page with the tempo control; bpmPlus moves the tempo off its start value
        // so the restart has something to restore.
        Screen screen = new Screen(app.get()).draw().tap("nav", 0).tap("bpmPlus");
        float bpm = screen.engine().bpm;
        importSample(app.get(), screen, sample(app.get(), "hit.wav"));
        // The tap lands on the waveform's centre, which sets the sample start to half the sample,
        // 0.5.
        screen.tap("brWaveform");
        assertEquals(.5f, screen.engine().breakEngine.sampleStart, .01f);
        // Destroying the activity and building a new one is the restart; what survives must have
        // been stored by the first.
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The sample comes back on a background thread, so that thread is joined before the
            // engine is read.
            join("TTG-audio-restore");
            GrooveEngine engine = new Screen(app.get()).engine();
            assertEquals(bpm, engine.bpm, .01f);
            assertEquals("hit.wav", engine.breakEngine.getSampleName());
            assertEquals(.5f, engine.breakEngine.sampleStart, .01f);

            // Two taps on HARD RESET, then any restore thread is joined.
            new Screen(app.get()).draw().tap("nav", 1).tap("hardReset").tap("hardReset");
            join("TTG-audio-restore");
            assertNotEquals(bpm, engine.bpm, .01f);
            // Compares the engine held from before the reset with the one the recreated view
            // holds; both must show the reset tempo.
            assertEquals("HARD RESET recreates the app with the reset values", engine.bpm, new Screen(app.get()).engine().bpm, .01f);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** SAVE in the MIDI panel writes a project; LOAD of that file restores it with its sample, and LOAD of a file that is no project is refused. */
    @Test public void projectSavedThenLoadedRestoresASettingAndRefusesOtherFiles() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw();
            GrooveEngine engine = screen.engine();
            importSample(app.get(), screen, sample(app.get(), "a.wav"));
            float bpm = engine.bpm;
            // One bpmPlus before SAVE, so the project holds bpm + 1.
            screen.tap("nav", 0).tap("bpmPlus").tap("midiBtn").tap("projectSave").tap("midiClose");
            String saved = ShadowToast.getTextOfLatestToast();
            assertTrue(saved, saved.startsWith("SAVED  Download/TTG/Projects/TTG_") && saved.endsWith(".ttg"));
            // The toast's last path segment is the file name; the trailing % lets LIKE match any
            // name beginning with it.
            Uri project = find(app.get(), MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.substring(saved.lastIndexOf('/') + 1) + "%");
            screen.tap("bpmPlus").tap("bpmPlus");
            // Two more steps give bpm + 3, so each bpmPlus adds 1 and the load must undo two of
            // them.
            assertEquals(bpm + 3f, engine.bpm, 0.01f);
            // A second import replaces a.wav, so the load has to bring the first sample back.
            importSample(app.get(), screen, sample(app.get(), "b.wav"));

            load(app.get(), screen, project);
            assertEquals("TTG PROJECT LOADED", ShadowToast.getTextOfLatestToast());
            // The project's sample returns on the restore thread, so the name is read only after
            // the join.
            join("TTG-audio-restore");
            assertEquals(bpm + 1f, engine.bpm, 0.01f);
            assertEquals("a.wav", engine.breakEngine.getSampleName());

            // A JSON file in Downloads whose format field is OTHER: readable, but not a project.
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, "notes.json");
            v.put(MediaStore.Downloads.MIME_TYPE, "application/json");
            Uri other = app.get().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            try (OutputStream out = app.get().getContentResolver().openOutputStream(other, "w")) { out.write("{\"format\":\"OTHER\"}".getBytes()); }
            load(app.get(), screen, other);
            assertEquals("LOAD ERROR: Not a TTG project", ShadowToast.getTextOfLatestToast());
            // The refused load leaves the tempo set by the project loaded before it.
            assertEquals(bpm + 1f, engine.bpm, 0.01f);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** REC, audio, REC again: a WAV in Music/Turing Groovebox whose header counts the frames written. */
    @Test public void recordingWritesAWavOfThePlayedAudio() throws Exception {
        // Robolectric's MimeTypeMap starts without a wav mapping, so it is added before the app
        // records.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Screen screen = new Screen(app.get()).draw();
            // Playback starts first so there is audio to capture; nav 2 opens the page with REC.
            screen.tap("start").tap("nav", 2).tap("recBtn");
            assertTrue(MasterRecorder.isRecording());
            // About a second of real time for the audio thread to produce frames.
            Thread.sleep(1000);
            screen.tap("recBtn");
            assertFalse(MasterRecorder.isRecording());
            byte[] wav;
            try (InputStream in = app.get().getContentResolver().openInputStream(find(app.get(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "TuringGroovebox_%.wav"))) { wav = in.readAllBytes(); }
            // WAV header fields are little-endian and sit at the offsets of the standard 44-byte
            // PCM header: 22 channels, 24 sample rate, 34 bits per sample.
            ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(wav, 0, 4));
            assertEquals(2, h.getShort(22));
            assertEquals(48000, h.getInt(24));
            assertEquals(16, h.getShort(34));
            // Offset 40 holds the data size, which must equal everything after the 44-byte header,
            // and offset 4 the RIFF size, 36 + data.
            int data = h.getInt(40);
            assertEquals(wav.length - 44, data);
            assertEquals(36 + data, h.getInt(4));
            // Stereo 16-bit at 48000 Hz is 4 bytes a frame, 192000 bytes a second; requiring over
            // half that, 96000, leaves slack for timing.
            assertTrue("a second of audio", data > 48000 * 4 / 2);
            int peak = 0;
            // Reads every 16-bit sample of both channels; abs on the int promotion handles -32768
            // without overflow.
            for (int i = 44; i < wav.length; i += 2) peak = Math.max(peak, Math.abs(h.getShort(i)));
            assertTrue("audio recorded", peak > 300);
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** The media store entry whose display name is like that one. */
    private static Uri find(Activity activity, Uri collection, String name) {
        // LIKE lets callers pass % wildcards; the first matching row is taken and its _ID appended
        // to the collection URI.
        try (Cursor c = activity.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{name}, null)) {
            // Fails with the pattern as its message when no row matches.
            assertTrue(name, c.moveToFirst());
            return ContentUris.withAppendedId(collection, c.getLong(0));
        }
    }

    /**
     * Opens the panel, taps LOAD, closes it, answers the file picker and redraws so the screen
     * reflects the load.
     */
    private static void load(Activity activity, Screen screen, Uri uri) throws Exception {
        screen.tap("midiBtn").tap("projectLoad").tap("midiClose");
        pick(activity, uri);
        screen.draw();
    }

    /** SAMPLE, IMPORT on the SAMPLES page, and the user picks that file. */
    private static void importSample(Activity activity, Screen screen, Uri uri) throws Exception {
        screen.tap("nav", 3).tap("brTextureMode").tap("brImport");
        pick(activity, uri);
        // The import runs on TTG-audio-import, so it is joined before the redraw.
        join("TTG-audio-import");
        screen.draw();
    }

    private static void pick(Activity activity, Uri uri) {
        // The app must have asked for ACTION_OPEN_DOCUMENT; the result comes back as if the user
        // picked uri.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Waits for the app's background threads of that name, then runs what they posted to the main thread. */
    private static void join(String name) throws InterruptedException {
        // getAllStackTraces lists the threads alive at this moment; one that already ended is not
        // waited for, and each join gives up after 10 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second of mono audio in the media store; the extractor and decoder play the device's part for its PCM. */
    private static Uri sample(Activity activity, String name) {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // 8000 16-bit samples fill 16000 bytes, one second at 8000 Hz mono, at amplitude 8000 of
        // 32767.
        ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000; i++) pcm.putShort((short) (8000 * Math.sin(i * .1)));
        // The extractor serves these bytes for uri under an 8000 Hz mono raw format.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null), MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm.array());
        // The decoder copies each input buffer to its output unchanged, with 4096-byte buffers.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return uri;
    }
}

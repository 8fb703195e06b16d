package com.telretix.turinggroovebox;

import static org.junit.Assert.*;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class RemoteControlTest {
    /** REMOTE CTRL finds the desktop peer on this machine, says HELLO, answers its PING and sends a touched control; REMOTE CTRL again drops the link. */
    @Test public void remoteCtrlLinksToTheDesktopPeerAndSendsTouchedControls() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The peer's ports are fixed, so test runs side by side on one machine take turns.
        try (FileChannel turn = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "ttg-desktop-peer.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = turn.lock(); DesktopPeer peer = new DesktopPeer()) {
            Screen screen = new Screen(app.get()).draw().tap("midiBtn").tap("remoteToggle");
            assertEquals("C|1|HELLO", next(peer, "C|"));
            assertEquals("C|2|PONG", next(peer, "C|"));
            assertTrue(screen.shows("REMOTE OK"));
            screen.tap("midiClose");
            String touched = next(peer, "R|");
            assertTrue(touched, touched.matches("R\\|\\d+\\|0\\|0\\|\\d\\|midiClose\\|0\\.500000\\|0\\.500000"));
            screen.tap("midiBtn").tap("remoteToggle");
            for (int i = 0; i < 50 && peer.linked(); i++) Thread.sleep(100);
            assertFalse("link closed", peer.linked());
            assertTrue(screen.shows("REMOTE CTRL"));
        } finally {
            app.pause().stop().destroy();
        }
    }

    /** The next line the peer got that starts so, within five seconds. */
    private static String next(DesktopPeer peer, String prefix) throws Exception {
        for (String line; (line = peer.lines.poll(5, TimeUnit.SECONDS)) != null; ) if (line.startsWith(prefix)) return line;
        fail("no " + prefix + " line");
        return null;
    }
}

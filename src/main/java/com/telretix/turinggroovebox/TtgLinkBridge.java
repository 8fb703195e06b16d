/*
 * Wraps a native tempo-sync session, held as an opaque handle, with Java-side state the UI can
 * read: enabled, peer count, status text and the start/stop sync flag. The constructor creates the
 * session at the initial tempo; if the library is missing or creation fails, the handle stays 0.
 * With a zero handle, each method returns a default or does nothing. setEnabled switches the
 * session together with a Wi-Fi multicast lock, and refresh recomputes peers and status. The
 * tempo, beat and play-state calls pass through only while enabled. shutdown destroys the session
 * and zeroes the handle, after which the instance behaves as unavailable.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class TtgLinkBridge {
    private static final boolean NATIVE_AVAILABLE;

    static {
        boolean ok = false;
        try {
            System.loadLibrary("ttg_link");
            ok = true;
        } catch (Throwable ignored) {}
        NATIVE_AVAILABLE = ok;
    }

    private final Context context;
    private WifiManager.MulticastLock multicastLock;
    /**
     * 0 means no native session; it is set only by the constructor and reset to 0 by shutdown.
     */
    private volatile long handle;
    public volatile boolean enabled = false;
    public volatile int peers = 0;
    public volatile String status = NATIVE_AVAILABLE ? "OFF" : "NATIVE ERROR";
    public volatile boolean startStopSync = false;

    TtgLinkBridge(Context ctx, float initialBpm) {
        handle = 0L;
        context = ctx.getApplicationContext();
        if (NATIVE_AVAILABLE) {
            try { handle = nativeCreate(initialBpm); } catch (Throwable ignored) { handle = 0L; }
        }
        if (handle == 0L) status = "NATIVE ERROR";
    }

    public boolean isAvailable() {
        return handle != 0L;
    }

    public synchronized void setEnabled(boolean value) {
        if (handle == 0L) {
            enabled = false;
            peers = 0;
            status = "NATIVE ERROR";
            releaseMulticast();
            return;
        }
        try {
            // The multicast lock is taken before enabling so the device receives Wi-Fi multicast
            // packets, and is dropped when disabling.
            if (value) acquireMulticast();
            else releaseMulticast();
            nativeSetEnabled(handle, value);
            // enabled is read back from the native side rather than copied from value, and refresh
            // then sets peers and status from it.
            enabled = nativeIsEnabled(handle);
            refresh();
        } catch (Throwable ignored) {
            enabled = false;
            peers = 0;
            status = "ERROR";
            releaseMulticast();
        }
    }

    public synchronized void setStartStopSync(boolean value) {
        startStopSync = value;
        if (handle == 0L) return;
        try {
            nativeSetStartStopSync(handle, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Synchronized like every method that passes the handle to the native side, so shutdown cannot
     * destroy the session during the call. Status is OFF when disabled, CONNECTED with at least
     * one peer, and SEARCHING otherwise.
     */
    public synchronized void refresh() {
        if (handle == 0L) {
            peers = 0;
            status = "NATIVE ERROR";
            return;
        }
        try {
            enabled = nativeIsEnabled(handle);
            peers = enabled ? nativeNumPeers(handle) : 0;
            status = !enabled ? "OFF" : (peers > 0 ? "CONNECTED" : "SEARCHING");
        } catch (Throwable ignored) {
            peers = 0;
            status = "ERROR";
        }
    }

    public synchronized void setTempo(float bpm) {
        if (handle == 0L || !enabled) return;
        // Clamps to 20 to 999 BPM, so 1200 is sent as 999 and 10 as 20.
        try { nativeSetTempo(handle, Math.max(20.0, Math.min(999.0, bpm))); } catch (Throwable ignored) {}
    }

    public synchronized float getTempo(float fallback) {
        if (handle == 0L || !enabled) return fallback;
        try {
            double v = nativeGetTempoAudio(handle);
            // A NaN or infinite tempo from the native side returns the fallback instead.
            return Double.isFinite(v) ? (float)v : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public synchronized double getBeat() {
        if (handle == 0L || !enabled) return 0.0;
        try {
            // Beat position measured against a quantum of 4 beats; 0 when disabled or on failure.
            return nativeGetBeatAudio(handle, 4.0);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public synchronized boolean isPlaying(boolean fallback) {
        // The play state comes from the session only while start/stop sync is on; otherwise the
        // caller's own state is returned.
        if (handle == 0L || !enabled || !startStopSync) return fallback;
        try {
            return nativeIsPlayingAudio(handle);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public synchronized void setPlaying(boolean value) {
        if (handle == 0L || !enabled || !startStopSync) return;
        try { nativeSetPlaying(handle, value); } catch (Throwable ignored) {}
    }

    public synchronized void shutdown() {
        enabled = false;
        peers = 0;
        status = "OFF";
        releaseMulticast();
        if (handle != 0L) {
            // Disabled before being destroyed, and the handle is zeroed afterwards so later calls
            // take the no-session paths.
            try { nativeSetEnabled(handle, false); } catch (Throwable ignored) {}
            try { nativeDestroy(handle); } catch (Throwable ignored) {}
            handle = 0L;
        }
    }

    private void acquireMulticast() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) return;
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            multicastLock = wm.createMulticastLock("ttg-ableton-link");
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch (Throwable ignored) {
            multicastLock = null;
        }
    }

    private void releaseMulticast() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Throwable ignored) {}
        multicastLock = null;
    }

    private static native long nativeCreate(double bpm);
    private static native void nativeDestroy(long handle);
    private static native void nativeSetEnabled(long handle, boolean enabled);
    private static native boolean nativeIsEnabled(long handle);
    private static native int nativeNumPeers(long handle);
    private static native void nativeSetTempo(long handle, double bpm);
    private static native double nativeGetTempoAudio(long handle);
    private static native double nativeGetBeatAudio(long handle, double quantum);
    private static native void nativeSetStartStopSync(long handle, boolean enabled);
    private static native boolean nativeIsPlayingAudio(long handle);
    private static native void nativeSetPlaying(long handle, boolean playing);
}

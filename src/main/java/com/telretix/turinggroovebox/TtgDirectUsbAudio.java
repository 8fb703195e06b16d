/*
 * Streams audio straight to an isochronous OUT endpoint of a USB audio device through a native
 * library, without AudioTrack. setMode drives the flow: it picks the best-scoring attached device
 * and asks for USB permission if needed. Once permission is held, it opens the device; when the
 * permission broadcast arrives later, the receiver resumes with the last requested mode. Opening
 * claims an AudioStreaming interface, reads the channel count and sample size from raw
 * descriptors, and hands the file descriptor and endpoint details to nativeStart; push then feeds
 * float frames to the native side. Device, connection and candidate change under the instance
 * lock, while status and the format fields are volatile so other threads read them without
 * locking.
 */
package com.telretix.turinggroovebox;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;

/**
 * Direct Android/USB audio bridge.
 *
 * Modalità:
 * - OFF
 * - MASTER      : scrive direttamente l'uscita 1/2 sul dispositivo audio USB.
 *
 * Questo bypass USB non usa Android AudioTrack.
 */
public final class TtgDirectUsbAudio {
    public static final int MODE_OFF = 0;
    public static final int MODE_MASTER = 1;

    // USB audio class subclass for AudioStreaming interfaces.
    private static final int AUDIO_SUBCLASS_STREAMING = 2;

    /**
     * False when the native library failed to load. Each native call below sits in a try block, so
     * a missing library yields false, 0 or an error status rather than a crash.
     */
    private static final boolean NATIVE_AVAILABLE;

    static {
        boolean ok = false;
        try {
            System.loadLibrary("ttg_usb_direct");
            ok = true;
        } catch (Throwable ignored) {}
        NATIVE_AVAILABLE = ok;
    }

    /**
     * One AudioStreaming interface with the OUT endpoint used for playback and the IN endpoint
     * used as feedback; feedback is null when the interface has none.
     */
    private static final class Candidate {
        final UsbInterface iface;
        final UsbEndpoint out;
        final UsbEndpoint feedback;
        Candidate(UsbInterface iface, UsbEndpoint out, UsbEndpoint feedback) {
            this.iface = iface; this.out = out; this.feedback = feedback;
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final String permissionAction;

    /**
     * Remembered so a permission grant that arrives later starts in this mode; if it has been set
     * to off by then, the grant only stops the stream.
     */
    private volatile int requestedMode = MODE_OFF;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private Candidate candidate;

    public volatile String status = NATIVE_AVAILABLE ? "IDLE" : "NATIVE ERROR";
    public volatile String deviceName = "NO USB AUDIO";
    public volatile int usbChannels = 0;
    public volatile int usbSubslot = 0;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            if (!permissionAction.equals(intent.getAction())) return;
            UsbDevice d;
            // Android 13 and later use the typed getParcelableExtra; older releases use the
            // untyped form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            } else {
                d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            }
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted && d != null) {
                // Takes the instance lock because this runs on the main thread, concurrently with
                // setMode and shutdown callers.
                synchronized (TtgDirectUsbAudio.this) {
                    device = d;
                    openAndStartLocked(requestedMode);
                }
            } else {
                // A denial leaves requestedMode unchanged, so the next setMode call asks for
                // permission again.
                status = "USB PERMISSION DENIED";
            }
        }
    };

    TtgDirectUsbAudio(Context ctx) {
        context = ctx.getApplicationContext();
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        permissionAction = context.getPackageName() + ".TTG_DIRECT_USB_PERMISSION";
        IntentFilter f = new IntentFilter(permissionAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered as not exported on Android 13 and later, so broadcasts from other apps
            // are not delivered to it.
            context.registerReceiver(permissionReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, f);
        }
    }

    public boolean isAvailable() {
        return NATIVE_AVAILABLE && usbManager != null;
    }

    public synchronized boolean hasAudioDevice() {
        return findBestDevice() != null;
    }

    public synchronized void setMode(int mode) {
        // Any value other than MODE_MASTER counts as off.
        requestedMode = mode == MODE_MASTER ? MODE_MASTER : MODE_OFF;
        if (requestedMode == MODE_OFF) {
            stopLocked();
            status = "IDLE";
            return;
        }
        // Checked only after the off case, so turning off always stops the stream even without the
        // native library.
        if (!isAvailable()) {
            status = "USB DIRECT UNAVAILABLE";
            return;
        }
        // The device is chosen afresh on each call, so a newly attached device can replace the
        // previous one.
        UsbDevice d = findBestDevice();
        if (d == null) {
            stopLocked();
            status = "CONNECT USB AUDIO";
            return;
        }
        device = d;
        deviceName = displayName(d);
        if (!usbManager.hasPermission(d)) {
            status = "USB PERMISSION...";
            Intent i = new Intent(permissionAction).setPackage(context.getPackageName());
            // The Intent is limited to this package; FLAG_MUTABLE lets the system add the device
            // and grant extras that the receiver reads.
            PendingIntent pi = PendingIntent.getBroadcast(context, 77, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            try { usbManager.requestPermission(d, pi); } catch (Throwable t) { status = "USB PERMISSION ERROR"; }
            // Returns without opening; the receiver completes the start once the user answers.
            return;
        }
        openAndStartLocked(requestedMode);
    }

    public synchronized boolean isRunning() {
        try { return nativeIsRunning() != 0; } catch (Throwable t) { return false; }
    }

    public synchronized int getMode() {
        return requestedMode;
    }

    public synchronized void refreshStatus() {
        if (requestedMode == MODE_OFF) return;
        try {
            String s = nativeGetStatus();
            // A null or empty native status leaves the last Java-side status in place.
            if (s != null && !s.isEmpty()) status = s;
        } catch (Throwable ignored) {}
    }

    public boolean push(float[] buffer, int validFrames, int channels) {
        // Not synchronized, so audio writes do not wait on setMode or status calls. False means
        // the frames were not accepted, including when the native push returns 0.
        if (requestedMode != MODE_MASTER || buffer == null || validFrames <= 0 || channels <= 0) return false;
        try { return nativePush(buffer, validFrames, channels) != 0; } catch (Throwable ignored) { return false; }
    }

    public synchronized void shutdown() {
        requestedMode = MODE_OFF;
        stopLocked();
        // Wrapped because unregistering a receiver that is already unregistered, as on a second
        // shutdown, throws.
        try { context.unregisterReceiver(permissionReceiver); } catch (Throwable ignored) {}
    }

    /**
     * Scores each attached device and returns the highest, or null when none scores above zero.
     * Each audio-class interface adds 20, and an AudioStreaming one adds 80 more. Each isochronous
     * OUT endpoint adds 150 plus its max packet size, and names containing certain substrings add
     * 1000. Example: one streaming interface with a 196-byte iso OUT endpoint scores 20 + 80 + 150
     * + 196 = 446, while a device without audio interfaces scores 0.
     */
    private UsbDevice findBestDevice() {
        if (usbManager == null) return null;
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        if (devices == null || devices.isEmpty()) return null;
        UsbDevice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (UsbDevice d : devices.values()) {
            String name = displayName(d).toLowerCase(Locale.ROOT);
            int score = 0;
            if (name.contains("torso") || name.contains("s-4") || name.contains("s4")) score += 1000;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface iface = d.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) score += 20;
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO &&
                        iface.getInterfaceSubclass() == AUDIO_SUBCLASS_STREAMING) score += 80;
                for (int e = 0; e < iface.getEndpointCount(); e++) {
                    UsbEndpoint ep = iface.getEndpoint(e);
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
                        score += 150 + ep.getMaxPacketSize();
                    }
                }
            }
            // Strict greater-than keeps the first device seen when two devices tie.
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        return bestScore > 0 ? best : null;
    }

    /**
     * Each alternate setting appears as its own UsbInterface here. Among AudioStreaming ones that
     * have an isochronous OUT endpoint, this prefers the higher alternate setting, then the larger
     * packet: alt 2 with 200 bytes scores 20200 and beats alt 1 with 600 bytes at 10600. Within
     * one interface, the last iso OUT and the last iso IN endpoint listed win.
     */
    private Candidate findCandidate(UsbDevice d) {
        Candidate best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO ||
                iface.getInterfaceSubclass() != AUDIO_SUBCLASS_STREAMING) continue;
            UsbEndpoint out = null;
            UsbEndpoint fb = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_ISOC) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
                else if (ep.getDirection() == UsbConstants.USB_DIR_IN) fb = ep;
            }
            if (out == null) continue;
            int score = iface.getAlternateSetting() * 10000 + out.getMaxPacketSize();
            if (score > bestScore) {
                bestScore = score;
                best = new Candidate(iface, out, fb);
            }
        }
        return best;
    }

    private void openAndStartLocked(int mode) {
        // Tears down any previous stream and connection first, so a repeated call restarts instead
        // of stacking connections.
        stopLocked();
        if (mode == MODE_OFF || device == null) return;
        Candidate c = findCandidate(device);
        if (c == null) {
            status = "NO USB ISO OUT";
            return;
        }
        try {
            connection = usbManager.openDevice(device);
            if (connection == null) { status = "USB OPEN FAILED"; return; }
            // The forced claim lets the interface be taken even if a kernel driver is bound to it.
            if (!connection.claimInterface(c.iface, true)) { status = "USB CLAIM FAILED"; closeConnectionLocked(); return; }
            // Stored only after a successful claim, so closeConnectionLocked releases only an
            // interface that was claimed.
            candidate = c;
            int[] fmt = parseFormat(connection.getRawDescriptors(), c.iface.getId(), c.iface.getAlternateSetting());
            int channels = fmt[0];
            int subslot = fmt[1];
            // When the descriptors give no channel count, name-matched devices are assumed to have
            // 10 channels and all others 2.
            if (channels < 1) {
                String name = displayName(device).toLowerCase(Locale.ROOT);
                channels = (name.contains("torso") || name.contains("s-4") || name.contains("s4")) ? 10 : 2;
            }
            // Subslot sizes outside 2 to 4 bytes, including 0 when none was parsed, fall back to
            // 2.
            if (subslot < 2 || subslot > 4) subslot = 2;
            usbChannels = channels;
            usbSubslot = subslot;
            // Without a feedback endpoint the native side gets address -1, packet size 0 and
            // interval 1.
            int fbAddr = c.feedback != null ? c.feedback.getAddress() : -1;
            int fbPacket = c.feedback != null ? c.feedback.getMaxPacketSize() : 0;
            int fbInterval = c.feedback != null ? c.feedback.getInterval() : 1;
            int r = nativeStart(connection.getFileDescriptor(), c.iface.getId(), c.iface.getAlternateSetting(),
                    c.out.getAddress(), c.out.getMaxPacketSize(), c.out.getInterval(),
                    channels, subslot, fbAddr, fbPacket, fbInterval, 2);
            // Zero from nativeStart means started; any other value is shown in the status and the
            // connection is closed.
            if (r == 0) {
                status = "USB DIRECT 1/2 " + channels + "CH";
            } else {
                status = "USB DIRECT ERROR " + r;
                closeConnectionLocked();
            }
        } catch (Throwable t) {
            status = "USB ERROR " + t.getClass().getSimpleName();
            closeConnectionLocked();
        }
    }

    private void stopLocked() {
        // Also runs when nothing is open; a failing nativeStop is ignored so the connection is
        // still closed.
        try { nativeStop(); } catch (Throwable ignored) {}
        closeConnectionLocked();
    }

    private void closeConnectionLocked() {
        if (connection != null) {
            try { if (candidate != null) connection.releaseInterface(candidate.iface); } catch (Throwable ignored) {}
            try { connection.close(); } catch (Throwable ignored) {}
        }
        connection = null;
        candidate = null;
        // The format fields are zeroed on every close, so readers see no active stream.
        usbChannels = 0;
        usbSubslot = 0;
    }

    // Reads channel count and subslot size from the AudioStreaming class descriptors
    // that follow the given interface/alternate setting.
    private static int[] parseFormat(byte[] raw, int interfaceNumber, int altSetting) {
        int channels = 0;
        int slot = 0;
        boolean inTarget = false;
        int idx = 0;
        while (raw != null && idx + 2 <= raw.length) {
            int len = raw[idx] & 0xff;
            int type = raw[idx + 1] & 0xff;
            // Each descriptor starts with its own length byte; a length under 2, or one running
            // past the array, ends the walk so it cannot loop or overrun.
            if (len < 2 || idx + len > raw.length) break;
            // Interface descriptors (type 0x04) decide whether the class-specific descriptors
            // (type 0x24) after them belong to the requested interface and alternate setting.
            if (type == 0x04 && len >= 9) {
                int iface = raw[idx + 2] & 0xff;
                int alt = raw[idx + 3] & 0xff;
                inTarget = iface == interfaceNumber && alt == altSetting;
            } else if (inTarget && type == 0x24 && len >= 4) {
                int subtype = raw[idx + 2] & 0xff;
                // A general descriptor of 16 or more bytes gives the channel count at offset 10,
                // and a type-1 format descriptor gives the slot size at offset 4. So byte 10 = 2,
                // then byte 4 = 3, yields {2, 3}.
                if (subtype == 0x01 && len >= 16) channels = raw[idx + 10] & 0xff;
                if (subtype == 0x02 && len >= 6) {
                    int formatType = raw[idx + 3] & 0xff;
                    if (formatType == 0x01) slot = raw[idx + 4] & 0xff;
                    // Without a channel count so far, a format descriptor of 8 or more bytes is
                    // read as channels at offset 4 and sample size at offset 5. Counts of 1 to 32
                    // are accepted, so bytes 2 and 2 yield {2, 2}. A count outside that range
                    // leaves channels at 0, and the caller falls back.
                    if (channels == 0 && formatType == 0x01 && len >= 8) {
                        int nrChannels = raw[idx + 4] & 0xff;
                        int subframeSize = raw[idx + 5] & 0xff;
                        if (nrChannels > 0 && nrChannels <= 32) {
                            channels = nrChannels;
                            slot = subframeSize;
                        }
                    }
                }
            }
            idx += len;
        }
        // Zeros mean not found; openAndStartLocked substitutes defaults for them.
        return new int[]{channels, slot};
    }

    /**
     * Joins manufacturer and product names, with a generic label when both are missing or blank.
     */
    private static String displayName(UsbDevice d) {
        if (d == null) return "USB AUDIO";
        String manufacturer = "";
        String product = "";
        if (d.getManufacturerName() != null) manufacturer = d.getManufacturerName().trim();
        if (d.getProductName() != null) product = d.getProductName().trim();
        String out = (manufacturer + " " + product).trim();
        return out.isEmpty() ? "USB AUDIO" : out;
    }

    /**
     * bytesPerSample receives the parsed subslot size, and the feedback arguments take the
     * placeholder values when there is no feedback endpoint.
     */
    private static native int nativeStart(int fd, int interfaceNumber, int altSetting, int outEndpoint, int outMaxPacket,
                                          int outInterval, int channels, int bytesPerSample, int feedbackEndpoint,
                                          int feedbackMaxPacket, int feedbackInterval, int roundRobinChunk);
    private static native void nativeStop();
    private static native int nativePush(float[] samples, int validFrames, int channels);
    private static native int nativeIsRunning();
    private static native String nativeGetStatus();
}

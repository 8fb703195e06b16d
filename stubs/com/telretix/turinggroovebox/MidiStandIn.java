package com.telretix.turinggroovebox;

import android.content.Context;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for a MIDI device (a USB MIDI interface with one input and one output port), served to the app as
 * the system's MIDI service, which Robolectric does not publish. install() publishes it as the "midi" binder
 * service, so the app's own MidiManager lists it and opens it into real MidiDevice, MidiInputPort and
 * MidiOutputPort objects. On a device the ports move bytes through sockets; here the ports get unconnected
 * file descriptors and the two shadows below move the bytes: what the app sends to the input port is kept
 * until read (take()), and send() passes bytes from the device to the receivers the app connected to the
 * output port. Tests and AppLauncher run with
 * {@code @Config(shadows = {MidiStandIn.InputPort.class, MidiStandIn.OutputPort.class})}.
 */
public final class MidiStandIn extends IMidiManager.Default {
    static final String NAME = "STAND-IN MIDI";
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final List<MidiReceiver> connected = new CopyOnWriteArrayList<>();
    private static final Set<IBinder> open = ConcurrentHashMap.newKeySet();

    /** Publishes the device as the system's MIDI service, with nothing received yet. */
    static void install() {
        synchronized (received) { received.reset(); }
        connected.clear();
        open.clear();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, new MidiStandIn());
    }

    /** The bytes the app has sent to the device since the last call. */
    static byte[] take() {
        synchronized (received) {
            byte[] bytes = received.toByteArray();
            received.reset();
            return bytes;
        }
    }

    /** The device sends these bytes, stamped with the given time, to the app's receivers on its output port. */
    static void send(long timestampNanos, int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        for (MidiReceiver r : connected) r.send(data, 0, data.length, timestampNanos);
    }

    /** How many times the app has opened the device and not yet closed it. */
    static int openDevices() { return open.size(); }

    @Override public MidiDeviceInfo[] getDevices() {
        Bundle props = new Bundle();
        props.putString(MidiDeviceInfo.PROPERTY_NAME, NAME);
        return new MidiDeviceInfo[]{new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, new String[]{"in"}, new String[]{"out"},
                props, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)};
    }

    @Override public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        IBinder token = new Binder();
        open.add(token);
        callback.onDeviceOpened(new IMidiDeviceServer.Default() {
            @Override public FileDescriptor openInputPort(IBinder token, int port) { return new FileDescriptor(); }
            @Override public FileDescriptor openOutputPort(IBinder token, int port) { return new FileDescriptor(); }
        }, token);
    }

    @Override public void closeDevice(IBinder client, IBinder deviceToken) { open.remove(deviceToken); }

    /** The device's input port: keeps what the app sends. */
    @Implements(MidiInputPort.class)
    public static class InputPort {
        @Implementation protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            synchronized (received) { received.write(msg, offset, count); }
        }
    }

    /** The device's output port: sends to the receivers connected to it. */
    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        @Implementation protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {}
        @Implementation protected void onConnect(MidiReceiver receiver) { connected.add(receiver); }
        @Implementation protected void onDisconnect(MidiReceiver receiver) { connected.remove(receiver); }
        @Implementation protected void close() {}
    }
}

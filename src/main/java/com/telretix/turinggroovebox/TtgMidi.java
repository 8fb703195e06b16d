package com.telretix.turinggroovebox;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * MIDI bridge between the engine and the selected MIDI device.
 *
 * INPUT (selected channel):
 * - note on/off -> engine midiNoteOn / midiNoteOff
 * - CC -> engine
 * - MIDI Clock 0xF8 -> engine tempo and sequencer steps
 * - Start/Continue/Stop -> engine transport
 *
 * OUTPUT:
 * - notes, CC and 24 PPQN clock
 *
 * The engine is reached through reflection by field and method name.
 */
public final class TtgMidi {

    TtgMidi(Context context, Object engine) {
        this.engine = engine;
        manager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        rescan();
        new Thread(this::clockLoop, "TTG-CLOCK-OUT").start();
    }

    public synchronized String getDeviceLabel() {
        if (devices == null || devices.length == 0) {
            return "NO MIDI DEVICE";
        }

        int idx = Math.floorMod(selectedDevice, devices.length);
        return deviceName(devices[idx]);
    }

    public synchronized void nextDevice() {
        if (manager == null) return;

        MidiDeviceInfo[] list = manager.getDevices();

        if (list == null || list.length == 0) {
            devices = new MidiDeviceInfo[0];
            status = "NO DEVICE";
            closePorts();
            return;
        }

        devices = list;
        selectedDevice = (selectedDevice + 1) % devices.length;
        rescan();
    }

    public synchronized void rescan() {
        if (manager == null) {
            status = "MIDI UNAVAILABLE";
            return;
        }

        closePorts();

        MidiDeviceInfo[] list = manager.getDevices();

        if (list == null || list.length == 0) {
            devices = new MidiDeviceInfo[0];
            status = "NO DEVICE";
            return;
        }

        devices = list;
        selectedDevice = Math.floorMod(selectedDevice, devices.length);

        MidiDeviceInfo info = devices[selectedDevice];
        status = "OPENING " + deviceName(info);

        manager.openDevice(
                info,
                device -> {
                    if (device == null) {
                        status = "OPEN FAILED";
                        return;
                    }

                    // A device opened by an earlier scan that completed first is closed with its ports,
                    // so this one replaces it.
                    closePorts();
                    this.device = device;

                    MidiDeviceInfo.PortInfo[] ports = info.getPorts();

                    if (ports != null) {
                        for (MidiDeviceInfo.PortInfo port : ports) {
                            if (out == null && port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                                out = device.openInputPort(port.getPortNumber());
                            }

                            if (in == null && port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                                in = device.openOutputPort(port.getPortNumber());

                                if (in != null) {
                                    in.connect(receiver);
                                }
                            }
                        }
                    }

                    status = "CONNECTED: " + deviceName(info);
                },
                mainHandler
        );
    }

    private String deviceName(MidiDeviceInfo info) {
        if (info == null) return "MIDI DEVICE";

        Bundle props = info.getProperties();

        String name = props != null ? props.getString("name") : null;
        String product = props != null ? props.getString("product") : null;
        String manufacturer = props != null ? props.getString("manufacturer") : null;

        if (name != null && !name.trim().isEmpty()) return name.trim();
        if (product != null && !product.trim().isEmpty()) return product.trim();
        if (manufacturer != null && !manufacturer.trim().isEmpty()) return manufacturer.trim() + " MIDI";

        return "MIDI DEVICE " + info.getId();
    }

    private void parseByte(int value, long timestampNanos) {
        if (value >= 0xF8) {
            if (!midiInEnabled) return;

            if (value == 0xF8) {
                if (clockIn) incomingClock(timestampNanos);
                return;
            }

            if (clockIn && value == 0xFA) {
                slavePulse = 0;
                lastClock = 0L;
                filteredClockNanos = 0L;
                slavePredictionReady = false;
                slaveScheduleGeneration++;
                invoke("midiTransportStart");
                return;
            }

            if (clockIn && value == 0xFB) {
                invoke("midiTransportContinue");
                return;
            }

            if (clockIn && value == 0xFC) {
                slavePredictionReady = false;
                slaveScheduleGeneration++;
                invoke("midiTransportStop");
                return;
            }

            return;
        }

        if (value >= 0x80) {
            runningStatus = value;
            data1 = -1;
            return;
        }

        if (runningStatus < 0 || !midiInEnabled) return;

        int status = runningStatus & 0xF0;
        int ch = (runningStatus & 0x0F) + 1;

        if (status == 0xC0 || status == 0xD0) {
            data1 = -1;
            return;
        }

        if (data1 < 0) {
            data1 = value;
            return;
        }

        int d1 = data1;
        int d2 = value;
        data1 = -1;

        if (ch != channel) return;

        if (notesOut && (status == 0x80 || status == 0x90)) {
            if (status == 0x90 && d2 > 0) {
                invoke2("midiNoteOn", d1, d2);
                return;
            }
            invoke1("midiNoteOff", d1);
            return;
        }

        if (ccOut && status == 0xB0) {
            invoke2("midiCcIn", d1, d2);
        }
    }

    /* -------------------------------------------------------------------------
     * SLAVE IN:
     * Synth receives external MIDI Clock, estimates the tempo from the filtered
     * pulse interval and schedules the internal sequencer steps at a filtered
     * future time instead of stepping directly on every incoming F8 byte.
     * ------------------------------------------------------------------------- */
    private void incomingClock(long timestampNanos) {
        if (!midiInEnabled || !clockIn) return;

        long now = timestampNanos > 0L ? timestampNanos : System.nanoTime();

        if (lastClock != 0L) {
            long raw = now - lastClock;

            if (raw >= 5_000_000L && raw <= 100_000_000L) {
                filteredClockNanos = filteredClockNanos == 0L
                        ? raw
                        : (long)(filteredClockNanos * 0.82d + raw * 0.18d);

                float bpm = (float)(60_000_000_000d / (filteredClockNanos * 24d));

                if (bpm >= 40f && bpm <= 300f) {
                    setFloat("bpm", bpm, 0.22f);
                }
            }
        }

        lastClock = now;

        final long generationAtArrival = slaveScheduleGeneration;

        // Until a step prediction exists, schedule a step directly from the arrival time.
        if (slavePulse == 0 && !slavePredictionReady) {
            long nextTarget = now + Math.max(0, clockOffsetMs) * 1_000_000L;
            scheduleSlaveStep(nextTarget, generationAtArrival);
        }

        // Predict the next local 1/16 step (6 MIDI clocks each) once a tempo
        // estimate exists.
        if (slavePulse == 0 && filteredClockNanos > 0L) {
            long sixteenthNanos = filteredClockNanos * 6L;
            long nextPredicted = now + sixteenthNanos + clockOffsetMs * 1_000_000L;
            scheduleSlaveStep(nextPredicted, generationAtArrival);
            slavePredictionReady = true;
        }

        slavePulse = (slavePulse + 1) % 6;
    }

    private void scheduleSlaveStep(long targetNanos, long generation) {
        long delay = Math.max(0L, targetNanos - System.nanoTime());

        slaveScheduler.schedule(() -> {
            if (!alive || generation != slaveScheduleGeneration || !midiInEnabled || !clockIn) return;
            invoke("midiClockStep");
        }, delay, TimeUnit.NANOSECONDS);
    }

    /* -------------------------------------------------------------------------
     * MASTER OUT:
     * Synth generates clean 24 PPQN pulses and sends them as F8 with a future
     * MIDI timestamp. The thread only schedules/sleeps; no allocation inside the
     * send loop except the reusable one-byte array.
     * ------------------------------------------------------------------------- */
    private void clockLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        long nextPulseNanos = 0L;

        while (alive) {
            if (!midiOutEnabled || !clockOut || clockIn || !isRunning()) {
                nextPulseNanos = 0L;
                LockSupport.parkNanos(5_000_000L);
                continue;
            }

            float bpm = Math.max(40f, getFloat("bpm", 134f));
            long pulseNanos = (long)(60_000_000_000d / bpm / 24d);
            long now = System.nanoTime();

            if (resetClockOut || nextPulseNanos == 0L || now - nextPulseNanos > 3L * pulseNanos) {
                nextPulseNanos = now;
                resetClockOut = false;
            }

            long fire = nextPulseNanos + clockOffsetMs * 1_000_000L;

            while (now < fire && alive) {
                LockSupport.parkNanos(Math.min(fire - now, 1_000_000L));
                now = System.nanoTime();
            }

            if (!alive) return;

            long scheduleTime = Math.max(System.nanoTime(), fire);
            sendRawAt(MSG_CLOCK, scheduleTime);
            nextPulseNanos += pulseNanos;
        }
    }

    public void transportStart() {
        slavePulse = 0;
        lastClock = 0L;
        filteredClockNanos = 0L;
        resetClockOut = true;
        if (midiOutEnabled && clockOut) sendRaw(new byte[]{(byte) 0xFA});
    }

    public void transportContinue() {
        if (midiOutEnabled && clockOut) sendRaw(new byte[]{(byte) 0xFB});
    }

    public void transportStop() {
        slavePredictionReady = false;
        slaveScheduleGeneration++;
        if (midiOutEnabled && clockOut) sendRaw(new byte[]{(byte) 0xFC});
    }

    public void note(int note, int velocity) {
        note(channel, note, velocity);
    }

    public void note(int requestedChannel, int note, int velocity) {
        if (!midiOutEnabled || !notesOut) return;

        final int ch = Math.max(1, Math.min(16, requestedChannel));
        final int statusOn = 0x90 | (ch - 1);
        final int statusOff = 0x80 | (ch - 1);
        final int n = note & 127;
        final int v = velocity & 127;

        if (sendRaw(new byte[]{(byte) statusOn, (byte) n, (byte) v})) {
            txNoteCount++;
            lastTx = "NOTE ch" + ch + " #" + n + "=" + v;
        }

        mainHandler.postDelayed(
                () -> sendRaw(new byte[]{(byte) statusOff, (byte) n, 0}),
                160L
        );
    }

    public void cc(int requestedCc, int value) {
        cc(channel, requestedCc, value);
    }

    public void cc(int requestedChannel, int requestedCc, int value) {
        if (!midiOutEnabled || !ccOut) return;

        final int ch = Math.max(1, Math.min(16, requestedChannel));
        final int statusCc = 0xB0 | (ch - 1);
        final int cc = requestedCc & 127;
        final int v = value & 127;

        if (sendRaw(new byte[]{(byte) statusCc, (byte) cc, (byte) v})) {
            txCcCount++;
            lastTx = "CC ch" + ch + " #" + cc + "=" + v;
        }
    }

    public void testNote() {
        midiOutEnabled = true;
        notesOut = true;

        final int ch = Math.max(1, Math.min(16, channel));
        final int channelIndex = ch - 1;

        if (sendRaw(new byte[]{(byte) (0x90 | channelIndex), 60, 100})) {
            txNoteCount++;
            lastTx = "TEST NOTE ch" + ch + " #60";
        }

        mainHandler.postDelayed(
                () -> sendRaw(new byte[]{(byte) (0x80 | channelIndex), 60, 0}),
                600L
        );
    }

    public void testCc() {
        midiOutEnabled = true;
        ccOut = true;

        final int ch = Math.max(1, Math.min(16, channel));
        final int status = 0xB0 | (ch - 1);
        final int cc = Math.max(0, Math.min(127, ccBase));

        if (sendRaw(new byte[]{(byte) status, (byte) cc, 127})) {
            txCcCount++;
            lastTx = "CC ch" + ch + " #" + cc + "=127";
        }

        mainHandler.postDelayed(
                () -> sendRaw(new byte[]{(byte) status, (byte) cc, 0}),
                500L
        );
    }

    private boolean sendRaw(byte[] data) {
        return sendRawAt(data, System.nanoTime());
    }

    private boolean sendRawAt(byte[] data, long timestampNanos) {
        MidiInputPort port = out;

        if (port == null) {
            lastTx = "NO MIDI OUT PORT";
            return false;
        }

        try {
            port.send(data, 0, data.length, timestampNanos);
            return true;
        } catch (Throwable t) {
            lastTx = "TX ERROR";
            return false;
        }
    }

    private float getFloat(String name, float fallback) {
        try {
            Field field = engine.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getFloat(engine);
        } catch (Throwable t) {
            return fallback;
        }
    }

    // Moves the engine field towards the target by the given smoothing factor.
    private void setFloat(String name, float target, float smoothing) {
        try {
            Field field = engine.getClass().getDeclaredField(name);
            field.setAccessible(true);
            float current = field.getFloat(engine);
            field.setFloat(engine, current + (target - current) * smoothing);
        } catch (Throwable ignored) {
        }
    }

    private boolean isRunning() {
        try {
            Field field = engine.getClass().getDeclaredField("transportRunning");
            field.setAccessible(true);
            return field.getBoolean(engine);
        } catch (Throwable t) {
            return false;
        }
    }

    private void invoke(String name) {
        try {
            Method method = engine.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(engine);
        } catch (Throwable ignored) {
        }
    }

    private void invoke1(String name, int arg) {
        try {
            Method method = engine.getClass().getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            method.invoke(engine, arg);
        } catch (Throwable ignored) {
        }
    }

    private void invoke2(String name, int arg1, int arg2) {
        try {
            Method method = engine.getClass().getDeclaredMethod(name, int.class, int.class);
            method.setAccessible(true);
            method.invoke(engine, arg1, arg2);
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        alive = false;
        slaveScheduleGeneration++;
        slaveScheduler.shutdownNow();
        closePorts();
    }

    private synchronized void closePorts() {
        try {
            if (in != null) in.disconnect(receiver);
        } catch (Throwable ignored) {
        }

        try {
            if (in != null) in.close();
        } catch (Throwable ignored) {
        }

        try {
            if (out != null) out.close();
        } catch (Throwable ignored) {
        }

        try {
            if (device != null) device.close();
        } catch (Throwable ignored) {
        }

        in = null;
        out = null;
        device = null;
    }

    public volatile boolean midiInEnabled = false;
    public volatile boolean midiOutEnabled = false;
    public volatile boolean clockIn = false;
    public volatile boolean clockOut = false;
    public volatile boolean notesOut = false;
    public volatile boolean ccOut = false;
    public volatile int channel = 1;
    public volatile int ccBase = 46;
    public volatile int clockOffsetMs = 0;
    public volatile long txNoteCount = 0L;
    public volatile long txCcCount = 0L;
    public volatile String lastTx = "IDLE";
    public volatile String status = "NO DEVICE";

    private final Object engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final MidiManager manager;

    private MidiDeviceInfo[] devices = new MidiDeviceInfo[0];
    private int selectedDevice = 0;

    private MidiInputPort out;
    private MidiOutputPort in;
    private MidiDevice device;

    private int runningStatus = -1;
    private int data1 = -1;
    private long lastClock = 0L;
    private long filteredClockNanos = 0L;
    private int slavePulse = 0;
    private volatile boolean resetClockOut = true;
    private volatile boolean alive = true;

    private volatile long slaveScheduleGeneration = 0L;
    private volatile boolean slavePredictionReady = false;
    private final ScheduledThreadPoolExecutor slaveScheduler = new ScheduledThreadPoolExecutor(1);

    private static final byte[] MSG_CLOCK = new byte[]{(byte) 0xF8};

    private final MidiReceiver receiver = new MidiReceiver() {
        @Override
        public void onSend(byte[] data, int offset, int count, long timestamp) {
            for (int i = 0; i < count; i++) {
                int b = data[offset + i] & 0xFF;
                parseByte(b, timestamp);
            }
        }
    };
}

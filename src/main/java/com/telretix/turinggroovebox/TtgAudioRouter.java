/*
 * Keeps the app's chosen audio output and applies it either to an AudioTrack or to the direct USB
 * bridge. The choices are the system's automatic route, each Android output device, and a direct
 * USB route. The choice is one index, selected, read against the outputs array that refresh
 * reloads from AudioManager. Each method that changes it then calls applyDirectMode, so the USB
 * bridge is in master mode only while the direct route is chosen. Public state methods are
 * synchronized on the router, and applyDirectMode calls the bridge's own synchronized setMode
 * while that lock is held.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class TtgAudioRouter {
    private final AudioManager manager;
    private final TtgDirectUsbAudio directUsb;
    private AudioDeviceInfo[] outputs = new AudioDeviceInfo[0];
    private int selected = -1; // -2 = USB STEREO DIRECT 1/2, -1 = AUTO/system, >=0 Android output device

    TtgAudioRouter(Context context) {
        manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        directUsb = new TtgDirectUsbAudio(context);
        refresh();
    }

    public synchronized void refresh() {
        if (manager == null) {
            outputs = new AudioDeviceInfo[0];
            return;
        }
        AudioDeviceInfo[] d = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        outputs = d == null ? new AudioDeviceInfo[0] : d;
        // Only a device index can fall off the end when devices disappear; it drops back to auto,
        // while -2 (direct USB) is kept.
        if (selected >= outputs.length) selected = -1;
    }

    public synchronized void nextOutput() {
        refresh();
        // The cycle is auto, each device in order, direct USB, then auto again: with two devices
        // -1, 0, 1, -2, -1. With no devices, auto goes straight to -2.
        if (selected == -1) selected = outputs.length > 0 ? 0 : -2;
        else if (selected >= 0) {
            if (selected + 1 < outputs.length) selected++;
            else selected = -2;
        } else selected = -1;
        applyDirectMode();
    }

    // Move through Android outputs only, without opening USB STEREO DIRECT 1/2.
    public synchronized void nextSystemOutput() {
        refresh();
        // This cycle never reaches -2: with two devices it runs -1, 0, 1, -1, with none it stays
        // at -1, and leaving direct USB lands on auto.
        if (selected == -2) selected = -1;
        else if (selected < 0) selected = outputs.length > 0 ? 0 : -1;
        else if (selected + 1 < outputs.length) selected++;
        else selected = -1;
        applyDirectMode();
    }

    public synchronized void selectUsbStereo() {
        selected = -2;
        applyDirectMode();
    }

    public synchronized boolean isUsbStereo() {
        return selected == -2;
    }

    public synchronized String getSystemLabel() {
        if (selected < 0 || selected >= outputs.length) return "AUTO";
        AudioDeviceInfo d = outputs[selected];
        CharSequence name = d.getProductName();
        String n = name == null ? "" : name.toString().trim();
        // A device with a blank or missing product name is labelled by its type instead.
        if (n.isEmpty()) n = typeName(d.getType());
        return n;
    }

    public synchronized String getLabel() {
        if (selected == -2) {
            // Copies the native bridge status into directUsb.status, so a following
            // getDirectStatus shows it.
            directUsb.refreshStatus();
            return "USB DIRECT 1/2";
        }
        if (selected < 0 || selected >= outputs.length) return "SYSTEM AUTO";
        AudioDeviceInfo d = outputs[selected];
        CharSequence name = d.getProductName();
        String n = name == null ? "" : name.toString().trim();
        if (n.isEmpty()) n = typeName(d.getType());
        return n;
    }

    public synchronized String getDirectStatus() {
        return directUsb != null ? directUsb.status : "USB DIRECT OFF";
    }

    public synchronized boolean isDirect() {
        return selected == -2;
    }

    public boolean pushDirect(float[] interleavedStereo, int frames) {
        synchronized (this) {
            if (selected != -2) return false;
        }
        // The route selection is checked under the lock, but the lock is not held
        // around native USB writes.
        return directUsb.push(interleavedStereo, frames, 2);
    }

    public synchronized boolean apply(AudioTrack track) {
        // Refreshes first so a stale index is reset to auto before use, and re-applies the USB
        // mode so the bridge matches the selection.
        refresh();
        applyDirectMode();
        if (track == null) return false;
        try {
            // Direct and auto both clear the preferred device and leave routing to the system; the
            // direct route never goes through the track.
            if (isDirect()) return track.setPreferredDevice(null);
            if (selected < 0) return track.setPreferredDevice(null);
            if (selected >= outputs.length) return false;
            return track.setPreferredDevice(outputs[selected]);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public synchronized void shutdown() {
        try { directUsb.shutdown(); } catch (Throwable ignored) {}
    }

    private void applyDirectMode() {
        if (selected == -2) directUsb.setMode(TtgDirectUsbAudio.MODE_MASTER);
        else directUsb.setMode(TtgDirectUsbAudio.MODE_OFF);
    }

    private static String typeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "BLUETOOTH";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "BLE HEADSET";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "BLE SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "HEADPHONES";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "WIRED HEADSET";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "PHONE SPEAKER";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB AUDIO";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB HEADSET";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB ACCESSORY";
            case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
            // Types not listed above get this generic label.
            default: return "AUDIO OUT";
        }
    }
}

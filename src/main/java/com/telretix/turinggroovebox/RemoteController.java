/*
 * Keeps a background link to a desktop peer while enabled: a worker thread finds the peer by UDP
 * broadcast, opens a TCP connection and answers its PING lines, while a sender thread writes
 * newline-terminated messages through the shared writer. Callers on other threads build messages
 * stamped from one increasing sequence counter. Ordered messages go into a bounded FIFO queue, and
 * move events go into a per-control map that keeps only the newest one. The sender drains the
 * queue first and takes one map entry only after a poll finds the queue empty. Disabling clears
 * both buffers, closes the socket and interrupts both threads.
 */
package com.telretix.turinggroovebox;

import android.content.Context;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Client that finds the desktop by UDP broadcast and streams control messages to it over TCP.
 *
 * Transport model:
 * - solid actions: FIFO messages;
 * - fader movement: latest-value mailbox, so only the newest move per control is sent.
 */
public final class RemoteController {
    private static final String DISCOVER = "TTG_DISCOVER_V1";
    private static final int DISCOVERY_PORT = 48761;

    /**
     * Both loops and every send method read this gate; setting it to false ends each loop at its
     * next check.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Supplies the second field of every message; it is reset to zero on enable, so the first
     * message after enabling carries 1.
     */
    private final AtomicLong sequence = new AtomicLong(0L);
    /**
     * FIFO of ordered messages capped at 128 entries; enqueueReliable handles overflow.
     */
    private final ArrayBlockingQueue<String> txQueue = new ArrayBlockingQueue<>(128);
    /**
     * Newest unsent move message per "viewId|tag" key; a put replaces any older move for that
     * control that has not gone out yet.
     */
    private final ConcurrentHashMap<String, String> latestMoves = new ConcurrentHashMap<>();

    /**
     * The current session's threads; a thread of an earlier session sees it is no longer named
     * here and leaves its loop.
     */
    private volatile Thread worker;
    private volatile Thread sender;
    private volatile Socket socket;
    /**
     * Null whenever no connection is open; the sender copies it to a local once per message before
     * writing.
     */
    private volatile PrintWriter out;
    private volatile String status = "OFF";
    private volatile String desktop = "";

    public RemoteController(Context ignored) {
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public String getStatus() {
        return status;
    }

    public String getDesktop() {
        return desktop;
    }

    /**
     * A call that repeats the current state is ignored, so threads start once per off-to-on
     * change. Enabling resets the buffers and the sequence before starting the threads, so nothing
     * queued in an earlier session goes out on the new one.
     */
    public void setEnabled(boolean value) {
        if (value == enabled.get()) return;
        enabled.set(value);
        if (value) {
            txQueue.clear();
            latestMoves.clear();
            sequence.set(0L);
            status = "SEARCHING...";
            worker = new Thread(this::connectionLoop, "TTG-REMOTE-CLIENT");
            sender = new Thread(this::senderLoop, "TTG-REMOTE-TX");
            worker.setDaemon(true); sender.setDaemon(true);
            worker.start(); sender.start();
        } else {
            status = "OFF"; desktop = "";
            txQueue.clear(); latestMoves.clear(); closeSocket();
            // The interrupt wakes the sender from its queue poll and the worker from a sleep; a
            // worker blocked on a socket read is released by the close above.
            if (worker != null) worker.interrupt();
            if (sender != null) sender.interrupt();
            worker = null; sender = null;
        }
    }

    public void shutdown() { setEnabled(false); }

    public void sendCommand(String command) {
        // Example: if the counter stands at 4, command HELLO becomes "C|5|HELLO".
        if (!enabled.get() || command == null || command.isEmpty()) return;
        enqueueReliable("C|" + sequence.incrementAndGet() + "|" + command);
    }

    /**
     * Sends a normalized position event for a control. Coordinates are clamped
     * to -0.25..1.25 before sending.
     */
    public void sendRectEvent(int kind, int viewId, int row, String tag,
                              float nx, float ny) {
        if (!enabled.get() || tag == null || tag.isEmpty()) return;
        // Example: nx 1.4 becomes 1.25 and is written as "1.250000"; Locale.US keeps a dot as the
        // decimal separator whatever the device locale.
        nx = Math.max(-0.25f, Math.min(1.25f, nx));
        ny = Math.max(-0.25f, Math.min(1.25f, ny));
        long seq = sequence.incrementAndGet();
        String msg = "R|" + seq + "|" + kind + "|" + viewId + "|" + row + "|"
                + tag + "|" + String.format(Locale.US, "%.6f", nx)
                + "|" + String.format(Locale.US, "%.6f", ny);
        // Groups events by control: viewId 3 with tag vol gives "3|vol", so moves of different
        // controls never replace each other.
        String key = viewId + "|" + tag;
        if (kind == 2) {
            // Moves keep only the newest state per control.
            latestMoves.put(key, msg);
        } else if (kind == 1 || kind == 6) {
            // Flush a pending move first so this event does not overtake it.
            String last = latestMoves.remove(key);
            if (last != null) enqueueReliable(last);
            enqueueReliable(msg);
        } else {
            // Any other kind discards the pending move without sending it, then queues this event.
            latestMoves.remove(key);
            enqueueReliable(msg);
        }
    }

    public void sendTouch(MotionEvent ignored, int viewId, int row) {
        // No-op: controls are sent through sendRectEvent.
    }

    /**
     * Runs on the worker thread. Each pass discovers the peer, connects and reads until the link
     * ends, then closes the socket and waits 250 ms before the next try, for as long as the
     * controller is enabled and this thread is its current worker.
     */
    private void connectionLoop() {
        while (enabled.get() && Thread.currentThread() == worker) {
            try {
                var addr = discover();
                // No desktop answered within the discovery timeout, so the loop retries after a
                // short pause.
                if (addr == null) { sleep(350); continue; }
                if (Thread.currentThread() != worker) break;
                status = "CONNECTING...";
                Socket s = new Socket();
                s.setTcpNoDelay(true); s.setKeepAlive(true);
                s.setSendBufferSize(32768);
                // Connects to a fixed TCP port and gives up after 1500 ms.
                s.connect(new InetSocketAddress(addr, 48762), 1500);
                // Disabled while connecting: the link is dropped, and status stays as disabling set it.
                if (Thread.currentThread() != worker) { s.close(); break; }
                socket = s;
                out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(s.getOutputStream(), "UTF-8"), 8192), false);
                desktop = addr.getHostAddress(); status = "CONNECTED " + desktop;
                // Goes through the queue like any command, so the sender writes it once out has
                // been set above.
                sendCommand("HELLO");
                var in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                // Checked after each line: the loop ends when the controller is disabled, when the
                // peer closes the stream, or when closeSocket has cleared the shared socket so the
                // identity check fails.
                while (enabled.get() && s == socket) {
                    String line = in.readLine();
                    if (line == null) break;
                    // The reply is queued rather than written here, so the sender thread remains
                    // the only writer.
                    if (line.startsWith("PING")) sendCommand("PONG");
                }
            } catch (Throwable ignored) {
                if (enabled.get()) status = "RECONNECTING...";
            } finally {
                // Runs after a normal exit and after errors alike, leaving out null so the sender
                // discards messages until the next connect.
                closeSocket();
            }
            sleep(250);
        }
    }

    /**
     * Ordered reliable messages have priority over fader moves. Continuous movement
     * is flushed only when no reliable event is waiting.
     */
    private void senderLoop() {
        while (enabled.get() && Thread.currentThread() == sender) {
            try {
                // The short timeout means pending moves are checked about every 8 ms while no
                // ordered message arrives.
                String msg = txQueue.poll(8, TimeUnit.MILLISECONDS);
                if (msg == null) msg = takeLatestMove();
                if (msg == null) continue;
                PrintWriter writer = out;
                // A message taken while disconnected is dropped here and not queued again.
                if (writer == null) continue;
                // PrintWriter reports IO failures only through checkError; closing the socket
                // makes the worker's read fail, which sends it back to reconnect.
                writer.println(msg); writer.flush(); if (writer.checkError()) { closeSocket(); if (enabled.get()) status = "RECONNECTING..."; }
            } catch (InterruptedException unused) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable ignored) {
                closeSocket(); if (enabled.get()) status = "RECONNECTING...";
            }
        }
    }

    /**
     * Returns one pending move or null. The two-argument remove succeeds only if the entry still
     * holds the value just read, so a newer move stored in between stays in the map for a later
     * pass.
     */
    private String takeLatestMove() {
        for (var entry : latestMoves.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null && latestMoves.remove(key, value)) return value;
        }
        return null;
    }

    private void enqueueReliable(String message) {
        // When the queue is full, pending moves are discarded and one more offer is tried. If that
        // also fails, the oldest queued message is dropped to make room.
        if (!txQueue.offer(message)) {
            // Do not block the UI thread trying to preserve ancient movement.
            // Keep the newest ordered solid event instead.
            latestMoves.clear();
            if (!txQueue.offer(message)) { txQueue.poll(); txQueue.offer(message); }
        }
    }

    /**
     * Broadcasts the request once and waits up to 750 ms for a single reply. A timeout, a reply
     * without the expected prefix or any error returns null, and the caller retries.
     */
    private InetAddress discover() {
        try (DatagramSocket discovery = new DatagramSocket()) {
            discovery.setBroadcast(true); discovery.setSoTimeout(750);
            byte[] request = DISCOVER.getBytes("UTF-8");
            // System property ttg.discovery.address, if set, sends the request there instead.
            discovery.send(new DatagramPacket(request, request.length,
                    InetAddress.getByName(System.getProperty("ttg.discovery.address", "255.255.255.255")), DISCOVERY_PORT));
            // A reply longer than 128 bytes is cut to this size; only its prefix is checked.
            byte[] answer = new byte[128];
            DatagramPacket packet = new DatagramPacket(answer, answer.length);
            discovery.receive(packet);
            if (new String(packet.getData(), 0, packet.getLength(), "UTF-8").startsWith("TTG_DESKTOP_V1"))
                return packet.getAddress();
        } catch (Throwable ignored) {}
        return null;
    }

    private synchronized void closeSocket() {
        // Clearing out first stops the sender from writing to a socket that is being closed; the
        // method is synchronized because both threads call it.
        out = null; Socket current = socket; socket = null;
        if (current != null) try { current.close(); } catch (Throwable ignored) {}
    }
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
}

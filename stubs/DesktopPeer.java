/*
 * Stand-in for the desktop peer of REMOTE CTRL (the program RemoteController talks to), which can't be
 * had here: it answers the TTG_DISCOVER_V1 broadcast on UDP 48761 with TTG_DESKTOP_V1, accepts the
 * phone's TCP link on 48762, sends a PING every second while linked and prints each line it receives.
 * Start it beside the app with: java stubs/DesktopPeer.java
 */
package com.telretix.turinggroovebox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class DesktopPeer implements AutoCloseable {
    /** Each line received from the phone, in order. */
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final DatagramSocket discovery = new DatagramSocket(48761);
    private final ServerSocket server = new ServerSocket(48762);
    private volatile Socket link;

    public DesktopPeer() throws Exception {
        daemon(this::answerDiscovery);
        daemon(this::serve);
    }

    public boolean linked() { return link != null; }

    private void answerDiscovery() {
        byte[] buf = new byte[128];
        byte[] reply = "TTG_DESKTOP_V1".getBytes(StandardCharsets.UTF_8);
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).startsWith("TTG_DISCOVER_V1"))
                    discovery.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception e) { /* closed */ }
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                link = s;
                System.out.println("linked from " + s.getInetAddress().getHostAddress());
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                Thread pinger = daemon(() -> {
                    try { while (!out.checkError()) { Thread.sleep(1000); out.println("PING"); } } catch (InterruptedException e) { }
                });
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
                pinger.interrupt();
            } catch (Exception e) { /* link dropped or server closed */ }
            if (link != null) System.out.println("link closed");
            link = null;
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "desktop-peer");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override public void close() throws Exception {
        discovery.close();
        server.close();
        Socket s = link;
        if (s != null) s.close();
    }

    public static void main(String[] args) throws Exception {
        DesktopPeer peer = new DesktopPeer();
        System.out.println("desktop peer: UDP 48761, TCP 48762");
        while (true) System.out.println(peer.lines.take());
    }
}

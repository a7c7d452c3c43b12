package com.dalnemex.tinyterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A host on this machine's loopback that records what the session sends it. */
class HostServer implements AutoCloseable {
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final StringBuffer received = new StringBuffer();
    private volatile Socket client;

    HostServer() throws IOException {
        Thread accept = new Thread(() -> {
            try {
                client = server.accept();
                record(client.getInputStream(), received);
            } catch (IOException e) {
                // Closed by the test.
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Appends what the stream brings to the buffer, on a thread of its own, until it ends. */
    static void record(InputStream in, StringBuffer buffer) {
        Thread reader = new Thread(() -> {
            try {
                int b;
                while ((b = in.read()) != -1)
                    buffer.append((char) b);
            } catch (IOException e) {
                // The connection ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** Waits until the session has sent the text, and returns all it sent. */
    String expect(String text) throws InterruptedException {
        for (int i = 0; i < 500 && received.indexOf(text) < 0; i++)
            Thread.sleep(10);
        return received.toString();
    }

    void send(String text) throws IOException, InterruptedException {
        for (int i = 0; i < 500 && client == null; i++)
            Thread.sleep(10);
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** A port where nothing listens. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null)
            client.close();
    }
}

// Stand-in for the VPN server: a TCP listener on 127.0.0.1 (an ephemeral port) that sends every
// connection a little data and closes it, for a config's server address and port.
package com.torrezo.shadows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class LoopbackServer implements AutoCloseable {
    /** What each connection gets before it is closed. */
    private static final int SENT_BYTES = 4 * 1024;

    private final ServerSocket listener;
    public final int port;

    public LoopbackServer() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = listener.getLocalPort();
        Thread acceptor = new Thread(this::serve, "loopback-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve() {
        byte[] data = new byte[SENT_BYTES];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        while (!listener.isClosed()) {
            try (Socket socket = listener.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                // A closed listener ends the loop; a failed connection only loses that one.
            }
        }
    }

    /** Stops listening. */
    @Override
    public void close() throws IOException {
        listener.close();
    }
}

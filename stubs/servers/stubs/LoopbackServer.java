package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

/**
 * Part of the stand-ins: the TCP server they share. It listens on the loopback address only and
 * serves each client line in a daemon thread of its own.
 */
abstract class LoopbackServer implements Runnable {
    private final ServerSocket server;
    private final String name;
    protected final List<Socket> sockets = new Vector<Socket>();

    protected LoopbackServer(int port, String name) throws IOException {
        this.name = name;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    /** Starts accepting; called at the end of the subclass's constructor. */
    protected void start() {
        Thread t = new Thread(this, name);
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(name + "-client") {
                    public void run() {
                        serve(s);
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // server closed
        }
    }

    /** Closes every client line without a goodbye, as a lost connection does. */
    public void dropConnections() throws IOException {
        for (Socket s : sockets.toArray(new Socket[0])) {
            s.close();
        }
    }

    public void close() throws IOException {
        server.close();
        dropConnections();
    }

    /** Serves one client line until it ends. */
    protected abstract void serve(Socket s);
}

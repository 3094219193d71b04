/*
 * Accepts connections on a loopback port in a daemon thread and hands each one to the subclass's
 * serve in a daemon thread of its own. The open sockets are kept so that close() can end the
 * server and its clients together. Subclasses call start() only once their own fields are set,
 * since run() may call serve at once.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
    protected static final char STX = 0x02, ETX = 0x03;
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
                        try {
                            serve(s);
                        } finally {
                            sockets.remove(s);
                            try {
                                s.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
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

    /** Serves one client line until it ends; the line is closed afterwards. */
    protected abstract void serve(Socket s);

    /** Reads the next frame between STX and ETX, without them; null at the end of the line. */
    protected static String readFrame(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != STX) {
            if (c < 0) {
                return null;
            }
        }
        StringBuilder b = new StringBuilder();
        while ((c = in.read()) != ETX) {
            if (c < 0) {
                return null;
            }
            b.append((char) c);
        }
        return b.toString();
    }

    /** How main hands an input line's message to the clients. */
    interface Delivery {
        void deliver(String originator, String recipient, String text) throws IOException;
    }

    /** Delivers each input line "originator recipient text", then keeps serving once the input ends. */
    protected static void deliverInputLines(Delivery delivery) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null;) {
            String[] w = line.trim().split(" ", 3);
            if (w.length == 3) {
                delivery.deliver(w[0], w[1], w[2]);
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}

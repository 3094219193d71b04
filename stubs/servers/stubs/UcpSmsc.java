/*
 * Answers UCP frames from each loopback client and checks their checksum and length first. A
 * client joins clients only after a good session login (60), and it is removed again when its line
 * closes. Submits (51) are held in messages under "recipient:SCTS", which inquiry (55) and delete
 * (56) then look up against the originator. deliver() and sendRaw() write to every client in
 * clients, locking each stream as send does so that frames from different threads are not
 * interleaved.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for a UCP (EMI) SMSC (a short message service centre speaking UCP over TCP), which
 * cannot be had here. It serves com.dalvebex.msg.UcpSmsService on a loopback port: session
 * management (60) against the sender and password it was started with, submit (51) answered with
 * "recipient:SCTS" from a fresh SMSC timestamp and followed by a delivery notification (53) when
 * the submit asked for one, alert (31), inquiry (55) and delete (56) of held messages named by
 * their list of timestamps. A frame with a wrong checksum gets a NACK with error 01. Delivered
 * messages (52) come from input lines, or from deliver().
 *
 * java stubs.UcpSmsc port sender password
 * then each input line "originator recipient text" is delivered to every client with a session.
 */
public class UcpSmsc extends LoopbackServer {


    private final String sender, password;
    private final List<OutputStream> clients = new Vector<OutputStream>();
    /** Held messages: "recipient:SCTS" -> originator. */
    private final Map<String, String> messages = new ConcurrentHashMap<String, String>();
    private long lastSecond;
    private int transaction;

    /** Every frame received, without STX and ETX: "TRN/LEN/O|R/OT/fields.../checksum". */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public UcpSmsc(int port, String sender, String password) throws IOException {
        super(port, "UcpSmsc");
        this.sender = sender;
        this.password = password;
        start();
    }

    /** Delivers a mobile-originated message (operation 52) to every client with a session. */
    public void deliver(String originator, String recipient, String text) throws IOException {
        for (OutputStream out : clients.toArray(new OutputStream[0])) {
            String[] f = new String[33];
            f[0] = recipient;
            f[1] = originator;
            f[14] = timestamp(true);
            f[18] = "3";
            f[20] = ira(text);
            send(out, nextTransaction(), 'O', 52, f);
        }
    }

    /** Writes raw bytes to every client with a session, e.g. a frame with a wrong checksum. */
    public void sendRaw(String data) throws IOException {
        for (OutputStream out : clients.toArray(new OutputStream[0])) {
            synchronized (out) {
                out.write(data.getBytes("ISO-8859-1"));
                out.flush();
            }
        }
    }

    protected void serve(Socket s) {
        OutputStream out = null;
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            for (String frame; (frame = readFrame(in)) != null;) {
                received.add(frame);
                System.out.println("UcpSmsc received: " + frame);
                String[] t = frame.split("/", -1);
                String trn = t[0];
                int ot = Integer.parseInt(t[3]);
                String[] f = new String[Math.max(t.length - 5, 33)];
                for (int i = 0; i < f.length; i++) {
                    f[i] = (i + 4 < t.length - 1) ? t[i + 4] : "";
                }
                if (!checksum(frame.substring(0, frame.length() - 2)).equals(t[t.length - 1])
                    || Integer.parseInt(t[1]) != frame.length()) {
                    send(out, trn, 'R', ot, "N", "01", "Checksum error");
                } else if ("R".equals(t[2])) {
                    // the client's answer to a delivery or notification
                } else if (ot == 60) {
                    // Only the originator and the IRA-coded password are checked here; the other
                    // session fields, such as the session type, are ignored.
                    if (sender.equals(f[0]) && password.equals(text(f[4]))) {
                        clients.add(out);
                        send(out, trn, 'R', ot, "A", "");
                    } else {
                        send(out, trn, 'R', ot, "N", "07", "Authentication failure");
                    }
                } else if (!clients.contains(out)) {
                    send(out, trn, 'R', ot, "N", "04", "Operation not allowed");
                } else if (ot == 31) {
                    // Every alert gets the same positive answer 0000, whatever its fields hold.
                    send(out, trn, 'R', ot, "A", "0000");
                } else if (ot == 51 && !f[0].matches("\\d{1,16}")) {
                    send(out, trn, 'R', ot, "N", "06", "AdC invalid");
                } else if (ot == 51) {
                    String scts = timestamp(true);
                    messages.put(f[0] + ":" + scts, f[1]);
                    System.out.println("UcpSmsc message " + f[0] + ":" + scts + " from " + f[1] + ": "
                        + ("3".equals(f[18]) ? text(f[20]) : f[20]));
                    send(out, trn, 'R', ot, "A", "", f[0] + ":" + scts);
                    // The notification goes out at once on the same connection, with status 0 and
                    // code 000. It does not wait until a handset has received the message.
                    if ("1".equals(f[3])) {
                        String[] n = new String[33];
                        n[0] = f[0];
                        n[1] = f[1];
                        n[28] = f[28];
                        n[14] = scts;
                        n[15] = "0";
                        n[16] = "000";
                        n[17] = timestamp(false);
                        n[18] = "3";
                        n[20] = ira("Message for " + f[0] + ", with identification " + scts
                            + " has been delivered on " + n[17]);
                        send(out, nextTransaction(), 'O', 53, n);
                    }
                } else if (ot == 55 || ot == 56) {
                    // the message text is the list of timestamps
                    StringBuilder found = new StringBuilder();
                    for (String scts : text(f[20]).split(" ")) {
                        String id = f[0] + ":" + scts;
                        if (f[1].equals(messages.get(id))) {
                            found.append(found.length() == 0 ? "" : " ").append(scts);
                            if (ot == 56) {
                                messages.remove(id);
                            }
                        }
                    }
                    if (found.length() == 0) {
                        send(out, trn, 'R', ot, "N", "27", "Message not found in SMSC");
                    } else {
                        send(out, trn, 'R', ot, "A", "", f[0] + ":" + found);
                    }
                } else {
                    send(out, trn, 'R', ot, "N", "03", "Operation not supported by system");
                }
            }
        } catch (IOException e) {
            // line closed
        } finally {
            clients.remove(out);
        }
    }

    /** Builds TRN/LEN/O|R/OT/fields.../checksum between STX and ETX. */
    public static String frame(String trn, char or, int ot, String... fields) {
        StringBuilder data = new StringBuilder();
        for (String f : fields) {
            data.append('/').append(f == null ? "" : f);
        }
        data.append('/');
        String head = String.format("%s/%05d/%c/%02d", trn, 13 + data.length() + 2, or, ot);
        return STX + head + data + checksum(head + data) + ETX;
    }

    private static void send(OutputStream out, String trn, char or, int ot, String... fields) throws IOException {
        synchronized (out) {
            out.write(frame(trn, or, ot, fields).getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    private static String checksum(String data) {
        int sum = 0;
        for (char c : data.toCharArray()) {
            sum = (sum + c) & 0xff;
        }
        return String.format("%02X", sum);
    }

    private static String ira(String text) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            b.append(String.format("%02X", c & 0xff));
        }
        return b.toString();
    }

    private static String text(String ira) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < ira.length(); i += 2) {
            b.append((char) Integer.parseInt(ira.substring(i, i + 2), 16));
        }
        return b.toString();
    }

    private synchronized String nextTransaction() {
        transaction = (transaction + 1) % 100;
        return String.format("%02d", transaction);
    }

    /** A submit gets a timestamp of its own second, so that recipient and timestamp name it. */
    private synchronized String timestamp(boolean fresh) {
        long second = System.currentTimeMillis() / 1000;
        if (fresh) {
            // Each submit gets a second of its own and runs ahead of the clock when submits come
            // faster than one a second. In this stub a recipient and timestamp therefore never
            // name two held messages.
            second = lastSecond = Math.max(second, lastSecond + 1);
        }
        return new SimpleDateFormat("ddMMyyHHmmss").format(new Date(second * 1000));
    }

    public static void main(String[] args) throws Exception {
        UcpSmsc smsc = new UcpSmsc(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("UCP SMSC stand-in on 127.0.0.1:" + smsc.getPort()
            + "; input lines \"originator recipient text\" are delivered");
        deliverInputLines(smsc::deliver);
    }
}

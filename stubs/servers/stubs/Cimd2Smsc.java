/*
 * Answers each submit at once and forwards nothing: a submit that asks for a report is recorded as
 * delivered (4) and reported straight away, and any other stays in process (1), whereas a CIMD2
 * SMSC reports only as delivery happens.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for a CIMD2 SMSC (a short message service centre speaking the CIMD2 protocol), which
 * cannot be had here. It serves com.dalvebex.msg.Cimd2SmsService on a loopback port: login (01)
 * against the user and password it was started with, logout (02), submit (03) answered with the
 * destination and a fresh service centre timestamp (the CIMD2 message identity), a status report
 * (23) when the submit asked for one, enquire (04), cancel (06) and alive (40). Mobile-originated
 * messages (20) come from the command line (sent after each login) or from input lines.
 *
 * java stubs.Cimd2Smsc port user password [originator recipient text]
 * then each input line "originator recipient text" is delivered to every logged-in client.
 */
public class Cimd2Smsc extends LoopbackServer {


    private final String user, password;
    private String[] loginMessage;
    private final List<OutputStream> clients = new Vector<OutputStream>();
    /** Message identity "destination:timestamp" -> CIMD2 status code (1 in process, 4 delivered, 7 cancelled). */
    private final Map<String, Integer> messages = new Hashtable<String, Integer>();
    private long lastSecond;
    private int transaction = -2;

    /** Every PDU received, without STX and ETX: "oo:ttt", TAB, "nnn:value" TAB ..., checksum. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public Cimd2Smsc(int port, String user, String password) throws IOException {
        super(port, "Cimd2Smsc");
        this.user = user;
        this.password = password;
        start();
    }

    /** Delivers a mobile-originated message (operation 20) to every logged-in client. */
    public void deliver(String originator, String recipient, String text) throws IOException {
        for (OutputStream out : clients.toArray(new OutputStream[0])) {
            deliver(out, originator, recipient, text);
        }
    }

    private void deliver(OutputStream out, String originator, String recipient, String text) throws IOException {
        send(out, 20, nextTransaction(), "021:" + recipient, "023:" + originator, "060:" + timestamp(false),
            "033:" + text);
    }

    protected void serve(Socket s) {
        OutputStream out = null;
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            for (String frame; (frame = readFrame(in)) != null;) {
                received.add(frame);
                String[] f = frame.split("\t");
                String trx = f[0].substring(3);
                int op = Integer.parseInt(f[0].substring(0, 2));
                int sum = 0;
                for (byte b : (STX + frame.substring(0, frame.lastIndexOf('\t') + 1)).getBytes("ISO-8859-1")) {
                    sum = (sum + b) & 0xff;
                }
                if (sum != Integer.parseInt(f[f.length - 1], 16)) {
                    send(out, 99, trx);
                    continue;
                }
                Map<Integer, String> p = new HashMap<Integer, String>();
                for (int i = 1; i < f.length - 1; i++) {
                    p.put(Integer.valueOf(f[i].substring(0, 3)), f[i].substring(4));
                }
                String id = p.get(21) + ":" + p.get(60);
                Integer status = messages.get(id);
                if (op == 1) {
                    if (user.equals(p.get(10)) && password.equals(p.get(11))) {
                        clients.add(out);
                        send(out, 51, trx);
                        if (loginMessage != null) {
                            deliver(out, loginMessage[0], loginMessage[1], loginMessage[2]);
                        }
                    } else {
                        send(out, 51, trx, "900:100");
                    }
                } else if (!clients.contains(out) || op > 50) {
                    // answers to deliveries (70, 73) need no answer; anything before login is unexpected
                    if (op < 50) {
                        send(out, op + 50, trx, "900:1");
                    }
                } else if (op == 2) {
                    send(out, 52, trx);
                    break;
                } else if (op == 3 && p.get(21) == null) {
                    send(out, 53, trx, "900:300");
                } else if (op == 3) {
                    String scts = timestamp(true);
                    messages.put(p.get(21) + ":" + scts, p.containsKey(56) ? 4 : 1);
                    send(out, 53, trx, "021:" + p.get(21), "060:" + scts);
                    // Any parameter 056 counts as a report request, whatever its value, whereas a
                    // CIMD2 SMSC reads it as a bit mask of the events to report.
                    if (p.containsKey(56)) {
                        send(out, 23, nextTransaction(), "021:" + p.get(21), "060:" + scts, "061:4",
                            "063:" + timestamp(false));
                    }
                } else if ((op == 4 || op == 6) && status == null) {
                    send(out, op + 50, trx, "900:7");
                } else if (op == 4) {
                    send(out, 54, trx, "021:" + p.get(21), "060:" + p.get(60), "061:" + status);
                } else if (op == 6 && status != 1) {
                    send(out, 56, trx, "900:9");
                } else if (op == 6) {
                    messages.put(id, 7);
                    send(out, 56, trx);
                } else if (op == 40) {
                    send(out, 90, trx);
                } else {
                    send(out, 98, trx, "900:1");
                }
            }
        } catch (IOException e) {
            // line closed
        } finally {
            clients.remove(out);
        }
    }

    private static void send(OutputStream out, int op, String trx, String... params) throws IOException {
        StringBuilder b = new StringBuilder().append(STX).append(String.format("%02d:%s\t", op, trx));
        for (String p : params) {
            b.append(p).append('\t');
        }
        int sum = 0;
        for (byte c : b.toString().getBytes("ISO-8859-1")) {
            sum = (sum + c) & 0xff;
        }
        b.append(String.format("%02X", sum)).append(ETX);
        synchronized (out) {
            out.write(b.toString().getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    private synchronized String nextTransaction() {
        transaction = (transaction + 2) % 256;
        return String.format("%03d", transaction);
    }

    /** A submit gets a timestamp of its own second, so that destination and timestamp name it. */
    private synchronized String timestamp(boolean fresh) {
        long second = System.currentTimeMillis() / 1000;
        if (fresh) {
            second = lastSecond = Math.max(second, lastSecond + 1);
        }
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date(second * 1000));
    }

    public static void main(String[] args) throws Exception {
        Cimd2Smsc smsc = new Cimd2Smsc(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 5) {
            smsc.loginMessage = new String[] {args[3], args[4], args[5]};
        }
        System.out.println("CIMD2 SMSC stand-in on 127.0.0.1:" + smsc.getPort()
            + "; input lines \"originator recipient text\" are delivered");
        deliverInputLines(smsc::deliver);
    }
}

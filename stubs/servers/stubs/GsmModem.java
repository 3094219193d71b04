/*
 * STAND-IN for a GSM modem (a device), for tests and trials of com.dalvebex.msg.GsmSmsService.
 * It is no real modem and no part of the library: it listens on a loopback TCP port (as a modem
 * behind a serial-to-TCP bridge would) and answers the AT commands of PDU mode (27.005): ATE,
 * AT+CPIN?, AT+CMGF, AT+CNMI, AT+CMGS, AT+CMGL, AT+CMGR, AT+CMGD. It keeps an SMS store, answers
 * a submit with a message reference and, when the submitted PDU asks for one, sends a status
 * report (+CDS or +CDSI, as AT+CNMI selects). Incoming SMS (PDUs with service centre address,
 * e.g. the parts of a concatenated message) are delivered by +CMTI or +CMT as AT+CNMI selects:
 * those on the command line once the client turns indications on, each line of the standard
 * input at once (stored silently while no client has indications on); the input line RING rings.
 *
 * Usage: java [-Dsmsc=+4179...] stubs.GsmModem <port> [pdu...]
 * Without an SMSC of its own (-Dsmsc) a submit must name its service centre, or it fails with
 * +CMS ERROR: 330 (SMSC address unknown).
 */
package stubs;

import com.dalvebex.msg.GsmHelper;
import com.dalvebex.msg.SmsMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GsmModem {

    private final ServerSocket server;
    private final String smsc;
    /** SMS store: index -> {stat, pdu}. */
    private final TreeMap<Integer, String[]> store = new TreeMap<Integer, String[]>();
    private final List<String> pending = new ArrayList<String>();
    /** Messages submitted so far, decoded. */
    public final List<SmsMessage> submitted = new ArrayList<SmsMessage>();
    private OutputStream client;
    private int mt, ds, mr;
    private boolean echo = true;
    /** Prints each submitted message (when run as a program). */
    private boolean print;

    public GsmModem(int port, String smsc, String[] pdus) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        this.smsc = smsc;
        for (int i = 0; pdus != null && i < pdus.length; i++) {
            pending.add(pdus[i]);
        }
        Thread t = new Thread("GsmModem") {
            public void run() {
                serve();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        synchronized (this) {
            if (client != null) {
                client.close();
            }
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                synchronized (this) {
                    client = s.getOutputStream();
                    // A new connection turns indications off and echo on again, unlike a modem
                    // behind a bridge, which keeps its settings until it is reset.
                    mt = ds = 0;
                    echo = true;
                }
                handle(s.getInputStream());
            } catch (IOException e) {
                // client gone or server closed
            }
            synchronized (this) {
                client = null;
            }
        }
    }

    private void handle(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                continue;
            }
            if (c != '\r') {
                line.append((char) c);
                continue;
            }
            String cmd = line.toString().trim();
            line.setLength(0);
            if (cmd.length() == 0) {
                continue;
            }
            if (echo) {
                send(cmd + "\r");
            }
            if (cmd.toUpperCase().startsWith("AT+CMGS=")) {
                send("\r\n> ");
                StringBuilder pdu = new StringBuilder();
                while ((c = in.read()) != -1 && c != 0x1a && c != 0x1b) {
                    if (!Character.isWhitespace(c)) {
                        pdu.append((char) c);
                    }
                }
                if (c == 0x1a) {
                    submit(Integer.parseInt(cmd.substring(8).trim()), pdu.toString());
                } else {
                    send("\r\nOK\r\n");
                }
            } else {
                command(cmd);
            }
        }
    }

    private synchronized void command(String cmd) throws IOException {
        String c = cmd.toUpperCase();
        StringBuilder out = new StringBuilder();
        String result = "OK";
        if (c.equals("AT")) {
            // nothing to do
        } else if (c.matches("ATE[01]")) {
            echo = c.endsWith("1");
        } else if (c.equals("AT+CPIN?")) {
            // The SIM is always reported ready, whereas a modem answers +CPIN: SIM PIN and the
            // like while a PIN is needed.
            out.append("+CPIN: READY\r\n");
        } else if (c.matches("AT\\+CMGF=[01]")) {
            result = c.endsWith("0") ? "OK" : "+CMS ERROR: 303";
        } else if (c.startsWith("AT+CNMI=")) {
            // Only <mt> and <ds> are read and every other parameter is ignored, whereas a modem
            // also checks <mode>, <bm> and <bfr> and rejects values it does not support.
            String[] p = (c.substring(8) + ",,,,").split(",");
            mt = p[1].length() > 0 ? Integer.parseInt(p[1]) : 0;
            ds = p[3].length() > 0 ? Integer.parseInt(p[3]) : 0;
        } else if (c.startsWith("AT+CMGL=")) {
            int stat = Integer.parseInt(c.substring(8));
            for (Map.Entry<Integer, String[]> e : store.entrySet()) {
                String[] m = e.getValue();
                if (stat == 4 || stat == Integer.parseInt(m[0])) {
                    out.append("+CMGL: ").append(e.getKey()).append(',').append(m[0]).append(",,")
                       .append(tpduLength(m[1])).append("\r\n").append(m[1]).append("\r\n");
                    markRead(m);
                }
            }
        } else if (c.startsWith("AT+CMGR=") || c.startsWith("AT+CMGD=")) {
            // The <delflag> after the index is ignored, so AT+CMGD deletes one message at most and
            // fails on an empty index even where a modem's delete flag would remove others.
            String[] m = store.get(Integer.valueOf(c.substring(8).split(",")[0].trim()));
            if (m == null) {
                result = "+CMS ERROR: 321";
            } else if (c.startsWith("AT+CMGR=")) {
                out.append("+CMGR: ").append(m[0]).append(",,").append(tpduLength(m[1])).append("\r\n")
                   .append(m[1]).append("\r\n");
                markRead(m);
            } else {
                store.values().remove(m);
            }
        } else {
            // Any other command gets ERROR, including ones a modem accepts, such as ATZ or
            // AT+CSCA.
            result = "ERROR";
        }
        send("\r\n" + out + (out.length() > 0 ? "\r\n" : "") + result + "\r\n");
        if (c.startsWith("AT+CNMI=") && mt > 0) {
            for (Iterator<String> i = pending.iterator(); i.hasNext();) {
                deliver(i.next());
                i.remove();
            }
        }
    }

    private synchronized void submit(int length, String pdu) throws IOException {
        int sca = 2 + 2 * Integer.parseInt(pdu.substring(0, 2), 16);
        SmsMessage msg;
        try {
            if (length != (pdu.length() - sca) / 2) {
                throw new IllegalArgumentException("length " + length);
            }
            msg = GsmHelper.decodePDU(pdu, false, true);
        } catch (Exception e) {
            send("\r\n+CMS ERROR: 304\r\n");
            return;
        }
        if (sca == 2 && smsc == null) {
            send("\r\n+CMS ERROR: 330\r\n");
            return;
        }
        submitted.add(msg);
        mr = (mr + 1) % 256;
        if (print) System.out.println("GsmModem: submitted #" + mr + " to " + msg.getRecipient() + ": " + msg.getMessage());
        send("\r\n+CMGS: " + mr + "\r\n\r\nOK\r\n");
        // The report is sent at once with status 0, whereas a modem passes one on only when the
        // network sends it.
        if (msg.requestStatusReport() && ds > 0) {
            // status report: no more messages, reference, recipient (as submitted), times, status 0
            String tpdu = pdu.substring(sca);
            int da = Integer.parseInt(tpdu.substring(4, 6), 16);
            String now = timestamp();
            String report = "0006" + hex(mr) + tpdu.substring(4, 8 + da + da % 2) + now + now + "00";
            if (ds == 1) {
                send("\r\n+CDS: " + tpduLength(report) + "\r\n" + report + "\r\n");
            } else {
                send("\r\n+CDSI: \"SM\"," + store(report) + "\r\n");
            }
        }
    }

    /**
     * An SMS arrives from the network.
     */
    public synchronized void deliver(String pdu) throws IOException {
        if (client != null && mt == 2) {
            send("\r\n+CMT: ," + tpduLength(pdu) + "\r\n" + pdu + "\r\n");
        } else {
            int index = store(pdu);
            // With <mt> 3 a message is stored silently here, whereas a modem sends class 3
            // messages as +CMT and indicates the others as with <mt> 1.
            if (client != null && mt == 1) {
                send("\r\n+CMTI: \"SM\"," + index + "\r\n");
            }
        }
    }

    public synchronized void ring() throws IOException {
        send("\r\nRING\r\n");
    }

    private int store(String pdu) {
        int index = 1;
        while (store.containsKey(index)) {
            index++;
        }
        store.put(index, new String[] { "0", pdu });
        return index;
    }

    private static void markRead(String[] m) {
        if (m[0].equals("0")) {
            m[0] = "1";
        }
    }

    private synchronized void send(String s) throws IOException {
        if (client != null) {
            client.write(s.getBytes("ISO-8859-1"));
            client.flush();
        }
    }

    private static int tpduLength(String pdu) {
        return (pdu.length() - 2 - 2 * Integer.parseInt(pdu.substring(0, 2), 16)) / 2;
    }

    private static String hex(int b) {
        return String.format("%02X", b);
    }

    /** Service centre time stamp: yyMMddHHmmss and zone 0, semi-octets swapped. */
    private static String timestamp() {
        String t = new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + "00";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i += 2) {
            sb.append(t.charAt(i + 1)).append(t.charAt(i));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: java [-Dsmsc=number] stubs.GsmModem <port> [pdu...]");
            System.exit(1);
        }
        String[] pdus = new String[args.length - 1];
        System.arraycopy(args, 1, pdus, 0, pdus.length);
        GsmModem modem = new GsmModem(Integer.parseInt(args[0]), System.getProperty("smsc"), pdus);
        modem.print = true;
        System.out.println("GsmModem listening on 127.0.0.1:" + modem.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equalsIgnoreCase("RING")) {
                modem.ring();
            } else if (line.length() > 0) {
                modem.deliver(line);
            }
        }
        // keep serving once the input ends
        while (true) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

/*
 * Stand-in for an MMSC (MMS relay/server) on its MM1 interface, for tests and trial runs: HTTP on
 * 127.0.0.1. It decodes each PDU POSTed to /mms: an m-send-req is answered with an m-send-conf
 * carrying a fresh message id (or an error status when it names no recipient) and stored; the
 * stored message is served back as m-retrieve-conf by a GET of its content location
 * /mms/<message id>; m-notifyresp-ind and m-acknowledge-ind are accepted and recorded. For a stored
 * message it builds the WAP push (m-notification-ind, m-delivery-ind) and the SMS to port 2948 a
 * push proxy gateway would send it in.
 */
package stubs;

import com.dalvebex.mms.MMSCodePage;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mmsc {

    private static final String MMS_TYPE = "application/vnd.wap.mms-message";

    private final HttpServer server;
    private final Map<String, byte[]> messages = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** The indications received, as "<message type> <transaction id>". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private int nextId = 1;

    public Mmsc(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mms", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] answer;
            if ("GET".equals(ex.getRequestMethod())) {
                String path = ex.getRequestURI().getPath();
                // A stored message can be fetched any number of times and is never removed, even
                // after the X-Mms-Expiry given in its notification; an MMSC discards a message
                // once it expires.
                answer = messages.get(path.substring(path.lastIndexOf('/') + 1));
                if (answer == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
            } else {
                answer = receive(readAll(ex.getRequestBody()));
            }
            ex.getResponseHeaders().set("Content-Type", MMS_TYPE);
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = ex.getResponseBody();
            out.write(answer);
            out.close();
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    private byte[] receive(byte[] pdu) throws IOException {
        EncapsulatedMessage m = new EncapsulatedMessage(pdu);
        String tid = m.getHeader("X-Mms-Transaction-Id");
        switch (m.getMessageType()) {
            case 0: // m-send-req
                EncapsulatedMessage conf = header("m-send-conf", tid);
                if (m.getHeader("To") == null && m.getHeader("Cc") == null && m.getHeader("Bcc") == null) {
                    conf.addHeader("X-Mms-Response-Status", "Error-message-format-corrupt");
                    conf.addHeader("X-Mms-Response-Text", "No recipient");
                    return conf.getBytes();
                }
                String id;
                synchronized (this) {
                    id = "mmsc-" + (nextId++);
                }
                messages.put(id, retrieveConf(pdu, id));
                conf.addHeader("X-Mms-Response-Status", "Ok");
                conf.addHeader("Message-ID", id);
                return conf.getBytes();
            case 3: // m-notifyresp-ind
            case 5: // m-acknowledge-ind
                received.add(m.getHeader("X-Mms-Message-Type") + " " + tid);
                return new byte[0];
            default:
                throw new IOException("unexpected PDU");
        }
    }

    /**
     * The m-retrieve-conf of a stored m-send-req: its header fields less Bcc, with the message id
     * and date after the version, then its content type and body.
     */
    private static byte[] retrieveConf(byte[] sendReq, String id) throws IOException {
        MMSCodePage cp = MMSCodePage.getInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cp.encode("X-Mms-Message-Type", "m-retrieve-conf"));
        int pos = 0;
        while (pos < sendReq.length) {
            // A well-known field has a code octet, an application field a text name.
            int code = ((sendReq[pos] & 0x80) != 0) ? sendReq[pos] & 0x7f : -1;
            int value = (code >= 0) ? pos + 1 : valueEnd(sendReq, pos);
            int end = (code == 0x04) ? sendReq.length : valueEnd(sendReq, value); // Content-Type: the body follows
            if (code != 0x0C && code != 0x01) { // Message-Type and Bcc are not passed on
                out.write(sendReq, pos, end - pos);
            }
            if (code == 0x0D) { // X-Mms-MMS-Version
                out.write(cp.encode("Message-ID", id));
                out.write(cp.encode("Date", new Date()));
            }
            pos = end;
        }
        return out.toByteArray();
    }

    /**
     * End of the header value starting at pos: a short-length, a length-quoted, a text or a
     * one-octet value.
     */
    private static int valueEnd(byte[] b, int pos) {
        int v = b[pos] & 0xff;
        if (v >= 0x80) {
            return pos + 1;
        }
        if (v < 31) {
            return pos + 1 + v;
        }
        if (v == 31) {
            long len = 0;
            int octet;
            pos++;
            do {
                octet = b[pos++] & 0xff;
                len = (len << 7) | (octet & 0x7f);
            } while ((octet & 0x80) != 0);
            return pos + (int) len;
        }
        while (b[pos] != 0) {
            pos++;
        }
        return pos + 1;
    }

    /**
     * The WAP push of an m-notification-ind for the stored message; its transaction id is
     * "n" + the message id.
     */
    public byte[] notification(String messageId) throws IOException {
        byte[] stored = messages.get(messageId);
        EncapsulatedMessage m = new EncapsulatedMessage(stored);
        EncapsulatedMessage ind = header("m-notification-ind", "n" + messageId);
        if (m.getHeader("From") != null) {
            ind.addHeader("From", m.getHeader("From"));
        }
        ind.addHeader("Subject", m.getHeader("Subject"));
        // The class is always Personal, whatever the sent message asked for; an MMSC passes on the
        // message's own class.
        ind.addHeader("X-Mms-Message-Class", "Personal");
        ind.addHeader("X-Mms-Message-Size", String.valueOf(stored.length));
        ind.addHeader("X-Mms-Expiry", new Date(System.currentTimeMillis() + 86400000L));
        ind.addHeader("X-Mms-Content-Location", getUrl() + "/" + messageId);
        return push(ind.getBytes());
    }

    /**
     * The WAP push of an m-delivery-ind telling that the stored message was retrieved.
     */
    public byte[] deliveryReport(String messageId) throws IOException {
        // Built on request and always with status Retrieved, whether or not the sender asked for a
        // report or the message was fetched; an MMSC reports the actual outcome, and only when
        // asked.
        EncapsulatedMessage m = new EncapsulatedMessage(messages.get(messageId));
        EncapsulatedMessage ind = new EncapsulatedMessage();
        ind.addHeader("X-Mms-Message-Type", "m-delivery-ind");
        ind.addHeader("X-Mms-MMS-Version", "1.2");
        ind.addHeader("Message-ID", messageId);
        ind.addHeader("To", m.getHeader("To"));
        ind.addHeader("Date", new Date());
        ind.addHeader("X-Mms-Status", "129"); // Retrieved
        return push(ind.getBytes());
    }

    /**
     * A connectionless WSP push: transaction id, PDU type Push, the headers (content type
     * application/vnd.wap.mms-message, application id mms.ua) and the MMS PDU.
     */
    private static byte[] push(byte[] pdu) {
        byte[] push = new byte[6 + pdu.length];
        byte[] head = {0x01, 0x06, 0x03, (byte) 0xBE, (byte) 0xAF, (byte) 0x84};
        System.arraycopy(head, 0, push, 0, head.length);
        System.arraycopy(pdu, 0, push, head.length, pdu.length);
        return push;
    }

    /**
     * The SMS-DELIVER PDU (hex, with an empty service centre address) a push proxy gateway sends
     * for a WAP push of up to 133 octets: 8-bit data to port 2948 from +41791234567.
     */
    public static String sms(byte[] push) {
        // Always one SMS, whatever the push's length; a push proxy gateway spreads a longer push
        // over concatenated SMS.
        StringBuilder pdu = new StringBuilder("00440B911497214365F7000462216150000000");
        pdu.append(String.format("%02X", push.length + 7)).append("0605040B8423F0");
        for (byte b : push) {
            pdu.append(String.format("%02X", b & 0xff));
        }
        return pdu.toString();
    }

    private static EncapsulatedMessage header(String type, String tid) throws IOException {
        EncapsulatedMessage pdu = new EncapsulatedMessage();
        pdu.addHeader("X-Mms-Message-Type", type);
        pdu.addHeader("X-Mms-Transaction-Id", tid);
        pdu.addHeader("X-Mms-MMS-Version", "1.2");
        return pdu;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * java stubs.Mmsc <port>: runs until killed and prints its URL.
     */
    public static void main(String[] args) throws IOException {
        Mmsc mmsc = new Mmsc(Integer.parseInt(args[0]));
        System.out.println("MMSC stand-in at " + mmsc.getUrl());
    }
}

/*
 * Each accepted client runs serve, which reads length-prefixed PDUs and answers them in turn.
 * Submitted messages are kept in messages. store schedules a call to finish on the shared timer,
 * and finish marks the message and pushes any receipt to the streams in receivers. Bind adds a
 * client's stream to receivers, and unbind or a closed line removes it.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for an SMPP 3.4 SMSC (a short message service centre), which cannot be had here. It
 * serves com.dalvebex.msg.SmppSmsService on a loopback port: bind_transmitter, bind_receiver and
 * bind_transceiver against the system id and password it was started with, submit_sm and data_sm
 * answered with a fresh message id, cancel_sm, replace_sm and query_sm on the state it keeps per
 * message, enquire_link and unbind; anything else gets a generic_nack. A message turns DELIVERED
 * deliveryDelay ms after its submission (never while negative), and a deliver_sm receipt goes to
 * the bound receivers when the submit asked for one. Mobile-originated deliver_sm come from input
 * lines or from deliver(); enquireLink() asks the clients whether they are alive.
 *
 * java stubs.SmppSmsc port systemId password [deliveryDelayMs]
 * then each input line "originator recipient text" is delivered to every bound receiver.
 */
public class SmppSmsc extends LoopbackServer {

    public static final int ENROUTE = 1, DELIVERED = 2, DELETED = 4;

    /** A message submitted to the SMSC. */
    public static class Sm {
        public String id, source, destination;
        public int command, esmClass, registeredDelivery, dataCoding, state = ENROUTE;
        public byte[] shortMessage;
        public String submitDate, finalDate = "";

        /** The text after the user data header, if any. */
        public String text() {
            int udh = (esmClass & 0x40) != 0 ? (shortMessage[0] & 0xff) + 1 : 0;
            return new String(shortMessage, udh, shortMessage.length - udh);
        }
    }

    private final String systemId, password;
    /** Output streams of the clients bound as receiver or transceiver. */
    private final List<DataOutputStream> receivers = new Vector<DataOutputStream>();
    private final Timer timer = new Timer("SmppSmsc-delivery", true);
    /** Answers held back: output stream and PDU. */
    private final List<Object[]> held = new Vector<Object[]>();
    private boolean hold;
    private int lastId, sequence;

    /** Messages by message id. */
    public final Map<String, Sm> messages = new Hashtable<String, Sm>();
    /** Command id of every PDU received. */
    public final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
    public volatile long deliveryDelay = 1000;
    /** An SMSC without data_sm answers it with a generic_nack (invalid command id). */
    public volatile boolean dataSmSupported = true;

    public SmppSmsc(int port, String systemId, String password) throws IOException {
        super(port, "SmppSmsc");
        this.systemId = systemId;
        this.password = password;
        start();
    }

    public void close() throws IOException {
        timer.cancel();
        super.close();
    }

    /** While held, answers to submit_sm and data_sm wait, as from a slow SMSC. */
    public void hold(boolean on) throws IOException {
        hold = on;
        if (!on) {
            for (Object[] a : held.toArray(new Object[0][])) {
                held.remove(a);
                write((DataOutputStream) a[0], (byte[]) a[1]);
            }
        }
    }

    /** Sends a mobile-originated deliver_sm to every bound receiver. */
    public void deliver(String source, String destination, String text) throws IOException {
        for (DataOutputStream out : receivers.toArray(new DataOutputStream[0])) {
            send(out, 0x5, 0, nextSequence(), deliverBody(source, destination, 0, text.getBytes()));
        }
    }

    /** Sends an enquire_link to every bound receiver. */
    public void enquireLink() throws IOException {
        for (DataOutputStream out : receivers.toArray(new DataOutputStream[0])) {
            send(out, 0x15, 0, nextSequence(), new byte[0]);
        }
    }

    protected void serve(Socket s) {
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            boolean bound = false;
            while (true) {
                byte[] pdu = new byte[in.readInt() - 4];
                in.readFully(pdu);
                Body b = new Body(pdu);
                int id = b.int4(), status = b.int4(), seq = b.int4();
                received.add(id);
                if ((id == 0x1 || id == 0x2 || id == 0x9) && !bound) {
                    String sysId = b.cstr(), pwd = b.cstr();
                    status = !systemId.equals(sysId) ? 0x0F : !password.equals(pwd) ? 0x0E : 0;
                    bound = status == 0;
                    if (bound && id != 0x2) {
                        receivers.add(out);
                    }
                    send(out, id | 0x80000000, status, seq, cstr("SmppSmsc"));
                } else if (id < 0) {
                    // answers to deliver_sm and enquire_link need no answer
                } else if (!bound || id == 0x1 || id == 0x2 || id == 0x9) {
                    send(out, id | 0x80000000, !bound ? 0x04 : 0x05, seq, new byte[0]);
                } else if (id == 0x4 || (id == 0x103 && dataSmSupported)) {
                    Sm m = new Sm();
                    m.command = id;
                    b.cstr();
                    b.skip(2);
                    m.source = b.cstr();
                    b.skip(2);
                    m.destination = b.cstr();
                    m.esmClass = b.u8();
                    if (id == 0x4) {
                        b.skip(2);
                        b.cstr();
                        b.cstr();
                    }
                    m.registeredDelivery = b.u8();
                    if (id == 0x4) {
                        b.skip(1);
                    }
                    m.dataCoding = b.u8();
                    if (id == 0x4) {
                        b.skip(1);
                        m.shortMessage = b.bytes(b.u8());
                    }
                    Map<Integer, byte[]> tlv = b.tlvs();
                    if (tlv.containsKey(0x0424)) {
                        m.shortMessage = tlv.get(0x0424);
                    }
                    store(m);
                    byte[] answer = pdu(id | 0x80000000, 0, seq, cstr(m.id));
                    if (hold) {
                        held.add(new Object[] {out, answer});
                    } else {
                        write(out, answer);
                    }
                } else if (id == 0x8 || id == 0x7 || id == 0x3) {
                    if (id == 0x8) {
                        b.cstr();
                    }
                    // Only the message id is used and the source address is not checked; a
                    // cancel_sm with no message id, which an SMSC takes to mean "cancel by source
                    // and destination", finds nothing here.
                    Sm m = messages.get(b.cstr());
                    status = m == null ? (id == 0x3 ? 0x67 : 0x0C) : m.state != ENROUTE && id != 0x3 ? (id == 0x8 ? 0x11 : 0x13) : 0;
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (status == 0 && id == 0x8) {
                        finish(m, DELETED);
                    } else if (status == 0 && id == 0x7) {
                        b.skip(2);
                        b.cstr();
                        b.cstr();
                        b.cstr();
                        m.registeredDelivery = b.u8();
                        b.skip(1);
                        m.shortMessage = b.bytes(b.u8());
                    } else if (status == 0) {
                        body.write(cstr(m.id));
                        body.write(cstr(m.finalDate));
                        body.write(m.state);
                        body.write(0);
                    }
                    send(out, id | 0x80000000, status, seq, body.toByteArray());
                } else if (id == 0x15) {
                    send(out, 0x80000015, 0, seq, new byte[0]);
                } else if (id == 0x6) {
                    receivers.remove(out);
                    bound = false;
                    send(out, 0x80000006, 0, seq, new byte[0]);
                } else {
                    send(out, 0x80000000, 0x03, seq, new byte[0]);
                }
            }
        } catch (IOException e) {
            // line closed
        } finally {
            receivers.remove(out);
        }
    }

    private synchronized void store(final Sm m) {
        m.id = Integer.toString(++lastId);
        m.submitDate = new SimpleDateFormat("yyMMddHHmm").format(new Date());
        messages.put(m.id, m);
        // Every message turns DELIVERED after the same delay, whatever schedule_delivery_time or
        // validity_period the submit carried; an SMSC schedules and expires messages by those
        // fields.
        if (deliveryDelay >= 0) {
            timer.schedule(new TimerTask() {
                public void run() {
                    if (m.state == ENROUTE) {
                        finish(m, DELIVERED);
                    }
                }
            }, deliveryDelay);
        }
    }

    /** Sets a final state, and sends the receipt the message asked for. */
    private synchronized void finish(Sm m, int state) {
        m.state = state;
        // the SMSC keeps its local time in UTC+1; the offset (4 quarter hours) travels with it
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        m.finalDate = f.format(new Date()) + "004+";
        if ((m.registeredDelivery & 1) != 0) {
            String stat = state == DELIVERED ? "DELIVRD" : "DELETED";
            // The sub and err fields are fixed, so a receipt here never reports a failure.
            String text = "id:" + m.id + " sub:001 dlvrd:00" + (state == DELIVERED ? 1 : 0) + " submit date:"
                + m.submitDate + " done date:" + new SimpleDateFormat("yyMMddHHmm").format(new Date())
                + " stat:" + stat + " err:000 text:";
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(deliverBody(m.destination, m.source, 0x04, text.getBytes()));
                body.write(new byte[] {0x00, 0x1E, 0, (byte) (m.id.length() + 1)});
                body.write(cstr(m.id));
                body.write(new byte[] {0x04, 0x27, 0, 1, (byte) state});
                // The receipt goes to every bound receiver and transceiver, not only to the client
                // that submitted the message, whereas an SMSC routes a receipt to the ESME that
                // the message belongs to.
                for (DataOutputStream out : receivers.toArray(new DataOutputStream[0])) {
                    send(out, 0x5, 0, nextSequence(), body.toByteArray());
                }
            } catch (IOException e) {
                // client gone
            }
        }
    }

    private static byte[] deliverBody(String source, String destination, int esmClass, byte[] text)
        throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(new byte[] {1, 1});
        b.write(cstr(source));
        b.write(new byte[] {1, 1});
        b.write(cstr(destination));
        // esm_class, protocol_id, priority_flag, schedule_delivery_time, validity_period,
        // registered_delivery, replace_if_present, data_coding, sm_default_msg_id, sm_length
        b.write(new byte[] {(byte) esmClass, 0, 0, 0, 0, 0, 0, 0, 0, (byte) text.length});
        b.write(text);
        return b.toByteArray();
    }

    private synchronized int nextSequence() {
        return ++sequence;
    }

    private static byte[] cstr(String s) {
        return (s + "\0").getBytes();
    }

    private static byte[] pdu(int id, int status, int seq, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(16 + body.length);
        d.writeInt(id);
        d.writeInt(status);
        d.writeInt(seq);
        d.write(body);
        return b.toByteArray();
    }

    private static void send(DataOutputStream out, int id, int status, int seq, byte[] body) throws IOException {
        write(out, pdu(id, status, seq, body));
    }

    private static void write(DataOutputStream out, byte[] pdu) throws IOException {
        synchronized (out) {
            out.write(pdu);
            out.flush();
        }
    }

    /** Reads the fields of a received PDU in turn. */
    private static class Body {
        private final byte[] b;
        private int i;

        Body(byte[] b) {
            this.b = b;
        }

        int u8() {
            return b[i++] & 0xff;
        }

        int int4() {
            return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
        }

        void skip(int n) {
            i += n;
        }

        String cstr() {
            int start = i;
            while (b[i] != 0) {
                i++;
            }
            return new String(b, start, i++ - start);
        }

        byte[] bytes(int n) {
            byte[] r = new byte[n];
            System.arraycopy(b, i, r, 0, n);
            i += n;
            return r;
        }

        Map<Integer, byte[]> tlvs() {
            Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
            while (i + 4 <= b.length) {
                int tag = (u8() << 8) | u8();
                m.put(tag, bytes((u8() << 8) | u8()));
            }
            return m;
        }
    }

    public static void main(String[] args) throws Exception {
        SmppSmsc smsc = new SmppSmsc(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 3) {
            smsc.deliveryDelay = Long.parseLong(args[3]);
        }
        System.out.println("SMPP SMSC stand-in on 127.0.0.1:" + smsc.getPort()
            + "; input lines \"originator recipient text\" are delivered");
        deliverInputLines(smsc::deliver);
    }
}

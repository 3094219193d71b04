/*
 * Drives the UCP service end to end against a local SMSC stub: each test loads the service by
 * class name, configures it with properties aimed at the stub's port, connects, and then checks
 * the frames the stub recorded and the events the service fired. Frames come from the stub's
 * received queue, and events from a queue filled by the listener added in setUp. Both are polled
 * with 5-second timeouts, so a missing frame or event fails the test instead of hanging it. The
 * last test builds BatchMessage objects on two threads and uses no connection at all.
 */
package com.dalvebex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.msg.ems.EMSMessage;

import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.UcpSmsc;

/**
 * The UCP service as msg/Main uses it (loaded by name, init, connect, send, receive) against the
 * SMSC stand-in.
 */
public class UcpSmsServiceTest {

    /**
     * config reads the port back from this stub, so the stub must exist before init is called.
     */
    private UcpSmsc smsc;
    private SmsService service;
    /**
     * Filled by the listener registered in setUp; the blocking queue lets tests wait, with a
     * timeout, for events that arrive later.
     */
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<MessageEvent>();

    @Before
    public void setUp() throws Exception {
        // Sender address and password match what config puts into the service, so the stub accepts
        // the login unless a test re-inits with another password.
        smsc = new UcpSmsc(0, "4917000000", "secret");
        service = (SmsService) Class.forName("com.dalvebex.msg.UcpSmsService").newInstance();
        service.init(config("secret"));
        service.addMessageEventListener(new MessageEventListener() {
            public void handleMessageEvent(MessageEvent e) {
                events.add(e);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the stub is closed, the reverse of the order setUp
        // creates them in.
        service.destroy();
        smsc.close();
    }

    private Properties config(String password) {
        Properties p = new Properties();
        p.setProperty("ucp.host", "127.0.0.1");
        p.setProperty("ucp.port", Integer.toString(smsc.getPort()));
        p.setProperty("ucp.sender", "4917000000");
        p.setProperty("ucp.password", password);
        p.setProperty("ucp.timeout", "5000");
        return p;
    }

    /** The message as msg/Main builds it. */
    private static SmsMessage message(String sender, String recipient, String text, boolean report) {
        SmsMessage msg = new EMSMessage();
        msg.setSenderAddress(new GsmAddress(sender));
        msg.setRecipientAddress(new GsmAddress(recipient));
        msg.setMessage(text);
        msg.requestStatusReport(report);
        return msg;
    }

    /**
     * Events of other types are skipped and dropped for later calls. Each poll waits up to 5
     * seconds, so this fails only after 5 seconds with no event at all.
     */
    private MessageEvent awaitEvent(int type) throws InterruptedException {
        for (MessageEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
            if (e.getType() == type) {
                return e;
            }
        }
        throw new AssertionError("no event " + type);
    }

    /** The next frame the SMSC received containing the text, as "TRN/LEN/O|R/OT/fields.../checksum". */
    private String awaitReceived(String part) throws InterruptedException {
        // Works like awaitEvent but matches on a substring and returns the whole frame, so a
        // caller can check more of it.
        for (String frame; (frame = smsc.received.poll(5, TimeUnit.SECONDS)) != null;) {
            if (frame.contains(part)) {
                return frame;
            }
        }
        throw new AssertionError("SMSC received no " + part);
    }

    /** The slashes of n empty fields */
    private static String empty(int n) {
        // n + 1 slashes bracket n empty fields; for example empty(16) gives 17 slashes. The
        // literal has 20 slashes, so n can be at most 19.
        return "////////////////////".substring(0, n + 1);
    }

    private static String ira(String text) {
        // Expected frames are built with the same encoder the service uses, so text fields compare
        // as they appear on the wire.
        return UcpPdu.encodeIra(text);
    }

    @Test
    public void sendsSingleAndConcatenatedTextAndSetsTheId() throws Exception {
        service.connect();
        // connect sends a session frame carrying the configured sender and the encoded password.
        awaitReceived("/O/60/4917000000/6/5/1/" + ira("secret") + "//0100/");

        SmsMessage single = message(null, "491701234567", "Hello", false);
        service.sendMessage(single);
        // The ID is the recipient, a colon and a 12-digit timestamp.
        assertTrue(single.getID(), single.getID().matches("491701234567:\\d{12}"));
        awaitReceived("/O/51/491701234567/4917000000" + empty(16) + "3//" + ira("Hello") + "/");
        assertEquals(single, awaitEvent(2).getMessage());

        // 20 × 10 = 200 characters, more than one part holds, so the message goes out as
        // concatenated submit frames.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            text.append("0123456789");
        }
        SmsMessage multi = message("4917111111", "491701234567", text.toString(), false);
        service.sendMessage(multi);
        awaitReceived("/O/51/491701234567/4917111111/");
        awaitReceived("/0106050003");
        // The parts get distinct IDs, and the whole message takes the ID of its first part.
        SmsMessage[] parts = ((MultiPartMessage) multi).getParts();
        assertFalse(parts[0].getID().equals(parts[1].getID()));
        assertEquals(multi.getID(), parts[0].getID());
        // one ACK for the whole message, after both parts
        assertEquals(multi, awaitEvent(2).getMessage());
        // A second acknowledgment event within 300 ms would mean one event per part.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void notificationArrivesAndIsAcknowledged() throws Exception {
        service.connect();
        service.startReceiving();
        SmsMessage msg = message(null, "491701234567", "Report me", true);
        service.sendMessage(msg);
        // A requested status report shows up as the "1" field in the submit frame.
        awaitReceived("/O/51/491701234567/4917000000//1//3/");

        // The notification comes as a type 1 event whose ID equals the submitted message's ID, and
        // the service acknowledges it with an R/53 frame carrying that ID.
        StatusReportMessage report = (StatusReportMessage) awaitEvent(1).getMessage();
        assertEquals(msg.getID(), report.getID());
        assertTrue(report.getStatus().isDelivered());
        assertTrue(report.getStatus().getDischargeTime() != null);
        awaitReceived("/R/53/A//" + msg.getID() + "/");
    }

    @Test
    public void deliveredMessageArrivesAndIsAcknowledged() throws Exception {
        service.connect();
        service.startReceiving();
        // The stub pushes a mobile-originated message; the service turns it into a type 1 event
        // and answers with an R/52 acknowledgment.
        smsc.deliver("4917099999", "1234", "Hi there");

        Message mo = awaitEvent(1).getMessage();
        assertEquals("Hi there", mo.getMessage());
        assertEquals("4917099999", mo.getSender());
        assertEquals("1234", mo.getRecipient());
        awaitReceived("/R/52/A//1234:");
    }

    @Test
    public void keepAliveSendsAlertOperation() throws Exception {
        service.connect();
        // With a 100 ms interval, an O/31 frame carrying the sender should appear well within the
        // 5-second wait.
        service.setKeepAliveInterval(100);
        awaitReceived("/O/31/4917000000/0539/");
        assertTrue(service.getLastIsAliveTime() > 0);
        assertTrue(service.isAlive());
    }

    @Test
    public void cancelAndQueryTakeTheTimestampsOfTheMessage() throws Exception {
        service.connect();
        SmsMessage msg = message("4917111111", "491701234567", "Cancel me", false);
        service.sendMessage(msg);
        // The timestamp is the part of the ID after the colon; cancel sends it back encoded.
        String timestamp = msg.getID().substring(msg.getID().indexOf(':') + 1);

        // query and cancel use the message's own originator, not the configured sender.
        service.query(msg);
        awaitReceived("/O/55/491701234567/4917111111/");
        service.cancel(msg);
        awaitReceived("/O/56/491701234567/4917111111" + empty(16) + "3//" + ira(timestamp) + "/");
        // After the cancel the stub no longer knows the message, so its error code and text reach
        // the caller in the exception.
        try {
            service.query(msg);
            fail("query of a deleted message");
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("27: Message not found in SMSC"));
        }
        // without an originator of its own, the configured sender; an alphanumeric one goes encoded
        SmsMessage plain = message(null, "491701234567", "No sender", false);
        service.sendMessage(plain);
        service.query(plain);
        awaitReceived("/O/55/491701234567/4917000000/");
        SmsMessage alpha = message("ShopX", "491701234567", "Shop", false);
        service.sendMessage(alpha);
        service.cancel(alpha);
        // An alphanumeric sender makes the cancel frame carry "/5039/".
        assertTrue(awaitReceived("/O/56/491701234567/").contains("/5039/"));
        try {
            service.replace(msg, msg);
            fail("replace");
        } catch (UnsupportedOperationException e) {
            // UCP has no replace
        }
    }

    @Test
    public void nackReachesTheCallerWithCodeAndText() throws Exception {
        // A second init on the same instance replaces the configuration; connect then fails with
        // the stub's code 07 text and leaves the service disconnected.
        service.init(config("wrong"));
        try {
            service.connect();
            fail("session with a wrong password");
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("07: Authentication failure"));
        }
        assertFalse(service.isConnected());

        // Re-initialising with the right password works on the instance whose connect just failed.
        service.init(config("secret"));
        service.connect();
        SmsMessage msg = message(null, "not-a-number", "Hello", false);
        try {
            service.sendMessage(msg);
            fail("submit to an invalid recipient");
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("06: AdC invalid"));
        }
        // A refused submit throws and also fires a type 6 event carrying the message.
        assertEquals(msg, awaitEvent(6).getMessage());
    }

    @Test
    public void frameWithWrongChecksumIsRefused() throws Exception {
        service.connect();
        service.startReceiving();
        // A 33-field delivery frame; only the fields set here are filled, the rest stay null.
        String[] f = new String[33];
        f[0] = "1234";
        f[1] = "4917099999";
        f[14] = "010101120000";
        f[18] = "3";
        f[20] = ira("Broken");
        String frame = UcpSmsc.frame("07", 'O', 52, f);
        // The two characters before the last one, the checksum, become "00" while the final
        // character is kept.
        smsc.sendRaw(frame.substring(0, frame.length() - 3) + "00" + frame.charAt(frame.length() - 1));
        // The service answers the bad frame with a negative R/52 acknowledgment, and the following
        // good delivery still arrives, so the connection survives.
        awaitReceived("/R/52/N/01/");
        smsc.deliver("4917099999", "1234", "Whole");
        assertEquals("Whole", awaitEvent(1).getMessage().getMessage());
    }

    @Test
    public void destroyClosesTheSessionAndStopsEveryThread() throws Exception {
        service.connect();
        service.startReceiving();
        // Starting keep-alive creates its thread, so destroy has to stop the receiver, connector
        // and keep-alive threads together.
        service.setKeepAliveInterval(1000);
        service.destroy();
        assertFalse(service.isConnected());
        // Up to 50 × 100 ms, about 5 seconds, for the threads to end.
        for (int i = 0; i < 50 && threadAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(threadAlive());
    }

    private static boolean threadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Any thread in the JVM with these names counts, including one left over from an
            // earlier test.
            if (t.getName().startsWith("UCP connector") || t.getName().endsWith("UcpSmsService keep-alive")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void batchesBuiltOnTwoThreadsAtOnceKeepTheirTimestamps() throws Exception {
        // Each thread builds batches from a message whose ID ends in its own stamp and expects
        // getMessage to return exactly that stamp.
        final String[] stamps = { "010203040506", "311299235958" };
        final Vector<String> wrong = new Vector<String>();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final String stamp = stamps[t];
            threads[t] = new Thread() {
                public void run() {
                    Message m = new Message();
                    m.setSender("4917000000");
                    m.setRecipient("491701234567");
                    m.setID("491701234567:" + stamp);
                    try {
                        // Up to 20000 rounds give the two threads room to interleave; the loop
                        // stops early once either records a mismatch. Vector is synchronized, so
                        // both threads can add to it.
                        for (int i = 0; i < 20000 && wrong.isEmpty(); i++) {
                            String text = new BatchMessage(new Message[] { m }).getMessage();
                            if (!stamp.equals(text)) wrong.add(text);
                        }
                    } catch (Exception e) {
                        wrong.add(e.toString());
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < 2; t++) threads[t].join();
        // The failure message lists every wrong text or exception collected.
        assertTrue(wrong.toString(), wrong.isEmpty());
    }
}

package com.dalvebex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.msg.ems.EMSMessage;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Cimd2Smsc;

/**
 * The CIMD2 service as msg/Main uses it (loaded by name, init, connect, send, receive) against
 * the SMSC stand-in.
 */
public class Cimd2SmsServiceTest {

    private Cimd2Smsc smsc;
    private SmsService service;
    /**
     * Filled from the service's own threads, so tests read it with timed polls rather than by
     * size.
     */
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<MessageEvent>();

    @Before
    public void setUp() throws Exception {
        smsc = new Cimd2Smsc(0, "user", "secret");
        service = (SmsService) Class.forName("com.dalvebex.msg.Cimd2SmsService").newInstance();
        service.init(config("secret"));
        service.addMessageEventListener(new MessageEventListener() {
            public void handleMessageEvent(MessageEvent e) {
                events.add(e);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        smsc.close();
    }

    private Properties config(String password) {
        Properties p = new Properties();
        p.setProperty("cimd2.host", "127.0.0.1");
        p.setProperty("cimd2.port", Integer.toString(smsc.getPort()));
        p.setProperty("cimd2.user", "user");
        p.setProperty("cimd2.password", password);
        p.setProperty("cimd2.timeout", "5000");
        return p;
    }

    /** The message as msg/Main builds it. */
    private static SmsMessage message(String text, boolean report) {
        // An EMSMessage is used because the multi-part test casts the message to MultiPartMessage
        // to read its parts.
        SmsMessage msg = new EMSMessage();
        msg.setSenderAddress(new GsmAddress(null));
        msg.setRecipientAddress(new GsmAddress("491701234567"));
        msg.setMessage(text);
        msg.requestStatusReport(report);
        return msg;
    }

    private MessageEvent awaitEvent(int type) throws InterruptedException {
        // Waits up to five seconds for each next event. Events of another type are dropped, not
        // put back, and the wait restarts after every event.
        for (MessageEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
            if (e.getType() == type) {
                return e;
            }
        }
        throw new AssertionError("no event " + type);
    }

    /** The next PDU the SMSC received with this operation code, as "oo:ttt TAB params..." */
    private String awaitReceived(String operation) throws InterruptedException {
        for (String pdu; (pdu = smsc.received.poll(5, TimeUnit.SECONDS)) != null;) {
            if (pdu.startsWith(operation + ":")) {
                return pdu;
            }
        }
        throw new AssertionError("SMSC received no operation " + operation);
    }

    @Test
    public void sendsSingleAndConcatenatedTextAndSetsTheId() throws Exception {
        service.connect();
        // Connect logs in with operation 01, whose parameters 010 and 011 carry the configured
        // user and password.
        assertTrue(awaitReceived("01").contains("\t010:user\t011:secret\t"));

        SmsMessage single = message("Hello", false);
        service.sendMessage(single);
        // The id must be the recipient number, a colon and twelve digits; the id itself is the
        // failure text.
        assertTrue(single.getID(), single.getID().matches("491701234567:\\d{12}"));
        // The submit must carry the recipient in 021 and the text in 033, and end with a tab and
        // two more characters.
        assertTrue(awaitReceived("03").matches("03:003\t021:491701234567\t.*\t033:Hello\t.."));
        // An event of type 2 carries the sent message object itself.
        assertEquals(single, awaitEvent(2).getMessage());

        // Twenty times ten digits give 200 characters, more than one default-alphabet SMS holds
        // (160), so the service sends two parts.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            text.append("0123456789");
        }
        SmsMessage multi = message(text.toString(), false);
        service.sendMessage(multi);
        String first = awaitReceived("03");
        String second = awaitReceived("03");
        // Both parts carry parameter 032 starting with 05 00 03, the 8-bit concatenation header.
        assertTrue(first.contains("\t032:050003"));
        assertTrue(second.contains("\t032:050003"));
        // The whole message takes the id of its first part, while the second part has an id of its
        // own.
        assertFalse(multi.getID().equals(((MultiPartMessage) multi).getParts()[1].getID()));
        assertEquals(multi.getID(), ((MultiPartMessage) multi).getParts()[0].getID());
        // one ACK for the whole message, after both parts
        assertEquals(multi, awaitEvent(2).getMessage());
        // Nothing else may arrive within 300 ms, so the second part produced no event of its own.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));

        // A Cimd2Message filled in directly, without GsmAddress objects, also gets a
        // recipient-prefixed id, and its priority goes out as parameter 067.
        Cimd2Message plain = new Cimd2Message();
        plain.setRecipient("1234");
        plain.setMessage("Plain");
        plain.setPriority(Integer.valueOf(3));
        service.sendMessage(plain);
        assertTrue(plain.getID().startsWith("1234:"));
        assertTrue(awaitReceived("03").contains("\t033:Plain\t067:3\t"));
    }

    @Test
    public void statusReportArrivesAndIsAnswered() throws Exception {
        service.connect();
        service.startReceiving();
        SmsMessage msg = message("Report me", true);
        service.sendMessage(msg);
        // Asking for a status report adds parameter 056 with the value 62 to the submit.
        assertTrue(awaitReceived("03").contains("\t056:62\t"));

        // The report arrives as an event of type 1 with the id of the sent message, a delivered
        // status and a discharge time.
        StatusReportMessage report = (StatusReportMessage) awaitEvent(1).getMessage();
        assertEquals(msg.getID(), report.getID());
        assertTrue(report.getStatus().isDelivered());
        assertNotNull(report.getStatus().getDischargeTime());
        // The service answers the report with operation 73. The pattern accepts only a packet
        // number whose last digit is even.
        assertTrue(awaitReceived("73").matches("73:\\d\\d[02468]\t.*"));
    }

    @Test
    public void mobileOriginatedMessageArrivesAndIsAnswered() throws Exception {
        service.connect();
        smsc.deliver("4917099999", "1234", "Hi there");
        // The service answers the delivery with 70 while only connected, yet gives no event within
        // 100 ms before startReceiving.
        assertTrue(awaitReceived("70").startsWith("70:000\t"));
        assertEquals(null, events.poll(100, TimeUnit.MILLISECONDS));

        // kept until the service receives
        service.startReceiving();
        Message mo = awaitEvent(1).getMessage();
        assertEquals("Hi there", mo.getMessage());
        assertEquals("4917099999", mo.getSender());
        assertEquals("1234", mo.getRecipient());
    }

    @Test
    public void keepAliveSendsAliveOperation() throws Exception {
        service.connect();
        // With a 100 ms interval, the alive operation 40 should go out well within awaitReceived's
        // five seconds.
        service.setKeepAliveInterval(100);
        awaitReceived("40");
        assertTrue(service.getLastIsAliveTime() > 0);
        assertTrue(service.isAlive());
    }

    @Test
    public void queryAndCancelTheSentMessage() throws Exception {
        service.connect();
        SmsMessage msg = message("Cancel me", false);
        service.sendMessage(msg);

        // The query goes out as operation 04 with the recipient in 021 followed by 060. Its result
        // comes back as a type 1 status event carrying the message id.
        service.query(msg);
        assertTrue(awaitReceived("04").contains("\t021:491701234567\t060:"));
        StatusReportMessage status = (StatusReportMessage) awaitEvent(1).getMessage();
        assertEquals(msg.getID(), status.getID());
        assertFalse(status.getStatus().isDelivered());

        service.cancel(msg);
        // Cancel is operation 06 with 059 set to 2.
        assertTrue(awaitReceived("06").contains("\t059:2\t"));
        service.query(msg);
        assertTrue(((StatusReportMessage) awaitEvent(1).getMessage()).getStatus().isDeleted());
        // A second cancel fails with the SMSC's error text. replace is not supported at all and
        // raises UnsupportedOperationException rather than MessageException.
        try {
            service.cancel(msg);
            fail("cancelled twice");
        } catch (MessageException e) {
            assertEquals("Requested operation failed", e.getMessage());
        }
        try {
            service.replace(msg, message("New", false));
            fail("CIMD2 has no replace");
        } catch (UnsupportedOperationException e) {
            // expected
        }
    }

    @Test
    public void destroyLogsOutAndStopsThreads() throws Exception {
        service.connect();
        service.setKeepAliveInterval(60000);
        // tearDown destroys the service again, so calling destroy on a destroyed service must not
        // throw.
        service.destroy();
        awaitReceived("02");
        assertFalse(service.isConnected());
        assertFalse(service.isKeepAliveActive());
        // The 200 ms pause gives the stopped threads time to end before their names are checked.
        Thread.sleep(200);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName(), t.getName().startsWith("Cimd2Connector") || t.getName().contains("keep-alive"));
        }
        // No event at all may follow destroy, not even one for a lost connection.
        assertEquals(null, events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void errorAnswerGivesTheSmscErrorText() throws Exception {
        // Re-initialising the already set-up service with another password makes the login fail.
        // The exception message is the SMSC's error text, and the service stays disconnected.
        service.init(config("wrong"));
        try {
            service.connect();
            fail("login with a wrong password");
        } catch (MessageException e) {
            assertEquals("Invalid login", e.getMessage());
        }
        assertFalse(service.isConnected());
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        service.connect();
        smsc.dropConnections();
        // Dropping the line produces an event of type 10 with no message, after which sending
        // fails with MessageException.
        assertEquals(null, awaitEvent(10).getMessage());
        assertFalse(service.isConnected());
        try {
            service.sendMessage(message("Lost", false));
            fail("sent over a lost line");
        } catch (MessageException e) {
            // expected
        }
    }
}

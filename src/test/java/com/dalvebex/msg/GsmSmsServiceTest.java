package com.dalvebex.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.mms.MMSNotification;
import com.dalvebex.msg.ems.EMSMessage;
import com.dalvebex.util.HexUtil;
import com.dalvebex.util.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import stubs.GsmModem;

/**
 * The jobs of msg/Main over a GSM modem, against the modem stand-in, through Main's path: the
 * service class loaded by name, init with a configuration file, connect, send, receive.
 */
public class GsmSmsServiceTest {

    /**
     * Long enough that the service sends it as two concatenated parts, as the first test asserts.
     */
    private static final String LONG_TEXT = "The quick brown fox jumps over the lazy dog; "
        + "a text longer than one SMS goes as concatenated parts. 0123456789 0123456789 0123456789 "
        + "0123456789 and so on, until the end.";

    /**
     * A stored SMS-DELIVER PDU in hex. The tests expect it to decode to the text "How are you?"
     * from +31641600986.
     */
    private static final String HOW_ARE_YOU =
        "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private GsmModem modem;
    private SmsService service;
    /**
     * A Vector because listener threads add to it while the test thread reads, and its methods are
     * synchronized.
     */
    private final Vector events = new Vector();

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        if (modem != null) modem.close();
    }

    /** As msg/Main with -c: the service by name, init(file), listener, connect. */
    private SmsService connect(String smsc, String cnmi) throws Exception {
        // The smsc and cnmi properties are written only when given; a null leaves the property
        // unset.
        Properties p = new Properties();
        p.setProperty("jsms.gsm.port", "127.0.0.1:" + modem.getPort());
        p.setProperty("jsms.gsm.timeout", "3000");
        if (smsc != null) p.setProperty("jsms.gsm.smsc", smsc);
        if (cnmi != null) p.setProperty("jsms.gsm.cnmi", cnmi);
        // The properties go through a temporary file because init(File) is the path under test.
        // deleteOnExit removes the file when the JVM ends.
        File cfg = File.createTempFile("gsm", ".properties");
        cfg.deleteOnExit();
        try (OutputStream out = new FileOutputStream(cfg)) {
            p.store(out, null);
        }
        service = (SmsService) Class.forName("com.dalvebex.msg.GsmSmsService").newInstance();
        service.init(cfg);
        service.addMessageEventListener(new MessageEventListener() {
            public void handleMessageEvent(MessageEvent e) {
                events.add(e);
            }
        });
        service.connect();
        return service;
    }

    /** As msg/Main builds a message. */
    private static EMSMessage message(String number, String text) {
        EMSMessage msg = new EMSMessage();
        msg.setSenderAddress(new GsmAddress(null));
        msg.setRecipientAddress(new GsmAddress(number));
        msg.setMessage(text);
        return msg;
    }

    /** The SMS-DELIVER PDUs of the parts of a message from the sender, built from its SMS-SUBMITs. */
    private static String[] deliverPdus(String sender, String text) {
        // Builds the SMS-SUBMIT of each part and rewrites it as an SMS-DELIVER hex string from the
        // same address. In the submit, hex digits 2 to 4 are the first octet, digits 4 to 6 are
        // dropped, and the address starts at 6.
        SmsMessage[] parts = message(sender, text).getParts();
        String[] pdus = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String submit = SmsSubmit.fromMessage(parts[i]).encode();
            int head = Integer.parseInt(submit.substring(2, 4), 16);
            String oa = submit.substring(6, 6 + GsmAddress.getEncodedLength(submit.substring(6)));
            String rest = submit.substring(6 + oa.length());
            // If bit 0x40 (user data header present) is set in the submit's first octet, the
            // deliver's first octet is 0x44, otherwise 0x04. The fourteen fixed hex digits go
            // after the first two octets that follow the address.
            pdus[i] = "00" + (((head & 0x40) != 0) ? "44" : "04") + oa + rest.substring(0, 4)
                + "11101131214300" + rest.substring(4);
        }
        return pdus;
    }

    private MessageEvent waitForEvent(int type, int n) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart, for about five seconds. It looks for the n-th event
        // of the type counted from the start of the test, since events are never removed.
        for (int t = 0; t < 100; t++) {
            int found = 0;
            for (int i = 0; i < events.size(); i++) {
                MessageEvent e = (MessageEvent) events.get(i);
                if (e.getType() == type && ++found == n) return e;
            }
            Thread.sleep(50);
        }
        // fail throws, so this return is never reached.
        fail("no event " + type + " #" + n + " in " + events);
        return null;
    }

    @Test(timeout = 20000)
    public void sendsTextUcs2AndBinaryAndStopsItsThreadsOnDestroy() throws Exception {
        modem = new GsmModem(0, "+41790000000", null);
        connect(null, null);
        EMSMessage msg = message("+41791234567", LONG_TEXT);
        service.sendMessage(msg);
        // The whole message gets id 1 while the modem receives two submits, and their texts joined
        // give back the original.
        assertEquals("1", msg.getID());
        assertEquals(2, modem.submitted.size());
        assertEquals("+41791234567", modem.submitted.get(0).getRecipient());
        assertEquals(LONG_TEXT, modem.submitted.get(0).getMessage() + modem.submitted.get(1).getMessage());

        EMSMessage ucs2 = message("+41791234567", null);
        ucs2.setAlphabet((short) 8);
        ucs2.setUserData("Grüße €[]".getBytes("UTF-16BE"));
        service.sendMessage(ucs2);
        assertEquals("Grüße €[]", modem.submitted.get(2).getMessage());
        EMSMessage binary = message("+41791234567", null);
        // Alphabet 4 sends the bytes as 8-bit data, 0xff included, and they must arrive unchanged.
        binary.setAlphabet((short) 4);
        binary.setUserData(new byte[] { 0, 1, (byte) 0xff });
        service.sendMessage(binary);
        assertArrayEquals(new byte[] { 0, 1, (byte) 0xff }, modem.submitted.get(3).getUserData());

        // startReceiving runs first so the receiving thread exists when destroy is checked for
        // stopping it.
        service.startReceiving();
        service.destroy();
        // Waits at most 40 times 50 ms, two seconds, for the threads named GsmConnector and
        // GsmSmsService to end.
        for (int t = 0; t < 40 && serviceThreadAlive(); t++) Thread.sleep(50);
        assertTrue("threads left after destroy", !serviceThreadAlive());
    }

    private static boolean serviceThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t.getName().equals("GsmConnector") || t.getName().equals("GsmSmsService"))) return true;
        }
        return false;
    }

    @Test(timeout = 20000)
    public void statusReportAndIncomingSmsComeDirectlyAsEvents() throws Exception {
        modem = new GsmModem(0, null, null);
        // The modem knows no service centre, so it comes from the configuration. The cnmi value is
        // passed on as jsms.gsm.cnmi so that reports and messages come to the service at once.
        connect("+41790000000", "2,2,0,1,0");
        service.startReceiving();
        EMSMessage msg = message("0791234567", "report me");
        msg.requestStatusReport(true);
        service.sendMessage(msg);
        // The request for a report reaches the modem inside the submit.
        assertTrue(modem.submitted.get(0).requestStatusReport());
        StatusReportMessage report = (StatusReportMessage) waitForEvent(1, 1).getMessage();
        assertEquals(msg.getID(), report.getID());
        assertTrue(report.getStatus().isDelivered());

        modem.deliver(HOW_ARE_YOU);
        // This is the second type 1 event, since the first was the status report.
        SmsMessage in = (SmsMessage) waitForEvent(1, 2).getMessage();
        assertEquals("How are you?", in.getMessage());
        assertEquals("+31641600986", in.getSender());
    }

    @Test(timeout = 20000)
    public void storedSmsConcatenatedPartsAndRingComeAsEvents() throws Exception {
        // The stored parts lie out of order around another message, so the service must hold the
        // second part until the first is read and then join them. The single message comes out
        // first.
        String[] parts = deliverPdus("+41797654321", LONG_TEXT);
        modem = new GsmModem(0, null, new String[] { parts[1], HOW_ARE_YOU, parts[0] });
        connect(null, null);
        service.startReceiving();
        assertEquals("How are you?", waitForEvent(1, 1).getMessage().getMessage());
        SmsMessage joined = (SmsMessage) waitForEvent(1, 2).getMessage();
        assertTrue(joined.toString(), joined.toString().contains(LONG_TEXT));
        assertEquals("+41797654321", joined.getSender());
        // A ring becomes an event of type 11.
        modem.ring();
        waitForEvent(11, 1);
        // read and deleted from the device
        assertEquals(0, ((GsmSmsService) service).getMessages(false).size());
    }

    @Test(timeout = 20000)
    public void wapPushReachesTheRegisteredProcessorAsMmsNotification() throws Exception {
        // 8-bit SMS to port 2948: WSP push (application/vnd.wap.mms-message) of an m-notification-ind
        String from = HexUtil.toHex("+41791234567/TYPE=PLMN".getBytes());
        // The length byte counts the address bytes plus the 80 before them and the 00 after. The
        // 22 characters give 44 hex digits, which is 22 bytes, plus 2 makes 24.
        String body = "8C82985431008D9089" + HexUtil.toHexByte(from.length() / 2 + 2) + "80" + from
            + "008A808E01648805810301518083687474703A2F2F6D6D736300";
        String ud = "0605040B8423F0010601BE" + body;
        // The stored PDU carries the user data length as one byte, half the number of hex digits
        // in ud.
        modem = new GsmModem(0, null, new String[] {
            "00440B911497674523F1000411101131214300" + HexUtil.toHexByte(ud.length() / 2) + ud });
        connect(null, null);
        final Vector processed = new Vector();
        // processMessageEvent returns true only for an MMSNotification, which it keeps. Vector.add
        // always returns true, so the && both records the notification and accepts it.
        service.addMessageEventListener(new MessageEventProcessor() {
            public boolean processMessageEvent(MessageEvent e) {
                return e.getMessage() instanceof MMSNotification && processed.add(e.getMessage());
            }
            public void handleMessageEvent(MessageEvent e) {
            }
        });
        service.startReceiving();
        // Waits for the first type 1 event on the plain listener, then reads the content location
        // from what the processor kept.
        waitForEvent(1, 1);
        assertEquals("http://mmsc", ((MMSNotification) processed.get(0)).getContentLocation());
    }

    @Test(timeout = 20000)
    public void readsAndDeletesMessagesStoredOnDevice() throws Exception {
        modem = new GsmModem(0, null, null);
        modem.deliver(HOW_ARE_YOU);
        GsmSmsService gsm = (GsmSmsService) connect(null, null);
        // getMessages(false) reads without deleting, so the message is still there for
        // getMessages(true). That call reads and deletes it, leaving nothing for the last read.
        Vector stored = gsm.getMessages(false);
        assertEquals(1, stored.size());
        assertEquals("How are you?", ((Message) stored.get(0)).getMessage());
        assertEquals(1, gsm.getMessages(true).size());
        assertEquals(0, gsm.getMessages(false).size());
    }

    @Test(timeout = 20000)
    public void modemErrorsReachTheCaller() throws Exception {
        // A service initialised without a configuration fails on connect with a message naming the
        // missing port property.
        GsmSmsService unconfigured = new GsmSmsService();
        unconfigured.init();
        try {
            unconfigured.connect();
            fail();
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("jsms.gsm.port"));
        }

        // no service centre known to the modem or the configuration
        modem = new GsmModem(0, null, null);
        connect(null, null);
        try {
            service.sendMessage(message("+41791234567", "hello"));
            fail();
        } catch (GsmException e) {
            // The modem's refusal arrives as a GsmException carrying cause 330.
            assertEquals(330, e.getGsmCause());
        }
    }

    @Test(timeout = 20000)
    public void silentModemEndsInTimeout() throws Exception {
        // A server socket that never accepts or answers. Its backlog of 1 still lets the service's
        // TCP connect succeed, so only the 300 ms reply timeout can end connect.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            service = new GsmSmsService();
            Properties p = new Properties();
            p.setProperty("jsms.gsm.port", "127.0.0.1:" + silent.getLocalPort());
            p.setProperty("jsms.gsm.timeout", "300");
            service.init(p);
            long start = System.currentTimeMillis();
            try {
                service.connect();
                fail();
            } catch (MessageException e) {
                assertTrue(e.getCause() instanceof TimeoutException);
            }
            // The whole connect must give up within three seconds, ten times the configured
            // timeout.
            assertTrue(System.currentTimeMillis() - start < 3000);
            assertTrue(!service.isConnected());
            // Takes the queued connection off the backlog and closes it. accept would block until
            // the test timeout if the service had never connected.
            silent.accept().close();
        }
    }

    @Test(timeout = 20000)
    public void transactionNumbersTakenOnSeveralThreadsAreNeverRepeated() throws Exception {
        // A ModemConnector with no line, used only for its two counters.
        final ModemConnector connector = new ModemConnector();
        // Indexed by number, so index 0 stays unused and a number above 512 would throw.
        final int[][] counts = new int[4][513];
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int[] mine = counts[t];
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 512 * 200; i++) {
                        mine[connector.nextTrxNumber().intValue()]++;
                        mine[connector.nextOutgoingTrx().intValue()]++;
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < threads.length; t++) threads[t].join();
        // each number from 1 to 512 comes 200 times per thread from each counter
        for (int n = 1; n <= 512; n++) {
            // Four threads make 102400 calls to each counter, 409600 per counter. Over 512 numbers
            // that is 800 per number per counter, or 1600 for both, so a lost or repeated number
            // changes some total.
            assertEquals("number " + n, 2 * 4 * 200, counts[0][n] + counts[1][n] + counts[2][n] + counts[3][n]);
        }
    }

    @Test(timeout = 20000)
    public void replyAfterABrokenLineHoldsNoLineOfTheBrokenReply() throws Exception {
        GsmSmsService dispatcher = new GsmSmsService();
        // An empty configuration is enough for the service to act as the connector's dispatcher.
        dispatcher.init(new Properties());
        ModemConnector connector = new ModemConnector();
        connector.setDispatcher(dispatcher);
        // connected is set by hand because no real line is opened.
        connector.connected = true;
        // the line ends in the middle of a reply
        assertEquals(null, connector.getOperation(new ByteArrayInputStream("+CMGL: 1,0,,5\r\n".getBytes())));
        // connected again, a command is answered
        connector.connected = true;
        // Takes an outgoing transaction number, standing for the command whose answer the next
        // read returns.
        connector.nextOutgoingTrx();
        Pdu reply = connector.getOperation(new ByteArrayInputStream("\r\nOK\r\n".getBytes()));
        // The reply must hold just OK, with nothing of the +CMGL line left over from the broken
        // read.
        assertEquals("OK", new String(reply.getData()).trim());
    }

    @Test
    public void messageWaitingSchemesKeepTheirGroupIndicationAndAlphabet() throws Exception {
        // store group with UCS2 text: the UCS2 store group 0xE0, indication active, fax
        SmsMessage ucs2 = new SmsMessage();
        ucs2.setCodingGroup(SmsMessage.DC_GROUP_MSG_WAITING_STORE);
        ucs2.setIndicationType(SmsMessage.INDICATION_TYPE_FAX);
        ucs2.setAlphabet(SmsMessage.DC_UCS2);
        // 0xE9 is 0xE0 with 0x08 for the active indication and 0x01 for fax.
        assertEquals(0xE9, SmsTpdu.encodeDataCoding(ucs2));
        // a received UCS2 store scheme, indication inactive, is encoded as it came
        SmsMessage received = new SmsMessage();
        received.applyDataCoding((short) 0xE1);
        // A received coding of 0xE1, indication inactive, is re-encoded unchanged.
        assertEquals(0xE1, SmsTpdu.encodeDataCoding(received));
        // discard group, indication active: the text goes in the default alphabet
        SmsMessage discard = message("+41791234567", "Hello");
        discard.setCodingGroup(SmsMessage.DC_GROUP_MSG_WAITING_DISCARD);
        // A round trip through an encoded SMS-SUBMIT: the discard group must survive and the text
        // must stay readable.
        SmsMessage sent = GsmHelper.decodePDU(SmsSubmit.fromMessage(discard).encode(), false, true);
        assertEquals("Hello", sent.getMessage());
        assertEquals(SmsMessage.DC_GROUP_MSG_WAITING_DISCARD, sent.getCodingGroup());
    }

    @Test
    public void relativeValidityAndDeferredDeliveryOfThirtyDaysLieThirtyDaysAhead() {
        SmsMessage msg = new SmsMessage();
        // 30 * 24 * 60 is 43200 minutes, thirty days.
        msg.setValidityPeriod(30 * 24 * 60);
        msg.setDeferredDelivery(30 * 24 * 60);
        // The long literal keeps 2592000000 ms from overflowing int, whose maximum is 2147483647.
        long days30 = 30L * 24 * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // Both dates must lie within a minute of now plus thirty days.
        assertTrue(Math.abs(msg.getValidityPeriodAsDate().getTime() - now - days30) < 60000);
        assertTrue(Math.abs(msg.getDeferredDeliveryAsDate().getTime() - now - days30) < 60000);
    }
}

package com.dalvebex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.msg.ems.EMSMessage;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SmppSmsc;

/**
 * The SMPP service as msg/Main uses it (loaded by name, init, connect, send, receive) against
 * the SMSC stand-in.
 */
public class SmppSmsServiceTest {

    private SmppSmsc smsc;
    private SmsService service;
    /**
     * Filled in setUp and changed by single tests before connect, so a change takes effect only on
     * the next connect.
     */
    private final Properties config = new Properties();
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<MessageEvent>();

    @Before
    public void setUp() throws Exception {
        smsc = new SmppSmsc(0, "jsms", "secret");
        config.setProperty("smpp.host", "127.0.0.1");
        config.setProperty("smpp.port", Integer.toString(smsc.getPort()));
        config.setProperty("smpp.system.id", "jsms");
        config.setProperty("smpp.password", "secret");
        config.setProperty("smpp.timeout", "5000");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        smsc.close();
    }

    /** Loads, initialises and connects the service as msg/Main does with -a. */
    private void connect() throws Exception {
        service = (SmsService) Class.forName("com.dalvebex.msg.SmppSmsService").newInstance();
        service.init(config);
        service.addMessageEventListener(new MessageEventListener() {
            public void handleMessageEvent(MessageEvent e) {
                events.add(e);
            }
        });
        service.connect();
        service.startReceiving();
    }

    /** The message as msg/Main builds it. */
    private static SmsMessage message(String text, boolean report) {
        SmsMessage msg = new EMSMessage();
        // The recipient carries a plus, which the SMSC receives stripped, as the first test
        // asserts.
        msg.setSenderAddress(new GsmAddress("4179111"));
        msg.setRecipientAddress(new GsmAddress("+491701234567"));
        msg.setMessage(text);
        msg.requestStatusReport(report);
        return msg;
    }

    private MessageEvent awaitEvent(int type) throws InterruptedException {
        // Waits up to five seconds per event and drops events of other types.
        for (MessageEvent e; (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
            if (e.getType() == type) {
                return e;
            }
        }
        throw new AssertionError("no event " + type);
    }

    private void awaitReceived(int commandId) throws InterruptedException {
        // id is an Integer and commandId an int, so == compares the values by unboxing.
        for (Integer id; (id = smsc.received.poll(5, TimeUnit.SECONDS)) != null;) {
            if (id == commandId) {
                return;
            }
        }
        throw new AssertionError("SMSC did not receive command 0x" + Integer.toHexString(commandId));
    }

    @Test
    public void sendsSingleAndConcatenatedTextsAndSetsTheirIds() throws Exception {
        connect();
        SmsMessage single = message("Hello", false);
        service.sendMessage(single);
        SmppSmsc.Sm sm = smsc.messages.get(single.getID());
        assertEquals("Hello", sm.text());
        assertEquals("491701234567", sm.destination);
        assertEquals("4179111", sm.source);
        // registered_delivery is 0 when no receipt was asked for; a request sets it to 1.
        assertEquals(0, sm.registeredDelivery);
        assertEquals(single, awaitEvent(2).getMessage());

        // Ten times 20 characters give 200, which the service sends as two parts.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            text.append("part of a long text ");
        }
        SmsMessage multi = message(text.toString(), false);
        service.sendMessage(multi);
        SmsMessage[] parts = ((MultiPartMessage) multi).getParts();
        assertEquals(2, parts.length);
        assertEquals(parts[0].getID(), multi.getID());
        SmppSmsc.Sm first = smsc.messages.get(parts[0].getID()), second = smsc.messages.get(parts[1].getID());
        // The first part's esm_class has bit 0x40 set, the user data header indicator for the
        // concatenation header.
        assertEquals(0x40, first.esmClass & 0x40);
        assertEquals(text.toString(), first.text() + second.text());
        // one ACK for the whole message, once both parts are answered
        assertEquals(multi, awaitEvent(2).getMessage());
    }

    @Test
    public void receivesReceiptsAndMobileOriginatedMessagesAndAnswersThem() throws Exception {
        // With a delivery delay of 0, the receipt for the message follows at once.
        smsc.deliveryDelay = 0;
        connect();
        SmsMessage msg = message("Report please", true);
        service.sendMessage(msg);
        assertEquals(1, smsc.messages.get(msg.getID()).registeredDelivery);
        StatusReportMessage report = (StatusReportMessage) awaitEvent(1).getMessage();
        assertEquals(msg.getID(), report.getID());
        assertEquals("491701234567", report.getRecipient());
        assertTrue(report.getStatus().isDelivered());
        // 0x80000005 is deliver_sm_resp; the service answers the receipt and the incoming message
        // alike.
        awaitReceived(0x80000005);

        smsc.deliver("4179222", "1234", "Hi there");
        SmsMessage mo = (SmsMessage) awaitEvent(1).getMessage();
        assertEquals("Hi there", mo.getMessage());
        assertEquals("4179222", mo.getSender());
        assertEquals("1234", mo.getRecipient());
        awaitReceived(0x80000005);
    }

    @Test
    public void sendsDataSmWhenConfigured() throws Exception {
        config.setProperty("smpp.use.data_sm", "true");
        connect();
        SmsMessage msg = message("Data", true);
        service.sendMessage(msg);
        SmppSmsc.Sm sm = smsc.messages.get(msg.getID());
        // 0x103 is data_sm, used instead of submit_sm when smpp.use.data_sm is true.
        assertEquals(0x103, sm.command);
        assertEquals("Data", sm.text());
        assertEquals(1, sm.registeredDelivery);
    }

    @Test
    public void replacesQueriesAndCancelsASentMessage() throws Exception {
        // With a delay of -1 the message stays en route, as the query below shows, so replace and
        // cancel find it pending.
        smsc.deliveryDelay = -1;
        connect();
        SmsMessage msg = message("First", false);
        service.sendMessage(msg);
        SmsMessage newer = message("Second", false);
        // replace keeps the id of the original, so the message stored under that id now has the
        // new text.
        service.replace(msg, newer);
        assertEquals("Second", smsc.messages.get(msg.getID()).text());

        service.query(msg);
        StatusReportMessage state = (StatusReportMessage) awaitEvent(1).getMessage();
        assertEquals(msg.getID(), state.getID());
        assertEquals(SmppStatus.STATE_ENROUTE, ((SmppStatus) state.getStatus()).getMessageState());
        // An en route message has no discharge time yet.
        assertNull(state.getStatus().getDischargeTime());

        service.cancel(msg);
        assertEquals(SmppSmsc.DELETED, smsc.messages.get(msg.getID()).state);
        service.query(msg);
        state = (StatusReportMessage) awaitEvent(1).getMessage();
        assertTrue(state.getStatus().isCancelled());
        // the SMSC gives its final date in UTC+1 with the offset
        long discharge = state.getStatus().getDischargeTime().getTime();
        assertTrue(Math.abs(discharge - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void cancelAddressesTheRecipientAsTheSubmitDid() throws Exception {
        SmsMessage msg = new SmsMessage();
        msg.setSender("INFO");
        msg.setRecipient("+491701234567");
        msg.setID("7");
        // service type, message id, source TON, NPI and address, destination TON, NPI and address
        byte[] body = new CancelRequest(null, msg).getBody();
        GsmAddress recipient = new GsmAddress("+491701234567");
        // They must equal what GsmAddress gives for the same number, as in the submit.
        assertEquals(recipient.getTON(), body[10]);
        assertEquals(recipient.getNPI(), body[11]);
    }

    @Test
    public void replyToAnotherCommandIsAnError() {
        // The arrays differ only in the command id: 0x80000004 answers command 4 and 0x80000008
        // does not. The last four bytes, sequence 7, are the same in all three.
        SmppPdu request = new SmppPdu(new byte[] {0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 7});
        assertFalse(new SmppPdu(new byte[] {(byte) 0x80, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 7}).isError(request));
        assertTrue(new SmppPdu(new byte[] {(byte) 0x80, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 7}).isError(request));
    }

    @Test
    public void absoluteTimesCarryTheOffsetOfTheirOwnDate() throws Exception {
        // Reads SmppPdu's private static zone and formatter by reflection, so they can be set to
        // one zone and put back in finally.
        Field zone = SmppPdu.class.getDeclaredField("timeZone"), format = SmppPdu.class.getDeclaredField("dateFormat");
        zone.setAccessible(true);
        format.setAccessible(true);
        TimeZone host = (TimeZone) zone.get(null), zurich = TimeZone.getTimeZone("Europe/Zurich");
        // as on a host in Zurich: UTC+1 in winter, UTC+2 in summer
        zone.set(null, zurich);
        ((SimpleDateFormat) format.get(null)).setTimeZone(zurich);
        try {
            Date summer = new Date(1719828000300L);
            // The last four characters are the tenths digit, the offset in quarter hours and its
            // sign. 300 ms gives tenths 3 and the summer offset of two hours gives 08; the winter
            // instant gives 0 and 04.
            assertEquals("240701120000308+", SmppPdu.formatAbsoluteTime(summer));
            assertEquals("240115110000004+", SmppPdu.formatAbsoluteTime(new Date(1705312800000L)));
            // Parsing the string must give back the exact instant, tenths included.
            assertEquals(summer, SmppPdu.parseAbsoluteTime("240701120000308+"));
        } finally {
            zone.set(null, host);
            ((SimpleDateFormat) format.get(null)).setTimeZone(host);
        }
    }

    @Test
    public void absoluteTimesFormattedAtOnceStayWhole() throws Exception {
        // The expected strings are formatted on the test thread before the concurrent run starts.
        final Date[] dates = { new Date(1719828000300L), new Date(1705312800000L) };
        final String[] expected = { SmppPdu.formatAbsoluteTime(dates[0]), SmppPdu.formatAbsoluteTime(dates[1]) };
        final List<Object> wrong = new Vector<Object>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // Two threads format each date, 5000 times each. Any differing string or runtime
            // exception is kept in a synchronized Vector.
            final int k = t % 2;
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 5000; i++) {
                        try {
                            String s = SmppPdu.formatAbsoluteTime(dates[k]);
                            if (!expected[k].equals(s)) {
                                wrong.add(s);
                            }
                        } catch (RuntimeException e) {
                            wrong.add(e);
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertTrue(wrong.size() + " wrong, e.g. " + (wrong.isEmpty() ? null : wrong.get(0)), wrong.isEmpty());
    }

    @Test
    public void errorStatusReachesTheCallerWithItsText() throws Exception {
        // A wrong password makes connect throw with the SMSC's error text and leaves the service
        // disconnected. connect then runs again and loads a new service.
        config.setProperty("smpp.password", "wrong");
        try {
            connect();
            fail("bind with a wrong password");
        } catch (MessageException e) {
            assertEquals("Invalid password", e.getMessage());
        }
        assertFalse(service.isConnected());

        config.setProperty("smpp.password", "secret");
        connect();
        smsc.deliveryDelay = 0;
        SmsMessage msg = message("Gone", false);
        service.sendMessage(msg);
        while (smsc.messages.get(msg.getID()).state != SmppSmsc.DELIVERED) {
            Thread.sleep(10);
        }
        try {
            service.cancel(msg);
            fail("cancel of a delivered message");
        } catch (MessageException e) {
            assertEquals("Cancel failed", e.getMessage());
        }
    }

    @Test
    public void genericNackFailsTheRequestAndNacksTheMessage() throws Exception {
        smsc.dataSmSupported = false;
        config.setProperty("smpp.use.data_sm", "true");
        connect();
        SmsMessage msg = message("Data", false);
        try {
            service.sendMessage(msg);
            fail("data_sm answered by generic_nack");
        } catch (MessageException e) {
            assertEquals("Invalid command id", e.getMessage());
        }
        assertEquals(msg, awaitEvent(6).getMessage());
        assertTrue(service.isConnected());
    }

    @Test
    public void enquireLinkBothWaysKeepAliveAndUnbindOnDestroy() throws Exception {
        connect();
        service.setKeepAliveInterval(100);
        awaitReceived(0x15);
        assertTrue(service.getLastIsAliveTime() > 0);
        smsc.enquireLink();
        awaitReceived(0x80000015);

        service.destroy();
        // destroy sends unbind, 0x6.
        awaitReceived(0x6);
        assertFalse(service.isConnected());
        assertFalse(service.isKeepAliveActive());
        // Allows five seconds for threads named SmppConnector, or named with the service class
        // name as prefix, to end.
        for (long end = System.currentTimeMillis() + 5000; threadAlive(); ) {
            assertTrue("threads still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static boolean threadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SmppConnector") || t.getName().startsWith("com.dalvebex.msg.SmppSmsService")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fullWindowHoldsTheNextRequestBack() throws Exception {
        // With a window of one request, the second submit must wait until the first is answered.
        config.setProperty("smpp.window.size", "1");
        connect();
        // hold keeps the first submit unanswered, as the pending count of 1 below shows.
        smsc.hold(true);
        final SmsMessage[] msgs = { message("One", false), message("Two", false) };
        Thread[] senders = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final SmsMessage msg = msgs[i];
            senders[i] = new Thread() {
                public void run() {
                    try {
                        service.sendMessage(msg);
                    } catch (MessageException e) {
                        // the ids stay unset
                    }
                }
            };
            senders[i].start();
        }
        awaitReceived(0x4);
        assertNull(smsc.received.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(1, ((WindowingService) service).getNumberOfPendingMessages());
        smsc.hold(false);
        // Once released, the first answer frees the window and the second submit goes out.
        awaitReceived(0x4);
        for (Thread t : senders) {
            t.join(5000);
        }
        // Both ids must be set and nothing pending; a send that failed would leave its id null.
        assertNotNull(msgs[0].getID());
        assertNotNull(msgs[1].getID());
        assertEquals(0, ((WindowingService) service).getNumberOfPendingMessages());
    }
}

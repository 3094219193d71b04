/*
 * Exercises the MM1 protocol end to end. Each test starts an Mmsc, points a configuration at its
 * URL and has MMSServiceFactory build the default service. It then drives that service's
 * MM1Protocol through login, send or fetch, and logout. Further tests push a notification and a
 * delivery report through a GsmModem to the service's listener and dial through a pppd script.
 * Others check that an MMSC error, a missing licence and a missing protocol name are each
 * reported.
 */
package com.dalvebex.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.message.GenericMessagePart;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.protocol.MM1Protocol;
import com.dalvebex.mms.protocol.MM1Service;
import com.dalvebex.mms.protocol.ProtocolResponse;
import com.dalvebex.msg.SmsMessage;
import com.dalvebex.util.MessageResources;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stubs.GsmModem;
import stubs.Mmsc;

/**
 * MM1 through the service factory, against the MMSC stand-in. The licence keeps the service
 * uninitialised, so the protocol the factory made is driven directly.
 */
public class MM1ServiceTest {

    /**
     * Fails any test that blocks for more than 60 seconds, for instance one waiting on a socket
     * that never answers.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private Mmsc mmsc;
    private Properties config = new Properties();

    @Before
    public void setUp() throws Exception {
        // The URL is taken from getUrl rather than built from the port passed in.
        mmsc = new Mmsc(0);
        config.setProperty("mms.protocol.name", "mm1");
        config.setProperty("mms.protocol.mmsc.url", mmsc.getUrl());
        // DirectConnection is the transport unless a test overrides it, as the pppd test does.
        config.setProperty("mms.transport.class", "com.dalvebex.mms.transport.DirectConnection");
    }

    @After
    public void tearDown() {
        mmsc.stop();
    }

    private static MM1Protocol protocol(MMSService svc) {
        // Read without reflection because this test sits in the same package as DefaultMMSService.
        // The cast throws ClassCastException if the factory built anything but a DefaultMMSService
        // holding an MM1Protocol.
        return (MM1Protocol) ((DefaultMMSService) svc).protocol;
    }

    private static MMSMessage message(String to) {
        MMSMessage m = new MMSMessage();
        m.setSubject("Greetings");
        m.setTransactionId("t1");
        // A null recipient leaves the message without TO, which the error test relies on.
        if (to != null) {
            m.addTO(new MMSAddress(to));
        }
        m.addMessagePart(new GenericMessagePart("text/plain", "Hello".getBytes(), "hello.txt"));
        return m;
    }

    @Test
    public void sendReturnsTheMessageIdOfTheSendConf() throws Exception {
        MMSServiceFactory factory = MMSServiceFactory.createFactory(config);
        MMSService svc = factory.getDefaultService();
        // Repeated calls on one factory must give the same service instance.
        assertSame(svc, factory.getDefaultService());
        MM1Protocol p = protocol(svc);
        p.login();
        MMSMessage m = message("+41791234567");
        ProtocolResponse r = p.send(m);
        p.logout();

        assertTrue(r.getSuccess());
        assertEquals("Ok", r.getStatus());
        assertEquals("t1", r.getTransactionId());
        // The id read from m after send must equal the Message-ID header of the returned document.
        assertEquals(m.getMessageId(), ((EncapsulatedMessage) r.getDocument()).getHeader("Message-ID"));
    }

    @Test
    public void fetchConfirmsGetsAndAcknowledges() throws Exception {
        MMSService svc = MMSServiceFactory.createFactory(config).getDefaultService();
        MM1Protocol p = protocol(svc);
        p.login();
        MMSMessage sent = message("+41791234567");
        // Sending first gives sent the message id that the notification is built from.
        p.send(sent);
        SmsMessage push = new SmsMessage();
        push.setUserData(mmsc.notification(sent.getMessageId()));
        // Here a single SMS carries the whole push; the result is cast, so anything but an
        // MMSNotification throws ClassCastException.
        MMSNotification n = (MMSNotification) MmsWapPushDecoder.decodeWapPush(2948, new SmsMessage[] {push});

        // The last assertion checks the order confirm, fetch, acknowledge from the Mmsc side.
        p.confirm(n.getTransactionId());
        MMSMessage got = ((MM1Service) svc).parseMMSEncoding(p.fetch(n.getContentLocation()).getData());
        p.acknowledge(n.getTransactionId());
        p.logout();

        assertEquals("Greetings", got.getSubject());
        assertEquals(sent.getMessageId(), got.getMessageId());
        assertEquals("Hello", new String(((GenericMessagePart) got.getMessageParts().get(0)).getContent()));
        // Only the notify response and the acknowledgement may have reached the Mmsc, in that
        // order and with the notification's transaction id; the fetch itself is not listed.
        assertEquals("[m-notifyresp-ind " + n.getTransactionId() + ", m-acknowledge-ind " + n.getTransactionId() + "]",
                mmsc.received.toString());
    }

    @Test
    public void pushedNotificationAndReportReachTheListener() throws Exception {
        GsmModem modem = new GsmModem(0, null, new String[0]);
        try {
            config.setProperty("mms.protocol.sms.class", "com.dalvebex.msg.GsmSmsService");
            // Points the SMS service at the modem's local port, so messages the modem delivers
            // reach the MMS service.
            config.setProperty("mms.protocol.sms.jsms.gsm.port", "127.0.0.1:" + modem.getPort());
            MMSService svc = MMSServiceFactory.createFactory(config).getDefaultService();
            // The listener only adds to the queue, and the test waits with poll for up to 10
            // seconds per item. A timeout gives null, which makes the following getter throw
            // NullPointerException.
            final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
            svc.setListener(new MMSListener() {
                public MMSStatus handleIncommingMessage(MMSService s, MMSMessage msg) {
                    return null;
                }
                public MMSStatus handleReadReport(MMSService s, MMSReadReport report) {
                    return null;
                }
                public MMSStatus handleDeliveryReport(MMSService s, MMSDeliveryReport report) {
                    got.add(report);
                    // Delivery reports are answered with SUCCESS and queued like notifications.
                    return MMSStatus.SUCCESS;
                }
                public void handleNotification(MMSService s, MMSNotification notification) {
                    got.add(notification);
                }
            });
            MM1Protocol p = protocol(svc);
            p.login();
            try {
                MMSMessage m = message("+41791234567");
                p.send(m);
                modem.deliver(Mmsc.sms(mmsc.notification(m.getMessageId())));
                modem.deliver(Mmsc.sms(mmsc.deliveryReport(m.getMessageId())));
                // The notification is delivered and polled before the delivery report, so it must
                // come out of the queue first.
                assertEquals("Greetings", ((MMSNotification) got.poll(10, TimeUnit.SECONDS)).getSubject());
                assertEquals(m.getMessageId(), ((MMSDeliveryReport) got.poll(10, TimeUnit.SECONDS)).getMessageId());
            } finally {
                p.logout();
            }
        } finally {
            modem.close();
        }
    }

    @Test
    public void loginDialsThroughPppd() throws Exception {
        // pppd, and BsdPppDialup like it, reads the peer from /etc/ppp/peers.
        File peers = new File("/etc/ppp/peers");
        // Records what to remove afterwards. If /etc/ppp is missing, that is /etc/ppp itself; if
        // only peers is missing, the peers directory; if both exist, nothing.
        File made = peers.getParentFile().exists() ? (peers.exists() ? null : peers) : peers.getParentFile();
        peers.mkdirs();
        File peer = new File(peers, "mm1test" + System.nanoTime());
        // Assume skips rather than fails the test when createNewFile returns false; an IOException
        // from it still fails the test.
        Assume.assumeTrue(peer.createNewFile());
        try {
            config.setProperty("mms.transport.class", "com.dalvebex.mms.transport.BsdPppDialup");
            // The pppd script is found relative to the working directory and passed on as an
            // absolute path.
            config.setProperty("mms.transport.ppp.bsd.daemon", new File("stubs/pppd").getAbsolutePath());
            config.setProperty("mms.transport.ppp.bsd.peerfile", peer.getName());
            config.setProperty("mms.transport.ppp.timeout", "5");
            MM1Protocol p = protocol(MMSServiceFactory.createFactory(config).getDefaultService());
            p.login();
            try {
                assertTrue(p.send(message("+41791234567")).getSuccess());
            } finally {
                p.logout();
            }
        } finally {
            peer.delete();
            // When made is the peers directory, the first delete targets a file that does not
            // exist and does nothing. When made is /etc/ppp, peers is removed before /etc/ppp.
            // File.delete leaves a non-empty directory in place.
            if (made != null) {
                new File(made, "peers").delete();
                made.delete();
            }
        }
    }

    @Test
    public void mmscErrorStatusFailsTheSendWithTheResponseText() throws Exception {
        MM1Protocol p = protocol(MMSServiceFactory.createFactory(config).getDefaultService());
        p.login();
        MMSMessage m = message(null);
        ProtocolResponse r = p.send(m);
        p.logout();

        // A message with no recipient must come back unsuccessful, carrying the status and
        // response text, rather than as an exception.
        assertFalse(r.getSuccess());
        assertEquals("Error-message-format-corrupt", r.getStatus());
        assertEquals("No recipient", ((EncapsulatedMessage) r.getDocument()).getHeader("X-Mms-Response-Text"));
    }

    @Test
    public void mainConnectIsRefusedWithoutLicence() throws Exception {
        File cfg = File.createTempFile("mm1", ".properties");
        File part = File.createTempFile("mm1", ".txt");
        try {
            FileWriter w = new FileWriter(cfg);
            config.store(w, null);
            w.close();
            // The empty temporary file is the one message part. Connect must throw before anything
            // is sent; otherwise fail is reached.
            Main.main(new String[] {"-c", cfg.getPath(), "-S", "Greetings", "-T", "+41791234567", part.getPath()});
            fail("connect passed");
        } catch (IllegalStateException e) {
            assertEquals(MessageResources.getDefault().getString("general.noinit"), e.getMessage());
        } finally {
            cfg.delete();
            part.delete();
        }
    }

    @Test
    public void configurationWithoutProtocolIsRefused() throws Exception {
        config.remove("mms.protocol.name");
        try {
            MMSServiceFactory.createFactory(config).getDefaultService();
            fail("service made");
        } catch (ConfigurationException e) {
            // Only the start of the message is compared, so text appended after the resource
            // string is allowed.
            assertTrue(e.getMessage().startsWith(MessageResources.getDefault().getString("mms.protocol.no.config")));
        }
    }
}

/*
 * Runs MM7Protocol against an Mm7Relay over HTTP on localhost. setUp reserves a listen port and
 * starts the relay with the user, password, VASP id and callback URL the passing configuration
 * uses. login builds the service through MMSServiceFactory, registers this test as listener, takes
 * the MM7Protocol out of the service by reflection and logs it in. Tests cover submit, cancel and
 * replace, relay-initiated requests reaching the listener methods at the bottom, and refusals.
 * tearDown logs out any protocol left and stops the relay.
 */
package com.dalvebex.mms.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.mms.DefaultMMSService;
import com.dalvebex.mms.MMSDeliveryReport;
import com.dalvebex.mms.MMSDeliveryStatus;
import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.MMSListener;
import com.dalvebex.mms.MMSNotification;
import com.dalvebex.mms.MMSReadReport;
import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSService;
import com.dalvebex.mms.MMSServiceFactory;
import com.dalvebex.mms.MMSStatus;
import com.dalvebex.mms.Main;
import com.dalvebex.mms.message.GenericMessagePart;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.message.MMSMessagePart;
import com.dalvebex.util.MessageResources;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.Mm7Relay;

/**
 * MM7 against the relay stand-in. The service the factory builds has no licence, so connect
 * refuses; the tries go through the protocol the factory made for it.
 */
public class MM7ProtocolTest implements MMSListener {

    private Mm7Relay relay;
    /**
     * Port on which the protocol takes requests from the relay; the same port is built into the
     * relay's callback URL.
     */
    private int listenPort;
    private MM7Protocol protocol;
    private final List<Object> received = new ArrayList<Object>();
    /**
     * What the listener methods return; the reports test switches it to CLIENT_ERROR so that the
     * relay sees a different status.
     */
    private MMSStatus answer = MMSStatus.SUCCESS;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 and closing again yields a port that was free at that moment, for the
        // protocol to bind later.
        ServerSocket socket = new ServerSocket(0);
        listenPort = socket.getLocalPort();
        socket.close();
        // A configuration with user vasp, password secret and VASP id vasp1 succeeds against this
        // relay. The refusal tests change the password or the VASP id away from these.
        relay = new Mm7Relay(0, "vasp", "secret", "vasp1", "http://127.0.0.1:" + listenPort + "/");
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when a test already logged out and cleared protocol, so logout never runs twice
        // on one protocol.
        if (protocol != null) {
            protocol.logout();
        }
        relay.stop();
    }

    private Properties config(String password, String vaspId) {
        Properties p = new Properties();
        // mms.default.service names the service mm7, so every other key carries the mms.mm7
        // prefix.
        p.setProperty("mms.default.service", "mm7");
        p.setProperty("mms.mm7.transport.class", "com.dalvebex.mms.transport.DirectConnection");
        p.setProperty("mms.mm7.protocol.name", "mm7");
        p.setProperty("mms.mm7.protocol.relay.url", "http://127.0.0.1:" + relay.getPort() + "/");
        p.setProperty("mms.mm7.protocol.user", "vasp");
        p.setProperty("mms.mm7.protocol.password", password);
        p.setProperty("mms.mm7.protocol.vaspid", vaspId);
        p.setProperty("mms.mm7.protocol.listen.host", "127.0.0.1");
        p.setProperty("mms.mm7.protocol.listen.port", String.valueOf(listenPort));
        return p;
    }

    /** The factory's service with this test as listener; its protocol, logged in. */
    private MM7Protocol login(String password, String vaspId) throws Exception {
        MMSService service = MMSServiceFactory.createFactory(config(password, vaspId)).getDefaultService();
        // For this configuration the factory must have built an MM7ServiceImpl.
        assertTrue(service instanceof MM7ServiceImpl);
        service.setListener(this);
        // Reflection is needed because this class lives in another package than DefaultMMSService,
        // whose protocol field is not reachable from here.
        Field field = DefaultMMSService.class.getDeclaredField("protocol");
        field.setAccessible(true);
        protocol = (MM7Protocol) field.get(service);
        protocol.login();
        return protocol;
    }

    private static MMSMessage message(String subject, String text) throws Exception {
        MMSMessage m = new MMSMessage();
        m.setTransactionId("t-" + subject);
        m.setSubject(subject);
        m.setFrom(new MMSAddress("+41790000001"));
        m.addTO(new MMSAddress("+41790000002"));
        // The type carries a charset parameter; on delivery the part must compare equal to plain
        // text/plain without it.
        m.addMessagePart(new GenericMessagePart("text/plain; charset=utf-8", text.getBytes("UTF-8"), "hello.txt"));
        return m;
    }

    @Test(timeout = 20000)
    public void mainIsRefusedByTheLicence() throws Exception {
        File config = File.createTempFile("mm7", ".properties");
        File text = File.createTempFile("mm7", ".txt");
        try {
            FileOutputStream out = new FileOutputStream(config);
            config("secret", "vasp1").store(out, null);
            out.close();
            Files.write(text.toPath(), "hello".getBytes());
            // connect must throw IllegalStateException with the general.noinit text; completing
            // normally reaches fail.
            Main.main(new String[] {"-c", config.getPath(), "-S", "hi", "-T", "+41790000002", text.getPath()});
            fail("connect passed the licence");
        } catch (IllegalStateException e) {
            assertEquals(MessageResources.getDefault().getString("general.noinit"), e.getMessage());
        } finally {
            config.delete();
            text.delete();
        }
    }

    @Test(timeout = 20000)
    public void submitGivesTheRelaysMessageId() throws Exception {
        MMSMessage m = message("one", "hello");
        ProtocolResponse response = login("secret", "vasp1").send(m);
        assertTrue(response.getStatus(), response.getSuccess());
        // The response must carry the request's transaction id and the SubmitRsp message type.
        assertEquals("t-one", response.getTransactionId());
        assertEquals("SubmitRsp", response.getMessageType());
        // send sets the message id on m, and it must start with mm7-.
        assertTrue(m.getMessageId().startsWith("mm7-"));
    }

    @Test(timeout = 20000)
    public void cancelAndReplaceTheStoredMessage() throws Exception {
        login("secret", "vasp1");
        MMSMessage m = message("one", "hello");
        protocol.send(m);
        MMSMessage replacement = message("two", "bye");
        // Replace addresses the stored message by id, and the replacement keeps the submitted
        // message's id.
        replacement.setMessageId(m.getMessageId());
        assertTrue(protocol.replace(replacement).getSuccess());
        assertEquals(m.getMessageId(), replacement.getMessageId());
        // a replace of the headers alone goes without content
        MMSMessage headers = new MMSMessage();
        headers.setSubject("three");
        headers.setMessageId(m.getMessageId());
        assertTrue(protocol.replace(headers).getSuccess());
        // Unlike replace, extendedReplace leaves the replacement with a new id, which the next
        // assertion checks.
        assertTrue(protocol.extendedReplace(replacement).getSuccess());
        assertNotEquals(m.getMessageId(), replacement.getMessageId());
        assertTrue(protocol.extendedCancel(replacement).getSuccess());
        // After extendedCancel, a plain cancel for the same id must fail with status
        // MESSAGE-ID-NOT-FOUND (2005) rather than throw.
        ProtocolResponse again = protocol.cancel(replacement);
        assertFalse(again.getSuccess());
        assertTrue(again.getStatus(), again.getStatus().startsWith("MESSAGE-ID-NOT-FOUND (2005)"));
    }

    @Test(timeout = 20000)
    public void relayRequestsReachTheListener() throws Exception {
        login("secret", "vasp1");
        MMSMessage m = message("one", "hello");
        protocol.send(m);

        // Each relay call returns the status the listener's answer led to: 1000 while answer is
        // SUCCESS, and 2000 after it becomes CLIENT_ERROR.
        assertEquals("1000", relay.deliver(m.getMessageId()));
        // Items are read by index, so the delivery, the delivery report and the read reply must
        // reach the listener in that order.
        MMSMessage in = (MMSMessage) received.get(0);
        assertEquals("one", in.getSubject());
        assertEquals("+41790000001", in.getFrom().getValue());
        assertEquals("+41790000002", ((MMSAddress) in.getTO().next()).getValue());
        MMSMessagePart part = (MMSMessagePart) in.getMessageParts().get(0);
        assertEquals("text/plain", part.getMimeType());
        assertEquals("hello", new String(part.getContent(), "UTF-8"));

        assertEquals("1000", relay.deliveryReport(m.getMessageId(), "Retrieved"));
        MM7DeliveryReport report = (MM7DeliveryReport) received.get(1);
        assertEquals(m.getMessageId(), report.getMessageId());
        assertEquals(MMSDeliveryStatus.STATUS_RETRIEVED, report.getStatus().getCode());
        assertEquals("+41790000002", report.getTO().getValue());

        answer = MMSStatus.CLIENT_ERROR;
        assertEquals("2000", relay.readReply(m.getMessageId(), "Deleted"));
        MM7ReadReport read = (MM7ReadReport) received.get(2);
        assertEquals(MMSReadReport.STATUS_DELETED, read.getReadStatus());
        assertEquals(m.getMessageId(), read.getMessageId());

        // Logged out and cleared here so that tearDown does not log out again. The next relay call
        // must then fail with IOException.
        protocol.logout();
        protocol = null;
        try {
            relay.readReply(m.getMessageId(), "Read");
            fail("listener still running after logout");
        } catch (java.io.IOException expected) {
        }
    }

    @Test(timeout = 20000)
    public void soapFaultBecomesMMSException() throws Exception {
        try {
            // VASP id other differs from the relay's vasp1; the resulting fault must surface as an
            // MMSException naming IMPROPER-IDENTIFICATION (4001).
            login("secret", "other").send(message("one", "hello"));
            fail("fault not reported");
        } catch (MMSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("IMPROPER-IDENTIFICATION (4001)"));
        }
    }

    @Test(timeout = 20000)
    public void refusedCredentials() throws Exception {
        try {
            // A wrong password must end in a ProtocolException whose message contains 401.
            login("wrong", "vasp1").send(message("one", "hello"));
            fail("refusal not reported");
        } catch (ProtocolException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    /**
     * Each listener method records its argument in arrival order and returns the current answer;
     * handleNotification only records.
     */
    public MMSStatus handleIncommingMessage(MMSService session, MMSMessage msg) {
        received.add(msg);
        return answer;
    }

    public MMSStatus handleReadReport(MMSService session, MMSReadReport report) {
        received.add(report);
        return answer;
    }

    public MMSStatus handleDeliveryReport(MMSService session, MMSDeliveryReport report) {
        received.add(report);
        return answer;
    }

    public void handleNotification(MMSService session, MMSNotification notification) {
        received.add(notification);
    }
}

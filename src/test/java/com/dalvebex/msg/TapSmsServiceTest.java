package com.dalvebex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import stubs.TapTerminal;

/**
 * The TAP service as msg/Main uses it (loaded by name, init, connect, send) against the paging
 * terminal stand-in.
 */
public class TapSmsServiceTest {

    private TapTerminal terminal;
    private SmsService service;
    private final BlockingQueue<MessageEvent> events = new LinkedBlockingQueue<MessageEvent>();

    @Before
    public void setUp() throws Exception {
        terminal = new TapTerminal(0, "secret");
        service = (SmsService) Class.forName("com.dalvebex.msg.TapSmsService").newInstance();
        service.init(config("secret", null));
        service.addMessageEventListener(new MessageEventListener() {
            public void handleMessageEvent(MessageEvent e) {
                events.add(e);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        terminal.close();
    }

    private Properties config(String password, String phone) {
        Properties p = new Properties();
        p.setProperty("tap.port", "127.0.0.1:" + terminal.getPort());
        p.setProperty("tap.password", password);
        p.setProperty("tap.timeout", "5000");
        if (phone != null) {
            p.setProperty("tap.phone", phone);
        }
        return p;
    }

    /** The message as msg/Main builds it. */
    private static SmsMessage message(String recipient, String text) {
        SmsMessage msg = new EMSMessage();
        msg.setSenderAddress(new GsmAddress(null));
        msg.setRecipientAddress(new GsmAddress(recipient));
        msg.setMessage(text);
        return msg;
    }

    private void awaitReceived(String line) throws InterruptedException {
        for (String r; (r = terminal.received.poll(5, TimeUnit.SECONDS)) != null;) {
            if (r.equals(line)) {
                return;
            }
        }
        throw new AssertionError("terminal received no " + line);
    }

    @Test
    public void dialsLogsInAndSendsThePage() throws Exception {
        service.init(config("secret", "5551234"));
        service.connect();
        awaitReceived("ATD5551234");
        awaitReceived("\u001bPG1secret");

        SmsMessage msg = message("4917012345", "Hello pager");
        service.sendMessage(msg);
        assertEquals("4917012345: Hello pager", terminal.pages.poll(5, TimeUnit.SECONDS));
        assertTrue(msg.getID() != null);
        assertEquals(msg, events.poll(5, TimeUnit.SECONDS).getMessage());
    }

    @Test
    public void destroyEndsTheSessionWithEot() throws Exception {
        service.connect();
        service.destroy();
        awaitReceived("\u0004");
        assertFalse(service.isConnected());
        for (int i = 0; i < 50 && threadAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(threadAlive());
    }

    private static boolean threadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("TAP connector")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void receivingCancelReplaceAndQueryAreRefused() throws Exception {
        service.connect();
        Message msg = message("4917012345", "x");
        try {
            service.startReceiving();
            fail("startReceiving");
        } catch (IllegalStateException e) {
            // TAP has no receiving
        }
        try {
            service.cancel(msg);
            fail("cancel");
        } catch (UnsupportedOperationException e) {
            // nor cancel
        }
        try {
            service.replace(msg, msg);
            fail("replace");
        } catch (UnsupportedOperationException e) {
            // nor replace
        }
        try {
            service.query(msg);
            fail("query");
        } catch (UnsupportedOperationException e) {
            // nor query
        }
    }

    @Test
    public void refusedLoginThrows() throws Exception {
        service.init(config("wrong", null));
        try {
            service.connect();
            fail("login with a wrong password");
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Login refused"));
        }
        assertFalse(service.isConnected());
    }

    @Test
    public void nakedBlockIsSentAgainAndRsRefusesThePage() throws Exception {
        service.connect();
        terminal.garbleNextBlocks(1);
        service.sendMessage(message("4917012345", "Noisy line"));
        assertEquals("4917012345: Noisy line", terminal.pages.poll(5, TimeUnit.SECONDS));

        terminal.garbleNextBlocks(3);
        try {
            service.sendMessage(message("4917012345", "Too noisy"));
            fail("three NAKs");
        } catch (MessageException e) {
            // the terminal never got the block right
        }
        try {
            service.sendMessage(message("pager", "Hello"));
            fail("invalid pager id");
        } catch (MessageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("511 Invalid pager ID"));
        }
        assertNull(terminal.pages.poll(300, TimeUnit.MILLISECONDS));
    }
}

/*
 * Exercises the small helpers of com.dalvebex.util. It covers MIME types looked up by file
 * extension, the default message bundle and its missing keys, and GetOpt on grouped, attached,
 * missing and ended options. It also checks that an ExpiringHashtable takes a null value, that
 * CharTokenizer splits non-ASCII text, and that closing a MessageQueue releases every thread
 * blocked in dequeue.
 */
package com.dalvebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class UtilTest {

    @Test
    public void mimeTypeFromFileExtensionAsMmsMainAsks() {
        assertEquals("image/jpeg", MimeTypes.getMimeType("jpg"));
        assertEquals("application/smil", MimeTypes.getMimeType("smil"));
        // An unknown extension gives "application/unknown" rather than null.
        assertEquals("application/unknown", MimeTypes.getMimeType("nosuchext"));
    }

    @Test
    public void defaultBundleFormatsItsValue() {
        MessageResources res = MessageResources.getDefault();
        assertEquals("Picture 3 of the animation is missing.", res.getFormattedInt("ems.anim.aempt", 3));
        // A missing key does not throw: getString gives the key in brackets, and getRawString
        // gives null.
        assertEquals("[no.such.key]", res.getString("no.such.key"));
        assertEquals(null, res.getRawString("no.such.key"));
    }

    @Test
    public void groupedFlagsAreAllReturned() {
        // In "n:va" the colon after n makes it take a value, while v and a are flags. So "-va"
        // must yield v and then a from one argument.
        GetOpt opt = new GetOpt("test", new String[] {"-n", "123", "-va"}, "n:va");
        opt.setPrintErrors(false);
        assertEquals('n', opt.nextOption());
        assertEquals("123", opt.getOptArg());
        assertEquals('v', opt.nextOption());
        assertEquals('a', opt.nextOption());
        assertEquals(GetOpt.NO_MORE_OPTIONS, opt.nextOption());
    }

    @Test
    public void optionLackingItsArgumentGivesEmptyText() {
        // A trailing -n with no value following it still comes back as 'n', with the empty string
        // as its value rather than null.
        GetOpt opt = new GetOpt("test", new String[] {"-v", "-n"}, "n:v");
        assertEquals('v', opt.nextOption());
        assertEquals('n', opt.nextOption());
        assertEquals("", opt.getOptArg());
        assertEquals(GetOpt.NO_MORE_OPTIONS, opt.nextOption());
    }

    @Test
    public void dashAloneEndsTheOptions() {
        GetOpt opt = new GetOpt("test", new String[] {"-v", "-", "file"}, "n:v");
        assertEquals('v', opt.nextOption());
        assertEquals(GetOpt.NO_MORE_OPTIONS, opt.nextOption());
        // The index is 1, the place of the lone "-" itself, not of "file" after it.
        assertEquals(1, opt.getArgIndex());
    }

    @Test
    public void valueAttachedToItsOptionIsReturned() {
        // A value glued to its letter, as in "-n123", is split off, and "-v" between such options
        // is still a plain flag.
        GetOpt opt = new GetOpt("test", new String[] {"-n123", "-v", "-mHello"}, "n:vm:");
        assertEquals('n', opt.nextOption());
        assertEquals("123", opt.getOptArg());
        assertEquals('v', opt.nextOption());
        assertEquals('m', opt.nextOption());
        assertEquals("Hello", opt.getOptArg());
        assertEquals(GetOpt.NO_MORE_OPTIONS, opt.nextOption());
    }

    @Test
    public void expiringTableHandsOutPlainValues() {
        ExpiringHashtable table = new ExpiringHashtable(60000);
        // put must accept a null value without throwing, and remove must hand back the stored "v"
        // itself.
        table.put("empty", null);
        table.put("k", "v");
        assertFalse(table.contains("w"));
        assertEquals("v", table.remove("k"));
    }

    @Test
    public void tokensOfNonAsciiText() {
        CharTokenizer st = new CharTokenizer("\u00e9t\u00e9,b", ',');
        assertEquals("\u00e9t\u00e9", st.nextToken());
        assertEquals("b", st.nextToken());
        assertFalse(st.hasMoreTokens());
        // A non-ASCII character works as the delimiter too, not just inside tokens.
        st = new CharTokenizer("a\u00a7b", '\u00a7');
        assertEquals("a", st.nextToken());
        assertEquals("b", st.nextToken());
    }

    @Test
    public void closeWakesEveryBlockedConsumer() throws Exception {
        // Two consumers block in dequeue on an empty queue, and a single close must end both
        // within two seconds each.
        final MessageQueue queue = new MessageQueue();
        Thread[] consumers = new Thread[2];
        for (int i = 0; i < consumers.length; i++) {
            consumers[i] = new Thread(() -> {
                try {
                    queue.dequeue();
                } catch (InterruptedException e) {
                }
            });
            // Daemon threads keep a consumer left stuck by a failing close from holding the JVM
            // open.
            consumers[i].setDaemon(true);
            consumers[i].start();
        }
        for (Thread t : consumers) {
            // Waiting for WAITING makes close run only after both threads are blocked. Otherwise
            // close could run first and the test would not exercise waking at all.
            while (t.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        queue.close();
        for (Thread t : consumers) {
            t.join(2000);
            assertFalse(t.isAlive());
        }
    }
}

/*
 * Tests how EMSMessage splits text, binary data and EMS elements into concatenated SMS parts, and
 * how EMSConcatenator joins them back, plus the encoding of pictures, melodies and text formats.
 * checkParts is the shared check: every part's header starts with a concatenation element with one
 * common reference, the total count and a 1-based sequence number, and header plus text fit in 160
 * septets. Joined results are checked by searching the concatenator's toString output for the
 * expected element descriptions.
 */
package com.dalvebex.msg.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.msg.GsmAddress;
import com.dalvebex.msg.GsmHelper;
import com.dalvebex.msg.SmsMessage;
import com.dalvebex.msg.util.ConcatHeaderElement;
import com.dalvebex.msg.util.SmsHeader;
import com.dalvebex.msg.util.SmsHeaderElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

public class EMSMessageTest {

    /**
     * A minimal iMelody of three notes, used as the user-defined sound inside a prompt indicator.
     */
    private static final String MELODY = "BEGIN:IMELODY\r\nMELODY:c2d2e2\r\nEND:IMELODY\r\n";

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** Checks the concatenation headers and that no part holds more than 140 octets. */
    private static void checkParts(SmsMessage[] parts) throws Exception {
        // Stays -1 until the first part sets it; every later part must carry the same reference.
        int ref = -1;
        for (int i = 0; i < parts.length; i++) {
            byte[] udh = parts[i].getUserDataHeader();
            Enumeration e = SmsHeader.parseHeader(udh).elements();
            // The concatenation element is expected to come first in each header; any other
            // element there fails the cast.
            ConcatHeaderElement concat = (ConcatHeaderElement)e.nextElement();
            if (i == 0)
                ref = concat.getRefNumber();
            assertEquals(ref, concat.getRefNumber());
            assertEquals(parts.length, concat.getMaxNumber());
            assertEquals(i + 1, concat.getSeqNumber());
            String text = parts[i].getMessage();
            // Header octets become septets rounded up, so a 6-octet header takes (48 + 6) / 7 = 7
            // septets. GSM text length counts extension-table characters twice, so 7 + 153 = 160
            // is the most a part can hold.
            int septets = (udh.length * 8 + 6) / 7 + (text == null ? 0 : GsmHelper.iso2gsm(text).length());
            assertTrue("part " + i + " too long", septets <= 160);
        }
    }

    @Test
    public void textAsMsgMainSendsItIsSplitIntoParts() throws Exception {
        SmsMessage msg = new EMSMessage();
        msg.setSenderAddress(new GsmAddress("+491711234567"));
        msg.setRecipientAddress(new GsmAddress("+491717654321"));
        // 200 characters: 153 fill the first part after its header and 47 go into the second.
        msg.setMessage(repeat('a', 153) + repeat('b', 47));
        msg.requestStatusReport(true);

        SmsMessage[] parts = ((EMSMessage)msg).getParts();
        assertEquals(2, parts.length);
        // A second call returns the same array, not a new split.
        assertSame(parts, ((EMSMessage)msg).getParts());
        checkParts(parts);
        assertEquals(repeat('a', 153), parts[0].getMessage());
        assertEquals(repeat('b', 47), parts[1].getMessage());
        for (int i = 0; i < parts.length; i++) {
            // Parts point to the message as parent, share its address objects and inherit the
            // status-report request.
            assertSame(msg, parts[i].getParent());
            assertSame(msg.getRecipientAddress(), parts[i].getRecipientAddress());
            assertSame(msg.getSenderAddress(), parts[i].getSenderAddress());
            assertTrue(parts[i].requestStatusReport());
        }
        // Setting the first part's ID also sets the message's ID.
        parts[0].setID("17");
        assertEquals("17", msg.getID());
    }

    @Test
    public void partsFillWholeMessages() throws Exception {
        EMSMessage msg = new EMSMessage();
        // Exactly 160 septets fit one part, which then needs no header at all.
        msg.setMessage(repeat('a', 160));
        SmsMessage[] parts = msg.getParts();
        assertEquals(1, parts.length);
        assertNull(parts[0].getUserDataHeader());

        msg.setAlphabet(SmsMessage.DC_8BIT);
        // 300 octets of 8-bit data give 134 + 134 + 32, three parts.
        msg.setUserData(new byte[300]);
        parts = msg.getParts();
        assertEquals(3, parts.length);
        assertEquals(134, parts[0].getUserData().length);
        assertEquals(32, parts[2].getUserData().length);
        assertEquals(SmsMessage.DC_8BIT, parts[2].getAlphabet());

        // a character of the extension table takes two septets
        String text = repeat('a', 456) + "{}[]\u20ac".repeat(24);
        msg = new EMSMessage();
        msg.setMessage(text);
        parts = msg.getParts();
        checkParts(parts);
        String joined = new EMSConcatenator().concatenate(parts).toString();
        assertTrue(joined, joined.indexOf("EMS Text: '" + text + "', style: null") > 0);
    }

    @Test
    public void elementsGoIntoPartsAndAreJoinedBack() throws Exception {
        EMSMessage msg = new EMSMessage();
        msg.add(new EMSText("Hello ", EMSTextFormat.BOLD));
        msg.add(EMSSound.DING);
        msg.add(EMSAnimation.GLAD);
        msg.add(new EMSPicture(new byte[32]));
        msg.add(new EMSUserPromptIndicator(new EMSSound(MELODY)));
        // The 300 characters of x force the message into three parts after the smaller elements.
        msg.add(new EMSText(repeat('x', 300)));
        SmsMessage[] parts = msg.getParts();
        assertEquals(3, parts.length);
        checkParts(parts);

        String joined = new EMSConcatenator().concatenate(parts).toString();
        assertTrue(joined, joined.indexOf("EMS Text: 'Hello ', style: EMSTextStyle, alignment=DEFAULT, size=NORMAL, bold=true") > 0);
        assertTrue(joined, joined.indexOf("EMS predefined Sound: DING") > 0);
        assertTrue(joined, joined.indexOf("predefined EMSAnimation type: GLAD") > 0);
        assertTrue(joined, joined.indexOf("EMS Picture: 16x16") > 0);
        assertTrue(joined, joined.indexOf("EMS User Prompt Indicator: 1 elements\n  upi[0]: EMS User defined Sound") > 0);
        assertTrue(joined, joined.indexOf("EMS Text: '" + repeat('x', 300) + "', style: null") > 0);
    }

    @Test
    public void formatReachingPastThePartTextCoversTheRest() throws Exception {
        SmsMessage part = new SmsMessage();
        SmsHeader header = new SmsHeader();
        // Position 6 with length 10 reaches past the 11-character text; the style covers only
        // "world", from position 6 to the end.
        header.add(new SmsHeaderElement(SmsHeaderElement.EMS_TEXT_FMT, new byte[] {6, 10, 0x10}));
        // An ID the concatenator doesn't know comes back as an unknown element, 0x70 being 112.
        header.add(new SmsHeaderElement(0x70, new byte[] {0, 1, 2}));
        part.setUserDataHeader(header.getBytes());
        part.setMessage("Hello world");

        String joined = new EMSConcatenator().concatenate(new SmsMessage[] {part}).toString();
        assertTrue(joined, joined.indexOf("EMS Text: 'world', style: EMSTextStyle") > 0);
        assertTrue(joined, joined.indexOf("Unknown EMSElement, ID=112") > 0);
    }

    @Test
    public void positionsAndLengthsFrom128OnAreKept() throws Exception {
        // 130 is above 127, the largest positive Java byte, so both the length of the bold text
        // and the position of "tail" must be read back as values over 127.
        String x = repeat('x', 130);
        EMSMessage msg = new EMSMessage();
        msg.add(new EMSText(x, EMSTextFormat.BOLD));
        msg.add(new EMSText("tail"));
        msg.add(EMSSound.DING);
        String joined = new EMSConcatenator().concatenate(msg.getParts()).toString();
        assertTrue(joined, joined.indexOf("EMS Text: '" + x + "', style: EMSTextStyle") > 0);
        assertTrue(joined, joined.indexOf("EMS Text: 'tail', style: null\n" + "element[2]: EMS predefined Sound: DING") > 0);
    }

    @Test
    public void formatsWithAndWithoutColourDiffer() {
        EMSTextFormat coloured = new EMSTextFormat().setBold(true).setColor(EMSTextFormat.RED, EMSTextFormat.WHITE);
        // Equality is checked both ways because a colour set on only one side must make them
        // unequal either way.
        assertFalse(EMSTextFormat.BOLD.equals(coloured));
        assertFalse(coloured.equals(EMSTextFormat.BOLD));
    }

    @Test
    public void pictureFromImageWithoutDisplay() {
        // A BufferedImage needs no display. Its left half is black and its right half white, so
        // each 16-pixel row has 8 black pixels and then 8 white ones.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.black);
        g.fillRect(0, 0, 8, 16);
        g.dispose();

        SmsHeaderElement header = new EMSPicture(image).toHeaderElement();
        assertEquals(SmsHeaderElement.EMS_SMALL_PICTURE, header.getID());
        // A 16x16 image becomes a small picture of 33 data bytes; data[1] is 0xFF and data[2] is
        // 0, so black pixels become set bits, 8 in each byte.
        assertEquals(33, header.getLength());
        assertEquals((byte)0xFF, header.getData()[1]);
        assertEquals(0, header.getData()[2]);

        // A new image is all black. At 10 pixels wide a row takes 2 bytes (10 / 8 rounded up), and
        // the height is 3; the first row is 0xFF followed by 0xC0, the 2 remaining pixels in the
        // top bits.
        header = new EMSPicture(new BufferedImage(10, 3, BufferedImage.TYPE_INT_RGB)).toHeaderElement();
        assertEquals(SmsHeaderElement.EMS_VARIABLE_PICTURE, header.getID());
        assertEquals(2, header.getData()[1]);
        assertEquals(3, header.getData()[2]);
        assertEquals((byte)0xFF, header.getData()[3]);
        assertEquals((byte)0xC0, header.getData()[4]);
    }

    @Test
    public void longMelodyIsSplitWithoutLosingNotes() {
        // 46 notes of "c2" make 92 characters; whatever the number of sounds, their MELODY lines
        // put together must give every note back in order.
        String notes = repeat('x', 46).replace("x", "c2");
        EMSSound[] sounds = EMSSound.splitMelody("BEGIN:IMELODY\r\nMELODY:" + notes + "\r\nEND:IMELODY\r\n");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < sounds.length; i++) {
            String melody = sounds[i].getUserDefinedSound();
            int start = melody.indexOf("MELODY:") + 7;
            all.append(melody.substring(start, melody.indexOf('\r', start)));
        }
        assertEquals(notes, all.toString());
    }

    @Test
    public void errorPaths() {
        EMSMessage msg = new EMSMessage();
        // 64 × 100 / 8 = 800 bytes. The size is refused only when getParts splits the message, not
        // when the picture is added.
        msg.add(new EMSPicture(new byte[800], 64, 100));
        try {
            msg.getParts();
            fail("a picture of 800 bytes fits in no part");
        } catch (IllegalArgumentException expected) {
        }
        try {
            EMSSound.splitMelody("MELODY:c2x2");
            fail("x is no note");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Parse error in the melody at position"));
        }
        try {
            // "MELODY:" plus 130 notes is 137 characters, over the 128 the constructor accepts.
            new EMSSound("MELODY:" + repeat('c', 130));
            fail("an iMelody has at most 128 bytes");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A prompt indicator refuses a text element.
            new EMSUserPromptIndicator(new EMSText("no"));
            fail("a prompt holds only sounds and pictures");
        } catch (IllegalArgumentException expected) {
        }
    }
}

/*
 * Checks that MMS PDUs survive EncapsulatedMessage encoding and decoding. One test builds a full
 * SMIL message with addresses, flags, dates, an application header and two file parts, encodes it,
 * and compares the decoded fields one by one. The others hand-build PDUs with pdu to check that
 * unknown fields are skipped and that a two-part date value decodes. pdu is static so that
 * MmsWapPushDecoderTest can reuse it.
 */
package com.dalvebex.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.message.GenericMessagePart;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.message.MMSMessagePart;
import com.dalvebex.mms.message.SMILMessage;
import com.dalvebex.util.MimeTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MMSCodePageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Octets of a PDU: an Integer is one octet, a String its text and 0x00. */
    static byte[] pdu(Object... items) {
        // Example: pdu(0x96, "Hi") gives 96 48 69 00. Integers keep only their low 8 bits, since
        // ByteArrayOutputStream.write(int) writes one byte.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof Integer) {
                out.write((Integer) item);
            } else {
                byte[] b = ((String) item).getBytes(StandardCharsets.ISO_8859_1);
                out.write(b, 0, b.length);
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    /**
     * Files are made in the TemporaryFolder, which JUnit deletes after each test; the decoded
     * parts report the file name as their location.
     */
    private File file(String name, byte[] content) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return f;
    }

    private static void assertPart(MMSMessagePart part, String type, String location, byte[] content) {
        assertEquals(type, part.getMimeType());
        assertEquals(location, part.getContentLocation());
        assertArrayEquals(content, part.getContent());
    }

    @Test
    public void sendRequestWithTextAndImageDecodesToTheSameMessage() throws Exception {
        // Encoded with the platform charset, which the final assertion expects as the text part's
        // charset label.
        byte[] text = "Grüezi".getBytes(Charset.defaultCharset());
        byte[] image = new byte[300];
        // Fills the values 0 to 299 cast to byte, so they run from 0 to 255 and then wrap to 0 to
        // 43.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The src names match the two file names, so the decoded parts keep them as content
        // locations.
        String smil = "<smil><body><par><img src=\"pic.jpg\"/><text src=\"hello.txt\"/></par></body></smil>";
        SMILMessage mms = new SMILMessage(smil);
        mms.setTransactionId("T42");
        mms.setSubject("Grüße");
        mms.setFrom(new MMSAddress("+41790000000"));
        mms.addTO(new MMSAddress("+41791234567"));
        mms.addTO(new MMSAddress("john@doe.example"));
        mms.addCC(new MMSAddress("+41797654321"));
        mms.setDeliveryReport(true);
        mms.setSenderVisibility(false);
        // 1600000000000 ms is a whole number of seconds, 1600000000, so no fraction of a second is
        // at stake in the round trip.
        mms.setExpiryDate(new Date(1600000000000L));
        mms.setPriority("High");
        mms.setAdaptationAllowed(Boolean.FALSE);
        mms.setHeader("X-Custom", "v");
        mms.addMessagePart(new GenericMessagePart(MimeTypes.getMimeType("txt"), file("hello.txt", text)));
        mms.addMessagePart(new GenericMessagePart(MimeTypes.getMimeType("jpg"), file("pic.jpg", image)));

        byte[] bytes = new EncapsulatedMessage(mms).getBytes();
        assertEquals(0x8C, bytes[0] & 0xFF);
        assertEquals(0x80, bytes[1] & 0xFF); // m-send-req

        MMSMessage back = new EncapsulatedMessage(bytes).decode();
        assertEquals("T42", back.getTransactionId());
        assertEquals("1.2", back.getVersion());
        assertEquals("Grüße", back.getSubject());
        assertEquals(new MMSAddress("+41790000000"), back.getFrom());
        Iterator to = back.getTO();
        assertEquals(new MMSAddress("+41791234567"), to.next());
        assertEquals(new MMSAddress("john@doe.example"), to.next());
        assertFalse(to.hasNext());
        assertEquals(new MMSAddress("+41797654321"), back.getCC().next());
        assertTrue(back.getDeliveryReport());
        // Never set on the message, so it must decode as false.
        assertFalse(back.getReadReport());
        assertFalse(back.isSenderVisible());
        assertEquals(new Date(1600000000000L), back.getExpiryDate());
        assertEquals("High", back.getPriority());
        assertEquals(Boolean.FALSE, back.getAdaptationAllowed());
        assertEquals("v", back.getHeader("X-Custom"));
        // The SMIL part is named as start, and decoding yields it as the first of three parts,
        // ahead of the two files added.
        assertEquals("application/vnd.wap.multipart.related; type=application/smil; start=<AAAA>", back.getContentType());

        List parts = back.getMessageParts();
        assertEquals(3, parts.size());
        assertPart((MMSMessagePart) parts.get(0), "application/smil", null, smil.getBytes(StandardCharsets.UTF_8));
        assertPart((MMSMessagePart) parts.get(1), "text/plain", "hello.txt", text);
        assertPart((MMSMessagePart) parts.get(2), "image/jpeg", "pic.jpg", image);
        // The text part is labelled with the charset its octets are in, as a well-known charset.
        assertEquals(Charset.defaultCharset().name().toLowerCase(), ((MMSMessagePart) parts.get(1)).getCharset());
    }

    @Test
    public void unknownFieldsAreSkippedAndApplicationHeadersKept() throws Exception {
        // m-retrieve-conf; 0xC5 is no MMS field; X-Custom an application header; a text/plain body.
        byte[] bytes = pdu(0x8C, 0x84, 0xC5, 0x80, "X-Custom", "v", 0x96, "Hi", 0x84, 0x83, 0x61, 0x62);
        // Decoding must step over the 0xC5 field without losing the fields after it.
        MMSMessage mms = new EncapsulatedMessage(bytes).decode();
        assertEquals("Hi", mms.getSubject());
        assertEquals("v", mms.getHeader("X-Custom"));
        assertEquals(1, mms.getMessageParts().size());
        assertPart((MMSMessagePart) mms.getMessageParts().get(0), "text/plain", null, new byte[] {0x61, 0x62});
    }

    @Test
    public void previouslySentDateDecodesIndexAndDate() throws Exception {
        // X-Mms-Previously-Sent-Date: value length 6, index 1, long-integer 1600000000 seconds.
        byte[] bytes = pdu(0x8C, 0x84, 0xA1, 0x06, 0x81, 0x04, 0x5F, 0x5E, 0x10, 0x00, 0x84, 0x83);
        // Expected as the index, a comma, then the date in milliseconds: 1600000000 seconds times
        // 1000.
        assertEquals("1,1600000000000", new EncapsulatedMessage(bytes).getHeader("X-Mms-Previously-Sent-Date"));
    }
}

/*
 * Builds an SMS user data header from a concatenation element and a port element, and checks its
 * exact bytes. It parses them back and checks each field and the port's text. A header whose
 * element runs past the end must be refused.
 */
package com.dalvebex.msg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import org.junit.Test;

public class SmsHeaderTest {

    @Test
    public void headerIsBuiltAndParsedBack() throws Exception {
        SmsHeader header = new SmsHeader();
        header.add(new ConcatHeaderElement(false, 0x1234, 3, 2));
        header.add(new PortAddressingHeaderElement(false, 9999, 0xC000));
        byte[] bytes = header.getBytes();
        // The first byte, 12, counts the bytes after it. Each element is its identifier, its
        // length 4, then its data: 0x12 0x34, 3, 2, then 9999 as 0x27 0x0F and 0xC000 as 0xC0
        // 0x00.
        assertArrayEquals(new byte[] {12, 8, 4, 0x12, 0x34, 3, 2, 5, 4, 0x27, 0x0F, (byte)0xC0, 0},
                          bytes);

        Enumeration e = SmsHeader.parseHeader(bytes).elements();
        ConcatHeaderElement concat = (ConcatHeaderElement)e.nextElement();
        assertEquals(0x1234, concat.getRefNumber());
        assertEquals(3, concat.getMaxNumber());
        assertEquals(2, concat.getSeqNumber());
        PortAddressingHeaderElement port = (PortAddressingHeaderElement)e.nextElement();
        assertEquals(9999, port.getDestinationPort());
        assertEquals(0xC000, port.getOriginatorPort());
        assertEquals("Application Port Addressing, 16-bit Address, Destination Port: 9999, Originator Port: 49152",
                     port.toString());
        // Port 5505 gets the "(Ringtone)" label in its text, while 9999 above gets none.
        assertEquals("Application Port Addressing, 16-bit Address, Destination Port: 5505 (Ringtone), Originator Port: 0",
                     new PortAddressingHeaderElement(false, 5505, 0).toString());
    }

    @Test
    public void truncatedHeaderIsRefused() {
        try {
            // The header length 5 overruns the 3 bytes that follow, and element 0 claims 3 data
            // bytes when only 1 is left.
            SmsHeader.parseHeader(new byte[] {5, 0, 3, 1});
            fail("the element claims 3 bytes but has 1");
        } catch (HeaderParseException expected) {
        }
    }
}

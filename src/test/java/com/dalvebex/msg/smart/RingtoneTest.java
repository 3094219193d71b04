/*
 * Checks Ringtone in both directions. RTTTL text becomes binary user data addressed to port 5505,
 * and that binary reads back as RTTTL. The tests pin the exact bytes, the cut to the name, the
 * scale carried over to later notes, and what setMessage replaces.
 */
package com.dalvebex.msg.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvebex.msg.util.PortAddressingHeaderElement;
import com.dalvebex.msg.util.SmsHeader;
import com.dalvebex.util.HexUtil;

import org.junit.Test;

public class RingtoneTest {

    /**
     * Compares bytes, not text, because the text read back may be written differently. That text
     * is encoded again and must give the first bytes, and it also serves as the failure message.
     */
    private static void roundTrip(String rtttl) {
        Ringtone tone = new Ringtone(rtttl);
        Ringtone received = new Ringtone(tone.getUserData());
        assertArrayEquals(received.getMessage(), tone.getUserData(), new Ringtone(received.getMessage()).getUserData());
    }

    @Test
    public void rtttlToBinaryOnPort5505AndBack() throws Exception {
        Ringtone tone = new Ringtone("Tune:d=4,o=5,b=125:8c,d,e6,p,2g.");
        PortAddressingHeaderElement port =
            (PortAddressingHeaderElement)SmsHeader.parseHeader(tone.getUserDataHeader()).elements().nextElement();
        assertEquals(5505, port.getDestinationPort());
        assertEquals(4, tone.getAlphabet());
        roundTrip("Tune:d=4,o=5,b=125:8c,d,e6,p,2g.");
        // A tune with no name part must survive the round trip too.
        roundTrip("d=4,o=5,b=125:8c,d,e6,p,2g.");
    }

    @Test
    public void encodedSongReadsBack() throws Exception {
        // count byte 4: tempo, scale and two notes
        assertEquals("024A3A80400091C922C26800", HexUtil.toHex(new Ringtone("d=4,o=5,b=125:8c,d").getUserData()));
        // d after c7 plays in the default scale 6
        assertEquals("T:o=7:c,d6", new Ringtone(new Ringtone("T:d=4:c7,d").getUserData()).getMessage());
        // A 17-letter name comes back as its first 15 letters, and the notes are untouched.
        String rtx = new Ringtone(new Ringtone("ABCDEFGHIJKLMNOPQ:d=4,o=5,b=125:8c,d").getUserData()).getMessage();
        assertTrue(rtx, rtx.startsWith("ABCDEFGHIJKLMNO:") && rtx.endsWith(":8c,d"));
        // setMessage must keep nothing of the first tune: its bytes equal those of a fresh
        // Ringtone built from the new text.
        Ringtone tone = new Ringtone("A:d=4,o=5,b=125:8c,d,e");
        tone.setMessage("B:d=4:f");
        assertArrayEquals(new Ringtone("B:d=4:f").getUserData(), tone.getUserData());
    }
}

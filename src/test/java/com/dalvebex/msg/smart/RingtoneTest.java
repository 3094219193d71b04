package com.dalvebex.msg.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvebex.msg.util.PortAddressingHeaderElement;
import com.dalvebex.msg.util.SmsHeader;

import org.junit.Test;

public class RingtoneTest {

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
        roundTrip("d=4,o=5,b=125:8c,d,e6,p,2g.");
    }
}

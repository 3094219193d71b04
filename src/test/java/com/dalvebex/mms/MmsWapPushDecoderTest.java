/*
 * Wraps MMS PDUs in a WAP push header, splits them over two SMS and feeds them to
 * MmsWapPushDecoder.decodeWapPush. It checks the fields of the decoded notification, delivery
 * report and read report. Each result is then passed through MMSHelper.dispatchToListener to check
 * which listener method receives it. A cut-off PDU must raise MessageException.
 */
package com.dalvebex.mms;

import static com.dalvebex.mms.MMSCodePageTest.pdu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.protocol.MM1DeliveryReport;
import com.dalvebex.msg.MessageException;
import com.dalvebex.msg.SmsMessage;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class MmsWapPushDecoderTest {

    /**
     * Address text with the TYPE=PLMN suffix, used both inside the PDUs and in the MMSAddress the
     * decoded fields are compared with.
     */
    private static final String PLMN = "+41791234567/TYPE=PLMN";

    /** Push PDU (TID 1, Push, content type application/vnd.wap.mms-message, application mms.ua) around an MMS PDU. */
    private static SmsMessage[] push(byte[] mms) {
        byte[] head = {0x01, 0x06, 0x03, (byte) 0xBE, (byte) 0xAF, (byte) 0x84};
        byte[] all = Arrays.copyOf(head, head.length + mms.length);
        System.arraycopy(mms, 0, all, head.length, mms.length);
        // Split into two SMS, as a long push arrives.
        SmsMessage first = new SmsMessage();
        // The cut at 10 bytes falls inside the MMS PDU, 4 bytes after the 6-byte push header.
        // Decoding therefore only works if the user data of both SMS are joined in order.
        first.setUserData(Arrays.copyOf(all, 10));
        SmsMessage second = new SmsMessage();
        second.setUserData(Arrays.copyOfRange(all, 10, all.length));
        return new SmsMessage[] {first, second};
    }

    /** Records what the service's listener is handed. */
    static class Listener implements MMSListener {
        /**
         * Holds only the last object handed over; each dispatch uses a new listener, so this is
         * the one object of that call.
         */
        Object received;
        public MMSStatus handleIncommingMessage(MMSService s, MMSMessage m) { received = m; return MMSStatus.SUCCESS; }
        public MMSStatus handleReadReport(MMSService s, MMSReadReport r) { received = r; return MMSStatus.SUCCESS; }
        public MMSStatus handleDeliveryReport(MMSService s, MMSDeliveryReport r) { received = r; return MMSStatus.SUCCESS; }
        public void handleNotification(MMSService s, MMSNotification n) { received = n; }
    }

    private static Object dispatch(SmsMessage msg) {
        // A fresh service named mm1 for each call; the test logs nothing in and only uses the
        // listener.
        DefaultMMSService service = new DefaultMMSService("mm1");
        Listener listener = new Listener();
        service.setListener(listener);
        MMSHelper.dispatchToListener(service, msg);
        return listener.received;
    }

    private static final byte[] NOTIFICATION = pdu(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92,
            0x89, 24, 0x80, PLMN, 0x96, "Hello", 0x86, 0x80, 0x8A, 0x80,
            0x8E, 0x02, 0x30, 0x39, 0x88, 0x02, 0x81, 0x8A, 0x83, "http://127.0.0.1/mms/T1");

    @Test
    public void notificationIsDecodedAndDispatched() throws Exception {
        SmsMessage msg = MmsWapPushDecoder.decodeWapPush(2948, push(NOTIFICATION));
        // assertSame requires the listener to get the very object decodeWapPush returned.
        assertSame(msg, dispatch(msg));
        MMSNotification n = (MMSNotification) msg;
        assertEquals("T1", n.getTransactionId());
        assertEquals("1.2", n.getVersion());
        assertEquals(new MMSAddress(PLMN), n.getFrom());
        assertEquals("Hello", n.getSubject());
        assertTrue(n.getDeliveryReport());
        assertEquals("Personal", n.getMMSMessageClass());
        assertEquals(12345, n.getMessageSize());
        // Only checked to lie in the future, not compared with a fixed date.
        assertTrue(n.getExpiryDate().after(new Date()));
        assertEquals("http://127.0.0.1/mms/T1", n.getContentLocation());
        // The same bytes on port 2949 must give null instead of a message.
        assertNull(MmsWapPushDecoder.decodeWapPush(2949, push(NOTIFICATION)));
    }

    @Test
    public void deliveryReportIsDecodedAndDispatched() throws Exception {
        // X-Mms-Status Indeterminate (0x85) and Unreachable (0x87).
        int[][] statuses = {{0x85, MMSDeliveryStatus.STATUS_INDETERMINATE}, {0x87, MMSDeliveryStatus.STATUS_UNREACHABLE}};
        for (int[] status : statuses) {
            SmsMessage msg = MmsWapPushDecoder.decodeWapPush(2948, push(pdu(0x8C, 0x86, 0x8D, 0x90,
                    0x8B, "MID1", 0x97, PLMN, 0x85, 0x04, 0x5F, 0x5E, 0x10, 0x00, 0x95, status[0])));
            assertSame(msg, dispatch(msg));
            MM1DeliveryReport report = (MM1DeliveryReport) msg;
            assertEquals("MID1", report.getMessageId());
            assertEquals(new MMSAddress(PLMN), report.getTO());
            assertEquals(new Date(1600000000000L), report.getDate());
            assertEquals(status[1], report.getStatus().getCode());
        }
    }

    @Test
    public void readReportIsDecodedAndDispatched() throws Exception {
        // Goes the same push path as a delivery report, but the listener must receive it as an
        // MMSReadReport.
        SmsMessage msg = MmsWapPushDecoder.decodeWapPush(2948, push(pdu(0x8C, 0x88, 0x8D, 0x90,
                0x8B, "MID1", 0x97, PLMN, 0x89, 24, 0x80, PLMN, 0x85, 0x04, 0x5F, 0x5E, 0x10, 0x00, 0x9B, 0x80)));
        assertSame(msg, dispatch(msg));
        MMSReadReport report = (MMSReadReport) msg;
        assertEquals(new MMSAddress(PLMN), report.getFrom());
        assertEquals(MMSReadReport.STATUS_READ, report.getReadStatus());
    }

    @Test
    public void truncatedPduIsRefused() {
        try {
            // Dropping the last 5 bytes must make decodeWapPush throw MessageException; a normal
            // return reaches fail.
            MmsWapPushDecoder.decodeWapPush(2948, push(Arrays.copyOf(NOTIFICATION, NOTIFICATION.length - 5)));
            fail("decoded a truncated PDU");
        } catch (MessageException e) {
            // expected
        }
    }
}

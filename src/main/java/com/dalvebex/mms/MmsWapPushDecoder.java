/*
 * Turns the SMS segments received on the WAP push port into one MMS push message. It joins the
 * segments' user data, reads the WSP push header block with the jwap decoder, and goes on only
 * when the content type is the MMS message type. The body is parsed as an encapsulated MMS message
 * and its message type chooses a notification, read report or delivery report wrapper, which also
 * keeps the joined raw bytes. A null result means the data was not on the push port, was not MMS,
 * or had an unhandled message type.
 */
package com.dalvebex.mms;

import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.protocol.MM1DeliveryReportImpl;
import com.dalvebex.mms.protocol.NotificationIndication;
import com.dalvebex.mms.protocol.ReadReportMessage;
import com.dalvebex.msg.MessageException;
import com.dalvebex.msg.SmsMessage;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.WAPCodePage;
import net.sourceforge.jwap.wsp.pdu.CWSPHeaders;
import net.sourceforge.jwap.wsp.pdu.CWSPPDU;

public class MmsWapPushDecoder {

    private static Log LOG = LogService.getLogInstance("com.dalvebex.mms.D");

    public static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";

    public static final int WAP_PUSH_PORT = 2948;

    /**
     * Segments must be passed in order, since their user data is appended one after another; a
     * port other than WAP_PUSH_PORT returns null before any data is read.
     */
    public static SmsMessage decodeWapPush(int port, SmsMessage[] msgs) throws MessageException {

        if (port != WAP_PUSH_PORT) {
            return null;
        }

        SmsMessage msg = null;

        // Join message data.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < msgs.length; i++) {
                buffer.write(msgs[i].getUserData());
            }
        } catch (IOException e) {
            throw new MessageException(MessageResources.getDefault().getString("mms.failedAssembly"), e);
        }

        byte[] encaps = buffer.toByteArray();
        WSPDecoder decoder = new WSPDecoder(encaps);

        // Skip the leading octets before the headers length.
        decoder.getOctet();
        decoder.getUint8();
        // Declared length of the header block, which begins with the content type read next.
        int hdrsLength = (int) decoder.getUintVar();

        String contentType = CWSPPDU.getContentType(decoder);
        if (LOG.isDebugEnabled()) { LOG.debug("content-type: " + contentType); }

        // Compared ignoring case, so any other content type ends decoding with null rather than an
        // exception.
        if (!MMS_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
            LOG.debug("Not a wap.mms-message");
            return null; // Not MMS WAP Push.
        }

        // Subtracts what the decoder has already read, offset by 3, from the declared length; only
        // a positive remainder is parsed as further headers, which are then logged at debug level.
        int remainingHdrsLength = hdrsLength - (decoder.pos() - 3);
        if (remainingHdrsLength > 0) {
            // Parse rest of the headers.
            CWSPHeaders hdrs = new CWSPHeaders(decoder, remainingHdrsLength, WAPCodePage.getInstance(1, 4));
            if (LOG.isDebugEnabled()) { LOG.debug("WAP-PUSH headers: " + hdrs); }
        }

        // Message body is the encapsulated MMS message.
        EncapsulatedMessage emsg;
        try {
            // Everything left after the headers is taken as the encapsulated MMS message; a parse
            // failure is rethrown as MessageException with a localized message.
            emsg = new EncapsulatedMessage(decoder.getBytes(decoder.getRemainingOctets()));
        } catch (IOException e) {
            throw new MessageException(MessageResources.getDefault().getString("mms.failedParseEncaps"), e);
        }

        // Type 2 becomes a NotificationIndication, 8 a ReadReportMessage and 6 an
        // MM1DeliveryReportImpl.
        switch (emsg.getMessageType()) {

            case 2:
                LOG.debug("Incoming Notification from " + emsg.getHeader(HeaderNames.FROM));

                msg = new NotificationIndication(emsg);
                break;

            case 8:
                LOG.debug("Incoming Read Report...");

                msg = new ReadReportMessage(emsg);
                break;

            case 6:
                LOG.debug("Incoming Delivery Report...");

                msg = new MM1DeliveryReportImpl(emsg);
                break;

            // Any other type is only logged, msg stays null and the method returns null.
            default:
                LOG.info(emsg.getHeader(HeaderNames.MESSAGE_TYPE) + ": Unsupported MMS WAP-PUSH message");
        }

        // Replaces the built message's user data with the whole joined payload, WSP headers
        // included.
        if (msg != null) {
            // Keep the original data of the received message.
            msg.setUserData(encaps);
        }

        return msg;
    }
}

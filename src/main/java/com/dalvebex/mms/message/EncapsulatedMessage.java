/*
 * Builds and parses binary MMS PDUs as a list of header fields followed by a body. The byte
 * constructor walks the fields one at a time, finding each field's end from its first octets,
 * hands the field's octets to the MMS code page to decode, and stops at Content-Type, after which
 * the rest is the body. The message constructor and addHeader encode fields through the code page
 * straight into the pdu buffer, so call order is field order and the body must be written last.
 * decode turns the recorded fields and body back into an MMSMessage with its parts.
 */
package com.dalvebex.mms.message;

import com.dalvebex.mms.HeaderNames;
import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSCodePage;
import com.dalvebex.mms.MMSHelper;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.Header;
import net.sourceforge.jwap.wsp.multipart.MultiPartData;
import net.sourceforge.jwap.wsp.multipart.MultiPartEntry;

/**
 * A PDU of the binary MMS encapsulation: header fields, and after a Content-Type field the body.
 * A received PDU is split into its fields, each decoded by the MMS code page; a PDU to send is
 * built field by field (addHeader) or from a message (m-send-req), and getBytes gives its octets.
 */
public class EncapsulatedMessage {

    /** The content type of a message without a SMIL presentation. */
    private static final String MIXED = "application/vnd.wap.multipart.mixed";
    /**
     * The content type given to a SMILMessage that has none set.
     */
    private static final String RELATED = "application/vnd.wap.multipart.related; type=application/smil; start=<AAAA>";

    private MMSCodePage codePage = MMSCodePage.getInstance();
    /**
     * The fields in the order they were decoded or added; getHeader and decode read them from
     * here.
     */
    private List headers = new ArrayList();
    /**
     * The encoded octets: the received data as it came, or the fields and body written so far.
     */
    private ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    /**
     * Starts empty, so a PDU without a body decodes to a message without parts.
     */
    private byte[] body = new byte[0];
    /**
     * Set only by the decoding constructor; a PDU built with addHeader keeps -1.
     */
    private int messageType = -1;

    /**
     * An empty PDU, built with addHeader.
     */
    public EncapsulatedMessage() {
    }

    /**
     * Decodes a received PDU. Unknown well-known fields are skipped.
     *
     * @exception IOException If the PDU ends inside a field.
     */
    public EncapsulatedMessage(byte[] data) throws IOException {
        // The raw octets are kept as received, so getBytes returns the PDU unchanged.
        pdu.write(data);
        WSPDecoder decoder = new WSPDecoder(data);
        try {
            boolean contentType = false;
            // The loop stops after Content-Type or when the octets run out; a PDU without
            // Content-Type is read to its end and has an empty body.
            while (!contentType && (decoder.getRemainingOctets() > 0)) {
                // start marks the field's first octet, so the whole field, name and value, can be
                // copied out for the code page.
                int start = decoder.pos();
                // A well-known field name has its top bit set, e.g. 0x8C for X-Mms-Message-Type
                // and 0x84 for Content-Type.
                short name = decoder.getUint8();
                // Application header: its name is a text string.
                if ((name & 0x80) == 0) {
                    // Step back so the text name is read from its first octet and skipped as a
                    // whole.
                    decoder.seek(-1);
                    decoder.getCString();
                }
                // The value: a short integer, a value length and that many octets, or a text.
                if (decoder.getUint8() < 0x80) {
                    // A first value octet of 0x80 or more is a short integer and is the whole
                    // value; below that, step back to read a text or a value length.
                    decoder.seek(-1);
                    if (decoder.isString()) {
                        decoder.getCString();
                    } else {
                        // Skips the octets the value length counts, e.g. a length of 5 skips the
                        // five octets after it.
                        decoder.seek((int) decoder.getValueLength());
                    }
                }
                // The field runs from start to the current position, e.g. 0x8C 0x81 gives a
                // two-octet Message-Type field.
                byte[] field = new byte[decoder.pos() - start];
                System.arraycopy(data, start, field, 0, field.length);
                if (name == 0x8C) {
                    // field[1] is the value octet; 0x81 gives 0x81 & 0x7F = 1, m-send-conf.
                    messageType = field[1] & 0x7F;
                }
                // A null from the code page leaves the field out of headers, while its octets stay
                // in pdu.
                Header header = codePage.decode(field);
                if (header != null) {
                    headers.add(header);
                }
                // The Content-Type field is the last one; the body follows it.
                contentType = (name == 0x84);
            }
        } catch (IndexOutOfBoundsException e) {
            // Any read past the end surfaces as IndexOutOfBoundsException and is reported as end
            // of file at the position reached.
            throw new EOFException("MMS PDU ends inside a header field at octet " + decoder.pos());
        }
        // Everything after Content-Type is the body, kept as it stands for decode.
        body = decoder.getBytes(decoder.getRemainingOctets());
    }

    /**
     * Builds the m-send-req of a message: its header fields, then the content type and the parts
     * as a WSP multipart (the SMIL presentation of a SMILMessage first).
     */
    public EncapsulatedMessage(MMSMessage message) throws IOException {
        // Message-Type, Transaction-ID and MMS-Version open the PDU and Content-Type closes it,
        // since readers such as the decoding constructor take the octets after Content-Type as the
        // body.
        addHeader(HeaderNames.MESSAGE_TYPE, "m-send-req");
        addHeader(HeaderNames.TRANSACTION_ID, message.getTransactionId());
        // A message without a version is sent as 1.2.
        addHeader(HeaderNames.MMS_VERSION, (message.getVersion() == null) ? "1.2" : message.getVersion());
        // A null submission date adds no Date field.
        addHeader(HeaderNames.DATE, message.getSubmissionDate());
        // A null sender still writes a From field, through the special case in addHeader.
        addHeader(HeaderNames.FROM, (message.getFrom() == null) ? null : message.getFrom().toString());
        // One field per recipient, in the order the recipients were added.
        for (Iterator iter = message.getTO(); iter.hasNext();) {
            addHeader(HeaderNames.TO, ((MMSAddress) iter.next()).toString());
        }
        for (Iterator iter = message.getCC(); iter.hasNext();) {
            addHeader(HeaderNames.CC, ((MMSAddress) iter.next()).toString());
        }
        for (Iterator iter = message.getBCC(); iter.hasNext();) {
            addHeader(HeaderNames.BCC, ((MMSAddress) iter.next()).toString());
        }
        addHeader(HeaderNames.SUBJECT, message.getSubject());
        addHeader(HeaderNames.MESSAGE_CLASS, message.getMessageClass());
        addHeader(HeaderNames.EXPIRY, message.getExpiryDate());
        addHeader(HeaderNames.DELIVERY_TIME, message.getDeliveryDate());
        addHeader(HeaderNames.PRIORITY, message.getPriority());
        // Visibility is written only when hidden; a missing field means the sender is shown.
        if (!message.isSenderVisible()) {
            addHeader(HeaderNames.SENDER_VISIBILITY, "false");
        }
        // Both report fields are always written, as "true" or "false".
        addHeader(HeaderNames.DELIVERY_REPORT, String.valueOf(message.getDeliveryReport()));
        addHeader(HeaderNames.READ_REPORT, String.valueOf(message.getReadReport()));
        // Deadline and size go out only with a reply charging mode, the size even when it is 0.
        if (message.getReplyCharging() != null) {
            addHeader(HeaderNames.REPLY_CHARGING, message.getReplyCharging().toString());
            addHeader(HeaderNames.REPLY_CHARGING_DEADLINE, message.getReplyChargingDeadLine());
            addHeader(HeaderNames.REPLY_CHARGING_SIZE, String.valueOf(message.getReplyChargingSize()));
        }
        addHeader(HeaderNames.REPLY_CHARGING_ID, message.getReplyChargingId());
        addHeader(HeaderNames.APPLIC_ID, message.getApplicationId());
        addHeader(HeaderNames.REPLY_APPLIC_ID, message.getReplyApplicationId());
        addHeader(HeaderNames.AUX_APPLIC_INFO, message.getAuxApplicationInfo());
        if (message.getContentClass() != null) {
            addHeader(HeaderNames.CONTENT_CLASS, message.getContentClass().toString());
        }
        if (message.getDRMContent() != null) {
            addHeader(HeaderNames.DRM_CONTENT, message.getDRMContent().toString());
        }
        if (message.getAdaptationAllowed() != null) {
            addHeader(HeaderNames.ADAPTATION_ALLOWED, message.getAdaptationAllowed().toString());
        }
        // The message's extra headers follow the standard ones, in the Hashtable's order, and
        // still come before Content-Type.
        for (Enumeration names = message.getHeaderNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            addHeader(name, message.getHeader(name));
        }
        String contentType = message.getContentType();
        // A content type set on the message is used as is; otherwise a SMILMessage gets
        // multipart.related and any other message multipart.mixed.
        if (contentType == null) {
            contentType = (message instanceof SMILMessage) ? RELATED : MIXED;
        }
        addHeader(HeaderNames.CONTENT_TYPE, contentType);
        // The body goes right after the Content-Type field; an addHeader after this would put a
        // field behind the body.
        body = MMSHelper.toMultiPartData(message).getBytes();
        pdu.write(body);
    }

    /**
     * Appends a header field; a null value adds nothing, except for From, where it asks the MMSC
     * to insert the sender's address.
     */
    public void addHeader(String name, String value) throws IOException {
        // Each call writes the encoded field straight into pdu and records it in headers, so
        // fields appear in call order.
        if ((value != null) || HeaderNames.FROM.equals(name)) {
            pdu.write(codePage.encode(name, value));
            headers.add(new Header(name, value));
        }
    }

    /**
     * Appends a date header field; a null date adds nothing.
     */
    public void addHeader(String name, Date value) throws IOException {
        if (value != null) {
            pdu.write(codePage.encode(name, value));
            // The date is kept as milliseconds text, e.g. a Date of 1000 ms gives "1000", which
            // getHeader then returns.
            headers.add(new Header(name, Long.toString(value.getTime())));
        }
    }

    /**
     * The value of the first field of that name, or null.
     */
    public String getHeader(String name) {
        // Names match ignoring case; with several To fields only the first is returned.
        for (Iterator iter = headers.iterator(); iter.hasNext();) {
            Header header = (Header) iter.next();
            if (header.getName().equalsIgnoreCase(name)) {
                return (String) header.getValue();
            }
        }
        return null;
    }

    /**
     * The X-Mms-Message-Type code of a received PDU less its top bit: 1 for m-send-conf, 2 for
     * m-notification-ind, 6 for m-delivery-ind, 8 for m-read-orig-ind...; -1 without that field.
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * The octets of the PDU.
     */
    public byte[] getBytes() {
        // ByteArrayOutputStream gives a new array on each call, so changing it leaves the PDU as
        // it was.
        return pdu.toByteArray();
    }

    /**
     * The message this PDU carries: its header fields applied to an <code>MMSMessage</code>, and
     * the parts of a multipart body (or a single part for any other content type).
     */
    public MMSMessage decode() throws ParseException, IOException {
        MMSMessage message = new MMSMessage();
        for (Iterator iter = headers.iterator(); iter.hasNext();) {
            Header header = (Header) iter.next();
            // Fields without a value, such as a From added with null, are skipped.
            if (header.getValue() != null) {
                MMSHelper.applyHeader(message, header.getName(), (String) header.getValue(), null);
            }
        }
        String contentType = getHeader(HeaderNames.CONTENT_TYPE);
        message.setContentType(contentType);
        // The prefix test ignores case and parameters, e.g.
        // "application/vnd.wap.multipart.related; type=application/smil" is split into parts.
        if ((contentType != null) && contentType.toLowerCase().startsWith("application/vnd.wap.multipart.")) {
            List entries = new MultiPartData(body).getParts();
            for (int i = 0; i < entries.size(); i++) {
                MultiPartEntry entry = (MultiPartEntry) entries.get(i);
                // Each entry's content-location header becomes the part's location.
                message.addMessagePart(new GenericMessagePart(entry.getContentType(), entry.getContent(),
                        entry.getHeader("content-location")));
            }
        } else if ((contentType != null) && (body.length > 0)) {
            // Any other content type with a non-empty body becomes one part holding the whole body
            // and no location; a null content type or an empty body gives no parts.
            message.addMessagePart(new GenericMessagePart(contentType, body, null));
        }
        return message;
    }
}

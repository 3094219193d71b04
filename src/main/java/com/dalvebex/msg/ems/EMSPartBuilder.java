package com.dalvebex.msg.ems;

import com.dalvebex.msg.GsmHelper;
import com.dalvebex.msg.util.ConcatHeaderElement;
import com.dalvebex.msg.util.SmsHeader;
import com.dalvebex.msg.util.SmsHeaderElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Helper class which collects the header, text and binary data of one EMS message part
 * and calculates the size of the part.
 */
class EMSPartBuilder {

    /**
     * All four fields stay null until something is added; the getters then return null or 0.
     */
    private SmsHeader header = null;

    private ConcatHeaderElement concatHeader = null;

    private StringBuffer text = null;

    private ByteArrayOutputStream data = null;

    /**
     * Constructor
     */
    EMSPartBuilder() {
    }

    /**
     * Constructor, adds a concatenation header element with the given reference number.
     */
    EMSPartBuilder(int refNo) {
        boolean shortForm;
        // Keeps the low 16 bits, e.g. -1 becomes 65535 and 300 stays 300.
        int refNumber = refNo & 0xffff;

        // References up to 255 use the short form; 256 to 65535 use the long one.
        if (refNumber > 255)
            shortForm = false;
        else
            shortForm = true;
        // Starts as part 1 of 1; setConcatNumbers sets the real counts once the split is known.
        concatHeader = new ConcatHeaderElement(shortForm, refNumber, 1, 1);
        addHeaderElement(concatHeader);
    }

    /**
     * Retrieve EMSHeader object from builder.
     */
    SmsHeader getHeader() {
        return header;
    }

    /**
     * Retrieve text.
     */
    String getText() {
        return (text == null ? null : text.toString());
    }

    /**
     * Retrieve binary data.
     */
    byte[] getData() {
        // Returns a new array on each call, since toByteArray copies the buffer.
        return (data == null ? null : data.toByteArray());
    }

    /**
     * Add a header element
     * @param element is the new DataElement, needed to be added
     */
    void addHeaderElement(SmsHeaderElement element) {
        if (element == null)
            return;

        if (header == null)
            header = new SmsHeader();

        header.add(element);
    }

    /**
     * Append text
     * @param part is the new String, needed to be added
     */
    void appendText(String part) {
        if (part == null)
            return;

        if (text == null) {
            text = new StringBuffer();
        }
        text.append(part);
    }

    /**
     * Append binary data
     * @param part is the new data, needed to be added
     */
    void appendData(byte[] part) {
        // Empty input creates no stream, so getData stays null.
        if (part == null || part.length == 0)
            return;

        if (data == null)
            data = new ByteArrayOutputStream();

        try {
            data.write(part);
        } catch (IOException e) {
            // The checked exception from write is rethrown unchecked.
            throw new RuntimeException("EMS-Message Part Error while writing in ByteArrayOutputStream: " + e);
        }
    }

    /**
     * Sets the maximum number and sequence number of parts of the message
     * @param max max number of parts of this message
     * @param seq number of this part
     */
    void setConcatNumbers(int max, int seq) {
        if (concatHeader != null) {
            concatHeader.setMaxNumber(max);
            concatHeader.setSeqNumber(seq);
        }
    }

    /**
     * Number of bytes for all elements including the HeaderSize, which has 1 Byte but no Type and ElementLength
     */
    int getHeaderLength() {
        // Adds 1 for the header length byte; no header at all counts as 0, not 1.
        return (header == null ? 0 : header.getLength() + 1);
    }

    /**
     * Number of bytes in text part (this is not the number of septets).
     */
    int getTextLength() {
        return (text == null ? 0 : text.length());
    }

    /**
     * Number of bytes in binary data part.
     */
    int getDataLength() {
        return (data == null ? 0 : data.size());
    }

    /**
     * Calculate the length of the userData
     * @param concatHeaderElement SmsHeaderElement from EMSMessage
     * @param originalText text to store the message, could be null to test the contended text in part
     * @param originalData data to store the message, could be null to test the contended data in part
     * @return int number of bytes, needed to store them as UserData
     */
    int calculateLength(SmsHeaderElement concatHeaderElement, String originalText, byte[] originalData) {
        // Adds 2 for the element ID and element length bytes.
        int headerLength = (concatHeaderElement == null ? 0 : concatHeaderElement.getLength() + 2);
        int messageLength = 0;
        int messageDataLength = 0;

        // Text and binary data are exclusive: once any binary data is present, text is not
        // counted.
        if (data == null && originalData == null) { // Messages without binary data
            // is it a text-message
            // in the GSM alphabet, where a character of the extension table takes two septets
            int lenOriginal = GsmHelper.iso2gsm(getText() == null ? "" : getText()).length()
                + ((originalText == null || originalText.length() == 0) ? 0 : GsmHelper.iso2gsm(originalText).length());
            // Eight 7-bit characters pack into 7 bytes and the remainder takes one byte each; e.g.
            // 16 chars give 14 bytes, 10 chars give 9.
            messageLength = ((lenOriginal / 8) * 7) + (lenOriginal % 8);
        } else {
            messageDataLength =
                (data == null ? 0 : data.size()) + ((originalData == null || originalData.length == 0) ? 0 : originalData.length);
        }
        return (getHeaderLength() + headerLength + messageLength + messageDataLength);
    }
}

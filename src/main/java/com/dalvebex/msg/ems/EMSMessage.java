/*
 * Holds an enhanced message as a list of elements and cuts it into SmsMessage parts of at most 140
 * octets. add and setUserData clear the cached parts. getParts rebuilds them through split and
 * puts each EMSPartBuilder's header and its text or data into a copy of this message's fields.
 * split places text, raw data and header-only elements in turn and opens a new builder whenever
 * the next piece does not fit, with fits and newBuilder doing the size and concatenation
 * bookkeeping.
 */
package com.dalvebex.msg.ems;

import com.dalvebex.msg.MultiPartMessage;
import com.dalvebex.msg.SmsMessage;
import com.dalvebex.msg.util.SmsHeaderElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An enhanced message: text, formats, sounds, animations and pictures, or plain text or data.
 * It goes over the line as one or more SMS parts of at most 140 octets; when there are several,
 * each carries a concatenation header.
 * @see EMSConcatenator
 */
public class EMSMessage extends SmsMessage implements MultiPartMessage {

    private static final long serialVersionUID = 2503712931476225012L;

    /** Charset of the text of an EMS message; SmsMessage keeps its text as UTF-8. */
    public static final String TEXT_ENCODING = "UTF-8";

    /** Octets of user data one SMS can carry. */
    private static final int MAX_PART_LENGTH = 140;

    /**
     * Shared by all instances, so consecutive multi-part messages get different reference numbers.
     * Only nextRefNo touches it.
     */
    private static int lastRefNo = 0;

    /**
     * The elements, in the order they are placed into the parts.
     */
    private Vector elements = new Vector();

    /** Built by getParts, dropped when the content changes. */
    private SmsMessage[] parts = null;

    /** The received parts this message was joined from. */
    private SmsMessage[] originalParts = null;

    public EMSMessage() {
        super();
    }

    /**
     * Appends an element to the message content.
     * @param element text, sound, animation, picture or user prompt indicator
     * @throws IllegalArgumentException if the element is null
     */
    public void add(EMSElement element) throws IllegalArgumentException {
        if (element == null)
            throw new IllegalArgumentException(EMSElement.res.getString("ems.enn"));
        elements.add(element);
        parts = null;
    }

    public void setUserData(byte[] d) {
        super.setUserData(d);
        parts = null;
    }

    void setOriginalParts(SmsMessage[] messageParts) {
        originalParts = messageParts;
    }

    /**
     * Splits the message into SMS parts. Each part carries the fields of this message (sender,
     * recipient, status report request...) and this message as its parent.
     * @return the parts, the same objects on every call while the content is unchanged; for a
     *         message joined by EMSConcatenator the parts it was joined from
     * @throws IllegalArgumentException if an element does not fit into one part
     */
    public synchronized SmsMessage[] getParts() {
        // A joined message always returns the received parts, even after add or setUserData,
        // because originalParts is checked first.
        if (originalParts != null)
            return originalParts;
        if (parts == null) {
            // only a message that needs several parts gets concatenation headers
            Vector builders = split(-1);
            // The concatenation header takes room in every part, so the message is split again
            // with it and may then need more parts. The part count comes from this second split.
            if (builders.size() > 1)
                builders = split(nextRefNo());
            SmsMessage[] result = new SmsMessage[builders.size()];
            for (int i = 0; i < result.length; i++) {
                EMSPartBuilder builder = (EMSPartBuilder)builders.get(i);
                // Parts are numbered from 1: the second of three parts gets 3 and 2.
                builder.setConcatNumbers(result.length, i + 1);
                SmsMessage part = new SmsMessage();
                part.copyFields(this);
                part.setParent(this);
                part.setUserDataHeader(builder.getHeader() == null ? null : builder.getHeader().getBytes());
                if (builder.getText() != null)
                    part.setMessage(builder.getText());
                else
                    part.setUserData(builder.getData());
                result[i] = part;
            }
            parts = result;
        }
        return parts;
    }

    private static synchronized int nextRefNo() {
        // Wraps within one octet: after 255 comes 0, then 1.
        lastRefNo = (lastRefNo + 1) & 0xFF;
        return lastRefNo;
    }

    /**
     * Fills part builders with the elements, or with the plain text or data of the message.
     * @param refNo reference number of the concatenation headers, or -1 for none
     */
    private Vector split(int refNo) {
        Vector content = elements;
        // With no elements, the message's own content is split instead: default-alphabet text as
        // one EMSText, anything else as one data element.
        if (content.isEmpty() && getUserData() != null) {
            content = new Vector();
            if (getAlphabet() == DC_DEFAULT)
                content.add(new EMSText(getMessage()));
            else
                content.add(new EMSDataElement(getUserData()));
        }
        Vector builders = new Vector();
        EMSPartBuilder builder = newBuilder(refNo, builders);
        for (int i = 0; i < content.size(); i++) {
            EMSElement element = (EMSElement)content.get(i);
            if (element instanceof EMSText) {
                String text = ((EMSText)element).getText();
                // Each pass places as many characters as fit into the current part, at most 160.
                while (text.length() > 0) {
                    SmsHeaderElement header = element.toHeaderElement();
                    // the header length octet, once the part gets its first header element
                    int extra = (builder.getHeader() == null && header != null ? 1 : 0);
                    int n = Math.min(text.length(), 160);
                    // Shortens the piece one character at a time until header, text and the length
                    // octet fit in 140 octets.
                    while (n > 0 && builder.calculateLength(header, text.substring(0, n), null) + extra > MAX_PART_LENGTH)
                        n--;
                    // When nothing fits, a new part is opened and the same text is tried again
                    // there.
                    if (n == 0) {
                        builder = newBuilder(refNo, builders);
                        continue;
                    }
                    // The header points at where this piece starts in the part's text and records
                    // its length n.
                    EMSElement.setHeaderByte(header, builder.getTextLength());
                    EMSText.setSecondHeaderByte(header, n);
                    builder.addHeaderElement(header);
                    builder.appendText(text.substring(0, n));
                    text = text.substring(n);
                }
            } else if (element instanceof EMSDataElement) {
                byte[] data = ((EMSDataElement)element).getData();
                for (int pos = 0; pos < data.length;) {
                    // Room left in the current part. If calculateLength reports 7 octets, 133
                    // remain, trimmed to 132 for UCS2.
                    int n = MAX_PART_LENGTH - builder.calculateLength(null, null, null);
                    // UCS2 characters are not cut in halves
                    if (getAlphabet() == DC_UCS2)
                        n &= ~1;
                    n = Math.min(n, data.length - pos);
                    // A full part gets a successor, and the loop retries without moving pos.
                    if (n <= 0) {
                        builder = newBuilder(refNo, builders);
                        continue;
                    }
                    byte[] chunk = new byte[n];
                    System.arraycopy(data, pos, chunk, 0, n);
                    builder.appendData(chunk);
                    pos += n;
                }
            } else {
                // a user prompt indicator travels in one part with the elements it holds
                Vector headers = new Vector();
                headers.add(element.toHeaderElement());
                if (element instanceof EMSUserPromptIndicator) {
                    for (Enumeration e = ((EMSUserPromptIndicator)element).getElements(); e.hasMoreElements();)
                        headers.add(((EMSElement)e.nextElement()).toHeaderElement());
                }
                // An element group that does not fit even a fresh part is rejected, never split.
                if (!fits(builder, headers)) {
                    builder = newBuilder(refNo, builders);
                    if (!fits(builder, headers))
                        throw new IllegalArgumentException(EMSElement.res.getFormatted("ems.toolarge", element));
                }
                for (int j = 0; j < headers.size(); j++) {
                    SmsHeaderElement header = (SmsHeaderElement)headers.get(j);
                    // The prompt indicator itself takes no text position; the elements it holds
                    // get the current one.
                    if (header.getID() != SmsHeaderElement.EMS_PROMPT_INDICATOR)
                        EMSElement.setHeaderByte(header, builder.getTextLength());
                    builder.addHeaderElement(header);
                }
            }
        }
        return builders;
    }

    private static EMSPartBuilder newBuilder(int refNo, Vector builders) {
        // Each builder is appended to the list as soon as it is made, so the list order is the
        // part order.
        EMSPartBuilder builder = (refNo < 0 ? new EMSPartBuilder() : new EMSPartBuilder(refNo));
        builders.add(builder);
        return builder;
    }

    private static boolean fits(EMSPartBuilder builder, Vector headers) {
        int length = builder.calculateLength(null, null, null);
        // the header length octet, once the part gets its first header element
        if (builder.getHeader() == null)
            length++;
        for (int i = 0; i < headers.size(); i++)
            length += ((SmsHeaderElement)headers.get(i)).getLength() + 2;
        return length <= MAX_PART_LENGTH;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        for (int i = 0; i < elements.size(); i++)
            sb.append("\nelement[").append(i).append("]: ").append(elements.get(i));
        return sb.toString();
    }
}

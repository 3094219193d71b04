/*
 * Holds an MMS as plain properties that EncapsulatedMessage reads to build an m-send-req and that
 * decoding fills in from a received PDU. Unset object properties stay null and are left out of the
 * PDU, while the boolean report flags and the reply charging size always have a value. Recipients
 * and parts are kept in lists in the order they were added, and header fields without a property
 * of their own live in a Hashtable by name.
 */
package com.dalvebex.mms.message;

import com.dalvebex.mms.MMSAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * An MMS: its header fields, its recipients and its parts. Header fields without a property of
 * their own are kept by name (setHeader/getHeader).
 */
public class MMSMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subject;
    private String transactionId;
    private String messageId;
    private String applicationId;
    private String auxApplicationInfo;
    private String replyApplicationId;
    private String contentType;
    private String messageClass;
    private String priority;
    private String replyChargingId;
    private String version;
    /**
     * Both report flags are always sent, as "true" or "false"; false is the default.
     */
    private boolean deliveryReport;
    private boolean readReport;
    /**
     * Defaults to true, so a new message shows its sender and no Sender-Visibility field is sent.
     */
    private boolean senderVisible = true;
    private Date deliveryDate;
    private Date expiryDate;
    private Date submissionDate;
    private Date replyChargingDeadLine;
    /**
     * The Boolean fields use null for not set, which leaves their header field out of the PDU.
     */
    private Boolean adaptationAllowed;
    private Boolean drmContent;
    private ContentClass contentClass;
    private ReplyCharging replyCharging;
    /**
     * Sent only together with a reply charging mode, and then even when it is 0.
     */
    private int replyChargingSize;
    private MMSAddress from;
    /**
     * The recipient lists keep duplicates and order; each address becomes its own To, Cc or Bcc
     * field.
     */
    private List to = new ArrayList();
    private List cc = new ArrayList();
    private List bcc = new ArrayList();
    private List parts = new ArrayList();
    /**
     * A Hashtable takes no null key or value, which is why setHeader removes a name instead of
     * storing null.
     */
    private Hashtable headers = new Hashtable();

    public MMSMessage() {
    }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    /**
     * Set by MM1Protocol.send from the Message-ID of the m-send-conf, or to null if the answer has
     * none.
     */
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public String getAuxApplicationInfo() { return auxApplicationInfo; }
    public void setAuxApplicationInfo(String auxApplicationInfo) { this.auxApplicationInfo = auxApplicationInfo; }
    public String getReplyApplicationId() { return replyApplicationId; }
    public void setReplyApplicationId(String replyApplicationId) { this.replyApplicationId = replyApplicationId; }
    /**
     * Left null, the content type is chosen when the PDU is built: multipart.related for a
     * SMILMessage, multipart.mixed otherwise.
     */
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getMessageClass() { return messageClass; }
    public void setMessageClass(String messageClass) { this.messageClass = messageClass; }
    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }
    public String getReplyChargingId() { return replyChargingId; }
    public void setReplyChargingId(String replyChargingId) { this.replyChargingId = replyChargingId; }
    /**
     * A null version is sent as 1.2.
     */
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public boolean getDeliveryReport() { return deliveryReport; }
    public void setDeliveryReport(boolean deliveryReport) { this.deliveryReport = deliveryReport; }
    public boolean getReadReport() { return readReport; }
    public void setReadReport(boolean readReport) { this.readReport = readReport; }
    /** The sender is shown to the recipients unless this is set to false. */
    public boolean isSenderVisible() { return senderVisible; }
    public void setSenderVisibility(boolean senderVisible) { this.senderVisible = senderVisible; }
    public Date getDeliveryDate() { return deliveryDate; }
    public void setDeliveryDate(Date deliveryDate) { this.deliveryDate = deliveryDate; }
    public Date getExpiryDate() { return expiryDate; }
    public void setExpiryDate(Date expiryDate) { this.expiryDate = expiryDate; }
    /**
     * A null submission date sends no Date field.
     */
    public Date getSubmissionDate() { return submissionDate; }
    public void setSubmissionDate(Date submissionDate) { this.submissionDate = submissionDate; }
    public Date getReplyChargingDeadLine() { return replyChargingDeadLine; }
    public void setReplyChargingDeadLine(Date replyChargingDeadLine) { this.replyChargingDeadLine = replyChargingDeadLine; }
    public Boolean getAdaptationAllowed() { return adaptationAllowed; }
    public void setAdaptationAllowed(Boolean adaptationAllowed) { this.adaptationAllowed = adaptationAllowed; }
    public Boolean getDRMContent() { return drmContent; }
    public void setDRMContent(Boolean drmContent) { this.drmContent = drmContent; }
    public ContentClass getContentClass() { return contentClass; }
    public void setContentClass(ContentClass contentClass) { this.contentClass = contentClass; }
    public ReplyCharging getReplyCharging() { return replyCharging; }
    public void setReplyCharging(ReplyCharging replyCharging) { this.replyCharging = replyCharging; }
    public int getReplyChargingSize() { return replyChargingSize; }
    public void setReplyChargingSize(int replyChargingSize) { this.replyChargingSize = replyChargingSize; }
    /**
     * A null sender still writes a From field, asking the MMSC to insert the address.
     */
    public MMSAddress getFrom() { return from; }
    public void setFrom(MMSAddress from) { this.from = from; }

    public void addTO(MMSAddress address) { to.add(address); }
    public void addCC(MMSAddress address) { cc.add(address); }
    public void addBCC(MMSAddress address) { bcc.add(address); }
    /** @return An <code>Iterator</code> over the <code>MMSAddress</code>es. */
    public Iterator getTO() { return to.iterator(); }
    public Iterator getCC() { return cc.iterator(); }
    public Iterator getBCC() { return bcc.iterator(); }

    /**
     * getMessageParts returns this same list, not a copy, so parts added through it end up in the
     * message too.
     */
    public void addMessagePart(MMSMessagePart part) { parts.add(part); }
    /** @return The <code>MMSMessagePart</code>s in the order they were added. */
    public List getMessageParts() { return parts; }

    /** The names of the other header fields. */
    public Enumeration getHeaderNames() { return headers.keys(); }
    /**
     * Names match exactly, case included, unlike EncapsulatedMessage.getHeader.
     */
    public String getHeader(String name) { return (String) headers.get(name); }
    /** A null value removes the header. */
    public void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    /**
     * Lists and the header table print through their own toString, and parts are numbered from 1,
     * e.g. "Part 1".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[MMSMessage");
        buf.append("\n   Transaction-ID: ").append(transactionId);
        buf.append("\n   Message-ID    : ").append(messageId);
        buf.append("\n   MMS-Version   : ").append(version);
        buf.append("\n   From          : ").append(from);
        buf.append("\n   To            : ").append(to);
        buf.append("\n   Cc            : ").append(cc);
        buf.append("\n   Bcc           : ").append(bcc);
        buf.append("\n   Subject       : ").append(subject);
        buf.append("\n   Date          : ").append(submissionDate);
        buf.append("\n   Content-Type  : ").append(contentType);
        buf.append("\n   Headers       : ").append(headers);
        for (int i = 0; i < parts.size(); i++) {
            buf.append("\n   Part ").append(i + 1).append("        : ").append(parts.get(i));
        }
        buf.append("\n]");
        return buf.toString();
    }
}

/*
 * Holds the headers of an MMS notification as typed fields, filled either through setters or all
 * at once from an EncapsulatedMessage. The header constructor reads each header once and converts
 * it to the field's type: numbers are parsed, dates are read as epoch milliseconds, and yes/no
 * flags become booleans. A header that is absent leaves its field at the Java default, or at null
 * for object fields. The class extends SmsMessage and is Serializable, so its state can be passed
 * on as a message.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSNotification;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.message.ReplyCharging;
import com.dalvebex.msg.SmsMessage;

import java.io.Serializable;
import java.util.Date;

public class NotificationIndication
    extends SmsMessage
    implements MMSNotification, Serializable {

    /**
     * Pinned so that serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 2534699330984713118L;

    private String  version;
    private String  contentLocation;
    private String  transactionId;
    /**
     * Stays 0 when the size header is absent, so a size of zero cannot be told apart from an
     * unknown size.
     */
    private long  messageSize;
    private String  mmsMessageClass;
    private Date  expiryDate;
    private MMSAddress from;
    private String  subject;
    private boolean deliveryReport;
    private String  priority;
    private ReplyCharging replyCharging;
    private Date  replyChargingDeadLine;
    private int replyChargingSize;
    /**
     * A Boolean rather than a boolean, so that null can mean the header was absent, apart from an
     * explicit "No".
     */
    private Boolean distributionAllowed;
    private String replyChargingId;

    public NotificationIndication() {
    }

    /**
     * Headers are looked up by their exact names. The size, expiry, deadline and
     * reply-charging-size headers go through Long.parseLong or Integer.parseInt, so a non-numeric
     * value throws NumberFormatException and stops construction partway.
     */
    public NotificationIndication(EncapsulatedMessage m) {
        String  hdr;

        setTransactionId(m.getHeader("X-Mms-Transaction-Id"));

        hdr = m.getHeader("X-Mms-MMS-Version");
        setVersion(hdr);

        hdr = m.getHeader("From");
        // The address is only built when the header is present, so from stays null otherwise.
        if (hdr != null)
            setFrom(new MMSAddress(hdr));

        hdr = m.getHeader( "Subject");
        setSubject(hdr);

        hdr = m.getHeader("X-Mms-Delivery-Report");
        if (hdr != null) {
            // The match ignores case, so "yes" or "YES" gives true and any other present value
            // gives false. An absent header keeps the default of false.
            setDeliveryReport("Yes".equalsIgnoreCase(hdr));
        }

        hdr = m.getHeader("X-Mms-Message-Class");
        setMMSMessageClass(hdr);

        hdr = m.getHeader("X-Mms-Message-Size");
        if (hdr != null) {
            setMessageSize(Long.parseLong(hdr));
        }

        hdr = m.getHeader("X-Mms-Expiry");
        if (hdr != null) {
            // The header is taken as milliseconds since the epoch, not as a relative period; for
            // example "60000" gives a date one minute after 1 Jan 1970 UTC.
            setExpiryDate(new Date(Long.parseLong(hdr)));
        }

        hdr = m.getHeader("X-Mms-Content-Location");
        setContentLocation(hdr);

        hdr = m.getHeader("X-Mms-Priority");
        setPriority(hdr);

        hdr = m.getHeader("X-Mms-Reply-Charging");
        // This line passes the raw header, which may be null, straight to ReplyCharging.get,
        // unlike the guarded numeric headers around it.
        setReplyCharging(ReplyCharging.get(hdr));

        hdr = m.getHeader("X-Mms-Reply-Charging-Deadline");
        if (hdr != null) {
            setReplyChargingDeadLine(new Date(Long.parseLong(hdr)));
        }

        hdr = m.getHeader("X-Mms-Reply-Charging-Size");
        if (hdr != null) {
            setReplyChargingSize(Integer.parseInt(hdr));
        }

        hdr = m.getHeader("X-Mms-Reply-Charging-ID");
        setReplyChargingId(hdr);

        hdr = m.getHeader("X-Mms-Distribution-Indicator");
        if (hdr != null) {
            // Set only when the header is present, so the field keeps null as "not stated"; a
            // value of "YES" gives TRUE and "Maybe" gives FALSE.
            setDistributionAllowed(new Boolean("Yes".equalsIgnoreCase(hdr)));
        }

    }

    public String getContentLocation() {
        return contentLocation;
    }

    public void setContentLocation(String string) {
        contentLocation = string;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String string) {
        transactionId = string;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(long l) {
        messageSize = l;
    }

    public String getVersion() {
        return version;
    }
    public void setVersion(String string) {
        version = string;
    }

    public String getMMSMessageClass() {
        return mmsMessageClass;
    }

    public void setMMSMessageClass(String string) {
        mmsMessageClass = string;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date date) {
        expiryDate = date;
    }

    public MMSAddress getFrom() {
        return from;
    }
    public void setFrom(MMSAddress address) {
        from = address;
    }

    public void setSubject(String string) {
        subject = string;
    }

    public String getSubject() {
        return subject;
    }

    public boolean getDeliveryReport() {
        return deliveryReport;
    }

    public void setDeliveryReport(boolean b) {
        deliveryReport = b;
    }

    /**
     * Adds only the content location to the parent's text, so the other notification fields do not
     * appear in log output.
     */
    public String toString() {
        StringBuffer  t = new StringBuffer();
        t.append(super.toString());
        t.append("\nContentLocation: ").append(getContentLocation());
        return t.toString();
    }

    public void setPriority(String string) {
        priority = string;
    }

    public String getPriority() {
        return priority;
    }

    public void setReplyCharging(ReplyCharging replyCharging) {
        this.replyCharging = replyCharging;
    }

    public ReplyCharging getReplyCharging() {
        return replyCharging;
    }

    public void setReplyChargingDeadLine(Date replyChargingDeadLine) {
        this.replyChargingDeadLine = replyChargingDeadLine;
    }

    public Date getReplyChargingDeadLine() {
        return replyChargingDeadLine;
    }

    public void setReplyChargingSize(int replyChargingSize) {
        this.replyChargingSize = replyChargingSize;
    }

    public int getReplyChargingSize() {
        return replyChargingSize;
    }

    public void setDistributionAllowed(Boolean distributionAllowed) {
        this.distributionAllowed = distributionAllowed;
    }

    public Boolean isDistributionAllowed() {
        return distributionAllowed;
    }

    public void setReplyChargingId(String replyChargingId) {
        this.replyChargingId = replyChargingId;
    }

    public String getReplyChargingId() {
        return replyChargingId;
    }

}

/*
 * Builds a delivery report by reading named headers from an EncapsulatedMessage in its
 * constructor, and then exposes them only through getters. A header that is absent leaves its
 * field null. The status word is matched case-insensitively against a fixed list and paired with
 * the optional status text. The no-argument constructor leaves every field null, and toString
 * prints all fields for debugging.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSDeliveryStatus;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.msg.SmsMessage;

import java.io.Serializable;
import java.util.Date;

/**
 * A delivery report from the MMS.
 */
public class MM1DeliveryReportImpl extends SmsMessage implements MM1DeliveryReport, Serializable
{
    private static final long serialVersionUID2 = 450967047265921403L;

    private String messageId;
    private MMSAddress to;
    private MMSDeliveryStatus status;
    private Date date;
    private String applicationId;
    private String replyApplicationId;
    private String auxApplicationInfo;
    /**
     * Read from the message but shown only by toString; no getter returns it.
     */
    private String mmsVersion;

    public MM1DeliveryReportImpl()
    {
    }

    public MM1DeliveryReportImpl(EncapsulatedMessage emsg)
    {
        mmsVersion = emsg.getHeader("X-Mms-MMS-Version");
        messageId = emsg.getHeader("Message-ID");
        String str = emsg.getHeader("To");
        if (str != null)
        {
            // Created only when the To header exists; otherwise getTO returns null.
            to = new MMSAddress(str);
        }
        str = emsg.getHeader("Date");
        if (str != null)
        {
            // The header is taken as a count of milliseconds, so "0" gives the epoch; non-numeric
            // text makes Long.parseLong throw NumberFormatException and aborts the constructor.
            date = new Date(Long.parseLong(str));
        }
        str = emsg.getHeader("X-Mms-Status");
        if (str != null)
        {
            // Starts as unrecognised, so a word outside the list below, e.g. "Pending", still
            // yields a status object carrying this code.
            int statusCode = MMSDeliveryStatus.STATUS_UNRECOGNISED;

            if ("EXPIRED".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_EXPIRED;
            }
            else if ("RETRIEVED".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_RETRIEVED;
            }
            else if ("REJECTED".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_REJECTED;
            }
            else if ("DEFERRED".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_DEFERRED;
            }
            else if ("UNRECOGNISED".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_UNRECOGNISED;
            }
            else if ("INDETERMINATE".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_INDETERMINATE;
            }
            else if ("FORWARDED".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_FORWARDED;
            }
            else if ("UNREACHABLE".equalsIgnoreCase(str))
            {
                statusCode = MMSDeliveryStatus.STATUS_UNREACHABLE;
            }

            // Try to fetch the "X-Mms-Status-Text" too
            String statusText = emsg.getHeader("X-Mms-Status-Text");
            // Built only when X-Mms-Status is present; without it, getStatus returns null even if
            // a status text header exists.
            status = new MMSDeliveryStatus(statusCode, statusText);
        }

        applicationId = emsg.getHeader("X-Mms-Applic-ID");
        replyApplicationId = emsg.getHeader("X-Mms-Reply-Applic-ID");
        auxApplicationInfo = emsg.getHeader("X-Mms-Aux-Applic-Info");
    }

    public MMSDeliveryStatus getStatus()
    {
        return status;
    }

    public String getApplicationId()
    {
        return applicationId;
    }

    public String getAuxApplicationInfo()
    {
        return auxApplicationInfo;
    }

    public Date getDate()
    {
        return date;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public String getReplyApplicationId()
    {
        return replyApplicationId;
    }

    public MMSAddress getTO()
    {
        return to;
    }
    
    
    // -- Debugging --------------------------------

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[MM1DeliveryReport");
        buf.append("\n   MMS-Version : ").append(mmsVersion);
        buf.append("\n   Message-ID  : ").append(getMessageId());
        buf.append("\n   To          : ").append(getTO());
        buf.append("\n   Date        : ").append(getDate());
        buf.append("\n   MMS-Status  : ").append(getStatus());
        buf.append("\n   Appl-ID     : ").append(getApplicationId());
        buf.append("\n   Repl-Appl-ID: ").append(getReplyApplicationId());
        buf.append("\n   AuxAppl-ID  : ").append(getAuxApplicationInfo());
        buf.append("\n]");
        return buf.toString();
    }
    
}

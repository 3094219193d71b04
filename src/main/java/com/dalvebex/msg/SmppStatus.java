/*
 * Holds the delivery state of a sent message as an integer state, plus an optional network type,
 * error code, discharge time and table of optional parameters. Values come either straight from
 * constructor arguments or from a DeliverSm PDU. In the PDU case, the message_state and
 * network_error_code optional parameters take precedence over the PDU's default fields. The is*
 * predicates classify the state, toString renders it, and parseStatusCode maps seven-letter status
 * words onto the state constants. A value of -1 marks network type and error code as not reported,
 * and toString relies on that to leave them out.
 */
package com.dalvebex.msg;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class contains the delivery state of an <code>SmsMessage</code>.
 */
public class SmppStatus implements SmsStatus {

    /*
     * Constants
     */
    private static final long serialVersionUID = 2182619713360091785L;

    /**
     * States run from 0 to 9. isPermanentError and toString test against these values, and
     * STATE_UNKNOWN is both the field default and the result parseStatusCode gives for
     * unrecognised words.
     */
    public static final int STATE_SCHEDULED = 0;
    public static final int STATE_ENROUTE = 1;
    public static final int STATE_DELIVERED = 2;
    public static final int STATE_EXPIRED = 3;
    public static final int STATE_DELETED = 4;
    public static final int STATE_UNDELIVERABLE = 5;
    public static final int STATE_ACCEPTED = 6;
    public static final int STATE_UNKNOWN = 7;
    public static final int STATE_REJECTED = 8;
    public static final int STATE_SKIPPED = 9;

    /*
     * Instance variables
     */
    private int messageState = STATE_UNKNOWN;
    /**
     * -1 means the value was not reported; toString omits the network type and the error code
     * while they hold -1.
     */
    private int networkType = -1;
    private int errorCode = -1;
    private Date dischargeTime;

    /**
     * The PDU constructor replaces this with the PDU's own table rather than a copy. The other
     * constructors keep this empty table, so hasOptionalParameters returns false for them.
     */
    private Hashtable optionalParameters = new Hashtable();

    public boolean isDelivered()
    {
        return (messageState == STATE_DELIVERED);
    }

    /**
     * Hidden empty constructor
     */
    private SmppStatus()
    {
        super();
    }

    /**
     * Public constructor intended for test cases.
     */
    public SmppStatus(int state, int networkType, int errorCode)
    {
        // The argument order here is state, networkType, errorCode and the discharge time stays
        // null; the package constructor instead takes state, errorCode, date and leaves
        // networkType at -1.
        super();
        this.messageState = state;
        this.networkType = networkType;
        this.errorCode = errorCode;
    }


    /**
     * Package local constructor used for SMPP status.
     * @param state The message state from the SMSC
     * @param errorCode An optional error code
     * @param deliveryTime The time the message was delivered
     */
    SmppStatus(int state, int errorCode, Date deliveryTime)
    {
        super();
        this.messageState = state;
        this.errorCode = errorCode;
        this.dischargeTime = deliveryTime;
    }

    /**
     * Package local constructor reading the status from a PDU.
     * @param pdu the PDU carrying the status, must not be null
     * @param deliveryTime The time the message was delivered
     */
    SmppStatus(DeliverSm pdu, Date deliveryTime)
    {
        super();
        if (pdu == null) {
            throw new IllegalArgumentException("op may not be null");
        }

        // The discharge time comes from the caller, not from the PDU.
        this.dischargeTime = deliveryTime;

        // message_state (0x0427) and network_error_code (0x0423) optional parameters
        SmppOptionalParameter messageState = pdu.getOptionalParameter(1063);
        SmppOptionalParameter networkErrorCode = pdu.getOptionalParameter(1059);

        // Shares the PDU's table, so getOptionalParameter and getOptionalParameters read exactly
        // what the PDU carried.
        this.optionalParameters = pdu.optionalParameters;

        if (messageState != null) {
            // The first byte of the value is read as unsigned 0..255; for example, a byte of 2
            // yields STATE_DELIVERED.
            this.messageState = messageState.getValue()[0] & 0xFF;
        } else {
            // Without the optional parameter, the state falls back to the default field carried by
            // the PDU.
            this.messageState = pdu.defaultMessageState;
        }

        if (networkErrorCode != null) {
            byte[] b = networkErrorCode.getValue();
            // The value is laid out as one network-type byte followed by a big-endian two-byte
            // code; bytes 03 01 02 give network type 3 (printed as GSM) and error code (1 << 8) |
            // 2 = 258.
            this.networkType = b[0] & 0xFF;

            this.errorCode = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
        } else {
            // networkType stays -1 in this branch, so toString prints only the error code.
            this.errorCode  = pdu.defaultErrorCode;
        }
    }

    /**
     * Returns true for all states that make no sense to retry.
     *
     * @return true if the reason of the failed delivery is permanent.
     */
    public boolean isPermanentError()
    {
        // Only EXPIRED, REJECTED, UNDELIVERABLE and SKIPPED count as permanent; every other state,
        // including UNKNOWN and DELETED, returns false.
        return (((this.messageState == STATE_EXPIRED) ||
                 (this.messageState == STATE_REJECTED) ||
                 (this.messageState == STATE_UNDELIVERABLE) ||
                 (this.messageState == STATE_SKIPPED)));
    }

    public int getMessageState()
    {
        return messageState;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns a human readable representation of this objects values.
     * @return the human readable representation.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[SmppStatus:");
        // The default branch covers STATE_UNKNOWN and also any value read from a PDU outside 0..9,
        // such as 20.
        switch(this.messageState) {
            case STATE_SCHEDULED:
                buf.append("SCHEDULED");
                break;
            case STATE_ENROUTE:
                buf.append("ENROUTE");
                break;
            case STATE_DELIVERED:
                buf.append("DELIVERED");
                break;
            case STATE_EXPIRED:
                buf.append("EXPIRED");
                break;
            case STATE_DELETED:
                buf.append("DELETED");
                break;
            case STATE_UNDELIVERABLE:
                buf.append("UNDELIVERABLE");
                break;
            case STATE_ACCEPTED:
                buf.append("ACCEPTED");
                break;
            case STATE_REJECTED:
                buf.append("REJECTED");
                break;
            case STATE_SKIPPED:
                buf.append("SKIPPED");
                break;
            default:
                buf.append("UNKNOWN");
        }

        // Network types 1 to 8 get a label, and any other value other than -1 prints RESERVED.
        if (this.networkType != -1) {
            buf.append(", Network Type: ");
            switch(this.networkType) {
                case 1:
                    buf.append("ANSI 136 Access Denied Reason");
                    break;
                case 2:
                    buf.append("IS 95 Access Denied Reason");
                    break;
                case 3:
                    buf.append("GSM");
                    break;
                case 4:
                    buf.append("ANSI 136 Cause Code");
                    break;
                case 5:
                    buf.append("IS 95 Cause Code");
                    break;
                case 6:
                    buf.append("ANSI-41 Error");
                    break;
                case 7:
                    buf.append("SMPP Error");
                    break;
                case 8:
                    buf.append("MC specific");
                    break;
                default:
                    buf.append("RESERVED");
            }
        }
        if (this.errorCode != -1) {
            buf.append(", Error Code: ").append(this.errorCode);
        }

        if (getDischargeTime() != null) {
            buf.append(", Discharge-Time: ").append(getDischargeTime());
        }

        buf.append("]");
        return buf.toString();
    }

    /**
     * Matching is exact and case-sensitive, so "delivrd" or null yield STATE_UNKNOWN. No word here
     * maps to SCHEDULED, ENROUTE or SKIPPED.
     */
    static int parseStatusCode(String status)
    {
        if ("DELIVRD".equals(status)) {
            return STATE_DELIVERED;
        }
        if ("EXPIRED".equals(status)) {
            return STATE_EXPIRED;
        }
        if ("DELETED".equals(status)) {
            return STATE_DELETED;
        }
        if ("UNDELIV".equals(status)) {
            return STATE_UNDELIVERABLE;
        }
        if ("ACCEPTD".equals(status)) {
            return STATE_ACCEPTED;
        }
        if ("REJECTD".equals(status)) {
            return STATE_REJECTED;
        }

        return STATE_UNKNOWN;
    }

    /**
     * This method returns the date when this message was delivered.
     *
     * @return The date or null if unknown.
     */
    public Date getDischargeTime()
    {
        return dischargeTime;
    }

    /**
     * Cancellation is reported through STATE_DELETED, the same state isDeleted tests.
     */
    public boolean isCancelled() {
        return (messageState == STATE_DELETED);
    }

    public boolean isDeleted() {
        return (messageState == STATE_DELETED);
    }

    public SmppOptionalParameter getOptionalParameter(int tag)
    {
        // The tag is boxed to an Integer key, and an absent tag yields null.
        return (SmppOptionalParameter) optionalParameters.get(new Integer(tag));
    }

    public Enumeration getOptionalParameters()
    {
        // Enumerates the parameter objects only, not their tags.
        return optionalParameters.elements();
    }

    public boolean hasOptionalParameters()
    {
        return (optionalParameters.size() > 0);
    }

}

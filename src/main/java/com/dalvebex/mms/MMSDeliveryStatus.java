package com.dalvebex.mms;

import java.io.Serializable;

/**
 * <code>MMSDeliveryStatus</code> represents an MMS delivery status.
 */
public class MMSDeliveryStatus implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1l;

    /** MMS has expired because recipient did not retrieve in time. */
    public static final int STATUS_EXPIRED = 1;
    
    /** MMS was successfully retrieved by the recipient. */
    public static final int STATUS_RETRIEVED = 2;

    /** MMS was rejected by the recipient. */
    public static final int STATUS_REJECTED = 3;

    /** MMS retrieval was deferred. */
    public static final int STATUS_DEFERRED = 4;

    /** Recipient's device is unable to handle the MMS. */
    public static final int STATUS_UNRECOGNISED = 5;

    /** The WAP/MMSC was unable to determine the status. */
    public static final int STATUS_INDETERMINATE = 6;

    /** MMS was forwarded to recipient. */
    public static final int STATUS_FORWARDED = 7;

    /** Recipient is not reachable. */
    public static final int STATUS_UNREACHABLE = 8;

    
    private String text;
    private int code;
    
    
    /**
     * The code is not range-checked, and text may be null.
     */
    public MMSDeliveryStatus(int code, String text) {
        this.code = code;
        this.text = text;
    }
    
    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
    
    /**
     * Codes 1 to 8 map to names and any other gives "UNKNOWN"; the text is never included.
     */
    public String toString() {
        switch (code) {
            case STATUS_EXPIRED:
                return "EXPIRED";
            case STATUS_RETRIEVED:
                return "RETRIEVED";
            case STATUS_REJECTED:
                return "REJECTED";
            case STATUS_DEFERRED:
                return "DEFERRED";
            case STATUS_UNRECOGNISED:
                return "UNRECOGNISED";
            case STATUS_INDETERMINATE:
                return "INDETERMINATE";
            case STATUS_FORWARDED:
                return "FORWARDED";
            case STATUS_UNREACHABLE:
                return "UNREACHABLE";
        }
        
        return "UNKNOWN";
    }
}

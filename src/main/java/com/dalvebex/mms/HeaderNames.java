/*
 * Constant MMS header field names, used as keys when reading headers from encapsulated messages
 * (the WAP push decoder looks up From and the message type this way). The class holds only static
 * strings and cannot be instantiated.
 */
package com.dalvebex.mms;

/**
 * <code>HeaderNames</code> contains the standard header names.
 */
public final class HeaderNames {

    /**
     * Private constructor: the class is only a namespace for constants.
     */
    private HeaderNames() {}

    public static final String BCC = "Bcc";
    public static final String CC = "Cc";
    /**
     * Spelled in lower case, unlike the other names; any lookup that compares names
     * case-sensitively must use this exact spelling.
     */
    public static final String CONTENT_TYPE = "content-type";
    public static final String DATE = "Date";
    public static final String DELIVERY_REPORT = "X-Mms-Delivery-Report";
    public static final String DELIVERY_TIME = "X-Mms-Delivery-Time";
    public static final String EXPIRY = "X-Mms-Expiry";
    public static final String FROM = "From";
    public static final String MESSAGE_CLASS = "X-Mms-Message-Class";
    /**
     * Identifier of a sent message; report classes carry a matching messageId value.
     */
    public static final String MESSAGE_ID = "Message-ID";
    public static final String MESSAGE_TYPE = "X-Mms-Message-Type";
    public static final String MMS_VERSION = "X-Mms-MMS-Version";
    public static final String PRIORITY = "X-Mms-Priority";
    public static final String READ_REPORT = "X-Mms-Read-Report";
    public static final String RESPONSE_STATUS = "X-Mms-Response-Status";
    public static final String RESPONSE_TEXT = "X-Mms-Response-Text";
    public static final String SENDER_VISIBILITY = "X-Mms-Sender-Visibility";
    /**
     * Status header whose values feed delivery reports such as MMSDeliveryStatus codes.
     */
    public static final String STATUS = "X-Mms-Status";
    public static final String SUBJECT = "Subject";
    public static final String TO = "To";
    public static final String TRANSACTION_ID = "X-Mms-Transaction-Id";
    
    /**
     * Status and text returned when a message is retrieved.
     */
    public static final String RETRIEVE_STATUS = "X-Mms-Retrieve-Status";
    public static final String RETRIEVE_TEXT = "X-Mms-Retrieve-Text";
    
    /**
     * Headers about forwarding history and reply charging; the reply-charging ones match the
     * deadline, size and id getters of MMSNotification.
     */
    public static final String PREVIOUSLY_SENT_BY = "X-Mms-Previously-Sent-By";
    public static final String PREVIOUSLY_SENT_DATE = "X-Mms-Previously-Sent-Date";
    public static final String REPLY_CHARGING = "X-Mms-Reply-Charging";
    public static final String REPLY_CHARGING_DEADLINE = "X-Mms-Reply-Charging-Deadline";
    public static final String REPLY_CHARGING_ID = "X-Mms-Reply-Charging-ID";
    public static final String REPLY_CHARGING_SIZE = "X-Mms-Reply-Charging-Size";
    /**
     * Read status header, whose values correspond to the integer read status held by read reports.
     */
    public static final String READ_STATUS = "X-Mms-Read-Status";
    public static final String REPORT_ALLOWED = "X-Mms-Report-Allowed";
    
    /**
     * Size, content location and distribution indicator appear in incoming notifications and back
     * the matching MMSNotification getters.
     */
    public static final String MESSAGE_SIZE = "X-Mms-Message-Size";
    public static final String CONTENT_LOCATION = "X-Mms-Content-Location";
    public static final String DISTRIBUTION_INDICATOR = "X-Mms-Distribution-Indicator";
    
    /**
     * Application addressing headers; they correspond to the applicationId, replyApplicationId and
     * auxApplicationInfo fields of AbstractReport.
     */
    public static final String APPLIC_ID = "X-Mms-Applic-ID";
    public static final String REPLY_APPLIC_ID = "X-Mms-Reply-Applic-ID";
    public static final String AUX_APPLIC_INFO = "X-Mms-Aux-Applic-Info";
    
    public static final String DRM_CONTENT = "X-Mms-DRM-Content";
    public static final String ADAPTATION_ALLOWED = "X-Mms-Adaptation-Allowed";
    public static final String CONTENT_CLASS = "X-Mms-Content-Class";

    /**
     * MIME part header rather than an MMS-specific field.
     */
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
}

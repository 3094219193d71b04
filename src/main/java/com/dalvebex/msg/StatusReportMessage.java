/*
 * Carries the status given at construction next to the SmsMessage fields and adds it to the text
 * form.
 */
package com.dalvebex.msg;

/**
 * A status report for a sent message: its ID is the reference of the sent message, its recipient
 * the recipient of that message.
 */
public class StatusReportMessage extends SmsMessage {
    private static final long serialVersionUID = 6532160815870651432L;

    /**
     * Set only by the constructor.
     */
    private SmsStatus status;

    public StatusReportMessage(SmsStatus status) {
        this.status = status;
    }

    public SmsStatus getStatus() {
        return status;
    }

    public String toString() {
        return super.toString() + "\nstatus            : " + status;
    }
}

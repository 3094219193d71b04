package com.dalvebex.msg;

import java.io.Serializable;
import java.util.Date;

/**
 * SmsStatus is the interface used for status reports.
 *
 */
public interface SmsStatus extends Serializable {

    /**
     * Whether the message was delivered or not.
     * @return true if delivered.
     */
    boolean isDelivered();

    /**
     * Whether the error encountered was a permanent or temporary error.
     * @return true if permanent error.
     */
    boolean isPermanentError();

    /**
     * Whether the message was cancelled or not.
     * @return true if cancelled.
     */
    boolean isCancelled();

    /**
     * Whether the message was deleted or not.
     * @return true if deleted.
     */
    boolean isDeleted();

    /**
     * This method returns the date when this message was delivered.
     *
     * @return The date or null if unknown.
     */
    Date getDischargeTime();

}

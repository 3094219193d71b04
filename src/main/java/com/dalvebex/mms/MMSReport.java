package com.dalvebex.mms;

import java.util.Date;

/**
 * <code>MMSReport</code> is the base interface for
 * all MMS reports.
 */
public interface MMSReport {

    
    /**
     * Gets the message identifier that the report is for.
     * 
     * @return the message identifier
     */
    public String getMessageId();

    /**
     * Gets the recipient of the message that the report is for.
     * 
     * @return the MMS recipient
     */
    public MMSAddress getTO();

    /**
     * Gets the date when the MMSC stored the
     * message in case of a read report, or the
     * date when the message status changed in case
     * of a delivery report.
     * 
     * @return the report date
     */
    public Date getDate();

    /**
     * Gets the application id.
     * 
     * @return the MMS application id
     */
    public String getApplicationId();

    /**
     * Gets the reply application id
     * 
     * @return the reply application id
     */
    public String getReplyApplicationId();

    /**
     * Gets the auxiliary application info.
     * 
     * @return the auxiliary application info
     */
    public String getAuxApplicationInfo();

}

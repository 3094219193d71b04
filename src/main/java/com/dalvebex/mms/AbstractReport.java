/*
 * Stores the fields common to MMS delivery and read reports: message id, recipient, date and the
 * three application addressing values. Getters return exactly what the setters stored, and every
 * field stays null (or unset) until its setter is called.
 */
package com.dalvebex.mms;

import java.util.Date;

/**
 * <code>AbstractReport</code> is the base class for MMS reports.
 */
public abstract class AbstractReport implements MMSReport {

    private String messageId;
    private MMSAddress to;
    /**
     * Date of the report; it is held as the same Date reference passed in, not copied here.
     */
    private Date date;
    private String applicationId;
    private String replyApplicationId;
    private String auxApplicationInfo;

    
    
    public String getMessageId() {
        return this.messageId;
    }

    public MMSAddress getTO() {
        return this.to;
    }

    public Date getDate() {
        return this.date;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getReplyApplicationId() {
        return this.replyApplicationId;
    }

    public String getAuxApplicationInfo() {
        return this.auxApplicationInfo;
    }

    /**
     * Alias of getApplicationId: both read the applicationId field, so they always agree.
     */
    public String getAppId() {
        return this.applicationId;
    }
    
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    
    /**
     * Alias of getAuxApplicationInfo, reading the same field.
     */
    public String getAuxInfo() {
        return this.auxApplicationInfo;
    }
    
    public void setAuxApplicationInfo(String auxApplicationInfo) {
        this.auxApplicationInfo = auxApplicationInfo;
    }
    
    /**
     * Alias of getReplyApplicationId, reading the same field.
     */
    public String getReplyAppId() {
        return this.replyApplicationId;
    }
    
    public void setReplyApplicationId(String replyApplicationId) {
        this.replyApplicationId = replyApplicationId;
    }

    public void setTO(MMSAddress address) {
        this.to = address;
    }
    
    public void setDate(Date date) {
        this.date = date;
    }
    
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}

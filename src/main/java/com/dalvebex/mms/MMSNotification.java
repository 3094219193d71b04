package com.dalvebex.mms;

import com.dalvebex.mms.message.ReplyCharging;

import java.util.Date;

/**
 * <code>MMSNotification</code> represents notification of 
 * incoming MMS delivered as WAP push messages. 
 * 
 */
public interface MMSNotification {

    
    /**
     * Gets the transaction identifier for this notification.
     * 
     * @return the transaction identifier
     */
    public String getTransactionId();
    
    /**
     * Gets the MMS specification version this message conforms to.
     * 
     * @return the MMS specification version as a string
     */
    public String getVersion();
     
    /**
     * Gets the address that sent the incoming message.
     * 
     * @return An <code>MMSAddress</code> containing the sender's address
     */
    public MMSAddress getFrom();

    /**
     * Gets the value of a message's Subject header field.
     * 
     * @return A String containing the <code>Subject</code> header field.
     */
    public String getSubject();

    /**
     * Gets the value of a message's Delivery-report header field.
     * 
     * @return True if client wishes to receive a delivery report.
     */
    public boolean getDeliveryReport();

    /**
     * Gets the MMSC-specific class of an incoming message.
     */
    public String getMMSMessageClass();

    /**
     * Gets the value of the Priority header field.
     */
    public String getPriority();

    /**
     * Gets the length of the MMS message in bytes.
     * 
     * @return the message size in bytes
     */
    public long getMessageSize();

    /**
     * Gets ExpiryDate field.
     */
    public Date getExpiryDate();

    /**
     * Gets ReplyCharging field.
     */
    public ReplyCharging getReplyCharging();

    /**
     * Gets ReplyChargingDeadLine field.
     */
    public Date getReplyChargingDeadLine();

    /**
     * Gets ReplyChargingSize field.
     */
    public int getReplyChargingSize();

    /**
     * Gets ReplyChargingID field.
     */
    public String getReplyChargingId();

    /** 
     * Gets DistributionAllowed field.
     */
    public java.lang.Boolean isDistributionAllowed();

    /**
     * Gets ContentLocation field.
     */
    public String getContentLocation();

}

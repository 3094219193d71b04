package com.dalvebex.mms;

import com.dalvebex.mms.message.MMSMessage;

/**
 * The interface <code>MMSListener</code> is used to handle
 * incoming MMS and delivery and read reports.
 */
public interface MMSListener {

    
    /**
     * <p>Called when an incoming MMS message is received for the particular
     * <code>MMSService</code> instance that is ready for application
     * processing.</p>
     * 
     * @param session the <code>MMSService</code> that is handling the message
     * @param msg the <code>MMSMessage</code> to be processed
     */
    public MMSStatus handleIncommingMessage(MMSService session, MMSMessage msg);
    
    
    /**
     * Handles an incoming read report for the particular <code>MMSService</code>.
     *  
     * @param session the <code>MMSService</code> that is handling the message
     * @param report the report to be processed
     */
    public MMSStatus handleReadReport(MMSService session, MMSReadReport report);
    
    
    /**
     * Handles an incoming delivery report for the particular {@link MMSService}.
     * 
     * @param session the {@link MMSService} that is processing the report
     * @param report the report to be processed
     */
    public MMSStatus handleDeliveryReport(MMSService session, MMSDeliveryReport report);
    
    /**
     * Handles a notification for the particular {@link MMSService}.
     * 
     * @param session the {@link MMSService} that is processing the notification
     * @param notification the notification to be processed
     */
    public void handleNotification(MMSService session, MMSNotification notification);
    
}

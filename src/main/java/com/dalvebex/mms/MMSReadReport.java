package com.dalvebex.mms;

/**
 * <code>MMSReadReport</code> is the interface for the MMS read report.
 */
public interface MMSReadReport extends MMSReport {

    /** Read status of the MMS is unknown or none specified by the recipient. */
    public static final int STATUS_UNKNOWN = 0;
    
    /** MMS was read by the recipient. */
    public static final int STATUS_READ = 1;

    /** MMS was deleted without reading it. */
    public static final int STATUS_DELETED = 2;
    
    
    /**
     * Gets the address of the sender that sent the report. 
     *  
     * @return the sender's address
     */
    public MMSAddress getFrom();

    
    /**
     * Gets the read status of the MMS. 
     * 
     * @return the read status
     */
    public int getReadStatus();
}

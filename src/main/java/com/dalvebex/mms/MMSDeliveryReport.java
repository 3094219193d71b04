package com.dalvebex.mms;

/**
 * <code>MMSDeliveryReport</code> is the base interface for MMS delivery reports.
 */
public interface MMSDeliveryReport extends MMSReport {
    
    /**
     * AbstractDeliveryReport returns null until a status is set.
     */
    public MMSDeliveryStatus getStatus();

}

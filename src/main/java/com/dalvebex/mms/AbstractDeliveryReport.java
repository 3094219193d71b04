package com.dalvebex.mms;

/**
 * <code>AbstractDeliveryReport</code> is the base class for MMS delivery reports.
 */
public abstract class AbstractDeliveryReport extends AbstractReport implements MMSDeliveryReport {

    /**
     * Null until setStatus is called.
     */
    private MMSDeliveryStatus deliveryStatus;

    public MMSDeliveryStatus getStatus() {
        return this.deliveryStatus;
    }

    public void setStatus(MMSDeliveryStatus status) {
        this.deliveryStatus = status;
    }
}

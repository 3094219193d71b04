/*
 * Holds the sender address and integer read status of an MMS read report, on top of the shared
 * report fields from AbstractReport; setters store values as given, without checks.
 */
package com.dalvebex.mms;

/**
 * <code>AbstractReadReport</code> is the base class for MMS read reports.
 */
public abstract class AbstractReadReport extends AbstractReport implements MMSReadReport {

    private MMSAddress from;

    private int readStatus;
    
    
    public MMSAddress getFrom() {
        return this.from;
    }

    public void setFrom(MMSAddress address) {
        this.from = address;
    }

    public int getReadStatus() {
        return this.readStatus;
    }

    public void setReadStatus(int status) {
        this.readStatus = status;
    }
}

/*
 * Plain holder for MM7 read-report fields on top of AbstractReadReport; every field starts null,
 * is set only through its setter, and each getter returns the value last set.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.AbstractReadReport;

/**
 * MM7 read report.
 */
public class MM7ReadReportImpl extends AbstractReadReport implements MM7ReadReport
{
    private String mm7Version;
    private String serverId;
    /**
     * Stored apart from any status the inherited report carries; nothing here checks that the two
     * agree.
     */
    private String statusText;
    private String transactionId;
    private String vasId;
    private String vaspId;

    public String getMM7Version()
    {
        return mm7Version;
    }

    public String getServerId()
    {
        return serverId;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public String getVASId()
    {
        return vasId;
    }

    public String getVASPId()
    {
        return vaspId;
    }

    public void setMM7Version(String mm7Version)
    {
        this.mm7Version = mm7Version;
    }

    public void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public void setVASId(String vasId)
    {
        this.vasId = vasId;
    }

    public void setVASPId(String vaspId)
    {
        this.vaspId = vaspId;
    }
}

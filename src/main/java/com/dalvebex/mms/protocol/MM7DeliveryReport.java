/*
 * Adds to a delivery report the MM7 data it arrived with: the transaction ID from the SOAP header,
 * the protocol version, the relay and provider identifiers, and the recipient's user agent
 * capabilities with their time stamp.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSDeliveryReport;

import java.util.Date;

/**
 * A delivery report from the MMS relay/server (MM7 DeliveryReportReq).
 */
public interface MM7DeliveryReport extends MMSDeliveryReport
{
    public String getTransactionId();

    public String getMM7Version();

    public String getServerId();

    public String getVASPId();

    public String getVASId();

    public String getUACapabilities();

    public Date getUACapabilitiesTimeStamp();

    public MMSAddress getFrom();
}

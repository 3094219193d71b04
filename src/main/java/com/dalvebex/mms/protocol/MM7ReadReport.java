/*
 * Adds to a read report the MM7 data of the ReadReplyReq it came from, such as the transaction ID,
 * protocol version, relay server ID and the status text.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSReadReport;

/**
 * A read report from the MMS relay/server (MM7 ReadReplyReq).
 */
public interface MM7ReadReport extends MMSReadReport
{
    public String getMM7Version();

    public String getServerId();

    public String getStatusText();

    public String getTransactionId();

    public String getVASId();

    public String getVASPId();
}

/*
 * Read-only view of an MM1 delivery report, giving its status, identifiers, date and recipient
 * address on top of the general MMSDeliveryReport contract.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSDeliveryReport;
import com.dalvebex.mms.MMSDeliveryStatus;

import java.util.Date;

/**
 * A delivery report from the MMS.
 */
public interface MM1DeliveryReport extends MMSDeliveryReport
{
    public MMSDeliveryStatus getStatus();

    public String getApplicationId();

    public String getAuxApplicationInfo();

    public Date getDate();

    public String getMessageId();

    public String getReplyApplicationId();

    public MMSAddress getTO();


}

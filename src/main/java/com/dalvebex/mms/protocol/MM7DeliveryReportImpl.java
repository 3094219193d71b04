/*
 * Mutable MM7 delivery report that adds transaction, version, server, user-agent capability and
 * sender fields to the common report data from AbstractDeliveryReport. Values arrive through the
 * setters, which store them without checks. The VASP and VAS identifiers have no backing fields
 * and always read as null. toString merges the inherited and local fields into a multi-line debug
 * view.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.AbstractDeliveryReport;
import com.dalvebex.mms.MMSAddress;

import java.util.Date;

/**
 * MM7 Delivery reports from the MMS.
 */
public class MM7DeliveryReportImpl extends AbstractDeliveryReport implements MM7DeliveryReport
{
    private String transactionId;
    private String mm7Version;
    private String uaCapabilities;
    /**
     * The Date reference is stored and returned as given, so a change made to it through another
     * reference shows up here.
     */
    private Date uaCapabilitiesTimeStamp;
    private MMSAddress from;
    private String serverId;

    public String getTransactionId()
    {
        return transactionId;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public String getMM7Version()
    {
        return mm7Version;
    }

    public void setMM7Version(String mm7Version)
    {
        this.mm7Version = mm7Version;
    }

  public String getServerId()
  {
    return serverId;
  }

  public void setServerId(String serverId)
  {
    this.serverId = serverId;
  }

  /**
   * Not supported.
   */
  public String getVASPId()
  {
    // Always null, since no field or setter exists for this value.
    return null;
  }

  /**
   * Not supported.
   */
  public String getVASId()
  {
    return null;
  }

  public String getUACapabilities()
  {
    return uaCapabilities;
  }

  public void setUACapabilities(String uaCapabilities)
  {
    this.uaCapabilities = uaCapabilities;
  }

  public Date getUACapabilitiesTimeStamp()
  {
    return uaCapabilitiesTimeStamp;
  }

  public void setUACapabilitiesTimeStamp(Date uaCapabilitiesTimeStamp)
  {
    this.uaCapabilitiesTimeStamp = uaCapabilitiesTimeStamp;
  }

  public MMSAddress getFrom()
  {
    return from;
  }

  public void setFrom(MMSAddress from)
  {
    this.from = from;
  }

    public String toString()
    {
        // Status, message id, recipient, date and the application ids come from the inherited
        // getters; unset fields print as "null".
        StringBuffer buf = new StringBuffer();
        buf.append("[MM7DeliveryReport");
        buf.append("\n   Status      : ").append(getStatus());
        buf.append("\n   MM7Version  : ").append(getMM7Version());
        buf.append("\n   Trans-ID    : ").append(getTransactionId());
        buf.append("\n   Message-ID  : ").append(getMessageId());
        buf.append("\n   To          : ").append(getTO());
        buf.append("\n   From        : ").append(getFrom());
        buf.append("\n   Date        : ").append(getDate());
        buf.append("\n   Appl-ID     : ").append(getApplicationId());
        buf.append("\n   Repl-Appl-ID: ").append(getReplyApplicationId());
        buf.append("\n   AuxAppl-ID  : ").append(getAuxApplicationInfo());
        buf.append("\n   UA-cap.     : ").append(getUACapabilities());
        buf.append("\n   UA-cap. TS  : ").append(getUACapabilitiesTimeStamp());
        buf.append("\n   Server-ID   : ").append(getServerId());
        buf.append("\n]");
        return buf.toString();
    }
}

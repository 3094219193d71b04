/*
 * Result of a protocol exchange. The success flag, status text, raw body bytes, transaction id and
 * message type are fixed at construction, while headers and a parsed document of any type can be
 * added later. Services read getSuccess and getStatus to decide whether to throw, and getData to
 * decode content. toString lists the headers and only the class name of the document.
 */
package com.dalvebex.mms.protocol;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A response from the MMS protocol.
 */
public class ProtocolResponse
{
    private boolean success;
    private String status;
    /**
     * Headers live in Properties, so lookups are case-sensitive and a missing name gives null.
     */
    private Properties headers = new Properties();
    private Object document;
    private byte[] data;
    private String transactionId;
    private String messageType;

    public ProtocolResponse(boolean success, String status, byte[] data, String transactionId, String messageType)
    {
        this.success = success;
        this.status = status;
        this.data = data;
        this.transactionId = transactionId;
        this.messageType = messageType;
    }

    public String getStatus()
    {
        return status;
    }

    public boolean getSuccess()
    {
        return success;
    }

    public byte[] getData()
    {
        // Returns the very array passed to the constructor; it is not copied.
        return data;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public String getHeader(String name)
    {
        return headers.getProperty(name);
    }

  /**
   * @param document The document to set.
   */
  public void setDocument(Object document)
  {
    this.document = document;
  }

    public void setHeader(String name, String value)
    {
        // Properties throws NullPointerException on a null value, so a null is skipped here and
        // any earlier value for that name stays.
        if (value != null)
        {
            headers.setProperty(name, value);
        }
    }

    /**
     * @return Returns the document.
     */
    public Object getDocument()
    {
        return document;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[Response");
        buf.append("\n  Transaction-ID ").append(transactionId);
        buf.append("\n  Success     : ").append(success ? "true" : "false");
        buf.append("\n  MessageType : ").append(messageType);
        buf.append("\n  Status      : ").append(status);
        buf.append("\n  --- Headers ----");
        // Headers print in hash-table order, not in the order they were set.
        Enumeration keys = headers.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            String value = headers.getProperty(key);
            buf.append("\n    ").append(key).append(": ").append(value);
        }
        // Prints only the document's class name, or "none" when no document is set.
        buf.append("\n  Document    : ").append(getDocument() == null ? "none" : getDocument().getClass().getName());
        buf.append("\n]");
        return buf.toString();
    }
}

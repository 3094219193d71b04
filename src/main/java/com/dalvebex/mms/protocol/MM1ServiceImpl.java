/*
 * Receives MMS over MM1. fetch takes a notification, confirms it to the protocol, downloads the
 * content from its location, decodes the binary encoding into an MMSMessage, acknowledges receipt
 * and passes the message to the listener, strictly in that order. processMessageEvent routes
 * incoming notifications and reports to listeners. setProtocol accepts only an MM1Protocol, which
 * the casts in fetch rely on. The parse methods decode raw bytes or a stream without any network
 * step.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.DefaultMMSService;
import com.dalvebex.mms.MMSCapability;
import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.MMSHelper;
import com.dalvebex.mms.MMSNotification;
import com.dalvebex.mms.MMSReport;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.msg.Message;
import com.dalvebex.msg.MessageEvent;
import com.dalvebex.msg.MessageEventProcessor;
import com.dalvebex.msg.ParseException;
import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of the {@link MM1Service}.
 */
public class MM1ServiceImpl extends DefaultMMSService implements MM1Service, MessageEventProcessor
{
    /** Logger instance. */
    private static Log log = LogService.getLogInstance("com.dalvebex.mms.MM1Service");

    private static com.dalvebex.util.MessageResources messages = com.dalvebex.util.MessageResources.getDefault();

    public MM1ServiceImpl(String name)
    {
        super(name);
    }

    public MMSMessage fetch(MMSNotification notification) throws MMSException
    {
        if (!connected)
        {
            // A disconnected service fails with an unchecked exception here, before the
            // initialisation check, rather than with MMSException.
            throw new IllegalStateException(messages.getString("mm1.protocol.set"));
        }

        // The count is raised before the init check, so a call rejected for missing initialisation
        // is still counted.
        sendCount++;
        if (!initialized)
        {
            throw new MMSException(messages.getString("general.noinit"));
        }

        // first we need to confirm the notification
        try
        {
          if(log.isDebugEnabled())
          {
              log.debug("Confirming Notification (ID: " + notification.getTransactionId() + ")");
          }
          ((MM1Protocol) protocol).confirm(notification.getTransactionId());
        }
        catch (Exception e)
        {
            // A failed confirmation ends the fetch before any content is requested.
            throw new MMSException(messages.getString("mms.protocol.no.confirm") + notification.getTransactionId(), e);
        }

        // And now fetching the content

        ProtocolResponse response;
        try
        {
            String contentUrl = notification.getContentLocation();
            // A notification without a content location cannot be fetched; the first catch below
            // rethrows this MMSException unchanged.
            if (contentUrl == null)
            {
                throw new MMSException(
                    messages.getString("mms.no.location") + notification);
            }
            response = ((MM1Protocol) protocol).fetch(contentUrl);

            if(log.isDebugEnabled())
            {
                log.debug(
                    "    ---- fetchMMS  -->  response of getRequest: " + response + "\n" +
                    "data: \n" + HexUtil.hexDump(response.getData()));
            }
        }
        catch (MMSException ex)
        {
            // Keeps the missing-location message intact; only other exceptions get the generic
            // transaction-failed wrapper.
            throw ex;
        }
        catch (Exception e)
        {
            throw new MMSException("Transaction " + notification.getTransactionId() + " failed.", e);
        }


        // ok, that went well. Convert the data to MMS

        MMSMessage message;
        try
        {
            byte[] data = response.getData();
            if (data == null || data.length == 0)
            {
                throw new MMSException(messages.getString("mms.no.data") + notification.getTransactionId());
            }

            // decode the binary MMS encoding
            message = new EncapsulatedMessage(data).decode();
            if(log.isDebugEnabled())
            {
                log.debug(
                "    ---- fetchMMS  -->  created MMS: " + message);
            }

            try
            {
                // All ok? Then we acknowledge the receipt.
                ((MM1Protocol) protocol).acknowledge(notification.getTransactionId());
              if(log.isDebugEnabled())
              {
                log.debug(
                  "    ---- fetchMMS  -->  acknowledged");
              }
            }
            catch(Exception e)
            {
              // A failed acknowledgement is only logged; the decoded message is still delivered
              // and returned.
              log.warn("failed sending AcknowledgeIndication", e);
            }

            // There you have it
            notifyListener(message);
            return message;
        }
        catch (Exception e)
        {
            byte[] data = response.getData();
            // Every exception from the decode block lands here and is reported as an unparsable
            // response with a hex dump of the data, or "null" when there is none. This includes
            // the empty-data MMSException and any failure from notifyListener.
            throw new MMSException(
              messages.getString("mms.response.unparsable") + (data == null || data.length == 0 ? "null" : "\n" + HexUtil.hexDump(data)), e);
        }
    }

    public void handleMessageEvent(MessageEvent event)
    {
        // Not implemented
    }

    /**
     * Returns <em>true</em> if this event has been processed, and <em>false</em> otherwise.
     */
    public boolean processMessageEvent(MessageEvent event)
    {
        // Only events of type 1 that carry an MMSNotification or a report are handled. Anything
        // else returns false and stays unprocessed.
        if (event == null || event.getType() != 1)
        {
            return false;
        }

        Message message = event.getMessage();
        if (message instanceof MMSNotification || message instanceof MMSReport)
        {
            MMSHelper.dispatchToListener(this, message);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The MM1 protocol supports fetching and sending.
     * @see MMSService#hasCapability(MMSCapability)
     */
    public boolean hasCapability(MMSCapability capability)
    {
        // Only FETCH and SEND report true; every other capability is false.
        return capability == MMSCapability.FETCH || capability == MMSCapability.SEND;
    }

    public void setProtocol(MMSProtocol protocol)
    {
        // The instanceof test already excludes null; any other protocol type is logged and
        // rejected, so the casts to MM1Protocol in fetch cannot fail.
        if (protocol != null && protocol instanceof MM1Protocol)
        {
            // Ok, do as usual
            super.setProtocol(protocol);
        }
        else
        {
            String error = "The MM1 service requires the MM1 Protocol implementation.";
            log.error(error);
            throw new RuntimeException(error);
        }
    }

    public MMSMessage parseMMSEncoding(byte[] data) throws ParseException
    {
        try
        {
            return new EncapsulatedMessage(data).decode();
        }
        catch (Exception e)
        {
            // Only the message text is carried over; the cause and its stack trace are not kept.
            throw new ParseException(e.getMessage());
        }
    }

    public MMSMessage parseMMSEncoding(InputStream is) throws IOException, ParseException
    {
        // copy into a byte array.
        byte[] buf = new byte[1024];
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        try
        {
            int count;
            count = is.read(buf);
            // Reads in 1024-byte chunks until read returns -1 at end of stream; e.g. 2500 bytes
            // arrive as 1024, 1024 and 452.
            while(count > 0)
            {
                boas.write(buf, 0, count);
                count = is.read(buf);
            }
        }
        finally
        {
            boas.flush();
            // The stream is closed here even when reading fails, so callers cannot reuse it after
            // this call.
            is.close();
        }
        return parseMMSEncoding(boas.toByteArray());
    }
}

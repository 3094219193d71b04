/*
 * Reads SMPP PDUs off the SMSC connection and routes them. Responses go to the waiting request
 * with the same sequence number. Requests from the SMSC are answered at once, and a delivered
 * message is then broadcast by the service. A failed read on a live connection disconnects and
 * broadcasts event 10.
 */
package com.dalvebex.msg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The line of an SMPP session: reads PDUs (four byte length first), matches answers to their
 * requests by sequence number, answers the requests of the SMSC (deliver_sm, enquire_link) and
 * hands received messages to the service.
 */
class SmppConnector extends MessageBroadcaster
{
	private SmppSmsService service;

	SmppConnector(SmppSmsService service)
	{
		super("com.dalvebex.msg.smpp.Connector");
		this.service = service;
	}

	protected EventBroadcaster getEventBroadcaster()
	{
		return service;
	}

	public Pdu getOperation(InputStream in)
	{
		try
		{
			DataInputStream data = new DataInputStream(in);
			// the command length counts its own four bytes
			byte[] pdu = new byte[data.readInt() - 4];
			data.readFully(pdu);
			Pdu result = SmppPdu.fromBytes(pdu, service);
			if (log.isDebugEnabled())
			{
				log.debug("Received:\n" + result);
			}
			return result;
		}
		catch (IOException e)
		{
			// The connected check keeps a read failing after disconnect from reporting another
			// loss; null means no PDU was read.
			if (connected)
			{
				log.warn("Connection to the SMSC lost", e);
				disconnect();
				service.broadcast(new MessageEvent(10, null, service));
			}
			return null;
		}
	}

	protected Object getRequestKey(Pdu request)
	{
		return ((SmppPdu) request).getSequenceNumber();
	}

	protected Object getResponseKey(Pdu received)
	{
		// Requests get a null key and go to handleIncomming; a response whose sequence number no
		// request waits for also ends up there.
		return ((SmppPdu) received).isResponse() ? ((SmppPdu) received).getSequenceNumber() : null;
	}

	public void handleIncomming(Pdu pdu)
	{
		SmppPdu request = (SmppPdu) pdu;
		if (request.isResponse())
		{
			log.warn("Answer without a waiting request:\n" + pdu);
			return;
		}
		try
		{
			// Answered before the broadcast and without waiting for a reply (false, 0), so the
			// SMSC has its response even if a listener is slow or throws.
			submitOperation(request.createResponse(), false, 0);
		}
		catch (Exception e)
		{
			log.warn("Unable to answer " + SmppPdu.describeCommandId(request.getHeader().getCommandId()), e);
		}
		if (pdu instanceof DeliverSm)
		{
			service.broadcast(new MessageEvent(1, ((DeliverSm) pdu).getMessage(), service));
		}
	}

	public void operationWritten(Pdu pdu)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sent:\n" + pdu);
		}
	}

	public String getName()
	{
		return "SmppConnector";
	}
}

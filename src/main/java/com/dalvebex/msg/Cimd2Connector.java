/*
 * Frames CIMD2 traffic between STX and ETX for the shared connector logic and pairs answers with
 * requests by transaction number. Answers to waiting requests go through handleResult, which
 * updates and broadcasts the submitted message. Unsolicited SMSC requests go through
 * handleIncomming, which acknowledges them and passes delivered messages and status reports to the
 * owning service.
 */
package com.dalvebex.msg;

import java.io.InputStream;

/**
 * Connector of the CIMD2 service: reads the PDUs from the SMSC, matches the answers to the
 * requests by their transaction number, acknowledges sent messages and answers the messages
 * and status reports the SMSC delivers.
 */
class Cimd2Connector extends MessageBroadcaster
{
	private Cimd2SmsService service;

	Cimd2Connector(Cimd2SmsService service)
	{
		super("com.dalvebex.msg.cimd2.Connector");
		this.service = service;
	}

	protected EventBroadcaster getEventBroadcaster()
	{
		return service;
	}

	/**
	 * Reads one PDU from STX to ETX. A PDU that cannot be parsed is dropped; an end of the stream
	 * or a read error while connected ends the connection with event 10.
	 */
	public Pdu getOperation(InputStream in)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			int c;
			// Bytes before STX are discarded, and the STX itself is kept as the first character of
			// the PDU text.
			while (((c = in.read()) >= 0) && (c != Cimd2Pdu.STX))
			{
				// skip up to the start of the next PDU
			}
			while (c >= 0)
			{
				buffer.append((char) c);
				if (c == Cimd2Pdu.ETX)
				{
					return Cimd2Pdu.parse(buffer.toString());
				}
				c = in.read();
			}
		}
		catch (IllegalArgumentException e)
		{
			// Returning null keeps the line open, and the reader loop simply reads the next PDU.
			log.warn("Dropping unreadable PDU " + buffer, e);
			return null;
		}
		catch (Exception e)
		{
			// After a deliberate disconnect the closed stream fails here, and the connected check
			// keeps that from being reported as a lost line.
			if (isConnected())
			{
				log.warn("Unable to read operation from stream", e);
			}
		}

		if (isConnected())
		{
			log.warn("Connection to the SMSC lost. Disconnecting...");
			disconnect();
			service.broadcast(new MessageEvent(10, null, service));
		}
		return null;
	}

	protected Object getRequestKey(Pdu request)
	{
		return ((Cimd2Pdu) request).getTransactionNumber();
	}

	protected Object getResponseKey(Pdu received)
	{
		// SMSC-originated requests never count as answers, even when their transaction number
		// equals one that a request waits under.
		return ((Cimd2Pdu) received).isRequest() ? null : ((Cimd2Pdu) received).getTransactionNumber();
	}

	/**
	 * A submitted message gets its ID (destination and service centre timestamp of the answer)
	 * and is acknowledged; an error answer acknowledges it negatively. The answer to a logout ends
	 * the reading, since the SMSC closes the line after it.
	 */
	public void handleResult(Pdu in, Pdu out)
	{
		Cimd2Pdu answer = (Cimd2Pdu) in;
		Cimd2Pdu request = (Cimd2Pdu) out;
		if (request.header.operationCode == 2)
		{
			// Stops the reader loop, so the SMSC closing the line afterwards is not reported as a
			// lost connection.
			connected = false;
		}
		if (request.getUserObject() instanceof Message)
		{
			Message msg = (Message) request.getUserObject();
			if (answer.isError(request))
			{
				broadcastMessage(msg, new MessageException(answer.getErrorMessage(request)));
			}
			else
			{
				msg.setID(answer.parameters.getValue(21) + ":" + answer.parameters.getValue(60));
				broadcastMessage(msg, null);
			}
		}
	}

	/**
	 * Answers a delivered message (20) or status report (23) with operation + 50 and the same
	 * transaction number, and hands it to the service.
	 */
	public void handleIncomming(Pdu pdu)
	{
		Cimd2Pdu request = (Cimd2Pdu) pdu;
		if (!request.isRequest())
		{
			log.warn("Answer to no waiting request: " + request);
			return;
		}

		Cimd2Pdu response = new Cimd2Pdu();
		// Operation 20 is answered with 70 and 23 with 73, reusing the SMSC's transaction number.
		response.header.operationCode = request.header.operationCode + 50;
		response.header.transactionNumber = request.header.transactionNumber;
		try
		{
			// This must not wait, because it runs on the reader thread, and only that thread could
			// deliver an answer.
			submitOperation(response, false, 0);
		}
		catch (Exception e)
		{
			log.warn("Unable to answer " + request, e);
		}

		Message msg = null;
		if (request.header.operationCode == 20)
		{
			msg = request.toMessage();
		}
		else if (request.header.operationCode == 23)
		{
			msg = request.toStatusReport();
		}
		if (msg != null)
		{
			service.messageReceived(msg);
		}
	}

	public String getName()
	{
		return "Cimd2Connector";
	}
}

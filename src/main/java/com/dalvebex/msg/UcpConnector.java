/*
 * Runs one UCP link to an SMSC on top of MessageBroadcaster. execute stamps each outgoing
 * operation with the next transaction number and waits for its result, which getRequestKey and
 * getResponseKey pair with the operation by that number. getOperation cuts STX-to-ETX frames out
 * of the input stream, and handleIncomming answers the operations the SMSC starts and passes
 * accepted messages to the owning UcpSmsService as events. open must run before execute, since
 * open starts the connection.
 */
package com.dalvebex.msg;

import com.dalvebex.util.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The connection to a UCP SMSC: writes operations numbered by TRN, matches the results to them
 * and answers the operations the SMSC sends (delivered messages and notifications).
 */
class UcpConnector extends MessageBroadcaster
{
	private UcpSmsService service;
	/**
	 * The next TRN to hand out. It always stays in 0 to 99 so that it fits the two-digit TRN
	 * field, and it is guarded by this.
	 */
	private int transactionNumber;

	UcpConnector(UcpSmsService service)
	{
		super("com.dalvebex.msg.ucp.UcpConnector");
		this.service = service;
	}

	/**
	 * Opens the TCP connection and starts reading from it.
	 */
	void open(String host, int port) throws IOException
	{
		Socket socket = new Socket(host, port);
		startConnection(socket.getInputStream(), socket.getOutputStream());
	}

	/**
	 * Sends an operation under the next transaction number and waits for its result.
	 *
	 * @return the positive result
	 * @throws MessageException on a NACK (with its error code and text), a time-out or a broken
	 * connection
	 */
	UcpPdu execute(UcpPdu operation, long timeout) throws MessageException
	{
		synchronized (this)
		{
			// Taking and advancing the number under one lock keeps two threads from sending the
			// same TRN. After 99 the number wraps to 0.
			operation.transactionNumber = transactionNumber;
			transactionNumber = (transactionNumber + 1) % 100;
		}
		UcpPdu answer;
		try
		{
			answer = (UcpPdu) submitOperation(operation, true, timeout);
		}
		catch (IOException e)
		{
			throw new MessageException("UCP operation " + operation.operationType + " failed: " + e.getMessage(), e);
		}
		catch (TimeoutException e)
		{
			throw new MessageException("UCP operation " + operation.operationType + " failed: " + e.getMessage(), e);
		}
		// Reached only with an answer, since time-outs and I/O errors have already thrown. A NACK
		// becomes an exception carrying its error code and system message.
		if (!answer.isAck())
		{
			throw new MessageException("UCP operation " + operation.operationType + " refused, error "
				+ answer.getErrorCode() + ": " + answer.getSystemMessage());
		}
		return answer;
	}

	/**
	 * Reads one frame from STX to ETX. A frame with a wrong checksum is dropped; if it is an
	 * operation, it is answered with a NACK (error 01). The end of the stream or an I/O error
	 * while connected closes the connection and reports it (event 10).
	 */
	public Pdu getOperation(InputStream in)
	{
		try
		{
			StringBuffer buffer = null;
			int c;
			while ((c = in.read()) >= 0)
			{
				// Every STX starts a fresh buffer. Bytes before it are thrown away, and so is a
				// partial frame cut off by a new STX.
				if (c == UcpPdu.STX)
				{
					buffer = new StringBuffer();
				}
				if (buffer != null)
				{
					buffer.append((char) c);
					if (c == UcpPdu.ETX)
					{
						break;
					}
				}
			}
			// c is negative only when the stream ended before an ETX arrived.
			if (c < 0)
			{
				connectionLost();
				return null;
			}
			UcpPdu pdu = UcpPdu.parse(buffer.toString());
			if (log.isDebugEnabled())
			{
				log.debug("Received " + pdu);
			}
			if (!pdu.checksumValid)
			{
				log.warn("Checksum error, dropping " + pdu);
				// Only an operation is answered. A result with a bad checksum is dropped without
				// reply, so nothing is paired with the operation waiting for it.
				if (!pdu.result)
				{
					submitOperation(pdu.createResult(false, UcpPdu.CHECKSUM_ERROR, "Checksum error"), false, 0);
				}
				return null;
			}
			return pdu;
		}
		catch (IllegalArgumentException e)
		{
			// Parse failures land here, including a NumberFormatException from a non-numeric TRN,
			// LEN or OT. The frame is dropped but the connection stays up.
			log.warn("Dropping malformed UCP data", e);
			return null;
		}
		catch (Exception e)
		{
			// Any other failure, such as an IOException from the read, ends the connection.
			connectionLost();
			return null;
		}
	}

	private void connectionLost()
	{
		// Guarded by connected, so a read that fails once the link is no longer marked connected
		// logs and broadcasts nothing.
		if (connected)
		{
			log.warn("Connection to the SMSC lost");
			disconnect();
			service.broadcast(new MessageEvent(10, null, service));
		}
	}

	protected Object getRequestKey(Pdu request)
	{
		return new Integer(((UcpPdu) request).transactionNumber);
	}

	protected Object getResponseKey(Pdu received)
	{
		UcpPdu pdu = (UcpPdu) received;
		// Operations from the SMSC get no key, so only results can be paired with a waiting
		// execute.
		return pdu.result ? new Integer(pdu.transactionNumber) : null;
	}

	/**
	 * Answers a delivered message (52) or notification (53) with an ACK whose system message is
	 * recipient:SCTS and hands it to the listeners as an incoming message (event 1). While the
	 * service is not receiving, or for any other operation, the answer is a NACK, so that the
	 * SMSC keeps the message.
	 */
	public void handleIncomming(Pdu pdu)
	{
		UcpPdu operation = (UcpPdu) pdu;
		// A result that gets here matched no waiting operation, so it is logged and dropped
		// without an answer.
		if (operation.result)
		{
			log.warn("Result without a waiting operation: " + operation);
			return;
		}
		SmsMessage message = null;
		UcpPdu answer;
		if (((operation.operationType == UcpPdu.DELIVER) || (operation.operationType == UcpPdu.NOTIFICATION))
			&& service.isReceiving())
		{
			try
			{
				message = operation.toMessage();
				// The ACK's system message is the decoded message's ID, recipient:SCTS.
				answer = operation.createResult(true, null, message.getID());
			}
			catch (RuntimeException e)
			{
				log.warn("Unable to decode " + operation, e);
				// A 52 or 53 that cannot be decoded gets NACK 02 and is not broadcast.
				answer = operation.createResult(false, "02", "Syntax error");
			}
		}
		else
		{
			answer = operation.createResult(false, UcpPdu.NOT_ALLOWED, "Operation not allowed");
		}
		try
		{
			submitOperation(answer, false, 0);
		}
		catch (Exception e)
		{
			log.warn("Unable to answer " + operation, e);
		}
		// The event goes out after the answer even when sending the answer failed, but only for an
		// ACK, so refused operations never reach listeners.
		if (answer.isAck())
		{
			service.broadcast(new MessageEvent(1, message, service));
		}
	}

	protected EventBroadcaster getEventBroadcaster()
	{
		return service;
	}

	public String getName()
	{
		return "UCP connector";
	}
}

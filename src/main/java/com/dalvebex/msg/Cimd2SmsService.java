/*
 * Implements the SMS service over a CIMD2 SMSC. init reads the configuration, and connect opens a
 * socket, hands its streams to the connector and logs in. Every operation goes through execute,
 * which numbers the request, waits on the connector for the matching answer and turns errors into
 * MessageException. Messages the connector receives come back through messageReceived and are
 * broadcast at once or queued until startReceiving. init must come before connect, and a failed
 * login closes the line again.
 */
package com.dalvebex.msg;

import com.dalvebex.util.MessageResources;
import com.dalvebex.util.TimeoutException;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * SMS service over a CIMD2 SMSC, reached by TCP. Configuration keys: cimd2.host and cimd2.port of
 * the SMSC, cimd2.user and cimd2.password of the login, cimd2.timeout (milliseconds to wait for
 * an answer, default 30000) and cimd2.statusreport (the status report request sent when a
 * message asks for a report, default 62).
 * <p>
 * A sent message gets the ID "destination:service centre timestamp" from the SMSC's answer;
 * status reports carry the same ID, and cancel and query use it.
 */
public class Cimd2SmsService extends EventBroadcaster
{
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.cimd2.Service");
	private static MessageResources messages = GsmHelper.getResourceProperties();

	private Cimd2Connector connector = new Cimd2Connector(this);

	private String host;
	private int port;
	private String user;
	private String password;
	private long timeout;
	private int statusReportRequest;

	/**
	 * Received while not receiving.
	 */
	private Vector waiting = new Vector();

	/**
	 * The application numbers its requests with the odd numbers 1 to 255.
	 */
	private int transactionNumber = -1;

	public Cimd2SmsService()
	{
		super();
	}

	public void init(Properties properties) throws MessageException
	{
		this.properties = properties;
		host = properties.getProperty("cimd2.host");
		// A missing cimd2.port makes parseInt throw NumberFormatException, which escapes as an
		// unchecked exception rather than a MessageException.
		port = Integer.parseInt(properties.getProperty("cimd2.port"));
		user = properties.getProperty("cimd2.user");
		password = properties.getProperty("cimd2.password");
		timeout = Long.parseLong(properties.getProperty("cimd2.timeout", "30000"));
		statusReportRequest = Integer.parseInt(properties.getProperty("cimd2.statusreport", "62"));
		initialized = true;
	}

	/**
	 * Opens the line to the SMSC and logs in (operation 01).
	 */
	public synchronized void connect() throws MessageException
	{
		if (!initialized)
		{
			throw new MessageException(messages.getString("general.noinit"));
		}
		try
		{
			Socket socket = new Socket(host, port);
			// Buffered because the connector reads the input one byte at a time.
			connector.startConnection(new BufferedInputStream(socket.getInputStream()), socket.getOutputStream());
		}
		catch (IOException e)
		{
			throw new MessageException(e.getMessage(), e);
		}

		Cimd2Pdu login = new Cimd2Pdu(this);
		login.header.operationCode = 1;
		login.parameters.add(new Cimd2Pdu.Parameter(10, user));
		login.parameters.add(new Cimd2Pdu.Parameter(11, password));
		try
		{
			execute(login);
		}
		catch (MessageException e)
		{
			// Closing the line keeps a rejected login from leaving a connection open without a
			// session.
			connector.disconnect();
			throw e;
		}
	}

	/**
	 * Logs out (operation 02) and closes the line.
	 */
	public synchronized void disconnect() throws MessageException
	{
		if (connector.isConnected())
		{
			Cimd2Pdu logout = new Cimd2Pdu(this);
			logout.header.operationCode = 2;
			try
			{
				execute(logout);
			}
			finally
			{
				// The line is closed even when the logout fails or times out, and the exception
				// still reaches the caller.
				connector.disconnect();
			}
		}
	}

	public boolean isConnected()
	{
		return connector.isConnected();
	}

	/**
	 * Submits the message (operation 03), or each part of a multi-part message, and waits for the
	 * answers; each part gets its ID from its answer.
	 */
	public void sendMessage(Message message) throws MessageException
	{
		if (message == null)
		{
			throw new MessageException(messages.getString("general.msgnull"));
		}
		Message[] parts = getParts(message);
		for (int i = 0; i < parts.length; i++)
		{
			Cimd2Pdu submit = new Cimd2Pdu(this, parts[i]);
			// The part itself is the user object, so the connector's handleResult can set its ID
			// and broadcast its outcome. Parts go one at a time, and the first failing part stops
			// the rest.
			submit.setUserObject(parts[i]);
			execute(submit);
		}
	}

	/**
	 * Cancels the message (operation 06, cancel mode 2: the message with this destination and
	 * timestamp), each part of a multi-part message.
	 */
	public void cancel(Message message) throws MessageException
	{
		Message[] parts = getParts(message);
		for (int i = 0; i < parts.length; i++)
		{
			// createForMessage throws IllegalStateException for a part without an ID, before
			// anything is sent for that part.
			Cimd2Pdu cancel = createForMessage(6, parts[i]);
			cancel.parameters.add(new Cimd2Pdu.Parameter(59, "2"));
			execute(cancel);
		}
	}

	/**
	 * Enquires the status of the message (operation 04), each part of a multi-part message. Each
	 * answer is broadcast as an incoming StatusReportMessage.
	 */
	public void query(Message message) throws MessageException
	{
		Message[] parts = getParts(message);
		for (int i = 0; i < parts.length; i++)
		{
			Cimd2Pdu answer = execute(createForMessage(4, parts[i]));
			broadcast(new MessageEvent(1, answer.toStatusReport(), this));
		}
	}

	/**
	 * Sends the alive operation (40).
	 */
	public boolean isAlive()
	{
		// The time is recorded before sending, so it marks the attempt even when the attempt
		// fails.
		lastIsAliveTime = System.currentTimeMillis();
		Cimd2Pdu alive = new Cimd2Pdu(this);
		alive.header.operationCode = 40;
		try
		{
			execute(alive);
			return true;
		}
		catch (MessageException e)
		{
			log.warn("Alive operation failed", e);
			return false;
		}
	}

	/**
	 * Broadcasts the messages and status reports received so far, and from now on each as it
	 * arrives.
	 */
	public void startReceiving()
	{
		synchronized (waiting)
		{
			// Holding the lock that messageReceived uses means no message can arrive between
			// flushing the queue and switching to direct broadcast, so arrival order is kept.
			receiving = true;
			for (int i = 0; i < waiting.size(); i++)
			{
				broadcast(new MessageEvent(1, (Message) waiting.elementAt(i), this));
			}
			waiting.removeAllElements();
		}
	}

	/**
	 * A message or status report the SMSC delivered: broadcast while receiving, else kept.
	 */
	void messageReceived(Message msg)
	{
		synchronized (waiting)
		{
			if (receiving)
			{
				broadcast(new MessageEvent(1, msg, this));
			}
			else
			{
				waiting.addElement(msg);
			}
		}
	}

	public void stopReceiving()
	{
		receiving = false;
	}

	public boolean hasCapability(Capability capability)
	{
		return (capability == Capability.RECEIVE) || (capability == Capability.CANCEL) || (capability == Capability.QUERY);
	}

	public synchronized int nextTransactionNumber()
	{
		// Starting from -1 the sequence is 1, 3, ..., 255, then (255 + 2) % 256 = 1 again. It is
		// synchronized because several threads may send at once.
		transactionNumber = (transactionNumber + 2) % 256;
		return transactionNumber;
	}

	public int getStatusReportRequest()
	{
		return statusReportRequest;
	}

	private static Message[] getParts(Message message)
	{
		// A MultiPartMessage whose parts are still null is handled as a single message.
		if ((message instanceof MultiPartMessage) && (((MultiPartMessage) message).getParts() != null))
		{
			return ((MultiPartMessage) message).getParts();
		}
		return new Message[] {message};
	}

	/**
	 * A request naming a sent message by destination and timestamp, taken from its ID.
	 */
	private Cimd2Pdu createForMessage(int operation, Message message)
	{
		String id = message.getID();
		if (id == null)
		{
			throw new IllegalStateException("The message has no ID");
		}
		Cimd2Pdu pdu = new Cimd2Pdu(this);
		pdu.header.operationCode = operation;
		// The ID is split at its last colon, so "D:T" gives destination D and timestamp T; an ID
		// without a colon makes substring throw.
		int colon = id.lastIndexOf(':');
		pdu.parameters.add(new Cimd2Pdu.Parameter(21, id.substring(0, colon)));
		pdu.parameters.add(new Cimd2Pdu.Parameter(60, id.substring(colon + 1)));
		return pdu;
	}

	/**
	 * Sends a request and waits for its answer.
	 *
	 * @throws MessageException with the SMSC's error text if the answer is an error, or if the
	 * line fails or no answer comes in time
	 */
	private Cimd2Pdu execute(Cimd2Pdu request) throws MessageException
	{
		// The transaction number is the connector's request key, so it must be set before
		// submitting.
		request.assignTransactionNumber();
		Cimd2Pdu answer;
		try
		{
			answer = (Cimd2Pdu) connector.submitOperation(request, true, timeout);
		}
		catch (IOException e)
		{
			throw new MessageException(e.getMessage(), e);
		}
		catch (TimeoutException e)
		{
			throw new MessageException(e.getMessage(), e);
		}
		// For a submit, the connector has already broadcast the failure for the message before
		// this throws.
		if (answer.isError(request))
		{
			throw new MessageException(answer.getErrorMessage(request));
		}
		return answer;
	}
}

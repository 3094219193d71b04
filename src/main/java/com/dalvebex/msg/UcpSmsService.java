/*
 * Configures and drives a UcpConnector as a message service. init reads the properties, and
 * connect opens TCP and then the session. sendMessage, cancel, query and isAlive each go through
 * connector.execute with the configured timeout. connect must follow init, and the other
 * operations need an open connection, which checkConnected enforces. Messages from the SMSC reach
 * listeners through the connector, which calls this service's broadcast and asks isReceiving
 * before accepting them.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.util.Properties;

/**
 * Sends and receives SMS through a UCP (EMI) SMSC over TCP.<p>
 * Configuration: <code>ucp.host</code>, <code>ucp.port</code> (the SMSC),
 * <code>ucp.sender</code> and <code>ucp.password</code> (the session, operation 60; the sender
 * is also the originator of messages that have none), <code>ucp.timeout</code> (milliseconds to
 * wait for a result, default 30000).
 */
public class UcpSmsService extends EventBroadcaster
{
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.ucp.UcpSmsService");
	private static MessageResources messages = GsmHelper.getResourceProperties();

	/**
	 * A new connector is made on each connect; this stays null until the first connect.
	 */
	private UcpConnector connector;
	private String host;
	private int port;
	private String sender;
	private String password;
	private long timeout;

	public UcpSmsService()
	{
	}

	public void init(Properties properties) throws MessageException
	{
		this.properties = properties;
		host = properties.getProperty("ucp.host");
		sender = properties.getProperty("ucp.sender");
		password = properties.getProperty("ucp.password", "");
		try
		{
			// The default of -1 makes a missing port fail the check below. A malformed value
			// surfaces as MessageException.
			port = HexUtil.getIntProperty("ucp.port", properties, -1);
			timeout = HexUtil.getLongProperty("ucp.timeout", properties, 30000);
		}
		catch (IllegalArgumentException e)
		{
			throw new MessageException(e.getMessage());
		}
		if ((host == null) || (port < 0))
		{
			throw new MessageException("ucp.host and ucp.port must be configured");
		}
		initialized = true;
	}

	/**
	 * Connects to the SMSC and opens the session (operation 60) with the configured sender and
	 * password.
	 */
	public synchronized void connect() throws MessageException
	{
		if (!initialized)
		{
			throw new MessageException(messages.getString("general.noinit"));
		}
		// Calling connect again while connected keeps the open link and does nothing.
		if (isConnected())
		{
			return;
		}
		connector = new UcpConnector(this);
		try
		{
			connector.open(host, port);
		}
		catch (IOException e)
		{
			throw new MessageException("Unable to connect to " + host + ":" + port + ": " + e.getMessage(), e);
		}
		// OAdC/OTON/ONPI/STYP/PWD/NPWD/VERS/LAdC/LTON/LNPI/OPID/RES1: abbreviated number, SMSC
		// specific plan, open session, version 0100
		String[] fields = new String[] { sender, "6", "5", "1", UcpPdu.encodeIra(password), null, "0100",
			null, null, null, null, null };
		try
		{
			connector.execute(new UcpPdu(0, false, UcpPdu.SESSION, fields), timeout);
		}
		catch (MessageException e)
		{
			// A refused or timed-out session leaves no open socket behind.
			connector.disconnect();
			throw e;
		}
		log.info("UCP session open with " + host + ":" + port);
	}

	public void disconnect()
	{
		if (connector != null)
		{
			connector.disconnect();
		}
	}

	public boolean isConnected()
	{
		return (connector != null) && connector.isConnected();
	}

	/**
	 * Sends every part with operation 51. The ID of each part, and of the message, is the
	 * system message of the ACK: recipient:SCTS.
	 */
	public void sendMessage(Message message) throws MessageException
	{
		if (message == null)
		{
			throw new MessageException(messages.getString("general.msgnull"));
		}
		checkConnected();
		// A single message is sent as one part on its own.
		SmsMessage[] parts = (message instanceof MultiPartMessage)
			? ((MultiPartMessage) message).getParts() : new SmsMessage[] { (SmsMessage) message };
		// Parts go one at a time, each waiting for its ACK. The first failure is broadcast for
		// that part and stops the remaining parts.
		for (int i = 0; i < parts.length; i++)
		{
			try
			{
				UcpPdu answer = connector.execute(UcpPdu.createSubmit(parts[i], sender), timeout);
				// The ACK's system message, recipient:SCTS, becomes the part's ID, which
				// executeBatch later hands on to BatchMessage.
				parts[i].setID(answer.getSystemMessage());
				connector.broadcastMessage(parts[i], null);
			}
			catch (MessageException e)
			{
				connector.broadcastMessage(parts[i], e);
				throw e;
			}
		}
		// The whole message takes the ID of its first part.
		message.setID(parts[0].getID());
	}

	/**
	 * Sends the alert operation (31).
	 *
	 * @return true if the SMSC acknowledged it
	 */
	public boolean isAlive()
	{
		// The time is recorded even when not connected.
		lastIsAliveTime = System.currentTimeMillis();
		if (!isConnected())
		{
			return false;
		}
		try
		{
			// The alert carries the configured sender as its first field.
			connector.execute(new UcpPdu(0, false, UcpPdu.ALERT, new String[] { sender, "0539" }), timeout);
			return true;
		}
		catch (MessageException e)
		{
			log.warn("Alert operation failed", e);
			return false;
		}
	}

	public void startReceiving()
	{
		receiving = true;
	}

	public void stopReceiving()
	{
		receiving = false;
	}

	public boolean hasCapability(Capability capability)
	{
		// Receiving, cancel and query are the only capabilities claimed.
		return (capability == Capability.RECEIVE) || (capability == Capability.CANCEL)
			|| (capability == Capability.QUERY);
	}

	/**
	 * Deletes the sent message (all its parts) from the SMSC with operation 56.
	 */
	public void cancel(Message message) throws MessageException
	{
		executeBatch(UcpPdu.DELETE, message);
	}

	/**
	 * Inquires with operation 55 whether the SMSC still holds the sent message (all its parts);
	 * a NACK throws MessageException.
	 */
	public void query(Message message) throws MessageException
	{
		executeBatch(UcpPdu.INQUIRY, message);
	}

	/**
	 * Sends the operation for the message and its list of timestamps, made by a BatchMessage.
	 */
	private void executeBatch(int operationType, Message message) throws MessageException
	{
		checkConnected();
		SmsMessage[] parts = (message instanceof MultiPartMessage)
			? ((MultiPartMessage) message).getParts() : new SmsMessage[] { (SmsMessage) message };
		Message[] list = new Message[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			list[i] = parts[i];
			if (parts[i].getSender() == null)
			{
				// The part went with the configured sender, which the batch needs too
				list[i] = new Message();
				list[i].setSender(sender);
				list[i].setRecipient(parts[i].getRecipient());
				list[i].setID(parts[i].getID());
			}
		}
		BatchMessage batch = new BatchMessage(list);
		String[] fields = new String[UcpPdu.FIELDS_50];
		fields[UcpPdu.ADC] = batch.getRecipient();
		// The originator follows the first part only, falling back to the configured sender when
		// that part has none.
		UcpPdu.setOriginator(fields, parts[0], sender);
		fields[UcpPdu.MT] = "3";
		fields[UcpPdu.MSG] = UcpPdu.encodeIra(batch.getMessage());
		// A NACK throws MessageException from execute. An ACK gives the caller nothing back.
		connector.execute(new UcpPdu(0, false, operationType, fields), timeout);
	}

	private void checkConnected() throws MessageException
	{
		if (!isConnected())
		{
			throw new MessageException("Not connected to the SMSC");
		}
	}
}

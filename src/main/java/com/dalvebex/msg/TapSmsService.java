/*
 * Drives a login and paging session with a TAP terminal through a TapConnector. connect opens the
 * line, dials if a number is set, waits for the ID= prompt, logs in and waits for the go-ahead.
 * sendMessage sends one block per page and reads ACK, NAK or RS, and disconnect sends EOT. Every
 * exchange is a write followed by a wait for the next single answer, with TRIES bounding repeats;
 * init must run first.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.util.Properties;

/**
 * Sends pages through a TAP (Telocator Alphanumeric Protocol) paging terminal.<p>
 * Configuration: <code>tap.port</code> (the line: a serial device path, or host:port),
 * <code>tap.phone</code> (if set, the number the modem on the line dials first),
 * <code>tap.password</code> (the login password), <code>tap.timeout</code> (milliseconds to wait
 * for an answer, default 10000).
 */
public class TapSmsService extends EventBroadcaster
{
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.tap.TapSmsService");
	private static MessageResources messages = GsmHelper.getResourceProperties();

	/** Tries of a login or a block before the service gives up. */
	private static final int TRIES = 3;

	private TapConnector connector;
	private String port;
	private String phone;
	private String password;
	private long timeout;
	private int pages;

	public TapSmsService()
	{
	}

	public void init(Properties properties) throws MessageException
	{
		this.properties = properties;
		port = properties.getProperty("tap.port");
		phone = properties.getProperty("tap.phone");
		// A missing password logs in with ESC PG1 alone.
		password = properties.getProperty("tap.password", "");
		try
		{
			timeout = HexUtil.getLongProperty("tap.timeout", properties, 10000);
		}
		catch (IllegalArgumentException e)
		{
			// A tap.timeout that getLongProperty rejects is reported as a configuration error.
			throw new MessageException(e.getMessage());
		}
		if (port == null)
		{
			throw new MessageException("tap.port must be configured");
		}
		initialized = true;
	}

	/**
	 * Opens the line, dials the configured number, waits for the ID= prompt and logs in with
	 * ESC PG1 and the password; the terminal accepts with ACK and then says go ahead (ESC [p).
	 */
	public synchronized void connect() throws MessageException
	{
		if (!initialized)
		{
			throw new MessageException(messages.getString("general.noinit"));
		}
		if (isConnected())
		{
			return;
		}
		connector = new TapConnector(this);
		try
		{
			connector.openLine(port);
			if (phone != null)
			{
				// Dialling succeeds only on an answer starting with CONNECT; BUSY, NO CARRIER and
				// similar answers end the connect.
				TapConnector.TapPdu answer = connector.send("ATD" + phone + TapConnector.CR, timeout);
				if ((answer == null) || !answer.line.startsWith("CONNECT"))
				{
					throw new MessageException("Unable to dial " + phone + ": " + ((answer == null) ? "no answer" : answer.line));
				}
			}
			TapConnector.TapPdu answer = null;
			// Up to three CRs, each waiting 2 seconds, to draw the ID= prompt; any other answer
			// makes it try again.
			for (int i = 0; (i < TRIES) && ((answer == null) || !"ID=".equals(answer.line)); i++)
			{
				answer = connector.send(String.valueOf(TapConnector.CR), 2000);
			}
			if ((answer == null) || !"ID=".equals(answer.line))
			{
				throw new MessageException("No ID= prompt from the paging terminal: " + text(answer));
			}
			answer = null;
			// Repeats the login only on NAK or no answer; any other answer, such as ESC EOT, ends
			// the loop and is checked below. The connector never returns an empty line, so
			// charAt(0) always finds a character.
			for (int i = 0; (i < TRIES) && ((answer == null) || (answer.line.charAt(0) == TapConnector.NAK)); i++)
			{
				answer = connector.send(TapConnector.ESC + "PG1" + password + TapConnector.CR, timeout);
			}
			if ((answer == null) || (answer.line.charAt(0) != TapConnector.ACK))
			{
				throw new MessageException("Login refused by the paging terminal: " + text(answer));
			}
			// The go-ahead comes as its own answer after the ACK, so it is read without writing
			// anything.
			answer = connector.next(timeout);
			if ((answer == null) || !answer.line.equals(TapConnector.ESC + "[p"))
			{
				throw new MessageException("No go-ahead from the paging terminal: " + text(answer));
			}
		}
		catch (IOException e)
		{
			// Each failure closes the line before reporting, so a later connect starts with a new
			// connector.
			connector.disconnect();
			throw new MessageException("Unable to reach the paging terminal on " + port + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			connector.disconnect();
			throw new MessageException("Interrupted while logging in");
		}
		catch (MessageException e)
		{
			connector.disconnect();
			throw e;
		}
	}

	/**
	 * Ends the session with EOT; the terminal answers with ESC EOT.
	 */
	public synchronized void disconnect()
	{
		if (isConnected())
		{
			try
			{
				// Ending the session is best effort: a failed write is only logged, and the line
				// is closed anyway.
				TapConnector.TapPdu answer = connector.send(TapConnector.EOT + "" + TapConnector.CR, timeout);
				log.info("Session ended: " + text(answer));
			}
			catch (IOException e)
			{
				log.warn("Unable to end the session", e);
			}
		}
		// The connector is closed even without a session, as long as one was created.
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
	 * Sends the page as a block with the recipient as pager id. The block is sent again on a
	 * NAK; an RS refuses the page with the terminal's text.
	 */
	public void sendMessage(Message message) throws MessageException
	{
		if (message == null)
		{
			throw new MessageException(messages.getString("general.msgnull"));
		}
		if (!isConnected())
		{
			throw new MessageException("Not connected to the paging terminal");
		}
		if (message.getRecipient() == null)
		{
			throw new MessageException(messages.getString("general.norecipient"));
		}
		// The fields are the recipient as pager id and the text, with a null text sent as an empty
		// field.
		String block = TapConnector.block(new String[] { message.getRecipient(),
			(message.getMessage() == null) ? "" : message.getMessage() });
		try
		{
			TapConnector.TapPdu answer = null;
			// The block goes out at most three times; after three NAKs the last NAK is reported as
			// a refusal.
			for (int i = 0; (i < TRIES) && ((answer == null) || (answer.line.charAt(0) == TapConnector.NAK)); i++)
			{
				answer = connector.send(block, timeout);
			}
			if ((answer == null) || (answer.line.charAt(0) != TapConnector.ACK))
			{
				throw new MessageException("Page refused by the paging terminal: " + text(answer));
			}
			synchronized (this)
			{
				// The counter is raised under the service's lock so that concurrent pages get
				// distinct ids; for example, the third page's id ends in -3.
				message.setID(System.currentTimeMillis() + "-" + (++pages));
			}
			connector.broadcastMessage(message, null);
		}
		catch (IOException e)
		{
			MessageException ex = new MessageException("Unable to send the page: " + e.getMessage(), e);
			// Listeners get the failure with its error before it is thrown.
			connector.broadcastMessage(message, ex);
			throw ex;
		}
		catch (MessageException e)
		{
			connector.broadcastMessage(message, e);
			throw e;
		}
	}

	private static String text(TapConnector.TapPdu answer)
	{
		// Falls back to the escaped line when the answer had no text lines.
		return (answer == null) ? "no answer" : ((answer.text.length() == 0) ? answer.toString() : answer.text);
	}

	/**
	 * TAP has no keep-alive operation, so the line counts as alive.
	 */
	public boolean isAlive()
	{
		lastIsAliveTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * @throws IllegalStateException always: a paging terminal sends nothing to receive
	 */
	public void startReceiving() throws IllegalStateException
	{
		throw new IllegalStateException("TAP cannot receive messages");
	}

	public void stopReceiving()
	{
	}
}

/*
 * Turns the byte stream from a paging terminal into answer objects and passes them to senders
 * through a queue. getOperation reads lines until one ends an answer, handleIncomming queues it,
 * and send or next take it out with a time-out. Answers carry no key, so send clears the queue
 * before writing; only answers that arrive after the write count.
 */
package com.dalvebex.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The line to a TAP paging terminal: a serial device path, or host:port. It writes what the
 * service sends and collects what the terminal answers, one answer at a time: the text lines
 * and the line that ends the answer (ACK, NAK, RS, ESC EOT, ESC [p, the ID= prompt, or a modem
 * result such as CONNECT).
 */
class TapConnector extends MessageBroadcaster
{
	static final char STX = 0x02;
	static final char ETX = 0x03;
	static final char EOT = 0x04;
	static final char ACK = 0x06;
	static final char CR = 0x0d;
	static final char NAK = 0x15;
	static final char ESC = 0x1b;
	static final char RS = 0x1e;

	private TapSmsService service;
	private BlockingQueue answers = new LinkedBlockingQueue();

	TapConnector(TapSmsService service)
	{
		super("com.dalvebex.msg.tap.TapConnector");
		this.service = service;
	}

	/**
	 * Writes the data and waits for the terminal's answer.
	 *
	 * @return the answer, or null if none came within the time-out
	 */
	TapPdu send(String data, long timeout) throws IOException
	{
		// A late answer to an earlier write would otherwise be taken as the answer to this one.
		answers.clear();
		try
		{
			// The write does not wait through the broadcaster; the answer is awaited with poll
			// below.
			submitOperation(new TapPdu(data, null), false, 0);
			return (TapPdu) answers.poll(timeout, TimeUnit.MILLISECONDS);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * @return the next answer, or null if none came within the time-out
	 */
	TapPdu next(long timeout) throws InterruptedException
	{
		return (TapPdu) answers.poll(timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * A TAP block: STX, the fields each ended by CR, ETX, the checksum, CR.
	 */
	static String block(String[] fields)
	{
		StringBuffer buffer = new StringBuffer().append(STX);
		for (int i = 0; i < fields.length; i++)
		{
			buffer.append(fields[i]).append(CR);
		}
		buffer.append(ETX);
		// Example: fields 123 and HI sum to 326 = 0x146 from STX to ETX, so the block ends with
		// 146 and CR.
		return buffer.append(checksum(buffer.toString())).append(CR).toString();
	}

	/**
	 * The sum of the 7-bit values of all characters from STX to ETX, its low 12 bits written as
	 * three characters '0' + 4 bits each.
	 */
	static String checksum(String data)
	{
		int sum = 0;
		for (int i = 0; i < data.length(); i++)
		{
			sum += data.charAt(i) & 0x7f;
		}
		// Nibbles above 9 give the characters ':' to '?', and bits above the low twelve are
		// dropped.
		return new StringBuffer().append((char) ('0' + ((sum >> 8) & 0x0f)))
			.append((char) ('0' + ((sum >> 4) & 0x0f))).append((char) ('0' + (sum & 0x0f))).toString();
	}

	/**
	 * Reads lines up to the one that ends an answer. Blank lines and line feeds are skipped.
	 */
	public Pdu getOperation(InputStream in)
	{
		StringBuffer text = new StringBuffer();
		StringBuffer line = new StringBuffer();
		try
		{
			for (int c; (c = in.read()) >= 0;)
			{
				// CR or LF ends a line, so a CR LF pair gives an empty line that is skipped.
				if ((c != CR) && (c != '\n'))
				{
					line.append((char) c);
					// The prompt comes without CR
					if (!"ID=".equals(line.toString()))
					{
						continue;
					}
				}
				String received = line.toString();
				line.setLength(0);
				if (received.length() == 0)
				{
					continue;
				}
				char first = received.charAt(0);
				if ((first == ACK) || (first == NAK) || (first == RS) || (first == ESC) || received.equals("ID=")
					|| received.matches("CONNECT.*|NO CARRIER|BUSY|NO DIALTONE|NO ANSWER|ERROR"))
				{
					// Clearing connected first keeps the end of stream that follows the hang-up
					// from being reported as a lost line.
					if (received.startsWith(ESC + "" + EOT))
					{
						// The terminal ends the session and hangs up
						connected = false;
					}
					// The text lines before the ending line are joined by newlines and trimmed; an
					// answer's text is never null.
					return new TapPdu(received, text.toString().trim());
				}
				text.append(received).append('\n');
			}
			connectionLost();
		}
		catch (IOException e)
		{
			connectionLost();
		}
		return null;
	}

	private void connectionLost()
	{
		// Only while connected, so a session the terminal ended with ESC EOT raises no event.
		if (connected)
		{
			log.warn("Line to the paging terminal lost");
			disconnect();
			service.broadcast(new MessageEvent(10, null, service));
		}
	}

	protected Object getResponseKey(Pdu received)
	{
		// No answer is tied to a request; the service reads the answers in order from the queue.
		return null;
	}

	/**
	 * Every answer is queued for the waiting service.
	 */
	public void handleIncomming(Pdu pdu)
	{
		if (log.isDebugEnabled())
		{
			log.debug("Received " + pdu);
		}
		answers.add(pdu);
	}

	protected EventBroadcaster getEventBroadcaster()
	{
		return service;
	}

	public String getName()
	{
		return "TAP connector";
	}

	/**
	 * Data written to the terminal, or an answer read from it: the line that ended it and the
	 * text lines before.
	 */
	static class TapPdu implements Pdu
	{
		String line;
		String text;

		TapPdu(String line, String text)
		{
			this.line = line;
			this.text = text;
		}

		public byte[] getData()
		{
			// For written data, line holds the whole data, so these are the bytes that go out, in
			// the platform charset.
			return line.getBytes();
		}

		public String toString()
		{
			return com.dalvebex.util.HexUtil.escape(line) + ((text == null) ? "" : " " + text);
		}
	}
}

package com.dalvebex.msg;

import java.text.SimpleDateFormat;

/**
 * Combines several messages with the same sender and recipient into
 * one message whose text lists the timestamps of their message ids,
 * separated by blanks.
 */
class BatchMessage extends UcpMessage
{
	/** Serial version UID */
	private static final long serialVersionUID = -112350150187837413L;

	/** The date format used to create the "time" part of the identifier */
	private static final SimpleDateFormat dateFormat =
		new SimpleDateFormat("ddMMyyHHmmss");

	/**
	 * Constructs a new batch message object from the individual messages.
	 *
	 * @param messages The individual messages
	 * @throws MessageException if there was an error during the creation of this object
	 */
	BatchMessage(Message[] messages)
		throws MessageException
	{
		// validate objects
		if ((messages == null) || (messages.length == 0))
		{
			// A null or empty array is rejected with NullPointerException, not MessageException.
			throw new NullPointerException("Messages must be specified");
		}

		// Take sender and recipient from first message to be sent
		this.setSender(messages[0].getSender());
		// The first message fixes the sender and recipient that every message, including itself,
		// must equal. A null sender or recipient on it fails at the equals calls below.
		this.setRecipient(messages[0].getRecipient());

		// Construct a temporary buffer
		StringBuffer bf = new StringBuffer();
		boolean firstOne = true;
		for (int i = 0; i < messages.length; i++)
		{
			// Validate the sender and recipient address
			if (!this.getSender().equals(messages[i].getSender()))
			{
				throw new MessageException("All senders must be the same");
			}

			if (!this.getRecipient().equals(messages[i].getRecipient()))
			{
				throw new MessageException("All recipients must be the same");
			}

			// Validate the message is a recipient-based ID
			MessageIds.MessageId msgId = new MessageIds.MessageId(
				messages[i].getID());

			// Each message id must also carry this same recipient.
			String idRecipient = msgId.getRecipient();
			if (!this.getRecipient().equals(idRecipient))
			{
				throw new MessageException(
					"The recipient of the message id does not correspond to the recipient");
			}
			if (!firstOne)
			{
				bf.append(" "); // Append separator
			}
			firstOne = false;
			// Each timestamp is 12 digits (ddMMyyHHmmss, the SMSC's form) and they are separated by
			// single blanks, so n messages give 13n-1 characters.
			// The formatter is shared by all threads and is not thread-safe.
			synchronized (dateFormat)
			{
				bf.append(dateFormat.format(msgId.getTimestamp())); // append timestamp
			}
		}

		// Set message text
		this.setMessage(bf.toString());
	}
}

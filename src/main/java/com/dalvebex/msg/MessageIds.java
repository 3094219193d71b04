/*
 * Parses the recipient-based message ids of a UCP SMSC into recipient and timestamp; the outer
 * class only groups MessageId and cannot be instantiated.
 */
package com.dalvebex.msg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Message ids given by a UCP SMSC: the recipient and the SMSC timestamp (SCTS) of the message,
 * as the ACK of a submitted message carries them ("0612345678:090996101010").
 */
final class MessageIds
{
	private MessageIds()
	{
	}

	/**
	 * One recipient-based message id.
	 */
	static class MessageId
	{
		private String recipient;
		private Date timestamp;

		/**
		 * @param id The message id, recipient:DDMMYYhhmmss
		 * @throws MessageException if the id has not this form
		 */
		MessageId(String id) throws MessageException
		{
			// The last colon splits the id, so a recipient may itself contain colons, and exactly
			// 12 characters must follow it: in "0612345678:090996101010" the colon is at 10, and
			// 23 - 10 - 1 = 12; a null id fails here too.
			int colon = (id == null) ? -1 : id.lastIndexOf(':');
			if ((colon < 0) || (id.length() - colon - 1 != 12))
			{
				throw new MessageException("Not a recipient-based message id: " + id);
			}
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(UcpPdu.TIMESTAMP_FORM);
				// Non-lenient parsing rejects impossible values such as month 13 instead of
				// rolling them over.
				format.setLenient(false);
				this.timestamp = format.parse(id.substring(colon + 1));
			}
			catch (java.text.ParseException e)
			{
				throw new MessageException("Not a recipient-based message id: " + id, e);
			}
			// Everything before the last colon, possibly empty.
			this.recipient = id.substring(0, colon);
		}

		String getRecipient()
		{
			return recipient;
		}

		Date getTimestamp()
		{
			return timestamp;
		}
	}
}

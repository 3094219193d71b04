package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A Replace SM operation (SMPP replace_sm).
 */
class ReplaceOperation extends SubmitOperation
{
	/** Logging target */
	private static Log logger = LogService.getLogInstance(
		"com.dalvebex.msg.smpp.ReplaceOperation");

	/**
	 * Constructor.
	 *
	 * @param message The message to be replaced
	 * @param cfg Service Configuration as provided when adding Messages
	 * during the add*Message methods
	 * @throws UnsupportedEncodingException if the configured charset is not supported
	 * @throws MessageException if some required field was not filled
	 */
	public ReplaceOperation(SmppSmsService cfg, Message message)
		throws UnsupportedEncodingException, MessageException
	{
		// The full submit_sm setup runs first, and replace_sm reuses those fields. The command
		// code set below must come after super, which sets submit_sm.
		super(cfg, message);

		// Set the message ID to be replaced
		setMessageId(message.getID());

		// Set Command ID on header (replace_sm)
		header.setCommandId(REPLACE_SM_ID);

		// Associate the message with this operation
		setUserData(message);
	}

	/**
	 * Gets the datagram corresponding to the replace operation.
	 *
	 * @return The byte array to be sent over the network to the
	 * short message center
	 */
	public byte[] getBody()
	{
		// Byte array storing the bytes of the body
		ByteArrayOutputStream baData = new ByteArrayOutputStream(86);

		// Writes only part of the SubmitOperation body, in replace_sm order. Service type,
		// destination, esm class, protocol id, priority, replace-if-present and data coding are
		// left out. Every string field still ends with a 0 byte, even when null.
		try
		{
			// Add Message ID
			if (getMessageId() != null)
			{
				baData.write(getMessageId().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Add TON for source
			baData.write(getSourceAddrTon());

			// Add NPI and address for source
			baData.write(getSourceAddrNpi());
			if (getSourceAddress() != null)
			{
				baData.write(getSourceAddress().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Schedule delivery time
			if (getScheduleDeliveryTimeText() != null)
			{
				baData.write(getScheduleDeliveryTimeText().getBytes());
			}
			// Terminate string with a null
			baData.write(0);

			// Validity period
			if (getValidityPeriodText() != null)
			{
				baData.write(getValidityPeriodText().getBytes());
			}
			// Terminate string with a null
			baData.write(0);

			// Registered delivery
			baData.write(getRegisteredDelivery());

			// Default message ID
			baData.write(getSmDefaultMsgId());

			// SM Length
			baData.write(getSmLength());

			// User data
			if (getShortMessageBytes() != null)
			{
				// The message bytes are appended raw, with no terminating 0.
				baData.write(getShortMessageBytes());
			}

			// Flush
			baData.flush();
		}
		catch (IOException e)
		{
			logger.warn("IOException while preparing Byte array", e);
		}

		// Build and return bytes
		return baData.toByteArray();
	}

	/**
	 * Returns a string with the contents of the Replace Operation.
	 */
	public String toString()
	{
		// Starts from header.toString() rather than super.toString(), which would add all the
		// submit_sm fields.
		StringBuffer sb = new StringBuffer(header.toString());

		sb.append("\nMessageID          : ").append(getMessageId());
		sb.append("\nSourceAddrTON      : 0x").append(
			Integer.toHexString(getSourceAddrTon()));
		sb.append("\nSourceAddrNPI      : 0x").append(
			Integer.toHexString(getSourceAddrNpi()));
		sb.append("\nSourceAddress      : ").append(getSourceAddress());
		sb.append("\nSchedDeliverTime   : ").append(getScheduleDeliveryTimeText());
		sb.append("\nValidityPeriod     : ").append(getValidityPeriodText());
		sb.append("\nRegisteredDelivery : ").append(getRegisteredDelivery());
		sb.append("\nSmDefaultMsgID     : 0x").append(
			Integer.toHexString(getSmDefaultMsgId()));
		sb.append("\nSmLength           : ").append(getSmLength());

		return (sb.toString());
	}
}

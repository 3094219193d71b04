/*
 * Builds an SMPP cancel request from a Message: the constructor copies sender and recipient
 * addresses with their TON and NPI, the message ID and any service type into the inherited PDU
 * fields. getBody then serializes the ID and addresses as zero-terminated strings and the TON and
 * NPI values as single bytes, and toString lists the same fields for logging.
 */
package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Constructs a Cancel Request PDU.
 */
class CancelRequest extends SmppPdu
{
	/**
	 * Used only by getBody to report a write failure; the category string is passed as given.
	 */
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.smpp.CancelOperation");
		
	/**
	 * Constructor for transmitted ESME request PDUs.
	 * @param message the message to cancel
	 */
	public CancelRequest(SmppSmsService smppService, Message message) throws UnsupportedEncodingException, MessageException
	{
		// Command id 8. Sender and recipient use the message's own GsmAddress when it has one.
		// Otherwise they are built from the text, the sender with TON 5 and NPI 0 when
		// isAlphanumericOriginator() is true.
		super(smppService);
		header.setCommandId(CANCEL_SM_ID);
		setUserData(message);

		// A null sender leaves the source fields as the superclass set them, and getBody then
		// writes no source address bytes when that address is null.
		if (message.getSender() != null)
		{
			GsmAddress sender = null;
			if (message instanceof SmsMessage)
			{
				Address senderAddress = ((SmsMessage) message).getSenderAddress();
				if (senderAddress instanceof GsmAddress)
				{
					sender = (GsmAddress) senderAddress;
				}
			}
			if (sender == null)
			{
				if (message.isAlphanumericOriginator())
				{
					sender = new GsmAddress(message.getSender(), GsmAddress.TON_ALPHANUMERIC, GsmAddress.NPI_UNKNOWN);
				}
				else
				{
					sender = new GsmAddress(message.getSender());
				}
			}
			setSourceAddress(sender.getAddress());
			setSourceAddrTon(sender.getTON());
			setSourceAddrNpi(sender.getNPI());
		}
		if (message.getRecipient() != null)
		{
			GsmAddress recipient = null;
			if (message instanceof SmsMessage)
			{
				Address recipientAddress = ((SmsMessage) message).getRecipientAddress();
				if (recipientAddress instanceof GsmAddress)
				{
					recipient = (GsmAddress) recipientAddress;
				}
			}
			if (recipient == null)
			{
				// As in the submit, the recipient's TON and NPI come from its number alone.
				recipient = new GsmAddress(message.getRecipient());
			}
			setDestinationAddress(recipient.getAddress());
			setDestAddrTon(recipient.getTON());
			setDestAddrNpi(recipient.getNPI());
		}

		/*
		 * Set message id
		 */
		setMessageId(message.getID());
		
		/*
		 * Set service type
		 */
		if (message instanceof SmppMessage)
		{
			String serviceType = ((SmppMessage) message).getServiceType();
			// A null service type keeps whatever value the superclass holds.
			if (serviceType != null)
			{
				setServiceType(serviceType);
			}
		}
	}	

	/**
	 * Lays out the body as one zero byte, message ID, zero, source TON, source NPI, source
	 * address, zero, destination TON, destination NPI, destination address, zero. Strings use the
	 * platform default charset, and a null string writes no bytes but keeps its terminator, so
	 * with ID "12", no addresses and all TON and NPI values 0 the result is 10 bytes: 00 31 32 00
	 * 00 00 00 00 00 00.
	 */
	public byte[] getBody()
	{
		// 86 is only the starting capacity; the stream grows past it.
		ByteArrayOutputStream out = new ByteArrayOutputStream(86);
		
		try
		{
			out.write(0);
	
			if (getMessageId() != null)
			{
				out.write(getMessageId().getBytes());
			}
			
			out.write(0);
			out.write(getSourceAddrTon());
			out.write(getSourceAddrNpi());

			if (getSourceAddress() != null)
			{
				out.write(getSourceAddress().getBytes());
			}

			out.write(0);
			out.write(getDestAddrTon());
			out.write(getDestAddrNpi());

			if (getDestinationAddress() != null)
			{
				out.write(getDestinationAddress().getBytes());
			}

			out.write(0);
		}
		catch (IOException e)
		{
			// On failure the bytes written so far are still returned.
			log.warn("getData(). Exception while preparing data.", e);
		}
		
		return out.toByteArray();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());

		buffer.append("\nServiceType        : ").append(getServiceType());
		buffer.append("\nMessageID          : ").append(getMessageId());
		// TON and NPI are shown in hex, so 5 appears as 0x5.
		buffer.append("\nSourceAddrTON      : 0x").append(Integer.toHexString(getSourceAddrTon()));
		buffer.append("\nSourceAddrNPI      : 0x").append(Integer.toHexString(getSourceAddrNpi()));
		buffer.append("\nSourceAddress      : ").append(getSourceAddress());
		buffer.append("\nDestinationAddrTON : 0x").append(Integer.toHexString(getDestAddrTon()));
		buffer.append("\nDestinationAddrNPI : 0x").append(Integer.toHexString(getDestAddrNpi()));
		buffer.append("\nDestinationAddress : ").append(getDestinationAddress());

		return buffer.toString();
	}
}

/*
 * Builds the query_sm request that asks the SMSC for the state of a sent message, named by the id
 * the SMSC gave it and the sender it was sent with. The constructor copies these from the message
 * into the PDU fields. getBody writes them out in the order of the query_sm body, and toString
 * lists them after the header for logs.
 */
package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Constructs a Query Request PDU (query_sm), answered by a DeliveryReport.
 */
class QueryRequest extends SmppPdu
{
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.smpp.QueryOperation");

	/**
	 * Constructor for transmitted ESME request PDUs.
	 * @param message the message to query: its id and its sender
	 */
	public QueryRequest(SmppSmsService smppService, Message message)
	{
		// The sender is taken as in CancelRequest.
		super(smppService);
		header.setCommandId(QUERY_SM_ID);
		setUserData(message);

		if (message.getSender() != null)
		{
			// TON and NPI are chosen in order: a GsmAddress already on an SmsMessage is used as it
			// is, an alphanumeric originator gets TON_ALPHANUMERIC with NPI_UNKNOWN, and anything
			// else is parsed from the sender string; with no sender the source fields are not set.
			GsmAddress sender = null;
			if (message instanceof SmsMessage && ((SmsMessage) message).getSenderAddress() instanceof GsmAddress)
			{
				sender = (GsmAddress) ((SmsMessage) message).getSenderAddress();
			}
			else if (message.isAlphanumericOriginator())
			{
				sender = new GsmAddress(message.getSender(), GsmAddress.TON_ALPHANUMERIC, GsmAddress.NPI_UNKNOWN);
			}
			else
			{
				sender = new GsmAddress(message.getSender());
			}
			setSourceAddress(sender.getAddress());
			setSourceAddrTon(sender.getTON());
			setSourceAddrNpi(sender.getNPI());
		}

		// The id must be the one the SMSC returned for the submitted message; a null id is written
		// as an empty string.
		setMessageId(message.getID());
	}

	/**
	 * message_id, source TON, source NPI and source address.
	 */
	public byte[] getBody()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(40);

		try
		{
			// message_id and source_addr are NUL-terminated, and a null value still writes the
			// terminator: id "1A2B", TON 1, NPI 1 and source "123" give
			// '1','A','2','B',0,1,1,'1','2','3',0, eleven bytes.
			if (getMessageId() != null)
			{
				out.write(getMessageId().getBytes());
			}
			out.write(0);
			// write(int) keeps only the low byte, so TON and NPI go out as one byte each.
			out.write(getSourceAddrTon());
			out.write(getSourceAddrNpi());
			if (getSourceAddress() != null)
			{
				out.write(getSourceAddress().getBytes());
			}
			out.write(0);
		}
		catch (IOException e)
		{
			// ByteArrayOutputStream does not fail on write; the catch is there because
			// write(byte[]) is declared in OutputStream with IOException.
			log.warn("getData(). Exception while preparing data.", e);
		}

		return out.toByteArray();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());

		buffer.append("\nMessageID          : ").append(getMessageId());
		buffer.append("\nSourceAddrTON      : 0x").append(Integer.toHexString(getSourceAddrTon()));
		buffer.append("\nSourceAddrNPI      : 0x").append(Integer.toHexString(getSourceAddrNpi()));
		buffer.append("\nSourceAddress      : ").append(getSourceAddress());

		return buffer.toString();
	}
}

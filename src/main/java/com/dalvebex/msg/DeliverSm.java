/*
 * Decodes a received deliver_sm body field by field, then builds either a status report from the
 * receipt text or a SmppMessage from the short message or message_payload. Receipt state and error
 * code are kept in package fields for the SmppStatus built from this PDU. createResponse produces
 * the deliver_sm_resp with the matching sequence number.
 */
package com.dalvebex.msg;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A deliver_sm received from the SMSC: a mobile-originated message, or a delivery receipt
 * (esm_class message type 0x04 or 0x20) for a message sent earlier.
 */
class DeliverSm extends SmppPdu
{
	/**
	 * State and error code of a receipt as its text ("stat:", "err:") tells them, for a receipt
	 * without the message_state and network_error_code parameters.
	 */
	int defaultMessageState = SmppStatus.STATE_UNKNOWN;
	int defaultErrorCode = -1;

	private Message message;

	/**
	 * Constructor for received SMSC request PDUs.
	 * @param service the service receiving it, whose character set decodes the text
	 * @param data the received PDU data
	 */
	public DeliverSm(SmppSmsService service, byte[] data)
	{
		super(data);
		this.service = service;

		byte[] body = getBody();
		StringBuffer buffer = new StringBuffer();
		// Each readCString call returns the index just past the string's terminator, where the
		// next field starts.
		int i = readCString(body, 0, buffer);
		String serviceType = buffer.toString();
		// source TON and NPI
		i = readCString(body, i + 2, buffer);
		String source = buffer.toString();
		// destination TON and NPI
		i = readCString(body, i + 2, buffer);
		String destination = buffer.toString();
		int esmClass = body[i] & 0xff;
		// protocol_id at i + 1
		int priorityFlag = body[i + 2] & 0xff;
		// schedule_delivery_time and validity_period
		i = readCString(body, i + 3, buffer);
		i = readCString(body, i, buffer);
		// registered_delivery and replace_if_present at i, i + 1
		int dataCoding = body[i + 2] & 0xff;
		// sm_default_msg_id at i + 3
		byte[] userData = new byte[body[i + 4] & 0xff];
		System.arraycopy(body, i + 5, userData, 0, userData.length);
		parseOptionalParameters(body, i + 5 + userData.length);

		// message_payload
		SmppOptionalParameter payload = getOptionalParameter(0x0424);
		// A message_payload, when present, replaces whatever the short message field held.
		if (payload != null)
		{
			userData = payload.getValue();
		}

		// Bit 0x04 or 0x20 of esm_class marks a receipt; any other value, including 0, is treated
		// as an ordinary message.
		if ((esmClass & 0x24) != 0)
		{
			// id:IIIIIIIIII sub:SSS dlvrd:DDD submit date:YYMMDDhhmm done date:YYMMDDhhmm stat:DDDDDDD err:E text:...
			String text = new String(userData);
			String id = receiptField(text, "id");
			SmppOptionalParameter receipted = getOptionalParameter(0x001E);
			// The receipted_message_id parameter, a C string, takes precedence over the id in the
			// text.
			if (receipted != null)
			{
				readCString(receipted.getValue(), 0, buffer);
				id = buffer.toString();
			}
			defaultMessageState = SmppStatus.parseStatusCode(receiptField(text, "stat"));
			if (receiptField(text, "err") != null)
			{
				defaultErrorCode = Integer.parseInt(receiptField(text, "err"));
			}
			Date done = null;
			try
			{
				// An absent or malformed done date leaves the date null and only logs a warning.
				done = new SimpleDateFormat("yyMMddHHmm").parse(receiptField(text, "done date"));
			}
			catch (Exception e)
			{
				LOG.warn("Unable to read the done date of receipt '" + text + "'");
			}
			message = new StatusReportMessage(new SmppStatus(this, done));
			message.setID(id);
			// a receipt comes from the recipient of the message it reports on
			message.setSender(destination);
			message.setRecipient(source);
		}
		else
		{
			SmppMessage sm = new SmppMessage();
			sm.serviceType = serviceType;
			sm.priorityFlag = priorityFlag;
			sm.optionalParameters = optionalParameters;
			if ((esmClass & 0x40) != 0)
			{
				// user data header, its length octet first
				byte[] udh = new byte[(userData[0] & 0xff) + 1];
				byte[] rest = new byte[userData.length - udh.length];
				System.arraycopy(userData, 0, udh, 0, udh.length);
				System.arraycopy(userData, udh.length, rest, 0, rest.length);
				sm.setUserDataHeader(udh);
				userData = rest;
			}
			// Coding 8 keeps the raw UCS2 bytes and coding 4 the 8-bit data; any other coding is
			// decoded as text with the service's character set.
			if (dataCoding == 8)
			{
				sm.setAlphabet(SmsMessage.DC_UCS2);
				sm.setUserData(userData);
			}
			else if (dataCoding == 4)
			{
				sm.setMessage(userData);
			}
			else
			{
				sm.setMessage(decodeText(userData));
			}
			sm.setSender(source);
			sm.setRecipient(destination);
			message = sm;
		}
	}

	/**
	 * @return the message received, or the status report (StatusReportMessage) received
	 */
	public Message getMessage()
	{
		return message;
	}

	/**
	 * @return the value after "name:" in a receipt text, up to the next blank, or null
	 */
	private static String receiptField(String text, String name)
	{
		int start = text.indexOf(name + ":");
		if (start < 0)
		{
			return null;
		}
		start += name.length() + 1;
		int end = text.indexOf(' ', start);
		// Without a following blank the value runs to the end of the text, so a trailing "err:000"
		// yields "000".
		return text.substring(start, end < 0 ? text.length() : end);
	}

	/**
	 * Decodes text as SmppSubmitPdu encodes it, with the character set of the service.
	 */
	private String decodeText(byte[] data)
	{
		String charsetName = service.getCharsetName();
		if (charsetName == null)
		{
			return new String(data);
		}
		if ("GSM".equals(charsetName))
		{
			// With septet packing the bytes are unpacked first, and gsm2iso then maps the result
			// from the GSM alphabet.
			return GsmHelper.gsm2iso(new String(service.usesSeptetPacking() ? GsmHelper.unpackSeptetsAll(data) : data));
		}
		return new String(data, Charset.forName(charsetName));
	}

	public SmppPdu createResponse()
	{
		// command id, status, sequence number and an empty message_id
		SmppPdu response = new SmppPdu(new byte[13]);
		response.getHeader().setCommandId(RESP_DELIVER_SM_ID);
		// Copying the sequence number lets the SMSC pair this response with its deliver_sm.
		response.getHeader().setSequenceNumber(getHeader().getSequenceNumber());
		return response;
	}
}

/*
 * Models an SMS-SUBMIT in both directions. The public constructor parses hex text of one,
 * fromMessage builds one from a Message, and encode writes it back as hex text preceded by the
 * service centre address. fromMessage sets the fields that encode reads, so the two are used
 * together for sending, while toSmsMessage turns a parsed submit back into an SmsMessage.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;

/**
 * Representation of a TP-Submit: a message going to the service centre.
 */
class SmsSubmit extends SmsTpdu
{
	private SmsSubmit()
	{
		super();
		super.messageType = MTI_SUBMIT;
	}

	/**
	 * outboundPDU is hex text starting with the first octet, whose flags come in as head.
	 */
	public SmsSubmit(int head, String outboundPDU)
	{
		this();
		rejectDuplicates = ((head & 0x04) != 0);
		// The validity period format decides below how many hex characters to skip before the user
		// data length.
		validityPeriodFormat = (byte) extractBits(head, 4, 2);
		statusReportRequest = ((head & 0x20) != 0);
		userDataHeaderIndicator = ((head & 0x40) != 0);
		replyPathIndication = ((head & 0x80) != 0);
		outboundPDU = outboundPDU.substring(2);

		messageReference = Short.parseShort(outboundPDU.substring(0, 2), 16);
		outboundPDU = outboundPDU.substring(2);

		int len = GsmAddress.getEncodedLength(outboundPDU);
		destinationAddress = GsmAddress.parseEncoded(outboundPDU.substring(0, len));
		outboundPDU = outboundPDU.substring(len);

		protocolIdentifier = Short.parseShort(outboundPDU.substring(0, 2), 16);
		dataCodingScheme = Short.parseShort(outboundPDU.substring(2, 4), 16);
		outboundPDU = outboundPDU.substring(4);

		// relative format: one octet; enhanced and absolute formats: seven octets
		if (validityPeriodFormat == 2)
		{
			outboundPDU = outboundPDU.substring(2);
		}
		else if (validityPeriodFormat != 0)
		{
			outboundPDU = outboundPDU.substring(14);
		}
		// The validity period itself is skipped, not kept.
		userDataLength = Short.parseShort(outboundPDU.substring(0, 2), 16);
		userData = HexUtil.fromHex(outboundPDU.substring(2));
	}

	/**
	 * Builds the submit unit of a message, or returns null when the message has no recipient.
	 */
	static SmsSubmit fromMessage(Message msg)
	{
		if (msg == null || msg.getRecipient() == null)
		{
			return null;
		}
		SmsSubmit tpdu = new SmsSubmit();
		// The coding is set first because getAlphabet below decides from it how the user data is
		// built.
		tpdu.dataCodingScheme = encodeDataCoding(msg);
		// Replaced by the SmsMessage's own address when that is a GsmAddress.
		tpdu.destinationAddress = new GsmAddress(msg.getRecipient());
		byte[] header = null;
		byte[] data = msg.getBytes();
		String text = msg.getMessage();
		if (msg instanceof SmsMessage)
		{
			SmsMessage sms = (SmsMessage) msg;
			if (sms.getRecipientAddress() instanceof GsmAddress)
			{
				tpdu.destinationAddress = (GsmAddress) sms.getRecipientAddress();
			}
			tpdu.statusReportRequest = sms.requestStatusReport();
			tpdu.rejectDuplicates = sms.isRejectDuplicates();
			tpdu.replyPathIndication = sms.isReplyPath();
			tpdu.protocolIdentifier = sms.getPID();
			if (sms.hasValidityPeriod())
			{
				// Only the relative format is produced, which encode writes as one octet.
				tpdu.validityPeriodFormat = 2;
				tpdu.validityPeriod = new TimeEncoder(sms.getValidityPeriodInMinutes());
			}
			header = sms.getUserDataHeader();
		}
		int headerLength = (header == null) ? 0 : header.length;
		tpdu.userDataHeaderIndicator = (headerLength > 0);

		if (tpdu.getAlphabet() == DEFAULT_ALPHABET)
		{
			byte[] gsm = GsmHelper.iso2gsm(text == null ? "" : text).getBytes();
			// the header takes the septets covering its octets, the text follows
			int headerSeptets = (headerLength * 8 + 6) / 7;
			byte[] septets = new byte[headerSeptets + gsm.length];
			// The header septets stay zero here and are overwritten below, which leaves zero fill
			// bits between header and text.
			System.arraycopy(gsm, 0, septets, headerSeptets, gsm.length);
			tpdu.userData = GsmHelper.packSeptets(septets);
			if (headerLength > 0)
			{
				System.arraycopy(header, 0, tpdu.userData, 0, headerLength);
			}
			// For the default alphabet the length counts septets, header septets included.
			tpdu.userDataLength = (short) septets.length;
		}
		else
		{
			if (data == null)
			{
				data = new byte[0];
			}
			tpdu.userData = new byte[headerLength + data.length];
			if (headerLength > 0)
			{
				System.arraycopy(header, 0, tpdu.userData, 0, headerLength);
			}
			System.arraycopy(data, 0, tpdu.userData, headerLength, data.length);
			// Other alphabets count octets, header and data together.
			tpdu.userDataLength = (short) tpdu.userData.length;
		}
		return tpdu;
	}

	/**
	 * @return the PDU as hex text: the service centre address (empty for the modem's default),
	 *         then the TPDU
	 */
	String encode()
	{
		StringBuffer pdu = new StringBuffer();
		pdu.append(serviceCenterAddress == null ? "00" : serviceCenterAddress.encode());
		// The format fills bits 3 and 4, so the relative format 2 adds 0x10 to the first octet.
		int head = MTI_SUBMIT | (validityPeriodFormat << 3);
		head |= rejectDuplicates ? 0x04 : 0;
		head |= statusReportRequest ? 0x20 : 0;
		head |= userDataHeaderIndicator ? 0x40 : 0;
		head |= replyPathIndication ? 0x80 : 0;
		pdu.append(HexUtil.toHexByte(head));
		pdu.append(HexUtil.toHexByte(messageReference));
		pdu.append(destinationAddress.encode());
		pdu.append(HexUtil.toHexByte(protocolIdentifier));
		pdu.append(HexUtil.toHexByte(dataCodingScheme));
		if (validityPeriod != null)
		{
			// Only relative periods are written; encodeRelativePeriod turns the minutes into one
			// octet.
			pdu.append(HexUtil.toHexByte(TimeEncoder.encodeRelativePeriod(validityPeriod.minutes)));
		}
		pdu.append(HexUtil.toHexByte(userDataLength));
		pdu.append(HexUtil.toHex(userData));
		return pdu.toString();
	}

	public String getTypeName()
	{
		return "SMS-SUBMIT";
	}

	public SmsMessage toSmsMessage()
	{
		SmsMessage msg = new SmsMessage();
		msg.setRecipientAddress(destinationAddress);
		msg.applyDataCoding(dataCodingScheme);
		msg.setPID(protocolIdentifier);
		msg.requestStatusReport(statusReportRequest);
		applyUserData(msg);
		return msg;
	}
}

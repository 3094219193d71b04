/*
 * Parses a received SMS-DELIVER from hex text by cutting fields off the front in order. It then
 * turns the result into an SmsMessage carrying sender, coding, PID, reply path, timestamp and user
 * data.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;

/**
 * Representation of a TP-Deliver: a message received from the service centre.
 */
class SmsDeliver extends SmsTpdu
{
	/**
	 * inboundPDU is hex text starting with the first octet, whose flags come in as head.
	 */
	public SmsDeliver(int head, String inboundPDU)
	{
		super();
		super.messageType = MTI_DELIVER;

		// TP-MMS is set when no more messages are waiting
		moreMessagesToSend = ((head & 0x04) == 0);
		statusReportIndication = ((head & 0x20) != 0);
		userDataHeaderIndicator = ((head & 0x40) != 0);
		replyPathIndication = ((head & 0x80) != 0);
		// Drops the two hex digits of the first octet, which arrive already decoded as head.
		inboundPDU = inboundPDU.substring(2);

		// GsmAddress gives the address length in hex characters, so the fixed offsets below count
		// from its end.
		int len = GsmAddress.getEncodedLength(inboundPDU);
		originatingAddress = GsmAddress.parseEncoded(inboundPDU.substring(0, len));
		inboundPDU = inboundPDU.substring(len);

		protocolIdentifier = Short.parseShort(inboundPDU.substring(0, 2), 16);
		dataCodingScheme = Short.parseShort(inboundPDU.substring(2, 4), 16);
		// PID sits at 0-2 and DCS at 2-4, then seven timestamp octets at 4-18, whose semi-octets
		// are swapped back before parsing, then the length at 18-20.
		serviceCentreTimeStamp = parseTimestamp(GsmHelper.swapSemiOctets(inboundPDU.substring(4, 18)));
		userDataLength = Short.parseShort(inboundPDU.substring(18, 20), 16);
		userData = HexUtil.fromHex(inboundPDU.substring(20));
	}

	public String getTypeName()
	{
		return "SMS-DELIVER";
	}

	public SmsMessage toSmsMessage()
	{
		SmsMessage msg = new SmsMessage();
		msg.setSenderAddress(originatingAddress);
		msg.applyDataCoding(dataCodingScheme);
		msg.setPID(protocolIdentifier);
		msg.setReplyPath(replyPathIndication);
		msg.setTimestamp(serviceCentreTimeStamp);
		applyUserData(msg);
		return msg;
	}
}

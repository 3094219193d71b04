/*
 * Parses a received SMS-STATUS-REPORT from hex text, field by field from the front, and turns it
 * into a StatusReportMessage.
 */
package com.dalvebex.msg;

/**
 * Representation of a TP-Status-Report: the outcome of a message sent with a status report
 * request.
 */
class SmsStatusReport extends SmsTpdu
{
	/**
	 * inboundPDU is hex text starting with the first octet, whose flags come in as head.
	 */
	public SmsStatusReport(int head, String inboundPDU)
	{
		super();
		super.messageType = MTI_STATUS_REPORT;

		// As in a deliver, a clear TP-MMS bit means more messages are waiting.
		moreMessagesToSend = ((head & 0x04) == 0);
		statusReportQualifier = ((head & 0x20) != 0);
		userDataHeaderIndicator = ((head & 0x40) != 0);
		inboundPDU = inboundPDU.substring(2);

		messageReference = Short.parseShort(inboundPDU.substring(0, 2), 16);
		inboundPDU = inboundPDU.substring(2);

		int len = GsmAddress.getEncodedLength(inboundPDU);
		recipientAddress = GsmAddress.parseEncoded(inboundPDU.substring(0, len));
		inboundPDU = inboundPDU.substring(len);

		// After the address come two seven-octet timestamps at 0-14 and 14-28, then the status
		// octet at 28-30, which GsmStatus takes with the discharge time.
		serviceCentreTimeStamp = parseTimestamp(GsmHelper.swapSemiOctets(inboundPDU.substring(0, 14)));
		dischargeTime = parseTimestamp(GsmHelper.swapSemiOctets(inboundPDU.substring(14, 28)));
		status = new GsmStatus(Integer.parseInt(inboundPDU.substring(28, 30), 16), dischargeTime);
	}

	public String getTypeName()
	{
		return "SMS-STATUS-REPORT";
	}

	/**
	 * The status report message carries the reference of the sent message as its ID.
	 */
	public SmsMessage toSmsMessage()
	{
		StatusReportMessage msg = new StatusReportMessage(status);
		// The reference is written in decimal, so reference 0x2A gives the ID 42.
		msg.setID(Integer.toString(messageReference));
		msg.setRecipientAddress(recipientAddress);
		msg.setTimestamp(serviceCentreTimeStamp);
		return msg;
	}
}

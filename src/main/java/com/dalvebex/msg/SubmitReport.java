package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;

/**
 * Representation of a TP-Submit-Report.
 * 
 */
class SubmitReport extends SmsTpdu
{
	/**
	 * inboundPDU is hex text with two characters per byte. The first byte is dropped because its
	 * flags come in as head, and bit 0x40 of head sets the user data header indicator.
	 */
	public SubmitReport(int head, String inboundPDU)
	{
		super();
		super.messageType = MTI_SUBMIT_REPORT;
		
		// skip first byte
		inboundPDU = inboundPDU.substring(2);
		userDataHeaderIndicator = ((head & 0x40) != 0);
		
		/*
		 * First get the failure cause
		 */
		failureCause = Short.parseShort(inboundPDU.substring(0, 2), 16);
		inboundPDU = inboundPDU.substring(2);

		/*
		 * Then get the TP-PI indicator
		 */
		parameterIndicator = Short.parseShort(inboundPDU.substring(0, 2), 16);
		inboundPDU = inboundPDU.substring(2);

		/*
		 * Get the SC timestamp
		 */
		serviceCentreTimeStamp = parseTimestamp(GsmHelper.swapSemiOctets(inboundPDU.substring(0, 14)));
		// The timestamp is always 14 hex characters (7 bytes). The fields after it appear only
		// when their TP-PI bit is set, in this order.
		inboundPDU = inboundPDU.substring(14);

		/*
		 * Get the protocol identifier, only if TP-PI[0] says so
		 */
		if ((parameterIndicator & 1) != 0)
		{
			protocolIdentifier = Short.parseShort(inboundPDU.substring(0, 2), 16);
			inboundPDU = inboundPDU.substring(2);
		}
		
		/*
		 * Then get the TP-DCS, only if TP-PF[1] says so
		 */
		if ((parameterIndicator & 2) != 0)
		{
			dataCodingScheme = Short.parseShort(inboundPDU.substring(0, 2), 16);
			inboundPDU = inboundPDU.substring(2);
		}
		
		/*
		 * Then get the TP-UDL and the TP-UD(H), only if TP-PF[2] says so
		 */
		if ((parameterIndicator & 4) != 0)
		{
			userDataLength = Short.parseShort(inboundPDU.substring(0, 2), 16);

			// User data takes all remaining characters after the length byte. A length of 0 leaves
			// userData unset. Any substring past the end throws.
			if (userDataLength > 0)
			{
				userData = HexUtil.fromHex(inboundPDU.substring(2));
			}
		}
	}

	public String getTypeName()
	{
		throw new RuntimeException("SmsSubmitReportType.getTPDU() not implemented!");
	}
	
	public SmsMessage toSmsMessage()
	{
		throw new RuntimeException("SmsSubmitReportType.convert2Message() not implemented!");
	}
}

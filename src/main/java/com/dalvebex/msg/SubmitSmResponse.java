/*
 * Reads the message id and any optional parameters from the body of a successful response.
 */
package com.dalvebex.msg;

/**
 * Parses a submit_sm_resp: the message id the SMSC gave the message.
 */
class SubmitSmResponse extends SmppPdu
{
	/**
	 * Constructor for received ESME response PDUs.
	 * @param data the received PDU data
	 */
	public SubmitSmResponse(byte[] data)
	{
		super(data);

		// The message id is read only on status 0, then optional parameters (data_sm_resp).
		if (getHeader().getCommandStatus() == 0)
		{
			StringBuffer buffer = new StringBuffer();
			// start is the offset that readCString returns, where parseOptionalParameters begins;
			// on a non-zero status the id stays unset.
			int start = SmppPdu.readCString(getBody(), 0, buffer);
			setMessageId(buffer.toString());
			parseOptionalParameters(getBody(), start);
		}
	}

	public String toString()
	{
		return super.toString() + "\nmessage_id: " + getMessageId();
	}
}

/*
 * Builds a bind response from raw bytes. Only when the command status is 0 does it read the SMSC
 * system id as a C string, then the optional parameters after it; toString appends the id.
 */
package com.dalvebex.msg;

/**
 * Parses the answer to a bind request (bind_transmitter_resp, bind_receiver_resp,
 * bind_transceiver_resp).
 */
class BindRequest extends SmppPdu
{
	/**
	 * Constructor for received ESME response PDUs.
	 * @param data the received PDU data
	 */
	public BindRequest(byte[] data)
	{
		super(data);

		// The body holds the system id of the SMSC, then optional parameters.
		if (getHeader().getCommandStatus() == 0)
		{
			StringBuffer buffer = new StringBuffer();
			int start = SmppPdu.readCString(getBody(), 0, buffer);
			setSystemId(buffer.toString());
			parseOptionalParameters(getBody(), start);
		}
	}

	public String toString()
	{
		return super.toString() + "\nsystem_id: " + getSystemId();
	}
}

package com.dalvebex.msg;

/**
 * Constructs a Delivery Report PDU.
 */
class DeliveryReport extends SmppPdu
{
	/**
	 * Constructor for received ESME response PDUs.
	 * @param data the received PDU data
	 */
	public DeliveryReport(byte[] data)
	{
		super(data);
		response = true;

		// The body is read only on status 0. It holds two NUL-terminated strings and then two
		// single bytes. A shorter body throws.
		if (getHeader().getCommandStatus() == 0)
		{
			// Get address range and system id
			StringBuffer buffer = new StringBuffer();
			byte[] body = super.getBody();
			int start = SmppPdu.readCString(body, 0, buffer);
			setMessageId(buffer.toString());
			start = SmppPdu.readCString(body, start, buffer);
			setFinalDate(buffer.toString());
			// Masking with 0xff turns the signed byte into 0..255.
			setMessageState(body[start++] & 0xff);
			setErrorCode(body[start++] & 0xff);
		}
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());

		buffer.append("\nmessage_id: ").append(getMessageId());
		buffer.append("\nfinal_date: ").append(getFinalDate());		
		buffer.append("\nmessage_state: ").append(getMessageState());
		buffer.append("\nerror_code: ").append(getErrorCode());

		return buffer.toString();
	}
}

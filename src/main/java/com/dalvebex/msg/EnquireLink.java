/*
 * Answers an SMSC's link check: createResponse builds an enquire_link_resp with no body that
 * repeats the request's sequence number, so the SMSC can pair it with its enquire_link.
 */
package com.dalvebex.msg;

/**
 * An enquire_link received from the SMSC: the header alone, answered by an enquire_link_resp.
 */
class EnquireLink extends SmppPdu
{
	public EnquireLink(byte[] data)
	{
		super(data);
	}

	public SmppPdu createResponse()
	{
		// command id, status and sequence number, no body
		SmppPdu response = new SmppPdu(new byte[12]);
		response.getHeader().setCommandId(RESP_ENQUIRE_LINK_ID);
		response.getHeader().setSequenceNumber(getHeader().getSequenceNumber());
		return response;
	}
}

/*
 * Wraps the raw octets of an unbind_resp, passing them to SmppPdu.
 */
package com.dalvebex.msg;

/**
 * An unbind_resp: the header alone.
 */
class UnbindResponse extends SmppPdu
{
	public UnbindResponse(byte[] data)
	{
		super(data);
	}
}

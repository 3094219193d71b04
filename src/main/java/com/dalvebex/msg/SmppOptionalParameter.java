/*
 * Holds one SMPP tag-length-value parameter and writes it to a stream in wire order; the value
 * array is stored and returned as given.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * An optional parameter (TLV) of an SMPP PDU: a two byte tag, a two byte length and the value.
 */
public class SmppOptionalParameter implements Serializable
{
	private static final long serialVersionUID = 4182005374125935163L;

	private int tag;
	private byte[] value;

	public SmppOptionalParameter(int tag, byte[] value)
	{
		this.tag = tag;
		this.value = value;
	}

	/**
	 * The more_messages_to_send parameter (0x0426): 1 tells the SMSC that more messages follow.
	 */
	static SmppOptionalParameter createMmsParameter(boolean moreMessages)
	{
		return new SmppOptionalParameter(0x0426, new byte[] { (byte)(moreMessages ? 1 : 0) });
	}

	public int getTag()
	{
		return tag;
	}

	public byte[] getValue()
	{
		return value;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		// Two big-endian bytes each for tag and length, then the value: createMmsParameter(true)
		// writes 04 26 00 01 01.
		out.write(SmppPdu.toBigEndianBytes(tag, 2));
		// The length comes from the array, so it always matches the bytes written after it.
		out.write(SmppPdu.toBigEndianBytes(value.length, 2));
		out.write(value);
	}

	public String toString()
	{
		return "TLV 0x" + HexUtil.toHexByte(tag) + ": " + HexUtil.toHex(value);
	}
}

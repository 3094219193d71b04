/*
 * Holds the four header fields of an SMPP PDU and writes them as the 16 bytes that lead every PDU
 * sent. The body length is stored instead of the command length, so toBytes adds the header size.
 * Fields are zero until set.
 */
package com.dalvebex.msg;

/**
 * The 16 byte header of an SMPP PDU: command length, command id, command status and sequence
 * number, each a big-endian four byte integer. The command length counts the header itself.
 */
class SmppHeader
{
	/**
	 * Bytes after the header only; the command length is derived from it.
	 */
	private int bodyLength;
	private int commandId;
	private int commandStatus;
	private int sequenceNumber;

	SmppHeader()
	{
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public int getCommandId()
	{
		return commandId;
	}

	public void setCommandId(int commandId)
	{
		this.commandId = commandId;
	}

	public int getCommandStatus()
	{
		return commandStatus;
	}

	public void setCommandStatus(int commandStatus)
	{
		this.commandStatus = commandStatus;
	}

	/**
	 * @param bodyLength the number of bytes following the header
	 */
	public void setBodyLength(int bodyLength)
	{
		this.bodyLength = bodyLength;
	}

	public byte[] toBytes()
	{
		byte[] bytes = new byte[16];
		// The order is fixed: length, id, status and sequence at offsets 0, 4, 8 and 12; a body of
		// 20 bytes gives a command length of 36.
		System.arraycopy(SmppPdu.toBigEndianBytes(16 + bodyLength, 4), 0, bytes, 0, 4);
		System.arraycopy(SmppPdu.toBigEndianBytes(commandId, 4), 0, bytes, 4, 4);
		System.arraycopy(SmppPdu.toBigEndianBytes(commandStatus, 4), 0, bytes, 8, 4);
		System.arraycopy(SmppPdu.toBigEndianBytes(sequenceNumber, 4), 0, bytes, 12, 4);
		return bytes;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// The command id is shown by name through describeCommandId, and the status in hex.
		sb.append("CommandId          : ").append(SmppPdu.describeCommandId(commandId));
		sb.append("\nCommandStatus      : 0x").append(Integer.toHexString(commandStatus));
		sb.append("\nSequenceNumber     : ").append(sequenceNumber);
		return sb.toString();
	}
}

/*
 * Represents a generic_nack, either parsed from received bytes or built to reject a PDU: the
 * status gives the reason and the sequence number names the rejected PDU.
 */
package com.dalvebex.msg;

/**
 * An SMPP generic_nack: the answer to a PDU that could not be taken at all. It carries the
 * sequence number of that PDU and the reason in its command status.
 */
class GenericNack extends SmppPdu
{
	/**
	 * Constructor for a received generic_nack.
	 * @param data the received PDU data
	 */
	public GenericNack(byte[] data)
	{
		super(data);
	}

	/**
	 * Constructor for a generic_nack to send.
	 * @param sequenceNumber the sequence number of the PDU answered
	 * @param status the command status
	 */
	public GenericNack(int sequenceNumber, int status)
	{
		// Fills the inherited header directly; the sequence number must be the rejected PDU's for
		// the peer to match the nack to it.
		header.setCommandId(GENERIC_NACK_ID);
		header.setCommandStatus(status);
		header.setSequenceNumber(sequenceNumber);
	}
}

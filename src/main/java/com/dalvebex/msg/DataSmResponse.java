/*
 * Reads a data_sm_resp entirely through the submit_sm_resp parsing it inherits.
 */
package com.dalvebex.msg;

/**
 * Parses a data_sm_resp: like a submit_sm_resp, the message id, then optional parameters.
 */
class DataSmResponse extends SubmitSmResponse
{
	public DataSmResponse(byte[] data)
	{
		super(data);
	}
}

/*
 * Signals a protocol failure as a MessageException; its constructors are package-private, so only
 * classes in this package create it.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.msg.MessageException;

public class ProtocolException extends MessageException
{
	private static final long serialVersionUID = 671655407453935604L;

	ProtocolException(String msg)
	{
		super(msg);
	}

	ProtocolException(String msg, Exception se)
	{
		super(msg, se);
	}
}

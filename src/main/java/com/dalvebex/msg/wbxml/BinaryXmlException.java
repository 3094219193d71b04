/*
 * Checked failure raised when XML cannot be turned into binary form, optionally wrapping the
 * underlying exception.
 */
package com.dalvebex.msg.wbxml;

import com.dalvebex.msg.MessageException;

public class BinaryXmlException extends MessageException {
	private static final long serialVersionUID = -6643558829052952779L;

	public BinaryXmlException(String message) {
		super(message);
	}

	public BinaryXmlException(String message, Exception exception) {
		super(message, exception);
	}
}

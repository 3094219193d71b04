/*
 * Checked exception carrying only a message; without arguments the message is the class's simple
 * name.
 */
package com.dalvebex.msg.wbxml;

public class IllegalTokenException extends Exception {
	private static final long serialVersionUID = -6615018948526856652L;

	public IllegalTokenException() {
		this("IllegalTokenException");
	}

	public IllegalTokenException(String message) {
		super(message);
	}
}

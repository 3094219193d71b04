/*
 * Gives every smart message a user data header that holds just the port addressing element its
 * subclass supplies.
 */
package com.dalvebex.msg.smart;

import com.dalvebex.msg.SmsMessage;
import com.dalvebex.msg.util.PortAddressingHeaderElement;
import com.dalvebex.msg.util.SmsHeader;

/**
 * Base of the Nokia smart messages: binary messages sent to an application port, whose port
 * addressing header becomes the user data header of the message.
 */
public abstract class SmartMessage extends SmsMessage {

	private static final long serialVersionUID = -3260484522317430214L;

	public SmartMessage() {
		super();
		SmsHeader header = new SmsHeader();
		// createPortHeader runs from this constructor, before the subclass's own field
		// initialisers, so it must not read subclass instance fields.
		header.add(createPortHeader());
		setUserDataHeader(header.getBytes());
	}

	/**
	 * @return the port addressing header element of this kind of smart message
	 */
	abstract PortAddressingHeaderElement createPortHeader();
}

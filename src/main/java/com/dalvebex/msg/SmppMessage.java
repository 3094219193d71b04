/*
 * Holds an SMS together with settings that only SMPP has. Same-package code fills these through
 * the package-private fields, and the getters only read them back; the optional parameters come
 * out as an enumeration of the table's values.
 */
package com.dalvebex.msg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An SMS with the settings only SMPP knows: messaging mode, service type, priority flag,
 * replace-if-present and optional parameters. Messages received over SMPP arrive as
 * SmppMessage objects carrying the values of their deliver_sm.
 */
public class SmppMessage extends SmsMessage
{
	private static final long serialVersionUID = -3101284713592174386L;

	/** -1: the service's default messaging mode applies */
	int messageMode = -1;
	String serviceType;
	int priorityFlag;
	boolean replaceIfPresent;
	/**
	 * Keyed table whose values are the parameters; elements() gives them in no fixed order.
	 */
	Hashtable optionalParameters = new Hashtable();

	public int getMessageMode()
	{
		return messageMode;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public int getPriorityFlag()
	{
		return priorityFlag;
	}

	public boolean replaceIfPresent()
	{
		return replaceIfPresent;
	}

	/**
	 * @return the SmppOptionalParameter objects of this message
	 */
	public Enumeration getOptionalParameters()
	{
		return optionalParameters.elements();
	}
}

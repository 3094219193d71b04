/*
 * Carries three optional CIMD2 submit settings alongside the inherited message content. Each is a
 * nullable Integer, so an unset value can be told apart from zero and left out of the submit.
 */
package com.dalvebex.msg;

/**
 * A message with the CIMD2 submit options priority (parameter 67), tariff class (64) and service
 * description (65). A value left null is not sent.
 */
public class Cimd2Message extends Message
{
	private static final long serialVersionUID = -2319862146617460583L;

	private Integer priority;
	private Integer tariffClass;
	private Integer serviceDescription;

	public Integer getPriority()
	{
		return priority;
	}

	public void setPriority(Integer priority)
	{
		this.priority = priority;
	}

	public Integer getTariffClass()
	{
		return tariffClass;
	}

	public void setTariffClass(Integer tariffClass)
	{
		this.tariffClass = tariffClass;
	}

	public Integer getServiceDescription()
	{
		return serviceDescription;
	}

	public void setServiceDescription(Integer serviceDescription)
	{
		this.serviceDescription = serviceDescription;
	}
}

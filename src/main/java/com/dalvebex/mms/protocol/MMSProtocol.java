/*
 * Declares the contract that each protocol implementation follows: it is configured from
 * Properties and wired to a Transport and an MMSService, then opens and closes a session with
 * login and logout, and sends an MMSMessage that yields a ProtocolResponse.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.MMSService;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.transport.Transport;
import com.dalvebex.mms.transport.TransportException;

import java.io.IOException;
import java.util.Properties;

/**
 * Interface that all protocol implementations must implement.
 *
 */
public interface MMSProtocol {

	/**
	 * Session setup and teardown can fail at the I/O, protocol or transport level, so callers must
	 * handle all three exception types.
	 */
	public void login()
		throws IOException, ProtocolException, TransportException;
	public void logout()
		throws IOException, ProtocolException, TransportException;

	public void init(Properties properties)
		throws ProtocolException;

	public void setTransport(Transport transport);

	public void setService(MMSService service);

	/**
	 * Sends an MMS message.
	 */
	public ProtocolResponse send(MMSMessage m)
		throws MMSException, ProtocolException;


}

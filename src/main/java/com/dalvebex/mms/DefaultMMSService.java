package com.dalvebex.mms;

import com.dalvebex.license.License;
import com.dalvebex.license.LicenseVerifier;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.protocol.MMSProtocol;
import com.dalvebex.mms.protocol.ProtocolException;
import com.dalvebex.mms.protocol.ProtocolResponse;
import com.dalvebex.mms.transport.TransportException;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.util.Properties;

/**
 * The default MMSService implementation.
 */
public class DefaultMMSService implements MMSService {

	protected static Log log = LogService.getLogInstance("com.dalvebex.mms.A");

	private static MessageResources resources = MessageResources.getDefault();


	private static final String LIBRARY_VERSION = "2.0";


	protected MMSProtocol protocol;


	protected boolean connected;


	protected License session;


	// this *should* work, as the class and thus the static members will be initialized only once
	// for every instance of the runtime
	private static final long startTime = System.currentTimeMillis();


	protected boolean initialized = false;


	/** The number of times we have called send (used by the session check). */
	protected int sendCount;


	private String name;


	private MMSListener listener;


	public DefaultMMSService(String name) {
		this.name = name;
	}


	/**
	 * Connect this MMS service instance to the infrastructure.
	 *
	 * @exception MMSException
	 */
	public void connect() throws MMSException, ProtocolException, TransportException, IOException {
		// check whether we have a protocol instance yet, which is
		// essential for processing MMS messages ...
		if (protocol == null) {
			// Checked before the initialized flag, so a missing protocol is reported first even on
			// a service that was never configured.
			throw new IllegalStateException(resources.getString("mms.protocol.unset"));
		}

		if (! initialized) {
			throw new IllegalStateException(resources.getString("general.noinit"));
		}

		// now try to log into the server
		protocol.login();

		// Set only after login returns normally; a login that throws leaves the flag as it was.
		this.connected = true;
	}


	/**
	 * Disconnect this MMS service instance from the infrastructure.
	 *
	 * @exception MMSException
	 */
	public void disconnect() throws MMSException, ProtocolException, TransportException, IOException {
		// check whether we have a protocol instance yet, which is
		// essential for processing MMS messages ...
		if (protocol == null) {
			throw new IllegalStateException(resources.getString("mms.protocol.unset"));
		}

		// now try to log out of the server
		protocol.logout();

		// Cleared only when logout returns normally. Unlike connect, the initialized flag is not
		// checked, so a service whose session became invalid can still log out.
		this.connected = false;
	}


	/**
	 * Set the underlying protocol implementation.
	 * Call this method after instantiating the MMSService and before actually
	 * calling connect().
	 *
	 * @param protocol The protocol implementation instance.
	 */
	public void setProtocol(MMSProtocol protocol) {
		// The argument must be non-null. This call gives the protocol its back-reference to this
		// service.
		this.protocol = protocol;
		protocol.setService(this);
	}


	/**
	 * Returns the network technology this <code>MMSService</code> is connecting to.
	 * It always returns "<code>gsm</code>".
	 */
	protected String getNetworkType() {
		return "gsm";
	}


	private static final long currentTime() {
		return System.currentTimeMillis();
	}


	private static final long getStartTime() {
		return startTime;
	}


	/**
	 * Configure this instance.
	 *
	 * @param properties
	 */
	public void configure(Properties properties) {
		// read a license, if available
		this.session = LicenseVerifier.readLicenseFor(getNetworkType(), LIBRARY_VERSION, properties);

		// setupSession returns true for an invalid session and has already cleared the flag then,
		// so the flag is set to true only for a valid session.
		if (! setupSession(session)) {
			setInitialized(true);
		}
	}


  /**
   * Send a message.
   *
   * @param message The message to send.
   *
   * @exception MMSException
   */
  public void send(MMSMessage message) throws MMSException, ProtocolException {
  	// check if we're really connected
  	if (! connected) {
  		throw new IllegalStateException(resources.getString("mms.protocol.not-connected"));
  	}

    // Counted before the initialized check, so sends refused for lack of initialization still add
    // to the count that setupSession compares.
    this.sendCount++;

    if (! initialized) {
      throw new MMSException(resources.getString("general.noinit"));
    }

    if (message.getTransactionId() == null) {
    	// Only a missing ID is filled in; a caller-supplied one is kept. The ID is the current
    	// time in milliseconds in hex, e.g. 1000 ms gives "3e8".
    	message.setTransactionId(Long.toHexString(System.currentTimeMillis()));
    	if (log.isDebugEnabled()) {
    		log.debug("Transaction-ID set to " + message.getTransactionId());
    	}
    }

    // send the message
    ProtocolResponse response = protocol.send(message);
    if (response == null) {
    	throw new MMSException("Transaction '" + message.getTransactionId() + "': No response from Protocol implementation.");
    }

    if (response.getSuccess()) {
    	log.info("Message with Transaction ID '" + message.getTransactionId() + "' successfully sent. Message ID: " + message.getMessageId());
    } else {
    	StringBuffer buff = new StringBuffer();

    	buff.append("Transaction ").append(message.getTransactionId()).append(" failed.");
    	if (response.getStatus() != null) {
    		buff.append(" ").append(response.getStatus());
    	}
    	// Makes the text end in a period whether or not a status was appended. For example,
    	// "Transaction 3e8 failed. Rejected" becomes "Transaction 3e8 failed. Rejected.".
    	if (buff.charAt(buff.length() - 1) != '.')
    		buff.append(".");

    	Object responseDoc = response.getDocument();
    	if (responseDoc != null) {
    		// is the response document an encapsulated message ?
    		if (responseDoc instanceof EncapsulatedMessage) {
    			// get the response text from encapsulated document's headers
    			EncapsulatedMessage emsg = (EncapsulatedMessage) responseDoc;
    			// Response text is taken only from encapsulated-message documents; any other
    			// document type adds nothing to the error.
    			if (emsg.getHeader("X-Mms-Response-Text") != null) {
    				buff.append(" ").append(emsg.getHeader("X-Mms-Response-Text"));
    			}
    		}
    	}

    	if (buff.charAt(buff.length() - 1) != '.')
    		buff.append(".");

    	throw new MMSException(buff.toString());
    }
  }


	/**
   * Method checks whether the given session is valid. The session is valid when
   * it is present, within its validity and either a runtime session or still
   * below the send count and uptime limits.
   * If the session is not valid, this service is marked as not initialized
   * using <code>setInitialized(false)</code>.
   *
   * @return <code>true</code> if the session is not valid, <code>false</code> otherwise.
   */
  protected final boolean setupSession(License session) {
    // A runtime license skips both limits. Otherwise fewer than 2010 sends must have been counted,
    // and the time must lie within 1000*60*60*24 + 4711 = 86,404,711 ms, one day plus 4711 ms, of
    // class loading. That start time is static, so it is shared by every instance.
    if (session != null && !session.isOutsideValidity()
        && (session.isRuntime()
            || (this.sendCount < 2010
                && getStartTime() + 1000L * 60L * 60L * 24L + 4711L > currentTime()))) {
      return false;
    }
    setInitialized(false);
    return true;
  }


	/**
	 * @param initialized The initialized to set.
	 */
	protected final void setInitialized(boolean initialized) {
  	this.initialized = initialized;
  }


	/**
	 * @return The name (and thus the identifier) of this MMS service.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the MMSListener. Used for performing early binding during
	 * initialization.
	 * 
	 * @param listener The MMSListener instance to use (call-back methods)
	 */
	public void setListener(MMSListener listener) {
		this.listener = listener;
	}
	
	public MMSListener getListener() {
		return listener;
	}
	
	public void cancel(MMSMessage message) throws MMSException, ProtocolException {
		throw new UnsupportedOperationException("cancel not supported by service implementation.");
	}

	
	public boolean hasCapability(MMSCapability capability) {
			return false;
	}

	
	public void replace(MMSMessage oldMessage, MMSMessage newMessage) throws MMSException, ProtocolException {
		throw new UnsupportedOperationException("replace not supported by service implementation.");
	}

	
	public MMSMessage fetch(MMSNotification notification) throws MMSException {
		throw new UnsupportedOperationException("fetch not supported by service implementation.");
	}
	
	/**
	 * Notify the listener of an event. This method runs the listener code in 
	 * a separate daemon thread, so any exceptions that the listener raises
	 * are caught, logged, and ignored.
	 * @param event The event to handle.
	 */
	protected void notifyListener(final Object event) throws RuntimeException {
		final DefaultMMSService myself = this;
		
		// With no listener or a null event, no thread is started.
		if ((getListener() == null) || (event == null))
			return;
		
		Runnable worker = new Runnable() {
			public void run() {
				try {
					// The status returned by the dispatch is discarded.
					MMSHelper.dispatchToListener(myself, event);
				} catch (Exception e) {
					// Only Exception subclasses are caught; an Error ends the worker thread
					// without this log entry.
					log.warn("Exception caught from MMSListener", e);
				}
			}
		};
		
		Thread thread = new Thread(worker);
		// As a daemon, the thread does not keep the JVM alive. Each event gets its own thread, so
		// listener calls for successive events may overlap and finish in any order.
		thread.setDaemon(true);
		thread.start();
	}
}

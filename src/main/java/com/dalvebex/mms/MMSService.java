package com.dalvebex.mms;

import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.protocol.ProtocolException;
import com.dalvebex.mms.transport.TransportException;

import java.io.IOException;

/**
 * An instance of <code>MMSService</code> represents a session (sequence of transactions)
 * that can be used to send or receive MMS messages. The interface provides access to
 * the MMS interface and correponds to the MMS client application.
 */
public interface MMSService {
    
    /**
     * Establish a connection to the MMS server.
     * 
     * @throws MMSException if session management and/or security is not supported
     * @throws ProtocolException if connection is not possible or the server could not be reached
     */
    public void connect() throws MMSException, ProtocolException, TransportException, IOException;
    
    
    /**
     * Disconnects from the MMS server.
     * 
     * There is no specific contract for what implementations of this method should 
     * do in response to a failure to disconnect.
     */
    public void disconnect() throws MMSException, ProtocolException, TransportException, IOException;
    
    
    /**
     * Sends an MMS.
     * 
     * @param message the MMS message to send
     * @throws MMSException if an error occurred while running the session
     * @throws IllegalStateException if the MMS session was not connected 
     * or {@link #connect()} was called more than once before {@link #disconnect()}
     */
    public void send(MMSMessage message) throws MMSException, ProtocolException, IllegalStateException;
    
    
    /**
     * Fetches an incoming MMS by it's notification.
     * 
     * @param notification the incoming MMS notification
     * @return the message or null if failed
     * @throws MMSException if an error occurred while running the session
     */
    public MMSMessage fetch(MMSNotification notification) throws MMSException;
    
    
    /**
     * Gets the name of the <code>MMSService</code> object.
     * 
     * @return the MMS service name
     */
    public String getName();
    
    
    /**
     * Returns true if the <code>MMSService</code> supports
     * a particular feature.
     * 
     * @param capability the MMSCapability to check for
     * @return true if the feature is supported
     */
    public boolean hasCapability(MMSCapability capability);
    
    
    /**
     * Sets the listener to be notified when an incoming
     * MMS is received for this service.
     * 
     * @param listener the message listener
     */
    public void setListener(MMSListener listener);
    
    
    /**
     * Gets the listener being used to handle incoming
     * MMS for this service.
     * 
     * @return listener the service message listener
     */
    public MMSListener getListener();
    
    
    /**
     * The declared UnsupportedOperationException lets an implementation refuse cancelling.
     * hasCapability with MMSCapability.CANCEL can be queried before calling, and
     * IllegalStateException covers calls made outside a connected session.
     */
    public void cancel(MMSMessage message) throws UnsupportedOperationException, IllegalStateException, MMSException, ProtocolException;

    /**
     * As with cancel, an implementation may refuse with UnsupportedOperationException.
     * MMSCapability.REPLACE can be checked through hasCapability first.
     */
    public void replace(MMSMessage oldMessage, MMSMessage newMessage) throws UnsupportedOperationException, IllegalStateException, MMSException, ProtocolException;

}

package com.dalvebex.mms.transport;

import java.io.IOException;
import java.util.Properties;

/**
 * A transport layer that deals with dialup networking 
 * considerations.
 *
 * <p>The init() method may be used to pass an appropriate Properties
 * instance with configuration values to the Transport implementation.</p>
 */
public interface Transport {

    /**
     * Opens the transport connection.
     * 
     * @throws TransportException
     * @throws IOException
     */
    public void open() throws TransportException, IOException;

    /**
     * Close the transport connection.
     * 
     * @throws TransportException
     * @throws IOException
     */
    public void close() throws TransportException, IOException;

    /**
     * Initializes the Transport implementation with the given map
     * of properties. The kind of properties depends on the specific
     * Transport implementation.
     */
    public void init(Properties p) throws TransportException;

    /**
     * Returns true if the transport connection is currently up.
     * 
     * @return
     * boolean
     */
    public boolean isConnected();

}

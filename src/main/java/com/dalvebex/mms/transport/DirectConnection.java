package com.dalvebex.mms.transport;

import java.io.IOException;
import java.util.Properties;

/**
 * For some devices no special transport treatment is neccessary.
 * This is a dumb Transport implementation that doesn't do anything
 * in open() and close().
 */
public class DirectConnection implements Transport {

    public void open() throws TransportException, IOException {
    }
    public void close() throws TransportException, IOException {
    }
    public void init(Properties properties) throws TransportException {
    }
    /**
     * Always reports up, since there is nothing to dial; open() and close() never change this.
     */
    public boolean isConnected() {
        return true;
    }
}

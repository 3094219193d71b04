/*
 * Exception thrown by transports when configuration, dialing or waiting for a link fails.
 */
package com.dalvebex.mms.transport;

import com.dalvebex.msg.MessageException;

/**
 * Any Transport Exception
 */
public class TransportException extends MessageException {

    /** The <code>serialVersionUID</code> */
    private static final long serialVersionUID = 5955396544510421021L;

    public TransportException(String msg) {
        super(msg);
    }
    
    /**
     * Keeps the underlying failure as the cause.
     */
    public TransportException(String msg, Exception e) {
        super(msg, e);
    }

}

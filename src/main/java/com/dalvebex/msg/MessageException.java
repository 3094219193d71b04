/*
 * Checked exception that the services throw for failed operations; the two-argument constructor
 * keeps the underlying I/O, timeout or parse failure as cause.
 */
package com.dalvebex.msg;

/**
 * Base of all checked exceptions thrown by the message services.
 */
public class MessageException extends Exception {
    private static final long serialVersionUID = 2286113457021350384L;

    public MessageException(String msg) {
        super(msg);
    }

    /**
     * Only an Exception is accepted as cause, not an arbitrary Throwable.
     */
    public MessageException(String msg, Exception cause) {
        super(msg, cause);
    }
}

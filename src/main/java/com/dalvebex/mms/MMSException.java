/*
 * Reports failures of MMS operations, passing the message and optional cause straight to
 * MessageException.
 */
package com.dalvebex.mms;

import com.dalvebex.msg.MessageException;

public class MMSException extends MessageException {

    private static final long serialVersionUID = -7203958918848908042L;

    public MMSException(String msg) {
        super(msg);
    }

    public MMSException(String msg, Exception cause) {
        super(msg, cause);
    }
}

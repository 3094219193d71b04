/*
 * Describes one thing an SMS service reports to its listeners: an int type, the message concerned
 * and, for a negative acknowledgement, the exception, with the service as source. The fields are
 * fixed once the event is built, and toString renders the event for logs.
 */
package com.dalvebex.msg;

import java.util.EventObject;

/**
 * An event of an SMS service: 1 incoming message, 2 positive acknowledgement, 6 negative
 * acknowledgement (with its exception), 10 connection lost, 11 RING.
 */
public class MessageEvent extends EventObject {
    private static final long serialVersionUID = -1872465394137612020L;

    private final int type;
    private final Message message;
    private final Exception exception;

    public MessageEvent(int type, Message message, Object source) {
        this(type, message, source, null);
    }

    /**
     * message may be null, as in SmppConnector's connection-lost event; exception is null unless
     * given.
     */
    public MessageEvent(int type, Message message, Object source, Exception exception) {
        super(source);
        this.type = type;
        this.message = message;
        this.exception = exception;
    }

    public int getType() {
        return type;
    }

    public Message getMessage() {
        return message;
    }

    public String toString() {
        String name;
        // Types without a name print as their number, so 7 gives "EVENT 7".
        switch (type) {
            case 1: name = "INCOMING MESSAGE"; break;
            case 2: name = "ACK"; break;
            case 6: name = "NACK"; break;
            case 10: name = "CONNECTION LOST"; break;
            case 11: name = "RING"; break;
            default: name = "EVENT " + type;
        }
        StringBuffer sb = new StringBuffer("MessageEvent[").append(name).append("]");
        // The exception's text follows the name on the same line, and the message goes on the
        // next.
        if (exception != null) {
            sb.append(" ").append(exception.getMessage());
        }
        if (message != null) {
            sb.append("\n").append(message);
        }
        return sb.toString();
    }
}

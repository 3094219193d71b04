package com.dalvebex.msg;

/**
 * Thrown when encoded message data cannot be parsed.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = -3318405626451542384L;

    public ParseException(String msg) {
        super(msg);
    }
}

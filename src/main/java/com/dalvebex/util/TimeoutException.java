package com.dalvebex.util;

/** This exception should be thrown when a blocking operation reaches a
 * timeout prior to being able to perform normal use.
 * 
 */
public class TimeoutException extends Exception {
    private static final long serialVersionUID = 5360736315327326044L;

    /** Create Exception with default message.
     */
    public TimeoutException() {
        super("Timeout reached!");
    }

    /** Create exception with message describing what caused it.
     */
    public TimeoutException(String msg) {
        // Use this form to say which operation timed out. The no-argument form uses a fixed
        // message.
        super(msg);
    }
}

package com.dalvebex.msg;

import java.io.IOException;

/**
 * Implemented by services that allow the receiver of messages to
 * acknowledge incoming messages manually.<br>
 *
 * Manual acknowledgement can be switched on and off at runtime.
 */
public interface ManualAck
{
    /**
     * Acknowledges a received message.
     *
     * @param m the Message object that shall be acknowledged
     * @exception IllegalArgumentException if the message is invalid
     * @exception IllegalStateException if this Message can't be ACK'ed
     * @exception IOException general I/O error
     */
    public void acknowledge (Message m)
        throws IllegalArgumentException, IllegalStateException,
               IOException;


    /**
     * Performs the same task as the 1-argument version of
     * <code>acknowledge ()</code>, but additionally takes
     * a protocol specific argument.
     *
     * @param m the Message object that shall be acknowledged
     * @param o additional acknowledgement data
     * @exception IllegalArgumentException if the message is invalid
     * @exception IllegalStateException if this Message can't be ACK'ed
     * @exception IOException general I/O error
     */
    public void acknowledge (Message m, Object o)
        throws IllegalArgumentException, IllegalStateException,
               IOException;


    /**
     * Enables manual ACK. If you use manual ACK, you must make sure
     * to call an appropriate acknowledgement method on every incoming message.
     *
     * @see #acknowledge(Message)
     */
    public void enableManualAck ();

    /**
     * @see #enableManualAck()
     */
    public void disableManualAck ();


    /**
     * Determines support for manual ACK.
     * @return <b>true</b>, if this service expects manual ACK calls on
     * incoming messages, <b>false</b> otherwise.
     */
    public boolean isManualAckEnabled ();
}

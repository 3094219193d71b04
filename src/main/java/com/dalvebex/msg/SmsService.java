package com.dalvebex.msg;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * SmsService, the service interface to send/receive sms messages.
 *
 * @see MessageEventListener
 */
public interface SmsService {

    /**
     * Fields of an interface are implicitly public, static and final, so this string is a
     * compile-time constant. Classes that read it get the value copied into them when they are
     * compiled, and will only see a new value after they are recompiled.
     */
    static final String VERSION = "2.0";

    /**
     * Adds the specified message event listener to receive messages from
     * this SMS service.
     *
     * @param listener The specified message event listener.
     */
    void addMessageEventListener(MessageEventListener listener);

    /**
     * Removes the specified message event listener so that it
     * no longer receives incoming messages
     *
     * @param listener The specified message event listener.
     */
    void removeMessageEventListener(MessageEventListener listener);

    /**
     * Sends a message with the service.
     * @param message The message to be sent.
     * @exception MessageException If the message cannot be send.
     */
    void sendMessage(Message message)
    throws MessageException;

    /**
     * @return Returns true if the corresponding gateway service does support reading of messages.
     */
    boolean supportReadMessage();

    /**
     * @return Returns true if SMS Messages can be deleted from the corresponding gateway service.
     */
    boolean supportDeleteMessage();

    /**
     * This method is used to connect the SMS service with the corresponding gateway.
     * @exception MessageException If the service cannot be connected.
     */
    void connect()
    throws MessageException;

    /**
     * Disconnect the service.
     * This is the opposite of connect().
     * @exception MessageException If the service cannot be disconnected.
     */
    void disconnect()
    throws MessageException;

    /**
     * @return true if connected to the gateway service.
     */
    boolean isConnected();

    /**
     * @return True if startReceiving() has been called on this SMS service.
     */
    boolean isReceiving();

    /**
     * @see com.dalvebex.msg.SmsService#init
     * @return true if the instance has been initialised
     */
    boolean isInitialized();

    /**
     * Checks if a connection is open. The method
     * {@link #getLastIsAliveTime} tells when this method was
     * invoked the last time.<p>
     * If a service refuses to support this functionality it must
     * return <code>true</code>.
     *
     * @return true if an open connection is alive.
     */
    boolean isAlive();

    /**
     * Activate or deactivate <b>keep alive</b> functionality.
     *
     * @param millis The number of millis to invoke
     * {@link #isAlive} periodically. Disable this functionality
     * if zero is submitted as parameter.
     *
     * @see #getLastIsAliveTime
     * @see #getKeepAliveInterval
     * @see #isKeepAliveActive
     */
    void setKeepAliveInterval(int millis);

    /**
     * The method returns <code>true</code> if {@link #isAlive}
     * is automatically invoked periodically after a certain amount of millis.
     *
     * @return <code>true</code> if automatic invocation is activeted.
     */
    boolean isKeepAliveActive();

    /**
     * Returns the number of millis that elapse until the next
     * {@link #isAlive()} operation is invoked. Note, that a value
     * of <b>zero</b> disables automatic invocation of this method.
     *
     * @return the number of milliseconds to between invocations of {@link #isAlive}.
     */
    int getKeepAliveInterval();

    /**
     * Returns the <code>java.lang.System.currentTimeMillis()</code>
     * when the last invocation of {@link #isAlive} was called.
     *
     * @return the timestamp of the last <code>isAlive()</code> operation invoked.
     */
    long getLastIsAliveTime();

    /**
     * Initialises the service with the given configuration.
     *
     * @param properties will describe the configuration parameters
     * @exception MessageException will be thrown if initialisation went wrong.
     */
    void init(Properties properties)
    throws MessageException;

    /**
     * Like {@link #init(java.util.Properties)}
     * but without parameters.
     *
     * @throws MessageException will be thrown if initialisation went wrong.
     */
    void init()
    throws MessageException;

    /**
     * Reads a property based file and initialises
     * the service with these properties.<p>
     *
     * @exception IOException will be thrown if initiialisation went wrong
     * @exception MessageException will be thrown if initiialisation went wrong
     */
    void init(File configFile)
    throws IOException, MessageException;

    /**
     * This method is invoked to declare that the Service should
     * release all resources it currently holds and cancel all
     * operation (e.g. stop receiving).
     */
    void destroy();

    /**
     * Starts to receive message immediately.
     *
     * @exception IOException Will be thrown if an I/O error occured whilst trying to start receive messages.
     * @exception java.lang.IllegalStateException Will be thrown if the receiving cannot be started due to an illegal install of the service.
     */
    void startReceiving() throws IOException, IllegalStateException;

    /**
     * Stops receiving messages.
     */
    void stopReceiving();

    /**
     * @return The properties of the current configuration.
     */
    Properties getProperties();

    /**
     * @return the name of the current service.
     */
    String getServiceName();

    /**
     * Checks if the service has the specified capability.
     *
     * @param capability the capability to be tested.
     * @return <code>true</code> if the capability is implemented by the service.
     */
    boolean hasCapability(Capability capability);

    /**
     * Cancels the provided message.
     *
     * @param message The message to be canceled.
     * @exception UnsupportedOperationException if the service does not support this operation.
     * @exception IllegalStateException if not all parameters are initialized.
     * @exception IllegalArgumentException if certain areas are filled with wrong data.
     * @exception MessageException if the operation failed.
     */
    void cancel(Message message)
    throws UnsupportedOperationException, IllegalStateException, IllegalArgumentException, MessageException;

    /**
     * Performs a message replace operation.
     *
     * @param oldMessage the message stored on the server/phone.
     * @param newMessage the message to replace.
     * @throws UnsupportedOperationException if the service does not support this operation.
     * @throws IllegalStateException if not all parameters are initialized.
     * @throws IllegalArgumentException if certain areas are filled with wrong data.
     * @throws MessageException if the operation failed.
     */
    void replace(Message oldMessage, Message newMessage)
    throws UnsupportedOperationException, IllegalStateException, IllegalArgumentException, MessageException;

    /**
     * Query the server for the given message.
     *
     * @param message the message to query.
     * @exception UnsupportedOperationException if the service does not support this operation.
     * @exception IllegalStateException if not all parameters are initialized.
     * @exception IllegalArgumentException if certain areas are filled with wrong data.
     * @exception MessageException if the operation failed.
     */
    void query(Message message)
    throws UnsupportedOperationException, IllegalStateException, IllegalArgumentException, MessageException;

}

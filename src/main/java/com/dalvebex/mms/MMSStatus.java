package com.dalvebex.mms;

import java.io.Serializable;

/**
 * Used to indicate the status of an MM1 Request/Response.
 * 
 */
public class MMSStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Constant to indicate success - the operation completed successfully. */
    private static final int SUCCESS_CODE = 1;

    /** Constant to indicate client error. */
    private static final int CLIENT_ERROR_CODE = 2;

    /** Constant to indicate server error. */
    private static final int SERVER_ERROR_CODE = 3;

    /** Constant to indicate service error. */
    private static final int SERVICE_ERROR_CODE = 4;

    /**
     * A status object that indicates that the operation in question was
     * performed successfully.
     */
    public static final MMSStatus SUCCESS =
            new MMSStatus(SUCCESS_CODE, "SUCCESS");

    /**
     * A status object that indicates that a client error occurred while
     * processing the request.
     */
    public static final MMSStatus CLIENT_ERROR = new MMSStatus(
            CLIENT_ERROR_CODE, "CLIENT_ERROR");

    /**
     * A status object that indicates that a server side error occurred while
     * processing the request.
     */
    public static final MMSStatus SERVER_ERROR = new MMSStatus(
            SERVER_ERROR_CODE, "SERVER_ERROR");

    /**
     * A status object that indicates that the targeted service was
     * unavailable.
     */
    public static final MMSStatus SERVICE_ERROR = new MMSStatus(
            SERVICE_ERROR_CODE, "SERVICE_ERROR");

    /** Status code. */
    private int code;

    /**
     * The associated message.
     */
    private String text;

    /**
     * Creates a new {@link MMSStatus} instance with the specified parent code.
     * 
     * @param parent
     *            the parent status to use a status code base.
     * @param message
     *            the Message text to initialize this instance with (or
     *            <code>null</code> to use parent's).
     */
    public MMSStatus(MMSStatus parent, String message) {
        // The derived status shares the parent's code, so isSuccess and the other tests answer as
        // they would for the parent. It is a separate object, so comparing it with == against the
        // constants gives false. Example: new MMSStatus(CLIENT_ERROR, "bad address") prints
        // "CLIENT_ERROR - bad address". parent must not be null.
        this(parent.code, message == null ? parent.text : message);
    }

    /**
     * Hidden (private) constructor.
     * 
     * @param code
     *            the status code to initialize this status with.
     * @param text
     *            the status text to initialize this status with.
     */
    private MMSStatus(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * This is a very simple method that copies the code value for this status
     * from the specified status.
     * 
     * @param parent
     *            the parent status to derive our code from.
     */
    protected void setParentStatus(MMSStatus parent) {
        // Only the code changes and the text is kept, so toString may show the new name with the
        // old text.
        code = parent.code;
    }

    /**
     * Returns <code>true</code> if this status indicates success,
     * <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status indicates success.
     */
    public boolean isSuccess() {
        // The codes are private, so these tests are the only way to classify a status.
        return code == SUCCESS_CODE;
    }

    /**
     * Returns <code>true</code> if this status indicates a client error,
     * <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status indicates a client error.
     */
    public boolean isClientError() {
        return code == CLIENT_ERROR_CODE;
    }

    /**
     * Returns <code>true</code> if this status indicates a server error,
     * <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status indicates a server error.
     */
    public boolean isServerError() {
        return code == SERVER_ERROR_CODE;
    }

    /**
     * Returns <code>true</code> if this status indicates a service error,
     * <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this status indicates a service error.
     */
    public boolean isServiceError() {
        return code == SERVICE_ERROR_CODE;
    }

    /**
     * Returns the status message.
     * 
     * @return the status message.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the string representation of this status.
     * 
     * @return a textual representation of the status.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        switch (code) {
            case SUCCESS_CODE:
                buffer.append("SUCCESS");
                break;
            case CLIENT_ERROR_CODE:
                buffer.append("CLIENT_ERROR");
                break;
            case SERVER_ERROR_CODE:
                buffer.append("SERVER_ERROR");
                break;
            case SERVICE_ERROR_CODE:
                buffer.append("SERVICE_ERROR");
                break;
        } // end of switch

        // If we have text, lets append it, but not if it's identical to our
        // name.
        if ((null != text) && !text.equals(buffer.toString())) {
            buffer.append(" - ").append(text);
        }

        return buffer.toString();
    } // end of toString()

} // end of MMSStatus

/*
 * Unchecked exception that keeps its nested cause in its own field, so getCause, getMessage and
 * the printStackTrace methods all read that field rather than Throwable's cause. getMessage joins
 * the outer and nested messages, and the stack-trace methods print the cause's trace after this
 * one.
 */
package com.dalvebex.mms;

public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = -4886595015146491264L;

    private Throwable cause = null;

    /**
     * Private, so every instance is built with a message.
     */
    private ConfigurationException() {
    }

    public ConfigurationException(String msg) {
        super(msg);
    }

    public ConfigurationException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Example: outer "Bad config" with cause message "no file" gives "Bad config. no file"; outer
     * "Bad config." gives the same text, because only a space is added.
     */
    public String getMessage() {

        String originalMessage = super.getMessage();
        if (cause == null) {
            return originalMessage;
        }
        String nestedMessage = cause.getMessage();

        // A null or blank nested message adds nothing, so the outer message is returned unchanged,
        // even if it is null.
        if (nestedMessage == null || "".equals(nestedMessage.trim())) {
            return originalMessage;
        }
        // Without an own message, use the nested message as the
        // exception message.
        if (originalMessage == null) {
            return nestedMessage;
        }

        StringBuffer sb = new StringBuffer(originalMessage);
        // Trimming before the period test means "Done. " counts as ending in a period and, already
        // ending in a space, gets nothing more.
        if (!originalMessage.trim().endsWith(".")) {
            sb.append(". ");
        } else if (!originalMessage.endsWith(" ")) {
            sb.append(" ");
        }
        sb.append(nestedMessage);
        return sb.toString();

    }

    /**
     * Package-private, so only code in this package can attach a cause after construction.
     */
    void setCause(Exception e) {
        cause = e;
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(java.io.PrintStream ps) {
        super.printStackTrace(ps);
        if (cause != null) {
            cause.printStackTrace(ps);
        }
    }

    /**
     * Unlike the PrintStream variant, this prints only this exception's toString line, not its own
     * frames, before the cause's trace.
     */
    public void printStackTrace(java.io.PrintWriter pw) {
        pw.println(this);
        if (cause != null) {
            cause.printStackTrace(pw);
        }
    }
}

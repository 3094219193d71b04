package com.dalvebex.msg;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the internal representation of an email message.
 */
public class SmtpMessage  extends Message {

    /*
     * class variables and constants
     */
    private static final long serialVersionUID = -8137763525369868553L;

    /*
     * instance variables
     */
    private Vector recipients;
    private String subject;

    public SmtpMessage() {
        super();
        recipients = new Vector();
        subject=null;
    }

    /**
     * setRecipient clears the list and then adds the address as type 1.
     */
    public SmtpMessage(String recipient, String sender, String subject, String message) {
        super();
        recipients = new Vector();

        setRecipient(recipient);
        setSender(sender);
        setSubject(subject);
        setMessage(message);
    }

    /**
     * Only the text, recipient and sender are taken over, and the subject stays null. A null
     * shortMessage throws NullPointerException.
     */
    public SmtpMessage(Message shortMessage) {
        super();
        recipients = new Vector();

        setMessage(shortMessage.getMessage());
        setRecipient(shortMessage.getRecipient());
        setSender(shortMessage.getSender());
    }

    public void addRecipient(Recipient recipient) {
        recipients.addElement(recipient);
    }

    public void addRecipient(String recipient) {
        addRecipient(recipient, 1);
    }

    public void addRecipient(String recipient, int type) {
        recipients.addElement(new Recipient(recipient, type));
    }

    /**
     * Replaces all existing recipients with this one.
     */
    public void setRecipient(String address) {
        clearRecipients();
        addRecipient(address);
    }

    public void clearRecipients() {
        recipients = new Vector();
    }

    /**
     * Return all addreses marked as recipient
     *
     * @return the addresses or an empty array if currently
     *         no destination address is set for this message.
     */
    public String[] getRecipients() {
        return getRecipientAddresses(4);
    }

    /**
     * Returns the addresses of the recipients of the given type;
     * type 4 selects all recipients.
     */
    synchronized String[] getRecipientAddresses(int type) {
        Vector destinations = new Vector();
        Enumeration elements = recipients.elements();
        while (elements.hasMoreElements()) {
            Recipient recipient = (Recipient) elements.nextElement();
            // Type 4 acts as a wildcard. Addresses keep their insertion order.
            if ((type == 4) || (recipient.getType() == type)) {
                destinations.addElement(recipient.getAddress());
            }
        }
        // An empty array, never null, when nothing matches.
        String addresses[] = new String[destinations.size()];
        int offset = 0;
        elements = destinations.elements();
        while (elements.hasMoreElements()) {
            addresses[offset++] = (String) elements.nextElement();
        }
        return addresses;
    }

    /**
     * Returns the subject line associated with this message
     *
     * @return the subject line
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the subject line of this message.
     *
     * @param subject the subject line for this message
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
}

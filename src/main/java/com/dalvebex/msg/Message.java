package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.Serializable;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Hashtable;

/**
 * Encapsulates the properties of a basic SMS message.<br>
 * <p/>
 * The Java SMS Service provides a subclass called
 * {@link SmsMessage SmsMessage} which grants access to low-level Short Message
 * functionality not present in this class.
 */
public class Message implements Cloneable, Serializable
{
    /**
     * Keep this value stable so that serialized messages stay readable.
     */
    private static final long	serialVersionUID = -569345674881549220L;

    
    // --- DEBUG & LOGGING ------------------------------------------------
    private static Log		log = LogService.getLogInstance ("com.dalvebex.msg.Message");

    // ------------------------------------------------------------------------
    //  MESSAGE TYPE CONSTANTS
    // ------------------------------------------------------------------------

    public static final int MT_TEXT	= 1;
    public static final int MT_BINARY	= 2;
    public static final int MT_STATUS	= 3;


    // ------------------------------------------------------------------------
    // SENDER TYPES
    // ------------------------------------------------------------------------

    public static final int 	SENDER_TYPE_ALPHA	= 0;
    public static final int 	SENDER_TYPE_NUMBER	= 1;
    public static final int 	SENDER_TYPE_GUESS	= 2;

    public final static String	ACK_TIME = "jsms.msg.ack.time";

	
    // ------------------------------------------------------------------------
    // INSTANCE FIELDS
    // ------------------------------------------------------------------------

    private String	messageId;
    private String  	recipient;
    private String  	sender;
    private String  	text;
    private byte [] 	binaryContent;
    private Date    	timestamp;
    private int     	type = MT_TEXT;
    /**
     * Copied by clone, but not by copyFields.
     */
    private Hashtable  	properties = new Hashtable();


    /**
     * This field is never serialized.
     */
    transient private SmsService svc;

    /**
     * This field is never serialized.
     */
    transient private Pdu	session;


    /**
     * Sender type, one of the SENDER_TYPE constants.
     */
    private int		senderType = SENDER_TYPE_GUESS;

    // marks whether an acknowledgement is pending
    private boolean	ackPending;



    /**
     * Retrieves the identifier of the message.<br>
     * @return a String-object carrying the ID if set by a SmsService or a user,
     * or <b>null</b>.
     */
    public String getID ()
    {
        return messageId;
    }

    /**
     * Sets the identifier of the message.
     */
    public void setID (String id)
    {
        messageId = id;
    }

    /**
     * Sets the type of the content of this message. This method does not
     * affect the data type of the message content.
     * <p>
     * MT_STATUS is only accepted by status report messages; any other
     * value than MT_TEXT or MT_BINARY results in an
     * <code>IllegalArgumentException</code>.
     *
     * @param t the message type, one of MT_TEXT, MT_BINARY, MT_STATUS
     * @see #MT_TEXT
     * @see #MT_BINARY
     * @see #MT_STATUS
     */
    public void setType (int t)	throws IllegalArgumentException
    {
        // MT_STATUS is accepted only on StatusReportMessage instances; every other value throws.
        if (t != Message.MT_TEXT
            && t != Message.MT_BINARY
            && !((this instanceof StatusReportMessage) && t == MT_STATUS))
        {
            throw new IllegalArgumentException ("setType(): Illegal type specified!");
        }

        type = t;
    }

    /**
     * Returns the stored type-information about this message.
     * @return one of MT_TEXT, MT_BINARY, MT_STATUS
     */
    public int getType ()
    {
        return type;
    }

    /**
     * Sets the phone number to where this message is sent.
     * @param phoneNumber the phone number of the recipient
     */
    public void setRecipient (String phoneNumber)
    {
        recipient = phoneNumber;
    }

    /**
     * Returns the phone number of the recipient.
     */
    public String getRecipient ()
    {
        return recipient;
    }

    /**
     * Returns a String object representing the phone number of the sender,
     * e.g. the station that sent this message.
     */
    public String getSender ()
    {
        return sender;
    }

    /**
     * Sets the phone number of the sender.
     */
    public void setSender (String phoneNumber)
    {
        sender = phoneNumber;
    }

    /**
     * Returns the text of this message.
     * @return a String representing the text, or <code>null</code> if not set.
     */
    public String getMessage ()
    {
        return text;
    }


    /**
     * Returns the bytes of this message. If no binary content is set, the
     * text is converted using the platform default encoding.
     * @return an array of bytes representing this Message's content, or
     * <code>null</code>.
     */
    public byte[] getBytes ()
    {
        // Binary content takes precedence over text. Text is converted with the platform default
        // encoding, and the stored array itself is returned.
        return binaryContent != null
            ? binaryContent
            : text != null ? text.getBytes () : null;
    }

    /**
     * Sets the text of this message.
     */
    public void setMessage (String message)
    {
        // Neither binaryContent nor type is reset, so getBytes still returns bytes set earlier
        // through setMessage(byte[]).
        text = message;
    }

    /**
     * Sets the message content using a passed <code>byte[]</code> parameter
     * and marks the message as MT_BINARY.
     * @param content the bytes to be set as content.
     */
    public void setMessage (byte[] content)
    {
        // Text is also filled in with the platform default decoding, so getMessage returns
        // something for binary content. The array is stored by reference.
        text = content == null
            ? null
            : new String(content);
        binaryContent = content;
        type = Message.MT_BINARY;
    }


    // ------------------------------------------------------------------------
    // PROTOCOL-SPECIFIC PROPERTIES
    // ------------------------------------------------------------------------

    /**
     * Retrieves a protocol-specific value.
     * @param id textual identifier
     * @return the object or <b>null</b> if not set
     */
    public Object getProperty (String id)
    {
        return properties.get (id);
    }

    /**
     * Sets a protocol-specific value. Passing <code>null</code> removes
     * the property.
     * @param name textual identifier
     * @param prop the object to be associated with the above identifier
     * @return the previous value associated with <code>name</code>, or
     * <code>null</code> if there was no mapping for it.
     */
    public Object setProperty (String name, Object prop)
    {
        // Hashtable rejects null keys, so a null name throws NullPointerException in both
        // branches.
        if (prop == null)
        {
            return properties.remove (name);
        }
        else
            return properties.put (name, prop);
    }


    /**
     * Retrieves date and time when this message was sent or received.<br>
     * @return the date, or <code>null</code>
     */
    public Date getTimestamp ()
    {
        return timestamp;
    }

    /**
     * Sets the time stamp of the message.
     * @param timestamp the Date object.
     */
    void setTimestamp (Date timestamp)
    {
        this.timestamp = timestamp;
    }


    /**
     * Clones this object; the property table is copied.
     */
    public Object clone () throws CloneNotSupportedException
    {
        if (log.isDebugEnabled ())
            log.debug ("cloning message");

	// Shallow copy: the byte array, the stored property values and the transient service and
	// session references are shared with the original.
	Message result = (Message)super.clone();

	if (properties != null)
	    result.properties = (Hashtable)properties.clone ();

        return result;
    }


    public String toString ()
    {
        StringBuffer out = new StringBuffer ();

        out.append ("class             : ").append (this.getClass ().getName ());
        out.append ("\nid                : ").append (getID ());
        out.append ("\nsender            : ").append (getSender ());
        out.append ("\nrecipient         : ").append (getRecipient ());
        out.append ("\ntype              : ").append (getType () == MT_BINARY ? "binary" : "text");

        // Calls SmsTpdu.encodeDataCoding on this message, so toString depends on the message's
        // data coding fields.
        short dcs = SmsTpdu.encodeDataCoding (this);

        out.append ("\nDCS               : ").append (SmsTpdu.describeDataCoding (dcs));
        out.append ("\ntimestamp         : ").append (getTimestamp ());
        out.append ("\nmessage           : ");

        if (getType () == MT_BINARY)
        {
            out.append (HexUtil.hexDump (getBytes (), 20));
        }
        else
        {
            String message = getMessage ();
            if (message == null)
                out.append (message);
            else
                out.append ("\"").append (HexUtil.escape (message)).append ("\"");
        }

        return out.toString ();
    } // toString ()


    SmsService getService ()
    {
            return svc;
    }

    void setService (SmsService svc)
    {
            this.svc = svc;
    }


    Pdu getSession ()
    {
            return session;
    }

    void setSession (Pdu p)
    {
            session = p;
    }


    /**
     * Determines whether the sender of this message is alphanumeric.<br>
     * If the sender type has been set explicitly, it decides. Otherwise the
     * sender counts as alphanumeric if it contains any character other than
     * digits, blanks and '+'.
     *
     * @see #setSenderType
     * @see #getSenderType
     */
    boolean isAlphanumericOriginator ()
    {
        // An explicit sender type always wins over the character check.
        if (senderType != SENDER_TYPE_GUESS)
        {
            boolean alpha = senderType == SENDER_TYPE_ALPHA;

            if (log.isDebugEnabled ())
                log.debug ("isAlphanumericOriginator(): user defined, alphanumeric=" + alpha);

            return alpha;
        }

        String sender = getSender ();

        if (sender == null)
            return false;

        CharacterIterator it = new StringCharacterIterator (sender);
        boolean alpha = false;

        // Example: "+41 79" stays numeric and "INFO" counts as alphanumeric. An empty sender gives
        // DONE at once and counts as numeric. isDigit also accepts non-ASCII digits.
        for (char c = it.first (); c != CharacterIterator.DONE; c = it.next ())
        {
            if (!Character.isDigit (c) && c != ' ' && c != '+')
            {
                alpha = true;
                break;
            }
        }

        return alpha;
    }
    
    public void setSenderType (int nSenderType) throws IllegalArgumentException
    {
        // Only the three SENDER_TYPE constants, 0 to 2, are accepted; anything else throws.
        if (nSenderType == Message.SENDER_TYPE_NUMBER
            || nSenderType == Message.SENDER_TYPE_ALPHA
            || nSenderType == Message.SENDER_TYPE_GUESS)
            this.senderType = nSenderType;
        else
            throw new IllegalArgumentException ();
    }

    /**
     * Returns the sender type previously set.
     */
    public int getSenderType ()
    {
        return this.senderType;
    }


    boolean getAckPending ()
    {
        return this.ackPending;
    }

    void setAckPending (boolean pending)
    {
        this.ackPending = pending;
    }


    /**
     * Convenience copy method. Used by subclasses to copy the fields
     * of another message into this instance.
     */
    protected void copyFields (Message m)
    {
        // A null source leaves this message unchanged. Properties, service, session and ackPending
        // are not copied, and binaryContent is shared.
        if (m == null)
            return;

        binaryContent = m.binaryContent;
        text = m.text;
        messageId = m.messageId;
        type = m.type;
        recipient = m.recipient;
        sender = m.sender;
        senderType = m.senderType;
        timestamp = m.timestamp;
    }

} // class Message

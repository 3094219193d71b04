/*
 * Models an SMS as a set of fields: alphabet, coding group, message class, compression,
 * message-waiting indication, user data and header, validity and deferred-delivery periods,
 * addresses and protocol identifier. Several setters keep related fields consistent: setAlphabet
 * moves UCS2 out of the data coding group, setUserDataHeader(byte[]) updates the presence flag,
 * setMessage picks the alphabet before storing bytes, and setSenderAddress derives the sender
 * type. applyDataCoding spreads one data coding value across these fields, while toString rebuilds
 * that value through SmsTpdu.encodeDataCoding. Validity and deferred delivery each hold null, an
 * Integer count of minutes relative to now, or an absolute Date, and their getters convert between
 * the two forms against the current clock.
 */
package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.util.Date;

/**
 * This is the internal representation of an sms message.
 */

public class SmsMessage extends Message
{
   /*
    * static variables and constants
    */
    private static final long serialVersionUID = -7124362264434162264L;

    /**
     * Supplies the error text used by setPID.
     */
    private static com.dalvebex.util.MessageResources gsmStrings = GsmHelper.getResourceProperties();
    private static Log log = LogService.getLogInstance("com.dalvebex.msg.SmsMessage");

    /**
     * setMessageClass accepts only the range NO_CLASS..CLASS_3, that is -1 to 3.
     */
    public static final short NO_CLASS = -1;
    public static final short CLASS_0 = 0;
    public static final short CLASS_1 = 1;
    public static final short CLASS_2 = 2;
    public static final short CLASS_3 = 3;

    /**
     * These values match the 0x0C bits of a data coding value, which is how applyDataCoding reads
     * the alphabet in the general groups.
     */
    public static final short DC_DEFAULT = 0x0000;
    public static final short DC_8BIT = 0x0004;
    public static final short DC_UCS2 = 0x0008;

    // Coding Group values
    public static final short DC_GROUP_GENERAL = 0x0000;
    /**
     * Coding groups are upper-nibble values, and applyDataCoding stores value & 0xF0 (or 0 for the
     * general group) here.
     */
    public static final short DC_GROUP_DATA = 0x00F0;
    public static final short DC_GROUP_MSG_WAITING_DISCARD = 0x00C0;
    public static final short DC_GROUP_MSG_WAITING_STORE = 0x00D0;

    /**
     * 0x08 is the bit that applyDataCoding masks out of a data coding value for the indication
     * state.
     */
    public static final short INDICATION_ACTIVE = 0x0008;
    public static final short INDICATION_INACTIVE = 0x0000;

    public static final short INDICATION_TYPE_VOICEMAIL = 0x0000;
    public static final short INDICATION_TYPE_FAX = 0x0001;
    public static final short INDICATION_TYPE_EMAIL = 0x0002;
    public static final short INDICATION_TYPE_OTHER = 0x0003;

    /**
     * compression only ever holds 0 or this bit, so isCompressed can simply test for a value
     * greater than 0.
     */
    private final static short COMPRESSED_BIT = 0x0020;

    /*
     * instance variables
     */
    private short alphabet;
    private byte[] userData;
    private byte[] userDataHeader;
    private short messageClass;
    private boolean statusReportRequested;
    /**
     * Holds null (no period), an Integer number of minutes relative to now, or an absolute Date;
     * the getters branch on these three cases.
     */
    private Object validityPeriod;
    private Object deferredDelivery;
    /**
     * Normally follows setUserDataHeader(byte[]), but setUserDataHeader(boolean) and copyFields
     * can set it independently of the header bytes.
     */
    private boolean userDataHeaderPresent;
    private short codingGroup;
    private short compression;
    private boolean rejectDuplicates;
    private boolean replyPath;
    private boolean mms;
    private SmsMessage parent;
    private Address senderAddress;
    private Address recipientAddress;
    private short indicationState;
    private short indicationType;
    private short pid;

    /**
     * The service is checked for null only and is not stored.
     */
    public SmsMessage(SmsService svc)
    throws IllegalArgumentException
    {
        this();
        if (svc == null) {
            throw new IllegalArgumentException("sms service may not bee null");
        }
    }

    public SmsMessage()
    {
       super();

       // Defaults: class 1, default alphabet in the data coding group, no compression, an active
       // indication of type other, and PID 0.
       messageClass = CLASS_1;
       alphabet = DC_DEFAULT;
       compression = 0;
       codingGroup = DC_GROUP_DATA;
       userDataHeaderPresent = false;
       rejectDuplicates = false;
       replyPath = false;
       indicationState = INDICATION_ACTIVE;
       indicationType = INDICATION_TYPE_OTHER;
       pid = 0;
    }

    public void setMessageClass(short v)
       throws IllegalArgumentException
    {
       // Values from -1 to 3 are stored; anything else, such as 4, throws and leaves the class
       // unchanged.
       if (NO_CLASS <= v && CLASS_3 >= v) {
          this.messageClass = v;
       } else {
          throw new IllegalArgumentException("Illegal message class!");
       }
    }

    public short getMessageClass()
    {
       return(this.messageClass);
    }

    public boolean hasMessageClass()
    {
       return(this.messageClass != NO_CLASS);
    }

    public void setAlphabet(short v)
       throws IllegalArgumentException
    {
        // Unknown values are rejected before any field changes.
        if (DC_DEFAULT != v && DC_8BIT != v && DC_UCS2 != v) {
            throw new IllegalArgumentException("unknown alphabet");
        }

        this.alphabet = v;

        // The data group branch of applyDataCoding reads only the 0x04 alphabet bit, so a UCS2
        // message is moved to the general group. Other groups, such as the message-waiting ones,
        // are kept.
        if (this.alphabet == DC_UCS2) {
            if (getCodingGroup() == DC_GROUP_DATA) {
                setCodingGroup(DC_GROUP_GENERAL);
            }
        }
     }

    public short getAlphabet()
    {
        return this.alphabet;
    }

    public byte[] getUserDataHeader()
    {
        return(this.userDataHeader);
    }

    public void setUserDataHeader(byte[] udh)
    {
        // An empty array is treated the same as null.
        if (udh != null) {
           if (udh.length == 0) {
              // an empty header counts as no header
               udh = null;
           }
        }
        this.userDataHeader = udh;
        if (udh == null) {
           // keep the presence flag consistent with the header,
           // so the user does not need to set it separately
           userDataHeaderPresent = false;
        } else {
           userDataHeaderPresent = true;
        }
    }

     /**
      * @return the user data array itself, not a copy.
      * BEWARE: modifying the returned array modifies this message.
      */
     public byte[] getUserData()
     {
         return(this.userData);
     }

     public void setMessage(byte[] data)
     {
       // The alphabet is set first; 8-bit is not UCS2, so the coding group is untouched, and
       // getType then reports MT_BINARY.
       this.setAlphabet(DC_8BIT);
        this.setUserData(data);
    }

    /**
     * Determine type of message.
     * @return the type of message: 3 for status reports,
     * 2 for binary and 1 for text messages.
     */
    public int getType()
    {
        // A StatusReportMessage reports MT_STATUS whatever its alphabet; UCS2 and the default
        // alphabet both count as text.
        if (this instanceof StatusReportMessage) {
            return MT_STATUS;
        } else {
            if (alphabet == DC_8BIT) {
                return MT_BINARY;
            } else {
                return MT_TEXT;
            }
        }
    }

    public void setMessage(String message)
    {
        // The default alphabet is chosen, yet the bytes are stored as UTF-8; getMessage decodes
        // every non-UCS2 alphabet as UTF-8, so the text survives a round trip.
        setAlphabet(DC_DEFAULT);
        try {
            // A null message clears the user data, and getMessage then returns null.
            setUserData((message == null) ? null : message.getBytes("UTF-8"));
        } catch (Exception e) {
            log.warn("can not set correct character encoding in setMessage. Using ISO");
            // getBytes() without an argument uses the platform default charset.
            setUserData((message == null) ? null : message.getBytes());
        }
    }

    /**
      * See {@link com.dalvebex.msg.Message#getMessage()}
      */
    public String getMessage()
    {
        if (getUserData() == null) {
            return null;
        }

        String msg = null;

        try {
            // UCS2 data is decoded as UTF-16BE, so bytes 00 41 give "A"; 8-bit binary data also
            // passes through the UTF-8 branch.
            if (getAlphabet() == DC_UCS2) {
                log.debug("getMessage(): Using UTF-16BE for converting user data to String");
                msg = new String(getUserData(), "UTF-16BE");
            } else {
                msg = new String(getUserData(), "UTF-8");
            }
        } catch (Exception e) {
            // must not happen, because UTF-8 should exist always
            log.warn("Unable to convert user data to UTF-8", e);
        }
        // Stays null if decoding threw.
        return msg;
    }

    public byte[] getBytes()
    {
        return getUserData();
    }

    public void setUserData(byte[] d)
    {
        // Stores the array reference without copying it and leaves the alphabet unchanged.
        userData = d;
    }

    public void setCompression(boolean compress)
    {
        if (compress) {
            // Stored as the 0x20 bit itself so it lines up with the compression bit of a data
            // coding value.
            compression = COMPRESSED_BIT;
        } else {
            compression = 0;
        }
    }

    /**
     * Returns if the message is compressed or not.
     * @return True the message is compressed, false otherwise.
     */
    public boolean isCompressed()
    {
        return (compression > 0);
    }

    /**
     * Sets the state of the message waiting indication.
     * @param v state
     * @exception IllegalArgumentException Illegal type for state. Currently only
     * active and inactive are allowed.
     */
    public void setIndicationState(short v) throws IllegalArgumentException
    {
        // Only 0x08 (active) and 0 (inactive) are accepted; these are the two results of value &
        // 0x08 in applyDataCoding.
        if (v != INDICATION_ACTIVE && v != INDICATION_INACTIVE) {
            throw new IllegalArgumentException("Illegal Message Waiting Indication.");
        }
        this.indicationState = v;
    }

    public short getIndicationState()
    {
        return(indicationState);
    }

    public void setIndicationType(short v) throws IllegalArgumentException
    {
        // Accepts 0 to 3, exactly the range value & 0x03 produces in applyDataCoding, so that call
        // cannot throw here.
        if (v != INDICATION_TYPE_FAX &&
            v != INDICATION_TYPE_VOICEMAIL &&
            v != INDICATION_TYPE_EMAIL &&
            v != INDICATION_TYPE_OTHER)
                throw new IllegalArgumentException("Illegal indication type");

        this.indicationType = v;
    }

    public short getIndicationType()
    {
        return(this.indicationType);
    }

    public void setCodingGroup(short codingGroup)
    {
        // Any value is stored without validation.
        this.codingGroup = codingGroup;
    }

    public short getCodingGroup()
    {
        return this.codingGroup;
    }

    /**
     * Sets the type of the message.
     * The binary type (2) selects the 8-bit alphabet, any other type
     * the default alphabet; the message class is set to 1 in both cases.
     *
     * @param type numeric type identification
     */
    public void setType(int type)
    {
        if (type == MT_BINARY) {
            this.alphabet = DC_8BIT;
            this.messageClass = CLASS_1;
        } else {
            this.alphabet = DC_DEFAULT;
            this.messageClass = CLASS_1;
        }
        super.setType(type);
    }

    public void setUserDataHeader(boolean v)
    {
        // Changes only the presence flag; the header bytes stay as they are, unlike
        // setUserDataHeader(byte[]).
        this.userDataHeaderPresent = v;
    }

    public boolean containsUserDataHeader()
    {
       return(this.userDataHeaderPresent);
    }

    public void setValidityPeriod(int m)
       throws IllegalArgumentException
    {
       // A negative value throws; zero clears the period, so hasValidityPeriod becomes false.
       if (m < 0) {
          throw new IllegalArgumentException("minutes must be >= 0");
       }
       if (m == 0) {
          this.validityPeriod = null;
       } else {
          this.validityPeriod = new Integer(m);
       }
    }

    /**
     * Sets an explicit date for the validity period.
     *
     * @param date date when the validity period expires.
     */
    public void setValidityPeriod(Date date)
    {
       // A null date clears the period as well.
       this.validityPeriod = date;
    }

    public boolean hasValidityPeriod()
    {
       return(this.validityPeriod != null);
    }

    public boolean isRelativeValidityPeriod()
    {
        return(this.validityPeriod != null &&
               this.validityPeriod instanceof Integer);
    }

    /**
     * Returns the absolute expiration date of the validity period.
     * If a relative validity period was set, the method will calculate
     * the expiration date based on the current date.
     *
     * @return the absolute expiration date of the validity period
     */
    public Date getValidityPeriodAsDate()
    {
        if (this.validityPeriod == null) {
            return(null);
        } else if (this.validityPeriod instanceof Date) {
            return((Date) this.validityPeriod);
        } else {
            // Recomputed on each call, so the date moves with the clock: 90 minutes gives now +
            // 5,400,000 ms. The product is computed in long, so long periods do not overflow.
            return(new Date( System.currentTimeMillis() +
                    ((Integer) this.validityPeriod).intValue() * (60*1000L)));
        }
    }

    /**
     * Returns the length of the validity period in minutes.
     * If an absolute expiration date was set the method will
     * calculate the resulting relative validity period.
     *
     * @return the length of the validity period relative to the current time in minutes
     */
    public int getValidityPeriodInMinutes()
    {
        if (this.validityPeriod == null) {
            return(0);
        } else if (this.validityPeriod instanceof Integer) {
            // A relative period returns its stored minutes unchanged, without consulting the
            // clock.
            return(((Integer) this.validityPeriod).intValue());
        } else {
            Date date = (Date) this.validityPeriod;
            // For an absolute date, this gives the minutes remaining, truncated toward zero by
            // integer division. For example, 150,000 ms ahead gives 2, and a date already past
            // gives a negative or zero result.
            long diff = date.getTime() - System.currentTimeMillis();
            return((int) (diff / (60*1000)));
        }
    }

    public void setDeferredDelivery(int m)
    throws IllegalArgumentException
    {
        // Same rules as setValidityPeriod(int): a negative value throws and zero clears the field.
        if (m < 0) {
            throw new IllegalArgumentException("minutes must be >= 0");
        }
        if (m == 0) {
            this.deferredDelivery = null;
        } else {
            this.deferredDelivery = new Integer(m);
        }
    }

    public void setDeferredDelivery(Date date)
    {
        this.deferredDelivery = date;
    }

    public boolean hasDeferredDelivery()
    {
        return(this.deferredDelivery != null);
    }

    public boolean isRelativeDeferredDelivery()
    {
        return(this.deferredDelivery != null && this.deferredDelivery instanceof Integer);
    }

    public Date getDeferredDeliveryAsDate()
    {
        if (this.deferredDelivery == null) {
            return(null);
        } else if (this.deferredDelivery instanceof Date) {
            return((Date) this.deferredDelivery);
        } else {
            // Same arithmetic as getValidityPeriodAsDate, including the long product.
            return(new Date(System.currentTimeMillis() + ((Integer)this.deferredDelivery).intValue() * (60*1000L)));
        }
    }

    public int getDeferredDeliveryInMinutes()
    {
        if (this.deferredDelivery == null) {
            return(0);
        } else if (this.deferredDelivery instanceof Integer) {
            return(((Integer)this.deferredDelivery).intValue());
        } else {
            Date date = (Date)this.deferredDelivery;
            long diff = date.getTime() - System.currentTimeMillis();
            // Same truncation as getValidityPeriodInMinutes.
            return((int) (diff / (60*1000)));
        }
    }

    public void requestStatusReport(boolean v)
    {
        this.statusReportRequested = v;
    }

    public boolean requestStatusReport()
    {
        return(this.statusReportRequested);
    }

    public void setPID(short value) throws IllegalArgumentException
    {
        // The PID must fit one unsigned octet, 0 to 255.
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(gsmStrings.getString("gsm.pid.error"));
        }

        pid = value;
    }

    public short getPID()
    {
        return pid;
    }

    /**
     * Applies a data coding scheme value to coding group, alphabet,
     * message class, compression and message waiting indication.
     */
    void applyDataCoding(short value)
    {
        // A value whose top two bits are zero (0x00 to 0x3F) is in the general group, stored as 0;
        // otherwise the upper nibble is the group. For example, 0xF6 gives group 0xF0, while 0x11
        // gives group 0.
        if ((value & 0xC0) == 0) {
            setCodingGroup((short)(value & 0xC0));
        } else {
            setCodingGroup((short)(value & 0xF0));
        }

        // The message-waiting groups take the indication type from bits 0x03 and the state from
        // bit 0x08. For example, 0xD8 gives group 0xD0, type voicemail, state active and the
        // default alphabet.
        if (codingGroup == DC_GROUP_MSG_WAITING_STORE || codingGroup == SmsTpdu.DCS_GROUP_MWI_STORE_UCS2 || codingGroup == DC_GROUP_MSG_WAITING_DISCARD) {
            setIndicationType((short)(value & 0x03));
            setIndicationState((short)(value & 0x08));

            // coding group 0xE0 stores the message in UCS2
            if (codingGroup == SmsTpdu.DCS_GROUP_MWI_STORE_UCS2) {
                setAlphabet(DC_UCS2);
            } else {
                setAlphabet(DC_DEFAULT);
            }
        } else if (codingGroup == DC_GROUP_DATA) {
            // Data group: bit 0x04 selects 8-bit, and bits 0x03 give the class. For example, 0xF6
            // gives the 8-bit alphabet and class 2.
            setAlphabet(((value & 0x04) == 0) ? DC_DEFAULT : DC_8BIT);
            setMessageClass((short)(value & 0x03));
        } else {
            // Remaining groups: bit 0x20 marks compression, and bit 0x10 says whether bits 0x03
            // hold a class. So 0x11 gives class 1, while 0x01 gives NO_CLASS.
            setCompression((value & COMPRESSED_BIT) != 0);
            if ((value & 0x10) != 0) {
                setMessageClass((short)(value & 0x03));
            } else {
                setMessageClass(NO_CLASS);
            }
            setAlphabet((short)(value & 0xC));
        }
    }

    public void setRejectDuplicates(boolean v)
    {
        rejectDuplicates = v;
    }

    public boolean isRejectDuplicates()
    {
        return rejectDuplicates;
    }

    public void setReplyPath(boolean v)
    {
        replyPath = v;
    }

    public boolean isReplyPath()
    {
        return replyPath;
    }

    public void setMMS(boolean v)
    {
        mms = v;
    }

    public boolean isMMS()
    {
        return mms;
    }

    protected String udh2string()
    {
        // Hex dump of the header bytes, used by toString.
        return com.dalvebex.util.HexUtil.hexDump(getUserDataHeader());
    }

    public void setParent(SmsMessage v)
    {
        this.parent = v;
    }

    public SmsMessage getParent()
    {
        return(this.parent);
    }

    /**
     * Convert the object to a human readable string.
     * The method uses the fields to create the string rather than
     * to use the encoded form.
     *
     * @return the human readable representation of this Object.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("class             : ").append(getClass().getName());
        sb.append("\nid                : ").append(getID());
        sb.append("\nsender            : ").append(getSenderAddress());
        sb.append("\nrecipient         : ").append(getRecipientAddress());
        sb.append("\ntype              : ");
        // Anything that is not binary is labelled text here, including status reports.
        sb.append((getType() == MT_BINARY) ? "binary" : "text");

        // The DCS shown is rebuilt from the current fields rather than stored.
        short dcs = SmsTpdu.encodeDataCoding(this);

        sb.append("\nDCS               : ");
        sb.append(SmsTpdu.describeDataCoding(dcs));
        sb.append("\ntimestamp         : ").append(getTimestamp());
        sb.append("\nmessage           : ");
        if (getType() == MT_BINARY) {
            sb.append(com.dalvebex.util.HexUtil.hexDump(getBytes(), 20));
        } else {
            String msg = getMessage();
            if (msg == null) {
                // Appends the literal "null" when there is no user data.
                sb.append(msg);
            } else {
                sb.append("\"").append(com.dalvebex.util.HexUtil.escape(msg)).append("\"");
            }
        }
        sb.append("\nstatusReport      : ").append(this.statusReportRequested);
        // A relative validity period is shown as a date computed at this moment, while deferred
        // delivery is shown in its stored form, with " min" for minutes.
        sb.append("\nvalidityPeriod    : ").append(getValidityPeriodAsDate());
        sb.append("\ndeferredDelivery  : ");
        if (this.deferredDelivery == null || this.deferredDelivery instanceof Date) {
            sb.append(this.deferredDelivery);
        } else {
            sb.append(this.deferredDelivery).append(" min");
        }
        sb.append("\nUDH present       : ").append(containsUserDataHeader());
        // The header dump depends on the presence flag, not on whether header bytes exist.
        if (containsUserDataHeader()) {
            sb.append("\n--- UDH ---\n").append(udh2string());
        }
        sb.append("\nrejectDuplicates  : ").append(this.rejectDuplicates);
        sb.append("\nreplyPath         : ").append(this.replyPath);
        sb.append("\nmms               : ").append(this.mms);
        sb.append("\nprotocolIdentifier: ").append(SmsTpdu.describeProtocolIdentifier(pid));
        sb.append("\nisCompressed      : ").append(isCompressed());

        if (this instanceof MultiPartMessage) {
            SmsMessage[] list = ((MultiPartMessage)this).getParts();
            // A null parts list prints [UNKNOWN] instead of a count.
            String sz = (list == null) ? "[UNKNOWN]" : Integer.toString(list.length);
            sb.append("\nNumber of parts   : ").append(sz);
        }

        return(sb.toString());
    }

    public void setSenderAddress(Address address)
    {
        this.senderAddress = address;
        // The sender type is derived only for a GsmAddress; any other Address leaves the sender
        // type as it was.
        if (address != null && address instanceof GsmAddress) {
            // TON 5 is an alphanumeric sender
            if (((GsmAddress)address).getTON() == GsmAddress.TON_ALPHANUMERIC) {
                setSenderType(SENDER_TYPE_ALPHA);
            } else {
                setSenderType(SENDER_TYPE_NUMBER);
            }
        }
    }

    public void setRecipientAddress(Address address)
    {
        this.recipientAddress = address;
    }

    public Address getSenderAddress()
    {
        return(this.senderAddress);
    }

    public Address getRecipientAddress()
    {
        return(this.recipientAddress);
    }

    public void setSender(String address)
    {
        // Wraps the string in a plain Address, so the sender type is not updated and
        // isAlphanumericOriginator defers to the superclass.
        this.senderAddress = (address == null) ? null : new Address(address);
    }

    public void setRecipient(String address)
    {
        this.recipientAddress = (address == null) ? null : new Address(address);
    }

    public String getSender()
    {
        return (this.senderAddress == null) ? null : this.senderAddress.getAddress();
    }

    public String getRecipient()
    {
        return (this.recipientAddress == null) ? null : this.recipientAddress.getAddress();
    }

    boolean isAlphanumericOriginator()
    {
        // Only a GsmAddress carries a TON; other senders fall back to the superclass decision.
        if (senderAddress != null && senderAddress instanceof GsmAddress) {
            return (((GsmAddress)senderAddress).getTON() == GsmAddress.TON_ALPHANUMERIC);
        } else {
            return super.isAlphanumericOriginator();
        }
    }

    public void copyFields(SmsMessage m)
    {
        // A null source is ignored and leaves this message unchanged.
        if (m == null) {
            return;
        }
        super.copyFields(m);

        // Fields are assigned directly, bypassing setter checks and setAlphabet's coding-group
        // adjustment. The copy is shallow: user data, header, addresses, parent and a Date period
        // are the same objects as in m, so changes to them show in both messages.
        this.alphabet = m.getAlphabet();
        this.codingGroup = m.getCodingGroup();
        this.messageClass = m.getMessageClass();
        this.indicationState = m.indicationState;
        this.indicationType = m.indicationType;
        this.compression = m.compression;
        this.deferredDelivery = m.deferredDelivery;
        this.mms = m.mms;
        this.parent = m.parent;
        this.pid = m.pid;
        this.recipientAddress = m.recipientAddress;
        this.rejectDuplicates = m.rejectDuplicates;
        this.replyPath = m.replyPath;
        this.senderAddress = m.senderAddress;
        this.statusReportRequested = m.statusReportRequested;
        this.userDataHeaderPresent = m.userDataHeaderPresent;
        this.userData = m.userData;
        this.userDataHeader = m.userDataHeader;
        this.validityPeriod = m.validityPeriod;
    }


    /**
     * Returns the message id. A multipart message without an id
     * of its own returns the id of its first part.
     *
     * @return the message id of the message.
     */
    public String getID()
    {
        // A multipart message without its own id borrows the id of its first part. When that first
        // part is the message itself, the method returns its own id instead of calling getID on
        // itself again, which would recurse without end.
        if (super.getID() == null && this instanceof MultiPartMessage) {
            SmsMessage[] list = ((MultiPartMessage)this).getParts();
            if (list != null && list.length > 0 && list[0] != null) {
                if (list[0] == this) {
                    return super.getID();
                } else {
                    return list[0].getID();
                }
            }
        }

        return super.getID();
    }

}

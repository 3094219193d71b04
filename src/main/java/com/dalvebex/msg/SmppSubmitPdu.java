package com.dalvebex.msg;

import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Represents the command PDU that is sent when a message is transmitted.<br>
 * The source address holds the originator, the destination address the
 * recipient of the message. The user data is carried in the MESSAGE_PAYLOAD
 * optional parameter.
 */
class SmppSubmitPdu extends SmppPdu
{
    /**
     * All debug output of this class is written under this logger name.
     */
    private static final Log		log = LogService.getLogInstance ("com.dalvebex.msg.smpp.DataOperation");


    /**
     * Blocks creating a PDU without a service; every public constructor goes through the
     * one-argument constructor below.
     */
    private SmppSubmitPdu ()
    {
    }


    /**
     * Creates an empty PDU for the given service.
     */
    public SmppSubmitPdu (SmppSmsService service)
    {
        super (service);
        header.setCommandId (DATA_SM_ID);
    }


    /**
     * Initializes a SubmitPdu instance with the content of a Message
     * object.<br>
     * The <b>source address</b> of the PDU is determined by the sender of the
     * message, the <b>destination address</b> by its recipient. A missing
     * recipient causes a <code>MessageException</code>.
     */
    public SmppSubmitPdu (SmppSmsService service, Message message) throws MessageException, UnsupportedEncodingException
    {
        // The service is bound first, so a null message fails with a MessageException, not a
        // NullPointerException.
        this (service);

        if(message == null)
            throw new MessageException (MessageResources.getDefault().getString("general.msgnull"));

        SmsMessage		smsMessage = null;
        SmppMessage		smppMessage = null;

        if (message instanceof SmsMessage)
        {
            smsMessage = (SmsMessage)message;

            if (message instanceof SmppMessage)
                smppMessage = (SmppMessage)message;
        }

        
        // Plain Message and SmsMessage objects always use the service default; only an SmppMessage
        // can choose its own mode.
        int		smppMode = service.getDefaultMessageMode ();
         
        if (smppMessage != null)
        {
            smppMode = smppMessage.getMessageMode ();
            // -1 means the message sets no mode of its own, so the service default applies.
            if (smppMode == -1)
                smppMode = service.getDefaultMessageMode();
        }

        // For an SmsMessage, setEsmClass is called again further down and overwrites this
        // value.
        setEsmClass (smppMode);
            

        // Checked before any address handling, so the new GsmAddress built from getRecipient
        // further down never receives null.
        if (message.getRecipient () == null)
            throw new MessageException (MessageResources.getDefault().getString("general.norecipient"));

        GsmAddress senderAddr = null;
        GsmAddress recipientAddr = null;

        // First get originator/destination from Message object
        if (smsMessage != null)
        {
            Address a = smsMessage.getSenderAddress ();
            
            if (a instanceof GsmAddress)
                senderAddr = (GsmAddress)a;
            
            a = smsMessage.getRecipientAddress ();

            if (a instanceof GsmAddress)
                recipientAddr = (GsmAddress)a;
        }

        // A GsmAddress from an SmsMessage takes precedence. With no such address and a null
        // sender, no source fields are set at all.
        if (senderAddr == null && message.getSender () != null)
        {
            if (message.isAlphanumericOriginator ())
            {
                if (log.isDebugEnabled ())
                    log.debug ("Alphanumeric originator detected");
                
                // Alphanumeric senders get the explicit byte values 5 and 0 instead of the
                // one-argument constructor used for numeric senders.
                senderAddr = new GsmAddress (message.getSender (),
                                             (byte)5,
                                             (byte)0);
            }
            else
            {
                senderAddr = new GsmAddress (message.getSender ());
            }
        }

        if (recipientAddr == null)
            recipientAddr = new GsmAddress (message.getRecipient ());

        // Source fields are written only when a sender exists; the recipient fields below are
        // always written.
        if (senderAddr != null)
        {
            setSourceAddress (senderAddr.getAddress ());
            setSourceAddrTon (senderAddr.getTON ());
            setSourceAddrNpi (senderAddr.getNPI ());
        }

        setDestinationAddress (recipientAddr.getAddress ());
        setDestAddrNpi (recipientAddr.getNPI ());
        setDestAddrTon (recipientAddr.getTON ());

        // DATA CODING
        short dcs = SmsTpdu.encodeDataCoding (message);
        // A negative configured data coding means the GSM DCS computed above is passed through
        // unchanged.
        int smppdcs = service.getDefaultDataCoding ();

        if (smppdcs < 0)
        {
            if (log.isDebugEnabled ())
                log.debug ("Using GSM DCS: " + SmsTpdu.describeDataCoding (dcs)
                           + " \"as-is\" for SMPP data_coding");
            
            // use the GSM DCS "as is"
            setDataCoding (dcs);
        }
        else
        {
            if (smsMessage != null)
            {
                // Alphabets 4 and 8 override the configured data coding with the same value; any
                // other alphabet keeps the configured one.
                switch (smsMessage.getAlphabet ())
                {
                    case 4:
                        smppdcs =  4;
                        break;
                    case 8:
                        smppdcs =  8;
                        break;
                    default:
                        if (log.isDebugEnabled ())
                            log.debug ("Using preconfigured smpp.data.coding (" + smppdcs
                                       + ") for text message");
                            
                }
            }
            else if (message.getType () == Message.MT_TEXT)
            {
                log.debug ("Using preconfigured smpp.data.coding (" + smppdcs
                           + ") for text message");
            }
            else
                smppdcs = 4;

            setDataCoding (smppdcs);
        }


        // --------------------------------------------------------------------
        //  MESSAGE CLASS
        // --------------------------------------------------------------------
        int msgClass = 0;
        if (smsMessage != null)
        {
            // GSM classes 0 to 3 become 1 to 4, e.g. class 1 gives 2. Any other value leaves
            // msgClass at 0.
            switch (smsMessage.getMessageClass ())
            {
                case 0:
                    msgClass = 1;
                    break;
                case 1:
                    msgClass = 2;
                    break;
                case 2:
                    msgClass = 3;
                    break;
                case 3:
                    msgClass = 4;
                    break;
            }
        }
        else
        {
            // Default message class, required for dest_subunit parameter
            msgClass = 2;
        }

        // The subunit byte is only sent when the service enables it, even though msgClass is
        // always computed.
        if (service.isDestAddrSubunitEnabled ())
        {
            if (log.isDebugEnabled ())
                log.debug ("Adding message class (" + msgClass + ") as SMPP dest_addr_subunit parameter");

            // Tag 5 with a one-byte value holding the mapped message class.
            putOptionalParameter (new SmppOptionalParameter (5, new byte [] { (byte)msgClass }));
        }

        // ====================================================================
        // GSM MWI (MESSAGE_WAITING_INDICATION OPTIONAL PARAMETER)
        // ====================================================================

        if (smsMessage != null)
        {
            // Only the upper nibble of the DCS selects the coding group. Example: dcs 0xC9 gives
            // 0xC0, which is inside the range.
            int dcs_msg_cls = 0xF0 & dcs;

            // The 0xF0 group is excluded even though it shares the upper bits.
            if (dcs_msg_cls >= 0xC0 && dcs_msg_cls < 0xF0)
            {
                // DCS coding groups 0xC0 - 0xEF carry a message waiting indication
                int pval = 0x00;

                // Bit 0x08 of the DCS is moved to bit 0x80 of the value, and the two low bits are
                // copied. Example: dcs 0xC9 gives pval 0x81.
                if ((dcs & 0x08) != 0)
                {
                    pval |= 0x80;
                }
                pval |= (dcs & 0x03);

                SmppOptionalParameter mwi_p = new SmppOptionalParameter (48,
                                                                         new byte [] { (byte)(0xFF & pval) });

                if (log.isDebugEnabled ())
                {
                    log.debug ("MWI: Setting optional Parameter " + mwi_p);
                }

                putOptionalParameter (mwi_p);
            }
        } // END MWI

        // content
        if (smsMessage != null)
        {
            // Starts from the current value; the UDHI bit 0x40 and the reply-path bit 0x80 are
            // ORed in below.
            int smppTypeOfMessage = getEsmClass ();   // ESM class
            byte [] message_content = null;

            // Only alphabet 0 is encoded from text with the configured character set; other
            // alphabets send the user data bytes as they are.
            if (smsMessage.getAlphabet () == 0)
            {
                // Encode text with the configured character set
                message_content = encodeText (message.getMessage ());
            }
            else
            {
                message_content = smsMessage.getUserData ();
            }

            // User Data Header (update UDHI flag)
            if (smsMessage.getUserDataHeader () != null)
            {
                if (log.isDebugEnabled ())
                    log.debug ("User Data Header present. Concatenating header and data.");
                smppTypeOfMessage |= 0x40;

                byte [] udh = smsMessage.getUserDataHeader ();

                // Header bytes come first, then the body. Example: a 6-byte header and a 10-byte
                // body give 16 bytes, with the body at offset 6. A null body leaves only the
                // header.
                byte[] both = new byte [(message_content == null ? 0 : message_content.length) + udh.length];

                // header bytes first
                System.arraycopy (udh, 0, both, 0, udh.length);

                if (message_content != null)
                {
                    // then all bytes of the body
                    System.arraycopy (message_content, 0, both, udh.length, message_content.length);
                }

                message_content = both;
            }

            // process content (if any)
            if (message_content != null)
            {
                if (log.isDebugEnabled ())
                    log.debug ("Number of bytes in message: " + message_content.length);

                Integer tag = new Integer(1060);

                // A payload already present is never replaced, so the first content stored under
                // tag 1060 wins.
                if (optionalParameters.get (tag) != null)
                {
                    log.debug ("Not setting MESSAGE_PAYLOAD since it is already set...");
                }
                else
                {
                    optionalParameters.put (tag, new SmppOptionalParameter (1060, message_content));
                }
            } // message-content is not null..

            if (smsMessage.isReplyPath ())
            {
                smppTypeOfMessage |= 0x80;
            }

            // finally set the ESM class
            setEsmClass (smppTypeOfMessage);

            if (smsMessage.requestStatusReport ())
            {
                // A requested status report is recorded as the value 1.
                setRegisteredDelivery (1);
            }

            if (smsMessage.isMMS ())
            {
                putOptionalParameter (SmppOptionalParameter.createMmsParameter (true));
            }
        }
        

        // Applies only to SmppMessage objects; their own optional parameters are added after the
        // payload.
        if (smppMessage != null)
        {
            SmppOptionalParameter opt = null;

            setServiceType (smppMessage.getServiceType ());

            // add optional parameters of the message
            Enumeration opts = smppMessage.getOptionalParameters ();
            while (opts.hasMoreElements ())
            {
                opt = (SmppOptionalParameter)opts.nextElement ();
                putOptionalParameter (opt);
            }
        }

        //
        // For an ordinary message (text or binary data), this
        // is where the message content is set.
        //
        if (smsMessage == null)
        {
            // Plain Message path: MT_TEXT goes through the configured character set, any other
            // type through getBytes.
            byte [] message_content = null;

            if (message.getType () == Message.MT_TEXT)
            {
                // Encode text with the configured character set
                message_content = encodeText (message.getMessage ());
            }
            else
            {
                message_content = message.getBytes ();
            }

            // process content (if any)
            if (message_content != null)
            {
                Integer tag = new Integer(1060);

                if (optionalParameters.get (tag) != null)
                {
                    log.debug ("Not setting MESSAGE_PAYLOAD since it is already set...");
                }
                else
                {
                    optionalParameters.put (tag, new SmppOptionalParameter (1060, message_content));
                }
            } // message-content is not null..
        }

    } // END SmppSubmitPdu(SmppSmsService, Message) constructor.



    /**
     * Returns a byte array representation of the body part of this PDU.<br>
     * Only <i>mandatory</i> fields are taken into account. Optional Parameters
     * are not included in this output.
     */
    public byte[] getBody ()
    {
        // 86 is only an initial capacity; the stream grows as needed.
        ByteArrayOutputStream byteArrayOStream = new ByteArrayOutputStream (86);

        try
        {
            // Service type
            if (getServiceType () != null)
                byteArrayOStream.write (getServiceType ().getBytes ());
            // The 0x00 terminator is written even when the string is null, so an absent field
            // becomes a single zero byte.
            byteArrayOStream.write (0);

            // Source Address TON and NPI
            byteArrayOStream.write (getSourceAddrTon ());
            // write(int) keeps only the low 8 bits, so every single-byte field must be in the
            // range 0 to 255.
            byteArrayOStream.write (getSourceAddrNpi ());

            // Source address
            if (getSourceAddress () != null)
                byteArrayOStream.write (getSourceAddress ().getBytes ());
            byteArrayOStream.write (0); // terminating with 0x00 = NULL

            // Destination Address TON and NPI
            byteArrayOStream.write (getDestAddrTon ());
            byteArrayOStream.write (getDestAddrNpi());

            // Destination address
            if (getDestinationAddress () != null)
                byteArrayOStream.write (getDestinationAddress ().getBytes ());
            byteArrayOStream.write (0); // terminating with 0x00 = NULL

            // Esm Class, registered delivery, data coding
            byteArrayOStream.write (getEsmClass ());
            byteArrayOStream.write (getRegisteredDelivery ());
            byteArrayOStream.write (getDataCoding ());
            byteArrayOStream.flush ();
        }
        catch (IOException e)
        {
            // Nothing is rethrown; the caller receives whatever bytes were written before the
            // failure.
            log.warn ("IOException while preparing Byte array" , e);
        }

        return byteArrayOStream.toByteArray ();
    }



    /**
     * Returns a SMPP PDU specific string representation.
     * @return a String-object.
     */
    public String toString ()
    {
        // Fields are listed in the same order and with the same accessors as getBody.
        StringBuffer out = new StringBuffer (super.toString ());

        out.append ("\nServiceType        : ").append (getServiceType ());
        out.append ("\nSourceAddrTON      : 0x").append (Integer.toHexString (getSourceAddrTon ()));
        out.append ("\nSourceAddrNPI      : 0x").append (Integer.toHexString (getSourceAddrNpi ()));
        out.append ("\nSourceAddress      : ").append (getSourceAddress ());

        out.append ("\nDestinationAddrTON : 0x").append (Integer.toHexString (getDestAddrTon ()));
        out.append ("\nDestinationAddrNPI : 0x").append (Integer.toHexString (getDestAddrNpi()));
        out.append ("\nDestinationAddress : ").append (getDestinationAddress ());

        out.append ("\nEsmClass           : ").append (describeEsmClass ());
        out.append ("\nRegisteredDelivery : ").append (getRegisteredDelivery ());
        out.append ("\nDataCoding         : ").append (describeDataCoding ());

        return out.toString ();
    }



    /**
     * Returns null for null text, and then no MESSAGE_PAYLOAD is set.
     */
    private byte[] encodeText(String text) throws UnsupportedEncodingException {
    	if (text == null)
    		return null;

    	byte[] result = null;
        String charsetName = service.getCharsetName();

        // Escaping also runs when charsetName is null, as long as the service supports extended
        // characters.
        if (!"GSM".equals(charsetName) && service.supportsExtendedCharacters()) {
        	if (log.isDebugEnabled())
        		log.debug("Encoding extended GSM characters..");
        	text = escapeGsmText(text);
        }

        if (charsetName == null)
        {
            // use the platform default encoding
            result = text.getBytes ();
        }
        else if ("GSM".equals (charsetName))
        {
            log.debug ("Converting message to GSM alphabet");
            
            // The GSM-mapped string is turned into bytes with the platform default encoding before
            // any packing.
            byte [] gsm = GsmHelper.iso2gsm (text).getBytes ();

            // Pack 7-bit septets into octets
            if (service.usesSeptetPacking ())
            {
                log.debug ("Applying 7-bit packing");
                result = GsmHelper.packSeptets (gsm);
            }
            else
            {
                result = gsm;
            }
        }
        else
        {
            // any other named character set
            result = text.getBytes (charsetName);
        }

        return result;
    }

}

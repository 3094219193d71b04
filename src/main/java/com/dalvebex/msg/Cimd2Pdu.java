/*
 * Models one CIMD2 packet as a header (operation code and transaction number), an ordered
 * parameter set and a checksum trailer, and converts it to and from the wire form: STX, "oo:ttt",
 * TAB, then "nnn:value" and a TAB per parameter, then two hex checksum characters and ETX. The
 * message constructor fills a submit (operation 3), createForTransaction builds an operation 5
 * packet, and parse rebuilds a packet from received text for toMessage, toStatusReport or the
 * isError checks. Text payloads pass through the shared static gsmCharTable, which escapeChars and
 * unescapeChars use in opposite directions. For an outgoing packet assignTransactionNumber must
 * run before toWireString or getData, or the header carries 000 unless a number was set some other
 * way.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements a CIMD2 TPDU.
 */
class Cimd2Pdu implements Pdu
{
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.cimd2.TPDU");
	/**
	 * Both formatters use the 12-digit yyMMddHHmmss form; this one reads parameters 60 and 63, the
	 * one below writes absolute validity and deferred delivery times.
	 */
	private static final SimpleDateFormat timestampParser = new SimpleDateFormat("yyMMddHHmmss");

	private static MessageResources messages = GsmHelper.getResourceProperties();	
    private static SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyMMddHHmmss");
    
    private Object userObject;
	/**
	 * Null when built by the no-argument constructor, as parse does; assignTransactionNumber then
	 * does nothing.
	 */
	private Cimd2SmsService service;
    
    /**
     * Static table mapping GSM characters to their CIMD2 form and escape sequences back to GSM characters
     */
    private static Hashtable gsmCharTable = new Hashtable(127, 1.0f);
    
    // Fill character table
    static
    {
    	// Every 7-bit character first maps to itself, so escapeChars passes it through unchanged
    	// unless registerEscape below overwrites its entry.
    	for (int i = 0; i <= 127; i++) 
    	{
    		Character c = new Character((char) i);
    		// Identity mapping for all 7-bit characters
    		gsmCharTable.put(c, c);
    	}

		// GSM characters that are transmitted as escape sequences
		registerEscape(0,   "_Oa");
		registerEscape(1,   "_L-");
		registerEscape(2,   "$");
		registerEscape(3,   "_Y-");
		registerEscape(4,   "_e`");
		registerEscape(5,   "_e'");
		registerEscape(6,   "_u`");
		registerEscape(7,   "_i`");
		registerEscape(8,   "_o`");
		registerEscape(9,   "_C,");
		registerEscape(11,  "_O/");
		registerEscape(12,  "_o/");
		registerEscape(14,  "_A*");
		registerEscape(15,  "_a*");
		registerEscape(16,  "_gd");
		registerEscape(17,  "_--");
		registerEscape(18,  "_gf");
		registerEscape(19,  "_gg");
		registerEscape(20,  "_gl");
		registerEscape(21,  "_go");
		registerEscape(22,  "_gp");
		registerEscape(23,  "_gi");
		registerEscape(24,  "_gs");
		registerEscape(25,  "_gt");
		registerEscape(26,  "_gx");
		registerEscape(27,  "_XX");
		registerEscape(28,  "_AE");
		registerEscape(29,  "_ae");
		registerEscape(30,  "_ss");
		registerEscape(31,  "_E'");
		registerEscape(34,  "_qq");
		registerEscape(36,  "_ox");
		registerEscape(64,  "_!!");
		registerEscape(91,  "_A\"");
		registerEscape(92,  "_O\"");
		registerEscape(93,  "_N~");
		registerEscape(94,  "_U\"");
		registerEscape(95,  "_so");
		registerEscape(96,  "_??");
		registerEscape(123, "_a\"");
		registerEscape(124, "_o\"");
		registerEscape(125, "_n~");
		registerEscape(126, "_u\"");
		registerEscape(127, "_a`"); 
    }

    /**
     * Stores both directions in the one table: the Character key gives the form to send and the
     * String key gives the character back. Keys of the two types never collide, and unescapeChars
     * only looks up three-character strings beginning with '_', so a single-character form such as
     * the one for code 2 is decoded by its own branch there instead.
     */
    static void registerEscape(int encoded, String escape)
    {
    	Character c = new Character((char) encoded);
    	gsmCharTable.put(c, escape);
    	gsmCharTable.put(escape, c);
    }
    
	/**
	 * Framing characters: STX opens the header, TAB ends the header and every parameter, ETX
	 * follows the checksum.
	 */
	public static final char STX = 0x02;
	public static final char ETX = 0x03;
	public static final char TAB = 0x09;


	/* Header fields */
	public static final int OPERATION_TYPE = 1;
	public static final int TRANSACTION_NUMBER = 2;
	public static final int RESPONSE_CODE = 3;
	public static final int MESSAGE_STATUS = 4;
	public static final int ERROR_FLAG = 5;
	public static final int SERVICE_FLAG = 6;
	public static final int SUBMIT_FLAG = 7;
	public static final int PRIORITY_FLAG = 8;

	/* Address parameters */
	public static final int ORIGINATOR_TYPE = 20;
	public static final int ORIGINATOR_ADDRESS = 23;

	/* Service parameters */
	public static final int MESSAGE_CLASS = 40;
    public static final int VALIDITY_DATE = 51;
    public static final int PROTOCOL_ID = 52;
    public static final int DEFERRED_RELATIVE = 53;
    public static final int DEFERRED_DATE = 54;
	public static final int REPLY_PATH = 55;
    public static final int STATUS_REPORT_REQUEST = 56;
	public static final int DATA_CODING = 57;
	public static final int CHARGING_FLAG = 58;

	/* Operation values */

	// Negative acknowledge operation
	public static final int NACK_CODE = 98;	
	// Failure operation
	public static final int FAILURE_CODE = 99;			

	public static final int ACK_OPERATION = 70;
	public static final int DELIVERY_OPERATION = 73;
	public static final int STATUS_QUERY_OPERATION = 90;
	
	/**
	 * Filled directly by the constructors, createForTransaction and parse; toWireString writes
	 * them in this order.
	 */
	Header header = new Header();
	ParameterSet parameters = new ParameterSet();
	Trailer trailer = new Trailer();

	public Cimd2Pdu()
	{
		super();
	}
	
	public Cimd2Pdu(Cimd2SmsService service)
	{
		this();
		this.service = service;
	}

	/**
	 * Builds a submit packet. Parameters go on the wire in the order they are added here, and most
	 * optional ones are left out rather than sent empty; parameter 33 is still sent for a null
	 * text, built from an empty string.
	 */
	public Cimd2Pdu(Cimd2SmsService service, Message message) throws MessageException
	{
		this(service);
		boolean debugEnabled = log.isDebugEnabled();

		String recipient = null;
		String sender = null;

		header.operationCode = 3;

		recipient = message.getRecipient();
		// Without a recipient the packet cannot be built, so a MessageException with the resource
		// text is thrown.
		if (recipient == null)
		{
			throw new MessageException(messages.getString("general.norecipient"));
		}
		else
		{
			if (message instanceof SmsMessage)
			{
				Address recipientAddress = ((SmsMessage) message).getRecipientAddress();
				// Only a GsmAddress with TON 1 gets a '+' prefix, so "4912345" becomes "+4912345";
				// a number already starting with '+' is kept as it is.
				if ((recipientAddress instanceof GsmAddress) && (((GsmAddress) recipientAddress).getTON() == 1))
				{
					if (!recipient.startsWith("+"))
					{
						recipient = new StringBuffer("+").append(recipient).toString();
					}
				}
			}
			// Parameter 21 is what toMessage and toStatusReport read back as the recipient.
			parameters.add(new Parameter(21, recipient));
		}

		sender = message.getSender();
		// The sender gets the same '+' rule as the recipient, applied before the length checks
		// below, so the prefix counts toward those limits.
		if ((sender != null) && (message instanceof SmsMessage))
		{
			Address senderAddress = ((SmsMessage) message).getSenderAddress();
			if ((senderAddress instanceof GsmAddress) && (((GsmAddress) senderAddress).getTON() == 1))
			{
				if (!sender.startsWith("+"))
				{
					sender = new StringBuffer("+").append(sender).toString();
				}
			}
		}
		if (sender != null)
		{
			// Alphanumeric senders are cut to 11 characters, then each character outside
			// 0x20..0x7E or among $ @ ] _ ` } becomes '.', so "Shop_24$Sale" becomes "Shop.24.Sal"
			// and goes out as parameter 27.
			if (message.isAlphanumericOriginator())
			{
				if (debugEnabled)
				{
					log.debug("Alphanumeric Originator detected");
				}
				
				if (sender.length() > 11) 
				{
					if (debugEnabled)
					{
						log.debug("Originator length > 11, truncating originator");
					}
					sender = sender.substring(0, 11);
				}
				CharacterIterator iterator = new StringCharacterIterator(sender);
				StringBuffer validOriginator = new StringBuffer(11);
				for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next())
				{
					// Replace all invalid characters by a '.'
					if ((c < 0x20) || (c > 0x7e) || (c == '$') || (c == '@') || (c == ']') || (c == '_') || (c == '`') || (c == '}')) 
					{
						validOriginator.append('.');
					}
					else
					{
						validOriginator.append(c);
					}
				}
				String origString = validOriginator.toString();
				if (debugEnabled)
				{
					log.debug(new StringBuffer().append("Using Parameter 027 (alphanumeric originator): ").append(origString).toString());
				}
				parameters.add(new Parameter(27, origString));
			}
			else
			{
				// Numeric senders are cut to 20 characters, '+' included, and sent as parameter
				// 23, which toMessage reads back as the sender.
				if (sender.length() > 20) 
				{
					if (debugEnabled)
					{
						log.debug("Originator length > 20, truncating originator");
					}
					sender = sender.substring(0, 20);
				}
				if (debugEnabled)
				{
					log.debug("Using Parameter 023 (numeric originator)");
				}
				parameters.add(new Parameter(ORIGINATOR_ADDRESS, sender));
			}
		}

		// toMessage reads parameter 30 back with Short.parseShort, so it must stay a plain
		// decimal number.
		parameters.add(new Parameter(30, Short.toString(SmsTpdu.encodeDataCoding(message))));

		if (message instanceof SmsMessage)
		{
			SmsMessage sms = (SmsMessage) message;
			// A PID of 0 or less adds no parameter.
			short pid = sms.getPID();
			if (pid > 0)
			{
				Parameter aParam = new Parameter(PROTOCOL_ID, Short.toString(pid));
				if (log.isDebugEnabled())
				{
					log.debug(new StringBuffer().append("Setting PID to ").append(pid).toString());
				}
				parameters.add(aParam);
			}
			
			if (sms.isReplyPath())
			{
				Parameter aParam = new Parameter(REPLY_PATH, "1");
				if (debugEnabled)
				{
					log.debug("Setting REPLY-PATH to 1");
				}
				parameters.add(aParam);
			}
			
			// Parameter 32 carries the header bytes in IA5 form, which toMessage reverses with
			// decodeIA5; a set flag without bytes is only logged.
			if (sms.containsUserDataHeader())
			{
				byte[] userDataHeader = sms.getUserDataHeader();
				if (userDataHeader == null)
				{
					log.warn("User data header not present, but SmsMessage.containsUserDataHeader() says so...");
				}
				else
				{
					Parameter aParam = new Parameter(32, GsmHelper.encodeIA5(userDataHeader));
					parameters.add(aParam);
				}
			}

			// Alphabet 0 sends the text as parameter 33 through encodeGsm; any other alphabet
			// sends the raw user data IA5-encoded in parameter 34, and null data adds nothing.
			if (sms.getAlphabet() == 0)
			{
				String payload = sms.getMessage();

				if (payload == null)
				{
					payload = "";
				}

				Parameter aParam = new Parameter(33, encodeGsm(payload));
				parameters.add(aParam);
			}
			else
			{
				byte[] userData = sms.getUserData();

				if (userData != null)
				{
					Parameter aParam = new Parameter(34, GsmHelper.encodeIA5(userData));
					parameters.add(aParam);
				}
			}

            // Relative periods go through TimeEncoder and are sent as a decimal in parameter 50,
            // absolute ones as yyMMddHHmmss in parameter 51; deferred delivery below uses 53 and
            // 54 the same way.
            if (sms.hasValidityPeriod())
            {
                if (sms.isRelativeValidityPeriod())
                {
                    // Relative validity period
                    int tpvp = TimeEncoder.encodeRelativePeriod(sms.getValidityPeriodInMinutes());
                    parameters.add(new Parameter(50, Integer.toString(tpvp)));
                }
                else
                {
                    // Absolute validity period
                    Date vp = sms.getValidityPeriodAsDate();
                    parameters.add(new Parameter(VALIDITY_DATE, timestampFormatter.format(vp)));
                }
            }
            
            if (sms.hasDeferredDelivery())
            {
                if (sms.isRelativeDeferredDelivery())
                {
                    // Relative deferred delivery
                    int tpdd = TimeEncoder.encodeRelativePeriod(sms.getDeferredDeliveryInMinutes());
                    parameters.add(new Parameter(DEFERRED_RELATIVE, Integer.toString(tpdd)));
                }
                else
                {
                    // Absolute deferred delivery
                    Date dd = sms.getDeferredDeliveryAsDate();
                    parameters.add(new Parameter(DEFERRED_DATE, timestampFormatter.format(dd)));
                }
            }

			if (sms.requestStatusReport())
			{
				// Get the status-report parameter from the service or
				// use the default value (62)
				String statusReport = "62";
				try
				{
					// With a null service this call throws and the catch keeps "62"; any other
					// failure here does the same.
					statusReport = Integer.toString(this.service.getStatusReportRequest());
				}
				catch (Exception e)
				{
					log.warn("Exception caught while retrieving status report parameter. Using default (62)", e);
				}

				Parameter aParam = new Parameter(STATUS_REPORT_REQUEST, statusReport);
				parameters.add(aParam);
			}
		}
		else
		{
			// A plain Message of type 1 is sent as GSM text in parameter 33; any other type sends
			// its text's bytes in the platform default charset, IA5-encoded, in parameter 34, and
			// a null text adds nothing.
			if (message.getType() == 1)
			{
				String payload = message.getMessage();

				if (payload == null)
				{
					payload = "";
				}

				Parameter aParam = new Parameter(33, encodeGsm(payload));
				parameters.add(aParam);
			}
			else
			{
				String payload = message.getMessage();
				if (payload != null)
				{
					Parameter aParam = new Parameter(34, GsmHelper.encodeIA5(payload.getBytes()));
					parameters.add(aParam);
				}
			}
		}
		
		// Priority (67), tariff class (64) and service description (65) are each added only when
		// set, after all parameters above.
		if (message instanceof Cimd2Message)
		{
			Cimd2Message cimdMessage = (Cimd2Message) message;
			
			Integer aValue = cimdMessage.getPriority();
			if (aValue != null)
			{
				if (debugEnabled)
				{
					log.debug(new StringBuffer().append("Setting priority to ").append(aValue).toString());
				}

				Parameter aParam = new Parameter(67, aValue.toString());
				parameters.add(aParam);
			}

			aValue = cimdMessage.getTariffClass();
			if (aValue != null)
			{
				if (debugEnabled)
				{
					log.debug(new StringBuffer().append("Setting tariff class to ").append(aValue).toString());
				}

				Parameter aParam = new Parameter(64, aValue.toString());
				parameters.add(aParam);
			}

			aValue = cimdMessage.getServiceDescription();
			if (aValue != null)
			{
				if (debugEnabled)
				{
					log.debug(new StringBuffer().append("Setting service description to ").append(aValue).toString());
				}

				Parameter aParam = new Parameter(65, aValue.toString());
				parameters.add(aParam);
			}
		}
	}
	
	/**
	 * The checksum is recomputed on every call from the header and parameter text, so later
	 * changes to either are picked up; the trailer itself is not part of the sum.
	 */
	public String toWireString()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(header.toString());
		buffer.append(parameters.toString());
		trailer.checksum = computeChecksum(buffer.toString());
		buffer.append(trailer.toString());
		
		return buffer.toString();
	}
	
	/**
	 * Adds the bytes of the text in the platform default charset and keeps the low 8 bits after
	 * each addition, so signed bytes above 0x7F still give the sum modulo 256. For "AB": 65, then
	 * 65 + 66 = 131, giving 0x83. Null gives 0.
	 */
	private int computeChecksum(String data)
	{
		if (data == null)
		{
			return 0;
		}
		
		int checksum = 0;

		byte[] bytes = data.getBytes();
		for (int i = 0; i < bytes.length; i++)
		{
			checksum += bytes[i];
			checksum = checksum & 0xff;
		}

		return checksum;
	}

	/**
	 * Left-pads with zeros and never truncates: value 7 with length 3 gives "007", value 1234 with
	 * length 3 gives "1234".
	 */
	private static StringBuffer appendPadded(StringBuffer buffer, int value, int length)
	{
		String number = new StringBuffer().append("").append(value).toString();
		for (int i = number.length(); i < length; i++)
		{
			buffer.append("0");
		}

		buffer.append(number);
		
		return buffer;
	}
	
	/**
	 * The transaction id goes into parameter 68 as a decimal; the packet's own header number stays
	 * 0 until assignTransactionNumber runs.
	 */
	public static Cimd2Pdu createForTransaction(Cimd2SmsService service, int txid)
	{
		Cimd2Pdu pdu = new Cimd2Pdu(service);
		pdu.header.operationCode = 5;
		pdu.parameters.add(new Parameter(68, new StringBuffer().append("").append(txid).toString()));
		
		return pdu;
	}

	/**
	 * Accepts only text that begins with STX and ends with ETX. TAB-separated tokens are read in
	 * order: the header, then "nnn:value" parameters, up to the token ending in ETX.
	 * StringTokenizer skips empty tokens, so doubled TABs vanish.
	 */
	static Cimd2Pdu parse(String data) throws IllegalArgumentException
	{
		if (data == null)
		{
			throw new IllegalArgumentException("null data");
		}
		if (data.startsWith(String.valueOf(Cimd2Pdu.STX)) && data.endsWith(String.valueOf(Cimd2Pdu.ETX)))
		{
			try
			{
				Cimd2Pdu pdu = new Cimd2Pdu();
				StringTokenizer t = new StringTokenizer(data, "\t");
				String head = t.nextToken();
				//Picks up from the header the operation and transaction code
				String operation = head.substring(1, 3);
				String transaction = head.substring(4, 7);
		
				pdu.header.operationCode = Integer.parseInt(operation);
				pdu.header.transactionNumber = Integer.parseInt(transaction);
		
				while (t.hasMoreElements())
				{
					String parameter = t.nextToken();
					// The last token holds the checksum in hex before ETX and is stored in the
					// trailer; a token that is only ETX leaves the checksum 0.
					if (parameter.endsWith(String.valueOf(ETX)))
					{
						if (parameter.length() > 1)
						{
							pdu.trailer.checksum = Integer.parseInt(parameter.substring(0, 2), 16);
						}
						break;
					}
					// The first three characters are the number and everything after the fourth,
					// the ':', is the value, so "021:+4912" gives 21 and "+4912"; a token shorter
					// than four characters throws and is reported through the generic catch.
					int paramnum = Integer.parseInt(parameter.substring(0, 3));
					String value = parameter.substring(4, parameter.length());
					pdu.parameters.add(new Parameter(paramnum, value));
				}
				
				return pdu;
			}
			catch (NoSuchElementException e)
			{
				throw new IllegalArgumentException(messages.getString("cimd2.nee"));
			}
			catch (Exception e)
			{
				// Number format and index errors end here and surface as IllegalArgumentException
				// with the cause's message appended.
				if (log.isDebugEnabled())
				{
					log.debug("Unknown exception while parsing CIMD2 PDU", e);
				}
				throw new IllegalArgumentException(new StringBuffer().append(messages.getString("cimd2.perr")).append(e.getMessage()).toString());
			}
		}
		else
		{
			throw new IllegalArgumentException(messages.getString("cimd2.bstr"));
		}
	}

    /*
	 * GSM-specific methods.
	 */
    
    /**
     * Takes an ISO-8859-1 string and returns a string with escaped characters according to GSM default alphabet
     */
	static String encodeGsm(String isostring)
	{
		if (isostring == null)
		{
			return null;
		}
		else
		{
			return escapeChars(GsmHelper.iso2gsm(isostring));
		}
	}

	/**
	 * Each character is replaced by its table entry: characters 0-127 by themselves or their
	 * escape string, so 'A' stays "A", and anything from 0x80 up, having no entry, becomes '?'.
	 */
	static String escapeChars(String source)
	{
		StringBuffer result = new StringBuffer(source.length());
		
		Character c;
		CharacterIterator iterator = new StringCharacterIterator(source);
		for (char current = iterator.first(); current != CharacterIterator.DONE; current = iterator.next())
		{
			c = new Character(current);
			
			// Look up the transmitted form of this character
			Object value = gsmCharTable.get(c);
			if (value != null)
			{
				// Replace this character by its escaped value
				result.append(value);
			}
			else
			{
				result.append('?');
			}
		}
		
		return result.toString();
	}

	static String decodeGsm(String gsmstring)
	{
		if (gsmstring == null)
		{
			return null;
		}
		else
		{
			return GsmHelper.gsm2iso(unescapeChars(gsmstring));
		}
	}

	/**
	 * Reverses escapeChars. A '_' always consumes the next two characters, and if the three do not
	 * form a registered escape all three are dropped; near the end the missing characters read as
	 * CharacterIterator.DONE, so a trailing "_x" is dropped too. The single characters $ @ ] }
	 * decode to 0x02, 0x00, 0x0E and 0x0F, and any other character is copied unchanged.
	 */
	static String unescapeChars(String source)
	{
		if (source == null)
		{
			return null;
		}
		
		StringBuffer result = new StringBuffer(source.length());
		CharacterIterator iterator = new StringCharacterIterator(source);
		for (char current = iterator.first(); current != CharacterIterator.DONE; current = iterator.next())
		{
			if (current == '_')
			{
				// Test for possible escaped character
				StringBuffer escaped = new StringBuffer(3);
				escaped.append(current);
				escaped.append(iterator.next());
				escaped.append(iterator.next());
				
				// Replace the escaped characters by its character
				Object value = gsmCharTable.get(escaped.toString());
				if (value != null)
				{
					result.append(value);
				}
			}
			else if (current == '$')
			{
				result.append((char) 0x02);
			}
			else if (current == '@')
			{
				result.append((char) 0x00);
			}
			else if (current == ']')
			{
				result.append((char) 0x0e);
			}
			else if (current == '}')
			{
				result.append((char) 0x0f);
			}
			else
			{
				result.append(current);
			}
		}
		
		return result.toString();
	}
	
	/*
	 * end GSM-specific methods
	 */
	
	public byte[] getData()
	{
		// Uses the platform default charset, the same one computeChecksum sums over.
		String asString = toWireString();
		return ((asString == null) ? null : asString.getBytes());
	}

	public Object getTransactionNumber()
	{
		return new Integer(this.header.transactionNumber);
	}

	/**
	 * An operation code below 50 marks a request; its response has the code + 50. For example, 20
	 * is a request and 70 its response.
	 */
	public boolean isRequest()
	{
		return (header.operationCode < 50);
	}

	/**
	 * Builds an SmsMessage from a received packet: recipient from 21, sender from 23, and an ID
	 * "sender:recipient:timestamp" from parameter 60, where a missing part shows as "null".
	 */
	Message toMessage()
	{
		SmsMessage message = new SmsMessage();
		message.setRecipient(parameters.getValue(21));
		message.setSender(parameters.getValue(ORIGINATOR_ADDRESS));

		StringBuffer buffer = new StringBuffer(54);
		buffer.append(message.getSender()).append(":").append(message.getRecipient());
		buffer.append(":").append(parameters.getValue(60));
		message.setID(buffer.toString());

		// Data coding is applied before the alphabet check below, since that check reads the
		// alphabet it sets; without parameter 30 the message keeps the alphabet SmsMessage starts
		// with.
		Parameter aParam = parameters.get(30);
		if (aParam != null)
		{
			message.applyDataCoding(Short.parseShort(aParam.getValue()));
		}

		try
		{
			// A missing or malformed parameter 60 only logs a warning and the timestamp is not
			// set.
			message.setTimestamp(timestampParser.parse(parameters.getValue(60)));
		}
		catch (Exception e)
		{
			if (log.isWarningEnabled())
			{
				log.warn("toMessage(): Unable to format timestamp", e);
			}
		}
		
		aParam = parameters.get(32);
		if (aParam != null)
		{
			message.setUserDataHeader(GsmHelper.decodeIA5(aParam.getValue()));
		}
		
		// Alphabet 0 reads the text from 33 through decodeGsm, any other alphabet reads raw bytes
		// from 34; a parameter of the other kind is ignored.
		if (message.getAlphabet() == 0)
		{
			aParam = parameters.get(33);
			if (aParam != null)
			{
				String payload = decodeGsm(aParam.getValue());
				if (payload != null)
				{
					message.setMessage(payload);
				}
			}
		}
		else
		{
			aParam = parameters.get(34);
			if (aParam != null)
			{
				message.setUserData(GsmHelper.decodeIA5(aParam.getValue()));
			}
		}
		
		return message;
	}

	/**
	 * The CIMD2 status codes 0 to 9 (parameter 61: no status, in process, validity period expired,
	 * delivery failed, delivery successful, no response, last no response, cancelled, deleted,
	 * deleted by cancel) as GSM 03.40 status values.
	 */
	private static final int[] gsmStatus = {GsmStatus.UNKNOWN_ERROR, GsmStatus.CONGESTION,
		GsmStatus.SMS_VALIDITY_EXPIRED, GsmStatus.UNKNOWN_ERROR, GsmStatus.SMS_RECEIVED_BY_RECIPIENT,
		GsmStatus.NO_RESPONSE_FROM_RECIPIENT, 0x62, GsmStatus.SMS_DELETED_BY_ORIGINATOR,
		GsmStatus.SMS_DELETED_BY_SMSC_ADMIN, GsmStatus.SMS_DELETED_BY_ORIGINATOR};

	/**
	 * Decodes a status report (23) or the answer to a status enquiry (54). Its ID is destination
	 * and service centre timestamp, the ID the sent message got from its submit answer.
	 */
	StatusReportMessage toStatusReport()
	{
		int code = -1;
		Date discharge = null;
		try
		{
			// Both parses share one try, so a bad status code also leaves the discharge time null.
			// Code 4 maps to SMS_RECEIVED_BY_RECIPIENT; -1 or anything from 10 up gives
			// UNKNOWN_ERROR.
			code = Integer.parseInt(parameters.getValue(61));
			discharge = timestampParser.parse(parameters.getValue(63));
		}
		catch (Exception e)
		{
			// A missing discharge time stays null, a missing status code gives UNKNOWN_ERROR.
		}
		StatusReportMessage report = new StatusReportMessage(new GsmStatus(
			((code >= 0) && (code < gsmStatus.length)) ? gsmStatus[code] : GsmStatus.UNKNOWN_ERROR, discharge));
		report.setRecipient(parameters.getValue(21));
		report.setID(parameters.getValue(21) + ":" + parameters.getValue(60));
		return report;
	}

	/**
	 * Called on the response with the request as argument. The cast runs before the null check, so
	 * a non-CIMD2 argument throws ClassCastException, while null counts as an error. Checks run in
	 * order: NACK or failure code, parameter 900, operation code not equal to the request's + 50,
	 * differing transaction number; request 3/012 with response 53/012 and no 900 gives false.
	 */
	public boolean isError(Pdu pdu)
	{
		Cimd2Pdu compare = (Cimd2Pdu) pdu;
		
		if (compare == null)
		{
			log.warn("isError(): null object, returning true");
			return true;
		}
		
		try
		{
			// Check for negative ACK or Failure Operation code
			if ((header.operationCode == NACK_CODE) || (header.operationCode == FAILURE_CODE))
			{
				return true;
			}
			
			// Check for Error message parameter 900
			if (parameters.getValue(900) != null)
			{
				return true;
			}
			
			// Check operation code 50 higher than original
			if (header.operationCode != (compare.header.operationCode + 50))
			{
				return true;
			}
			
			// Check transaction number
			if (header.transactionNumber != compare.header.transactionNumber)
			{
				return true;
			}
			
			return false;
		}
		catch (Exception e)
		{
			log.warn("Unhandled exception in isError().", e);
			return false;
		}
	}

	public String getErrorMessage(Cimd2Pdu inResponseTo)
	{
		if (! isError(inResponseTo))
		{
			return null;
		}
		else
		{
			int errorCode = getErrorCode(inResponseTo);
			// Looks up resource key "cimd2.ecode.<code>", so a parameter 900 of "100" gives
			// "cimd2.ecode.100"; null when there is no error or no numeric code.
			return ((errorCode < 0) ? null : messages.getString(new StringBuffer().append("cimd2.ecode.").append(errorCode).toString()));
		}
	}

	public int getErrorCode(Cimd2Pdu inResponseTo)
	{
		// 0 means no error; -1 means an error without a numeric parameter 900, such as a NACK or a
		// transaction mismatch.
		if (! isError(inResponseTo))
		{
			return 0;
		}
		else
		{
			int errorCode = -1;
			try
			{
				errorCode = Integer.parseInt(parameters.getValue(900));
			}
			catch (Exception e)
			{
				// Ignore
			}
			return errorCode;
		}
	}
	
	public String toString()
	{
		return HexUtil.escape(toWireString());
	}

	public void assignTransactionNumber()
	{
		// Only a packet with a service and no positive number gets one, so repeated calls keep the
		// first number and parsed packets keep theirs.
		if ((service != null) && (header.transactionNumber <= 0))
		{
			int currentId = service.nextTransactionNumber(); 
			if (log.isDebugEnabled())
			{
				log.debug(new StringBuffer().append("prepareForWire: Assigning trx-number ").append(currentId).toString());
			}

			header.transactionNumber = currentId;
		}
	}
	
	public Object getUserObject()
	{
		return userObject;
	}
	
	public void setUserObject(Object userObject)
	{
		this.userObject = userObject;
	}

	/*****************************************/
	/*                                       */
	/*                Inner Classes          */
	/*                                       */
	/*****************************************/

	static class Header
	{
		int operationCode;
		int transactionNumber;
	
		/**
		 * Operation 3 and transaction 12 give STX, "03:012", TAB, the fixed widths parse reads
		 * back.
		 */
		public String toString()
		{
			StringBuffer buffer = new StringBuffer(8);
			buffer.append(Cimd2Pdu.STX);
			
			Cimd2Pdu.appendPadded(buffer, operationCode, 2);
		
			buffer.append(":");
		
			Cimd2Pdu.appendPadded(buffer, transactionNumber, 3);
		
			buffer.append(Cimd2Pdu.TAB);
		
			return buffer.toString();
		}
	}

	static class Parameter
	{
		private int number;
		private String value;
		
		public Parameter(int number, String value)
		{
			this.number = number;
			this.value = value;
		}

		public String getValue()
		{
			return this.value;
		}
		
		public int getNumber()
		{
			return number;
		}
		
		/**
		 * Number 21 with value "+4912" gives "021:+4912" and a TAB; a null value is written as the
		 * text "null".
		 */
		public String toString()
		{
			StringBuffer buffer = new StringBuffer(5 + ((value == null) ? 0 : value.length()));
			appendPadded(buffer, this.number, 3);
			buffer.append(":");
			buffer.append(this.value);
			buffer.append(TAB);

			return buffer.toString();
		}
	}

	/**
	 * The index, keyed by the number's decimal string, and the list must change together. Adding a
	 * number twice keeps both in the list, so both are written, while get and getValue return the
	 * one added last; getByNumber returns all of them in order.
	 */
	static class ParameterSet
	{
		/**
		 * Index (parameter number as String -> Parameter)
		 */
		public Hashtable index = new Hashtable();

		/**
		 * Parameter List
		 */
		public Vector list = new Vector();

		public String toString()
		{
			StringBuffer buffer = new StringBuffer(1024);
			Enumeration e = list.elements();
			while (e.hasMoreElements())
			{
				buffer.append(((Parameter) e.nextElement()).toString());
			}
			return buffer.toString();
		}
		
		public void add(Parameter parameter)
		{
			if (parameter == null)
			{
				return;
			}

			index.put(new StringBuffer().append("").append(parameter.number).toString(), parameter);
			list.addElement(parameter);
		}
		
		public Parameter get(int number)
		{
			return (Parameter) index.get(new StringBuffer().append("").append(number).toString());
		}
		
		public String getValue(int number)
		{
			Parameter param = get(number);
			return ((param == null) ? null : param.getValue());
		}
		
		public Enumeration getByNumber(int number)
		{
			Vector returnSet = new Vector();
			Enumeration e = this.list.elements();
			while (e.hasMoreElements())
			{
				Parameter obj = (Parameter) e.nextElement();
				if (obj.getNumber() == number)
				{
					returnSet.add(obj);
				}
			}
			return returnSet.elements();
		}
		
		public Enumeration getAll()
		{
			return list.elements();
		}
		
		public void clear()
		{
			index.clear();
			list.removeAllElements();
		}
	}

	static class Trailer
	{
		/**
		 * Set by toWireString before writing and by parse when reading.
		 */
		private int checksum;
		
		/**
		 * The checksum is written via HexUtil.toHexByte and then ETX. parse reads back the first two
		 * characters of this token as hex.
		 */
		public String toString()
		{
			return new StringBuffer().append(HexUtil.toHexByte(this.checksum)).append(Cimd2Pdu.ETX).toString();
		}
	}
}

/*
 * Parses hex-string SMS transfer PDUs into concrete subclasses and holds the decoded fields those
 * subclasses fill in. parsePdu can strip a leading service center address, reads the message type
 * from the low two bits of the first octet, and uses the direction to pick SmsDeliver,
 * SmsStatusReport or SmsSubmit. It then attaches the service center address to the result. Static
 * helpers turn data coding scheme and protocol identifier octets into readable tags, build a
 * coding octet from a message and read timestamps. Instance helpers extract bit fields and split
 * user data into header and text for an SmsMessage.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the PDU types. Each subclass constructor receives the parsed first octet and the hex
 * string starting at that octet, and must implement getTypeName and toSmsMessage.
 */
abstract class SmsTpdu
{
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.gsm.TPDU");

	/**
	 * The same MTI value means different PDU types depending on direction. For example, 0 is
	 * SMS-DELIVER inbound but SMS-DELIVER-REPORT outbound, which is why parsePdu needs the
	 * inbound flag.
	 */
	public static final byte MTI_DELIVER = 0x00;

	public static final byte MTI_DELIVER_REPORT = 0x00;

	public static final byte MTI_STATUS_REPORT = 0x02;

	public static final byte MTI_COMMAND = 0x02;

	public static final byte MTI_SUBMIT_REPORT = 0x01;

	public static final byte MTI_SUBMIT = 0x01;

	/**
	 * Masks the coding group in the high nibble. Its value equals DCS_GROUP_DATA, so a group test
	 * masks and compares with the same bits.
	 */
	public static final short DCS_DATA_CODING_GROUP = 0xF0;

	public static final short DCS_GROUP_GENERAL = 0x00;

	public static final short DCS_GROUP_MWI_DISCARD = 0xC0;

	public static final short DCS_GROUP_MWI_STORE = 0xD0;

	public static final short DCS_GROUP_MWI_STORE_UCS2 = 0xE0;

	public static final short DCS_GROUP_DATA = 0xF0;

	/**
	 * Class values sit in the low two bits of the general and data coding groups.
	 */
	public static final short CLASS_0 = 0;

	public static final short CLASS_1 = 1;

	public static final short CLASS_2 = 2;

	public static final short CLASS_3 = 3;

	public static final short ALPHABET_UCS2 = 0x08;

	public static final short DEFAULT_ALPHABET = 0x00;

	/**
	 * In the general group, bit 5 marks compressed text and bit 4 says the low two bits carry a
	 * message class.
	 */
	public static final short COMPRESSED_FLAG = 0x20;

	public static final short CLASS_PRESENT_FLAG = 0x10;

	public static final short INDICATION_OTHER = 3;

	public static final short NOT_SET = -1;

	public static final short PROTOCOL_SME_TO_SME = 0x00;

	public static final short MWI_STORE_FLAG = 0x01;

	public static final short PROTOCOL_TELEMATIC = 0x02;

	public static final short PROTOCOL_SC_SPECIFIC = 0x03;

	public static final short ALPHABET_RESERVED = 0x0C;

	public static final short GENERAL_CODING_GROUP = 0x00;

	public static final short ALPHABET_8_BIT = 0x04;

	/**
	 * Bit 3 in the message waiting groups; when set, the indication is active.
	 */
	public static final short INDICATION_ACTIVE = 0x08;

	/**
	 * In a general-group octet, bits 2 and 3 select the alphabet: 0x00 default, 0x04 8-bit, 0x08
	 * UCS2, 0x0C reserved.
	 */
	public static final short ALPHABET_MASK = 0x0C;

	protected String rawPdu;

	protected GsmAddress serviceCenterAddress;

	protected byte messageType;

	protected boolean moreMessagesToSend;

	protected byte validityPeriodFormat;

	protected boolean statusReportIndication;

	protected boolean statusReportRequest;

	protected short messageReference;

	protected GsmAddress originatingAddress;

	protected GsmAddress destinationAddress;

	protected short protocolIdentifier;

	protected TimeEncoder validityPeriod;

	protected GsmAddress recipientAddress;

	protected GsmStatus status;

	/**
	 * applyUserData reads this as a septet count for the default alphabet and as an octet count
	 * otherwise.
	 */
	protected short userDataLength;

	protected boolean replyPathIndication;

	protected short messageNumber;

	protected short commandType;

	protected short commandDataLength;

	protected byte[] commandData;

	protected short failureCause;

	protected boolean userDataHeaderIndicator;

	/**
	 * Raw user data octets, still septet-packed for the default alphabet; applyUserData unpacks
	 * and splits them.
	 */
	protected byte[] userData;

	protected boolean rejectDuplicates;

	protected boolean statusReportQualifier;

	protected short parameterIndicator;

	protected Date serviceCentreTimeStamp;

	protected Date dischargeTime;

	/**
	 * Raw coding octet, decoded by getAlphabet and getDataCodingDescription.
	 */
	protected short dataCodingScheme;

	protected byte codingFlags;

	/**
	 * The pattern has twelve digits, so parseTimestamp cuts off the two zone characters before
	 * parsing. One instance is shared by every caller.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss");

	/** Generic parsing method */
	static public SmsTpdu parse(String pdu) throws ParseException
	{
		// Treats the PDU as inbound and as starting with a service center address.
		return parsePdu(pdu, true, true);
	}

	/**
	 * Returns null for a null pdu and throws ParseException for an MTI the direction does not
	 * support. withSC says whether the string begins with a service center address.
	 */
	public static SmsTpdu parsePdu(String pdu, boolean inbound, boolean withSC) throws ParseException
	{
		if (log.isDebugEnabled())
		{
			log.debug("parsePDU(" + pdu + ")");
		}
		if (pdu == null)
		{
			return null;
		}

		// service center address:
		GsmAddress sca = null;
		// Address parsing here runs before the try block, so its exceptions reach the caller
		// unwrapped.
		if (withSC)
		{
			int scLength = AddressParser.getAddressLength(pdu);
			sca = AddressParser.parseAddress(pdu);
			// From here on, pdu starts at the first TPDU octet, and that string goes to the
			// subclass constructor.
			pdu = pdu.substring(scLength);
		}

		try
		{
			int firstOctet = Integer.parseInt(pdu.substring(0, 2), 16); // message type;
			// first 2 bits
			byte mti = (byte) (firstOctet & 0x03);
			SmsTpdu retVal = null;
			// Two switches are needed because the constants share values across directions.
			// MTI_DELIVER and MTI_DELIVER_REPORT are both 0, so one switch could not hold both
			// labels.
			if (inbound)
			{
				switch (mti)
				{
					case SmsTpdu.MTI_DELIVER:
						retVal = new SmsDeliver(firstOctet, pdu);
						break;
					case SmsTpdu.MTI_STATUS_REPORT:
						retVal = new SmsStatusReport(firstOctet, pdu);
						break;
					default:
						log.warn("Unsupported MTI: " + mtiName(mti, inbound));
						throw new ParseException("Unsupported MTI: " + mtiName(mti, inbound));
				}
			}
			else
			{
				switch (mti)
				{
					case SmsTpdu.MTI_SUBMIT:
						retVal = new SmsSubmit(firstOctet, pdu);
						break;
					default:
						log.warn("Unsupported MTI: " + mtiName(mti, inbound));
						throw new ParseException("Unsupported MTI: " + mtiName(mti, inbound));
				}
			}
			// Set only after construction, so a subclass constructor sees no service center
			// address.
			retVal.serviceCenterAddress = sca;

			if (log.isDebugEnabled())
			{
				log.debug("TPDU:\n" + retVal);
			}
			return retVal;

		}
		catch (ParseException ex)
		{
			// Rethrown as is so the unsupported-MTI message is not wrapped by the generic handler
			// below.
			throw ex;
		}
		catch (Exception ex)
		{
			log.warn("Unexpected exception while parsing PDU", ex);
			throw new ParseException("Exception while parsing PDU: " + ex.toString());
		}
	}

	/**
	 * Parses a 14 character timestamp of the ServiceCentreTimeStamp- or
	 * DischargeTime-fields. The time zone part is ignored. Returns null if the
	 * string is missing, has another length or cannot be parsed.
	 */
	public static Date parseTimestamp(String aTimestamp)
	{
		Date retVal = null;
		if (aTimestamp == null || aTimestamp.length() != 14)
		{
			return null;
		}
		aTimestamp = GsmHelper.padTo(14, aTimestamp);
		// get rid of zone:
		aTimestamp = aTimestamp.substring(0, 12);

		try
		{
			retVal = timestampFormat.parse(aTimestamp);
		}
		catch (Exception ex)
		{
			retVal = null;
		}

		return retVal;
	}

	/**
	 * One line per field, without a trailing newline; parsePdu writes this to its debug log.
	 */
	public String toString()
	{
		StringBuffer retVal = new StringBuffer(300);
		retVal.append("sc   service center adddress  : ").append(serviceCenterAddress).append("\n");
		retVal.append("mti  message type indicator   : ").append(messageType).append("\n");
		retVal.append("mms  more messages to send    : ").append(moreMessagesToSend).append("\n");
		retVal.append("vpf  validity period format   : ").append(validityPeriodFormat).append("\n");
		retVal.append("sri  Status report indication : ").append(statusReportIndication).append("\n");
		retVal.append("srr  status report request    : ").append(statusReportRequest).append("\n");
		retVal.append("mr   message reference (0-255): ").append(messageReference).append("\n");
		retVal.append("oa   Originating address      : ").append(originatingAddress).append("\n");
		retVal.append("da   destination address      : ").append(destinationAddress).append("\n");
		retVal.append("pid  Protocol identifier      : ").append(protocolIdentifier).append("\n");
		retVal.append("vp   Validity period          : ").append(validityPeriod).append("\n");
		retVal.append("ra   Recipient address        : ").append(recipientAddress).append("\n");
		retVal.append("st   status                   : ").append(status).append("\n");
		retVal.append("udl  user data length         : ").append(userDataLength).append("\n");
		retVal.append("rpi  Reply path indication    : ").append(replyPathIndication).append("\n");
		retVal.append("mn   message number           : ").append(messageNumber).append("\n");
		retVal.append("ct   Command type             : ").append(commandType).append("\n");
		retVal.append("cdl  command data length      : ").append(commandDataLength).append("\n");
		retVal.append("cd   command data             : ").append(commandData).append("\n");
		retVal.append("fcs  Failure cause            : ").append(failureCause).append("\n");
		retVal.append("udhi user data header indicat.: ").append(userDataHeaderIndicator).append("\n");
		retVal.append("ud   User data                : ").append(userData).append("\n");
		retVal.append("rd   reject Duplicates        : ").append(rejectDuplicates).append("\n");
		retVal.append("srq  status report qualifier  : ").append(statusReportQualifier).append("\n");
		retVal.append("pi   Parameter Indicator      : ").append(parameterIndicator).append("\n");
		retVal.append("scts Service Center time stamp: ").append(serviceCentreTimeStamp).append("\n");
		retVal.append("dt   Discharce time           : ").append(dischargeTime).append("\n");
		retVal.append("dcs  data coding scheme       : ").append(dataCodingScheme);

		return retVal.toString();

	}

	/**
	 * This method should be implemented in subclasses to return a "userfriendly"
	 * name for the TPDU type.
	 */
	public abstract String getTypeName();

	// Creates a SmsMessage from the TPDU
	public abstract SmsMessage toSmsMessage();

	/**
	 * Builds a hex prefix followed by bracketed tags, choosing the branch by coding group.
	 * Example: 0x11 has bits 6 and 7 clear, no compression bit and the class flag set, so it gives
	 * [GENERAL_CODING][CLASS_1][DEFAULT_ALPHABET].
	 */
	static String describeDataCoding(short dcs)
	{
		StringBuffer retVal = new StringBuffer();
		retVal.append("0x").append(HexUtil.toHexByte(dcs)).append(" ");

		// General Data Coding indication
		if ((dcs & 0xC0) == 0)
		{
			retVal.append("[GENERAL_CODING]");
			if ((dcs & COMPRESSED_FLAG) != 0)
			{
				retVal.append("[COMPRESSED]");
			}
			if ((dcs & CLASS_PRESENT_FLAG) == 0)
			{
				retVal.append("[NO_CLASS]");
			}
			else
			{
				retVal.append("[CLASS_").append(dcs & 0x03).append("]");
			}
			// The four labels cover every value of the two masked bits, so this group always
			// appends an alphabet tag.
			switch (dcs & ALPHABET_MASK)
			{
				case ALPHABET_RESERVED:
					retVal.append("[RESERVED]");
					break;
				case DEFAULT_ALPHABET:
					retVal.append("[DEFAULT_ALPHABET]");
					break;
				case ALPHABET_8_BIT:
					retVal.append("[8_BIT_DATA]");
					break;
				case ALPHABET_UCS2:
					retVal.append("[UCS2]");
					break;
			}
		}
		// reserved
		else if ((dcs & 0xF0) >= 0x40 && (dcs & 0xF0) <= 0xB0)
		{
			retVal.append("[RESERVED]");
		}

		// Message class and Data Coding
		else if ((dcs & DCS_DATA_CODING_GROUP) == DCS_GROUP_DATA)
		{
			retVal.append("[DATA_CODING]");
			if ((dcs & ALPHABET_8_BIT) == 0)
			{
				retVal.append("[DEFAULT_ALPHABET]");
			}
			else
			{
				retVal.append("[8_BIT_DATA]");
			}
			retVal.append("[CLASS_").append(dcs & 0x03).append("]");
		}
		// Message waiting indication groups
		else
		{
			switch (dcs & 0x30)
			{
				case 0x00:
					retVal.append("[MWI_DISCARD]");
					break;
				case 0x10:
					retVal.append("[MWI_STORE]");
					break;
				case 0x20:
					retVal.append("[MWI_STORE_UCS2]");
					break;
			}
			retVal.append("[INDICATION_");
			if ((dcs & INDICATION_ACTIVE) == 0)
			{
				retVal.append("INACTIVE]");
			}
			else
			{
				retVal.append("ACTIVE]");
			}
			switch (dcs & 0x03)
			{
				case 0:
					retVal.append("[VOICEMAIL]");
					break;
				case 1:
					retVal.append("[FAX]");
					break;
				case 2:
					retVal.append("[EMAIL]");
					break;
				case 3:
					retVal.append("[OTHER]");
					break;
			}

		}

		return retVal.toString();
	}

	/**
	 * This method "calculates" a suiting Data Coding Scheme from any message.
	 * SmsMessages supply their own coding group, alphabet and class; any other
	 * message gets class 1, with 8-bit data coding for type 2 and the general
	 * coding group with the default alphabet otherwise.
	 */
	static short encodeDataCoding(Message aMessage)
	{
		// A null message yields 0, which describeDataCoding reads as general coding, no class,
		// default alphabet.
		short retVal = 0;
		if (aMessage == null)
		{
			return retVal;
		}

		SmsMessage sms = null;
		if (aMessage instanceof SmsMessage)
		{
			sms = (SmsMessage) aMessage;
		}

		// working with a SMS message that has more control
		if (sms != null)
		{
			boolean useMessageClass = sms.hasMessageClass();

			// The group bits go in first; each case then adds the bits its group defines.
			retVal |= sms.getCodingGroup();
			switch (sms.getCodingGroup())
			{
				case SmsTpdu.DCS_GROUP_DATA:
					short dcs = sms.getAlphabet();
					if (dcs == SmsTpdu.ALPHABET_UCS2)
					{
						// UCS2 cannot be expressed in this group, mark it as 8-bit data
						dcs = SmsTpdu.ALPHABET_8_BIT;
					}
					retVal |= dcs;
					// Group 0xF has no class-present flag, so the class goes straight into the low
					// two bits.
					if (useMessageClass)
					{
						retVal |= sms.getMessageClass();
					}
					break;
				case SmsTpdu.DCS_GROUP_GENERAL:
				default:
					retVal |= sms.getAlphabet();
					if (useMessageClass)
					{
						retVal |= SmsTpdu.CLASS_PRESENT_FLAG;
						retVal |= sms.getMessageClass();
					}
					else if (log.isDebugEnabled())
					{
						log.debug("getDCS(): Will NOT set CLASS and CLASS_INDICATION_FLAG " + "since NO_CLASS && DC_GROUP_GENERAL");
					}
					if (sms.isCompressed())
					{
						// COMPRESSED_FLAG only has meaning in the general group.
						retVal |= SmsTpdu.COMPRESSED_FLAG;
					}
					break;
				case SmsTpdu.DCS_GROUP_MWI_DISCARD:
					retVal |= sms.getIndicationState();
					retVal |= sms.getIndicationType();
					break;
				case SmsTpdu.DCS_GROUP_MWI_STORE:
				case SmsTpdu.DCS_GROUP_MWI_STORE_UCS2:
					// The alphabet picks the store group: 0xE0 for UCS2, 0xD0 otherwise.
					retVal &= ~SmsTpdu.DCS_DATA_CODING_GROUP;
					retVal |= sms.getIndicationState();
					retVal |= sms.getIndicationType();
					if (sms.getAlphabet() == SmsTpdu.ALPHABET_UCS2)
					{
						retVal |= SmsTpdu.DCS_GROUP_MWI_STORE_UCS2;
					}
					else
					{
						retVal |= SmsTpdu.DCS_GROUP_MWI_STORE;
					}
					break;
			}
		}
		else
		{
			// no coding information available from a plain message
			retVal |= SmsTpdu.CLASS_1;
			if (aMessage.getType() == Message.MT_BINARY)
			{
				retVal |= SmsTpdu.DCS_GROUP_DATA;
				retVal |= SmsTpdu.ALPHABET_8_BIT;
			}
			else
			{
				retVal |= (SmsTpdu.CLASS_PRESENT_FLAG | SmsTpdu.CLASS_0);
				retVal |= SmsTpdu.DEFAULT_ALPHABET;
			}
		}
		return retVal;
	}

	/** Returns a readable description of a protocol identifier value. */
	public static String describeProtocolIdentifier(short pi)
	{
		StringBuffer retVal = new StringBuffer();
		retVal.append("0x").append(HexUtil.toHexByte(pi)).append(" ");
		if ((pi & 0x80) == 0)
		{
			if ((pi & 0x40) == 0)
			{
				// With bit 5 clear the low five bits are not examined, so every value 0x00 to 0x1F
				// reads as SME-to-SME.
				if ((pi & 0x20) == 0)
				{
					retVal.append("SME-to-SME protocol");
				}
				else
				{
					// Telematic networking
					retVal.append("Telematic networking, ");
					switch (pi & 0x1F)
					{
						case 0:
							retVal.append("Implicit");
							break;
						case 1:
							retVal.append("Telex");
							break;
						case 2:
							retVal.append("Group 3 fax");
							break;
						case 3:
							retVal.append("Group 4 fax");
							break;
						case 4:
							retVal.append("Voice telephone");
							break;
						case 5:
							retVal.append("ERMES");
							break;
						case 6:
							retVal.append("National Paging System");
							break;
						case 7:
							retVal.append("Videotex (T.100/T.101)");
							break;
						case 8:
							retVal.append("Teletex, carrier unspecified");
							break;
						case 9:
							retVal.append("Teletex, in PSDN");
							break;
						case 10:
							retVal.append("Teletex, in CPSDN");
							break;
						case 11:
							retVal.append("Teletex, in analog PSTN");
							break;
						case 12:
							retVal.append("Teletex, in digital ISDN");
							break;
						case 13:
							retVal.append("UCI");
							break;
						case 16:
							retVal.append("Message handling facility");
							break;
						case 17:
							retVal.append("X.400");
							break;
						case 18:
							retVal.append("Internet Electronic Mail");
							break;
						case 31:
							retVal.append("GSM mobile station");
							break;

						default:
							retVal.append("Reserved");
					}
				}
			}
			else
			{

				// Short message types

				switch (pi & 0x3F)
				{
					case 0:
						retVal.append("Short Message Type 0");
						break;
					case 1:
						retVal.append("Replace Short Message Type 1");
						break;
					case 2:
						retVal.append("Replace Short Message Type 2");
						break;
					case 3:
						retVal.append("Replace Short Message Type 3");
						break;
					case 4:
						retVal.append("Replace Short Message Type 4");
						break;
					case 5:
						retVal.append("Replace Short Message Type 5");
						break;
					case 6:
						retVal.append("Replace Short Message Type 6");
						break;
					case 7:
						retVal.append("Replace Short Message Type 7");
						break;
					case 31:
						retVal.append("Return Call Message");
						break;
					case 61:
						retVal.append("ME Data download");
						break;
					case 62:
						retVal.append("ME De-personalization Short Message");
						break;
					case 63:
						retVal.append("SIM Data download");
						break;
					default:
						retVal.append("Reserved");
				}
			}
		}
		else if ((pi & 0x40) != 0)
		{
			retVal.append("SC specific use");
		}
		else
		{
			retVal.append("Reserved");
		}
		return retVal.toString();
	}

	protected String getDataCodingDescription()
	{
		return SmsTpdu.describeDataCoding(dataCodingScheme);
	}

	public short getAlphabet()
	{
		// This takes the coding group from the high nibble. Groups 0x0 to 0x3 use bits 2-3
		// directly. 0xC and 0xD are the default alphabet and 0xE is UCS2. In 0xF, bit 2 selects
		// 8-bit, so 0xF4 gives ALPHABET_8_BIT. Groups 0x4 to 0xB are reserved.
		int cg = (dataCodingScheme & 0xF0) >> 4;
		// cg & 0x0C is nonzero exactly when cg is 4 or more, so groups 0 to 3 fall through to the
		// mask at the end. Example: 0x18 has cg 1 and returns 0x18 & 0x0C = 0x08, UCS2. Reserved
		// groups return 0x0C, the same value as the general group's reserved alphabet.
		if ((cg & ALPHABET_MASK) != 0)
		{
			if (cg == 0x0C || cg == 0x0D)
			{
				return DEFAULT_ALPHABET;
			}
			if (cg == 0x0E)
			{
				return ALPHABET_UCS2;
			}
			if (cg == 0x0F)
			{
				return (dataCodingScheme & ALPHABET_8_BIT) == 0 ? DEFAULT_ALPHABET : ALPHABET_8_BIT;
			}
			// reserved coding groups
			return ALPHABET_RESERVED;
		}
		return (short) (dataCodingScheme & ALPHABET_MASK);
	}

	public byte getCodingFlags()
	{
		return codingFlags;
	}

	/**
	 * Used only for log and exception text. Since callers pass a two-bit value, the default case
	 * is reached only for 3.
	 */
	private static String mtiName(int mti, boolean inbound)
	{
		String retVal = null;
		switch (mti)
		{
			case 0:
				retVal = inbound ? "SMS_DELIVER" : "SMS_DELIVER_REPORT";
				break;
			case 1:
				retVal = inbound ? "SMS_SUBMIT_REPORT" : "SMS_SUBMIT";
				break;
			case 2:
				retVal = inbound ? "SMS_STATUS_REPORT" : "SMS_COMMAND";
				break;
			default:
				retVal = "[UNKNOWN MTI: 0x" + Integer.toHexString(mti) + "]";
				break;
		}

		return retVal;
	}

	// Extracts a value from the bit field
	protected int extractBits(int aValue, int aBitMark, int aBitCount)
	{
		int retVal = 0;
		int mask = 0;
		for (int i = 0; i < aBitCount; i++)
		{
			mask <<= 1;
			mask |= 1;
		}
		retVal = aValue & (mask << (aBitMark - aBitCount + 1));
		retVal >>= (aBitMark - aBitCount + 1);
		return retVal;
	}

	// Splits the user data into header and message data and stores them in the given message
	protected void applyUserData(SmsMessage msg)
	{
		byte[] sevenBitData = userData;
		// We start with user data header information if any

		if (userDataHeaderIndicator)
		{
			if (sevenBitData == null || sevenBitData.length == 0)
			{
				log.warn("User data header indicated, but no user data present");
				return;
			}
			int udhLen = sevenBitData[0] & 0xFF;

			if (log.isDebugEnabled())
			{
				log.debug("user data header length=" + udhLen);
			}

			// A zero header length stores neither header nor data.
			if (udhLen > 0)
			{
				int headerLength = udhLen + 1;
				if (headerLength > sevenBitData.length)
				{
					log.warn("User data header length " + udhLen + " exceeds user data length " + sevenBitData.length);
					return;
				}
				// The stored header includes its own length octet.
				byte[] userDataHeader = new byte[headerLength]; // 1 length
				// octet +
				// udhLen
				// octets
				System.arraycopy(sevenBitData, 0, userDataHeader, 0, headerLength);
				if (log.isDebugEnabled())
				{
					log.debug("UDH: " + HexUtil.hexDump(userDataHeader, 5));
				}
				msg.setUserDataHeader(userDataHeader);

				// Now the user data after the header
				int messageSize = sevenBitData.length - headerLength;

				// For the default alphabet, userDataLength counts septets and the header takes
				// every septet its bits touch, rounded up. Example: udhLen 5 means 6 octets and 48
				// bits, which is 6 whole septets plus a remainder, so 7 septets. With a length of
				// 160 this leaves 153.
				if (msg.getAlphabet() == SmsTpdu.DEFAULT_ALPHABET)
				{
					// the header takes the septets covering its octets
					int headerBits = headerLength * 8;
					messageSize = userDataLength - (headerBits / 7);
					messageSize -= headerBits % 7 > 0 ? 1 : 0;
					sevenBitData = GsmHelper.unpackSeptets(this.userData, userDataLength);
				}

				if (messageSize < 0 || messageSize > sevenBitData.length)
				{
					log.warn("Invalid user data size " + messageSize + " for user data length " + sevenBitData.length);
					// Clamps into 0 to the array length so the copy below stays in bounds.
					messageSize = Math.max(0, Math.min(messageSize, sevenBitData.length));
				}

				byte[] messageData = new byte[messageSize];
				// The text is taken from the end of the array, so fill bits after the header are
				// skipped without computing their offset.
				System.arraycopy(sevenBitData, sevenBitData.length - messageSize, messageData, 0, messageSize);

				// Convert from the GSM alphabet
				if (msg.getAlphabet() == SmsTpdu.DEFAULT_ALPHABET)
				{
					try
					{
						// new String uses the platform default charset before the GSM mapping, and
						// the result is stored as UTF-8 bytes.
						messageData = GsmHelper.gsm2iso(new String(messageData)).getBytes("UTF-8");
					}
					catch (UnsupportedEncodingException ex)
					{
						log.warn(ex);
					}
				}

				if (log.isDebugEnabled())
				{
					log.debug("User Data: " + HexUtil.hexDump(messageData, 11));
				}
				msg.setUserData(messageData);
			}
		}
		else if (msg.getAlphabet() == SmsTpdu.DEFAULT_ALPHABET)
		{
			// Without a header, all userDataLength septets are text.
			byte[] septets = GsmHelper.unpackSeptets(this.userData, userDataLength);
			String text = GsmHelper.gsm2iso(new String(septets));
			try
			{
				msg.setUserData(text.getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException ex)
			{
				log.warn(ex);
			}
		}
		else
		{
			// 8-bit and UCS2 data are stored as received, with no conversion.
			msg.setUserData(this.userData);
		}
	}

}

/*
 * Models an SMPP protocol data unit as a 12-byte header (command id, command status, sequence
 * number), a raw body and a table of tag/length/value optional parameters. Incoming bytes go
 * through fromBytes, which reads the command id and hands the array to a type-specific class, or
 * to the generic byte-array constructor, which splits header from body. Outgoing PDUs are built
 * with the service constructor, which draws a sequence number from a static per-service counter
 * table, and are serialized by getData as header, body and encoded parameters. Static helpers
 * cover big-endian integers, NUL-terminated strings, SMPP absolute times, message-id normalization
 * and readable descriptions of field values.
 */
package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * The many plain field setters and getters only store values. In this class getBody returns only
 * the bytes captured by the byte-array constructor, so none of those fields reach getData unless
 * that method is overridden.
 */
class SmppPdu implements Pdu {

	/* SMPP COMMAND CODES */
	public static final int STATUS_OK = 0;
	/**
	 * A response id is its request id with bit 31 set, so the generic NACK is the response form of
	 * command 0.
	 */
	public static final int GENERIC_NACK_ID = 0x80000000;
	public static final int ALERT_NOTIFICATION_ID = 0x102;
	public static final int BIND_RECEIVER_ID = 0x1;
	public static final int BIND_TRANSMITTER_ID = 0x2;
	public static final int QUERY_SM_ID = 0x3;
	public static final int SUBMIT_SM_ID = 0x4;
	public static final int DELIVER_SM_ID = 0x5;
	public static final int UNBIND_ID = 0x6;
	public static final int REPLACE_SM_ID = 0x7;
	public static final int CANCEL_SM_ID = 0x8;
	public static final int BIND_TRANSCEIVER_ID = 0x9;
	public static final int OUTBIND_ID = 0xb;
	public static final int ENQUIRE_LINK_ID = 0x15;
	public static final int SUBMIT_MULTI_ID = 0x21;
	public static final int DATA_SM_ID = 0x103;
	public static final int BROADCAST_SM_ID = 0x111;
	public static final int QUERY_BROADCAST_SM_ID = 0x112;
	public static final int CANCEL_BROADCAST_SM_ID = 0x113;

	/**
	 * Bit 31 marks a response, e.g. SUBMIT_SM_ID 0x4 becomes 0x80000004, which is negative as a
	 * Java int.
	 */
	public static final int RESP_BIND_RECEIVER_ID = BIND_RECEIVER_ID | 0x80000000;
	public static final int RESP_BIND_TRANSMITTER_ID = BIND_TRANSMITTER_ID | 0x80000000;
	public static final int RESP_QUERY_SM_ID = QUERY_SM_ID | 0x80000000;
	public static final int RESP_SUBMIT_SM_ID = SUBMIT_SM_ID | 0x80000000;
	public static final int RESP_DELIVER_SM_ID = DELIVER_SM_ID | 0x80000000;
	public static final int RESP_UNBIND_ID = UNBIND_ID | 0x80000000;
	public static final int RESP_REPLACE_SM_ID = REPLACE_SM_ID | 0x80000000;
	public static final int RESP_CANCEL_SM_ID = CANCEL_SM_ID | 0x80000000;
	public static final int RESP_BIND_TRANSCEIVER_ID = BIND_TRANSCEIVER_ID | 0x80000000;
	public static final int RESP_ENQUIRE_LINK_ID = ENQUIRE_LINK_ID | 0x80000000;
	public static final int RESP_SUBMIT_MULTI_ID = SUBMIT_MULTI_ID | 0x80000000;
	public static final int RESP_DATA_SM_ID = DATA_SM_ID | 0x80000000;
	public static final int RESP_BROADCAST_SM_ID = BROADCAST_SM_ID | 0x80000000;
	public static final int RESP_QUERY_BROADCAST_SM_ID = QUERY_BROADCAST_SM_ID | 0x80000000;

	protected static final Log LOG = LogService.getLogInstance("com.dalvebex.msg.smpp.PDU");

	/**
	 * Message bundle that describeStatus uses to turn status codes into text.
	 */
	protected static com.dalvebex.util.MessageResources messages = GsmHelper.getResourceProperties();

	/**
	 * Shared by every caller of formatAbsoluteTime. SimpleDateFormat is not thread-safe, which is
	 * why that method is static synchronized.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
	/**
	 * The default zone is captured once, when the class loads, and is used for every offset that
	 * formatAbsoluteTime writes.
	 */
	private static TimeZone timeZone = TimeZone.getDefault();

	protected static final byte[] EMPTY_BYTES = new byte[0];

	protected SmppHeader header;

	/**
	 * Bytes that follow the 12-byte header. This is null for PDUs built with the service
	 * constructor, and getBody turns null into EMPTY_BYTES.
	 */
	private byte body[];
	private String sequenceText;
	private String destinationAddress;
	private String messageText;
	/**
	 * Only setSequenceNumber writes this field. getSequenceNumber and getData use the header's
	 * number instead.
	 */
	private int sequenceNumber;
	private int addrTon;
	private int smDefaultMsgId;
	private int destAddrTon;
	private int addressRange;
	private int addrNpi;
	private int sourceAddrNpi;
	private int destAddrNpi;
	private int interfaceVersion;
	private String serviceType;
	private String scheduleDeliveryTimeText;
	private String systemId;
	private String systemType;
	private String sourceAddress;
	private int esmClass;
	private int protocolId;
	private int priorityFlag;
	private String messageId;
	private String validityPeriodText;
	private int scheduleDeliveryTime;
	private int dataCodingValue;
	private int dataCoding;
	private int sourceAddrTon;
	private int smLength;
	private String addressRangeText;
	private int validityPeriod;
	private int messageState;
	private int replaceIfPresent;
	private String password;
	private int registeredDelivery;
	private byte shortMessageBytes[];
	private String finalDate;
	private int errorCode;

	private Object userData;
	/**
	 * Maps a service object, or NO_KEY, to the last sequence number issued for it. It is shared by
	 * all instances.
	 */
	private static Hashtable requestCache = new Hashtable();

	/**
	 * Set only by the byte-array constructor, when bit 31 of the command id is set.
	 */
	protected boolean response;
	// optional parameters
	protected Hashtable optionalParameters = new Hashtable();
	protected SmppSmsService service;

	/**
	 * A distinct array instance used as both map key and lock when no service is given. Arrays
	 * compare by identity, so no other key can collide with it.
	 */
	private static byte[] NO_KEY = new byte[0];

	/**
	 * Entries are keyed by tag, so a second parameter with the same tag replaces the first and the
	 * old one is returned. A null parameter is ignored.
	 */
	public SmppOptionalParameter putOptionalParameter(SmppOptionalParameter param) {
		if (param == null) {
			return null;
		}
		return (SmppOptionalParameter) optionalParameters.put(param.getTag(), param);
	}

	/**
	 * The lookup uses an Integer key, so it finds only entries whose tag key equals that Integer.
	 */
	public SmppOptionalParameter getOptionalParameter(int id) {
		if (optionalParameters == null) {
			return null;
		}
		return (SmppOptionalParameter) optionalParameters.get(new Integer(id));
	}

	/**
	 * Leaves the header's sequence number unset; the service constructor fills it in afterwards.
	 */
	SmppPdu() {
		header = new SmppHeader();
	}

	public SmppPdu(SmppSmsService service) {
		this();
		this.service = service;
		// Each new PDU for the same service gets the next number from that service's counter.
		header.setSequenceNumber(nextSequenceNumber(service));
	}

	/**
	 * Expects the array to begin at the command id, with no length prefix: bytes 0-3 are the
	 * command id, 4-7 the status, 8-11 the sequence number. An array shorter than 12 bytes makes
	 * the body size negative and throws NegativeArraySizeException.
	 */
	public SmppPdu(byte array[]) {
		header = new SmppHeader();
		if (array != null) {
			header.setCommandId(readInt(array, 0, 4));
			header.setCommandStatus(readInt(array, 4, 4));
			header.setSequenceNumber(readInt(array, 8, 4));

			body = new byte[array.length - 12];
			// The body length comes from the array size, not from any length field inside the
			// bytes.
			header.setBodyLength(body.length);

			System.arraycopy(array, 12, body, 0, body.length);
			// Masking with 0x80000000 leaves exactly Integer.MIN_VALUE when bit 31 is set.
			if ((header.getCommandId() & 0x80000000) == Integer.MIN_VALUE) {
				response = true;
			}
		}
	}

	public byte[] getData() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		try {
			byte[] body = getBody();
			byte[] params = encodeOptionalParameters();

			// The length must be set before header.toBytes runs so that the written header covers
			// both the body and the parameters.
			header.setBodyLength(body.length + params.length);

			bytearrayoutputstream.write(header.toBytes());
			bytearrayoutputstream.write(body);
			bytearrayoutputstream.write(params);
			bytearrayoutputstream.flush();
		} catch (IOException e) {
			LOG.warn("Exception while writing to ByteArrayOutputStream", e);
		}
		return (bytearrayoutputstream.toByteArray());
	}

	private byte[] encodeOptionalParameters() throws IOException {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		// Hashtable enumeration order is not insertion order, so the parameters may be written in
		// any order.
		for (Enumeration enumeration = optionalParameters.elements(); enumeration.hasMoreElements(); ) {
			SmppOptionalParameter optionalParameter = (SmppOptionalParameter) enumeration.nextElement();
			optionalParameter.writeTo(bytearrayoutputstream);
		}

		bytearrayoutputstream.flush();
		return (bytearrayoutputstream.toByteArray());
	}

	public Object getUserData() {
		return (userData);
	}

	public Object getSequenceNumber() {
		return (new Integer(header.getSequenceNumber()));
	}

	/**
	 * Returns true when this PDU is a GenericNack, when the sequence numbers or the command ids
	 * differ, or when this PDU's header status is non-zero.
	 */
	public boolean isError(Pdu request) {
		// The request must be an SmppPdu; any other Pdu throws ClassCastException at this cast.
		SmppPdu smppPdu = (SmppPdu) request;
		boolean isProblem = false;
		if (this instanceof GenericNack) {
			LOG.debug("isError(): generic nack detected.");
			isProblem = true;
		} else {
			if (smppPdu.getHeader().getSequenceNumber() != getHeader().getSequenceNumber()) {
				LOG.debug("isError(): sequence number mismatch detected.");
				isProblem = true;
			} else {
				// Adding MIN_VALUE sets bit 31 for request ids below 0x80000000, e.g. 0x4 +
				// MIN_VALUE = 0x80000004, which must equal this reply's command id.
				if (smppPdu.getHeader().getCommandId() + Integer.MIN_VALUE != getHeader().getCommandId()) {
					LOG.debug("isError(): command ID of reply doesn't match request command ID.");
					isProblem = true;
				} else {
					// The status is checked only after the nack, sequence and command checks have
					// passed.
					if (getHeader().getCommandStatus() != STATUS_OK) {
						LOG.debug("isError(): command status != ESME_ROK.");
						isProblem = true;
					} else {
						isProblem = false;
					}
				}
			}
		}
		return (isProblem);
	}

	public boolean isResponse() {
		return (response);
	}

	/**
	 * Deliberately empty; no state is cleared.
	 */
	public void reset() {
	}

	public void setUserData(Object d) {
		userData = d;
	}

	/**
	 * A null key shares the NO_KEY counter. A new key starts at 1, and each call returns the
	 * previous value plus one, or 1 again after Integer.MAX_VALUE.
	 */
	private static int nextSequenceNumber(Object key) {
		if (key == null) {
			key = NO_KEY;
		}
		int i = 0;
		// The lock is per key, so different services do not block each other. The Hashtable also
		// synchronizes each get and put on its own.
		synchronized (key) {
			Integer integer = (Integer) requestCache.get(key);
			if (integer == null) {
				integer = new Integer(0);
			}
			i = integer.intValue() + 1;
			// Stored values are always at least 1, so this test catches only the wrap to
			// MIN_VALUE.
			if (i < 1) {
				i = 1;
			}
			requestCache.put(key, new Integer(i));
		}
		return (i);
	}

	/**
	 * After removal, the next nextSequenceNumber call with the same key starts again at 1.
	 */
	static void releaseKey(Object key) {
		if (key != null) {
			requestCache.remove(key);
		}
	}

	public byte[] getBody() {
		return (body == null ? EMPTY_BYTES : body);
	}

	/**
	 * Length is counted in Java chars. For example, with maxLength 5, "abcdef" throws while
	 * "abcde" passes. A null value throws only when nullable is false.
	 */
	public static void checkField(String value, String fieldName, int maxLength, boolean nullable) throws IllegalArgumentException {
		if (value == null) {
			if (!nullable) {
				StringBuffer stringbuffer = new StringBuffer(30);
				stringbuffer.append("Field '").append(fieldName).append("' may not be null!");
				throw new IllegalArgumentException(stringbuffer.toString());
			}
		} else if (value.length() > maxLength) {
			StringBuffer lengthMessage = new StringBuffer(40);
			lengthMessage.append("Maximum length (").append(maxLength).append(") of field '");
			lengthMessage.append(fieldName).append("' exceeded!");
			throw new IllegalArgumentException(lengthMessage.toString());
		}
	}

	/**
	 * Writes the most significant byte first. For example, 0x01020304 with size 4 gives 01 02 03
	 * 04, while size 2 keeps only the low bytes, 03 04. It is meant for sizes up to 4.
	 */
	public static byte[] toBigEndianBytes(int value, int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (value >> 8 * ((size - i) - 1) & 0xff);
		}

		return (bytes);
	}

	/**
	 * Reads big-endian, e.g. bytes 00 2A with length 2 give 42. With length 4 and a first byte of
	 * 0x80 or more the result is negative, which lets response ids match the constants above.
	 */
	public static int readInt(byte array[], int offset, int length) {
		int i = 0;
		int octet = 0;
		int remaining = length;
		for (int index = offset; index < offset + length; index++) {
			octet = 0xff & array[index];
			i |= octet << 8 * (remaining - 1);
			remaining--;
		}

		return i;
	}

	/**
	 * Dispatches on the first four bytes, so data must hold at least four bytes. Only DeliverSm
	 * receives the service. Unlisted ids fall back to the generic constructor.
	 */
	public static Pdu fromBytes(byte data[], SmppSmsService service) {
		Pdu pdu = null;
		boolean debugEnabled = LOG.isDebugEnabled();
		switch (readInt(data, 0, 4)) {
			case GENERIC_NACK_ID:
				pdu = new GenericNack(data);
				break;

			case RESP_BIND_RECEIVER_ID:
			case RESP_BIND_TRANSMITTER_ID:
			case RESP_BIND_TRANSCEIVER_ID:
				pdu = new BindRequest(data);
				break;

			case RESP_QUERY_SM_ID:
				pdu = new DeliveryReport(data);
				break;

			case RESP_SUBMIT_SM_ID:
				pdu = new SubmitSmResponse(data);
				break;

			case RESP_UNBIND_ID:
				pdu = new UnbindResponse(data);
				break;

			case RESP_DATA_SM_ID:
				pdu = new DataSmResponse(data);
				break;

			case DELIVER_SM_ID:
				pdu = new DeliverSm(service, data);
				break;

			case ENQUIRE_LINK_ID:
				pdu = new EnquireLink(data);
				break;

			default:
				if (debugEnabled) {
					LOG.debug("Constructing generic SMPP operation");
				}
				pdu = new SmppPdu(data);
				break;

		}
		return (pdu);
	}

	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(header.toString());
		stringBuffer.append("\nis response: ").append(isResponse());
		Enumeration enumeration = optionalParameters.elements();
		// The loop body is empty; the increment step appends each optional parameter on its own
		// line.
		for (; enumeration.hasMoreElements(); stringBuffer.append("\n").append(enumeration.nextElement()));
		return (stringBuffer.toString());
	}

	public String getServiceType() {
		return serviceType;
	}

	public int getAddrNpi() {
		return addrNpi;
	}

	public int getAddrTon() {
		return addrTon;
	}

	public int getDataCoding() {
		return dataCoding;
	}

	public int getDestAddrNpi() {
		return destAddrNpi;
	}

	public int getDestAddrTon() {
		return destAddrTon;
	}

	public int getMessageState() {
		return messageState;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getPassword() {
		return password;
	}

	public int getEsmClass() {
		return esmClass;
	}

	public String getSystemType() {
		return systemType;
	}

	public int getInterfaceVersion() {
		return interfaceVersion;
	}

	public int getAddressRange() {
		return addressRange;
	}

	public String getAddressRangeText() {
		return addressRangeText;
	}

	public int getRegisteredDelivery() {
		return registeredDelivery;
	}

	public int getReplaceIfPresent() {
		return replaceIfPresent;
	}

	public int getDataCodingValue() {
		return dataCodingValue;
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public int getPriorityFlag() {
		return priorityFlag;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public int getScheduleDeliveryTime() {
		return scheduleDeliveryTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public byte[] getShortMessageBytes() {
		return shortMessageBytes;
	}

	public int getSmDefaultMsgId() {
		return smDefaultMsgId;
	}

	public int getSmLength() {
		return smLength;
	}

	public String getScheduleDeliveryTimeText() {
		return scheduleDeliveryTimeText;
	}

	public int getSourceAddrNpi() {
		return sourceAddrNpi;
	}

	public int getSourceAddrTon() {
		return sourceAddrTon;
	}

	public String getSequenceText() {
		return sequenceText;
	}

	public String getValidityPeriodText() {
		return validityPeriodText;
	}

	public String getMessageText() {
		return messageText;
	}

	public String getFinalDate() {
		return finalDate;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setServiceType(String value) {
		serviceType = value;
	}

	public void setAddrNpi(int value) {
		addrNpi = value;
	}

	public void setAddrTon(int value) {
		addrTon = value;
	}

	public void setDataCoding(int value) {
		dataCoding = value;
	}

	public void setDestAddrNpi(int value) {
		destAddrNpi = value;
	}

	public void setDestAddrTon(int value) {
		destAddrTon = value;
	}

	public void setMessageState(int value) {
		messageState = value;
	}

	public void setSystemId(String value) {
		systemId = value;
	}

	public void setPassword(String value) {
		password = value;
	}

	public void setEsmClass(int value) {
		esmClass = value;
	}

	public void setSystemType(String value) {
		systemType = value;
	}

	public void setInterfaceVersion(int value) {
		interfaceVersion = value;
	}

	public void setAddressRange(int value) {
		addressRange = value;
	}

	public void setSequenceNumber(int value) {
		sequenceNumber = value;
	}

	public void setAddressRangeText(String value) {
		addressRangeText = value;
	}

	public void setRegisteredDelivery(int value) {
		registeredDelivery = value;
	}

	public void setReplaceIfPresent(int value) {
		replaceIfPresent = value;
	}

	public void setValidityPeriod(int value) {
		validityPeriod = value;
	}

	public void setDestinationAddress(String value) {
		destinationAddress = value;
	}

	public void setPriorityFlag(int value) {
		priorityFlag = value;
	}

	public void setProtocolId(int value) {
		protocolId = value;
	}

	public void setScheduleDeliveryTime(int value) {
		scheduleDeliveryTime = value;
	}

	public void setDataCodingValue(int value) {
		dataCodingValue = value;
	}

	public void setMessageId(String value) {
		messageId = value;
	}

	public void setSourceAddress(String value) {
		sourceAddress = value;
	}

	public void setShortMessageBytes(byte[] value) {
		shortMessageBytes = value;
	}

	public void setSmDefaultMsgId(int value) {
		smDefaultMsgId = value;
	}

	public void setSmLength(int value) {
		smLength = value;
	}

	public void setScheduleDeliveryTimeText(String value) {
		scheduleDeliveryTimeText = value;
	}

	public void setSourceAddrNpi(int value) {
		sourceAddrNpi = value;
	}

	public void setSourceAddrTon(int value) {
		sourceAddrTon = value;
	}

	public void setSequenceText(String value) {
		sequenceText = value;
	}

	public void setValidityPeriodText(String value) {
		validityPeriodText = value;
	}

	public void setMessageText(String value) {
		messageText = value;
	}

	public void setFinalDate(String value) {
		finalDate = value;
	}

	public void setErrorCode(int value) {
		errorCode = value;
	}

	// Reads a NUL-terminated string starting at offset into buffer; returns the index after the terminator.
	public static int readCString(byte data[], int offset, StringBuffer buffer) {
		buffer.setLength(0);
		int index;
		// Each byte is cast straight to char, so only ASCII bytes map to their own characters.
		// Without a terminator, the loop stops at the end of the array and the return value is
		// data.length + 1. For example, "AB\0C" read from offset 0 fills "AB" and returns 3.
		for (index = offset; index < data.length && data[index] != 0; index++) {
			buffer.append((char) data[index]);
		}
		index++;
		return index;
	}

	/**
	 * Keeps the encoded value only when its upper nibble is 0xF0, 0xC0 or 0xD0, the groups that
	 * describeDataCoding labels as GSM message class or MWI control. So 0xF1 is returned as is,
	 * while 0x08 gives 0. A null message also gives 0.
	 */
	public static int getDataCodingScheme(Message message) {
		short i = 0;
		if (message == null) {
			LOG.warn("getDCS(): null message");
			return 0;
		}
		short s = SmsTpdu.encodeDataCoding(message);
		if (((s & 0xf0) == 240) ||
				((s & 0xf0) == 192) ||
				((s & 0xf0) == 208)) {
			i = s;
		}

		return (i);
	}

	/**
	 * Builds the 16-character SMPP form: twelve date digits, one tenths digit, two quarter-hour
	 * digits and a sign. A time whose milliseconds end in 750 writes tenths digit 7.
	 */
	protected static synchronized String formatAbsoluteTime(Date date) {
		if (date == null) {
			return (null);
		}
		StringBuffer stringbuffer = new StringBuffer(16);
		stringbuffer.append(dateFormat.format(date));
		stringbuffer.append(date.getTime() % 1000L / 100L);
		int i = timeZone.getRawOffset();
		// Daylight time is checked for the date being formatted.
		if (timeZone.inDaylightTime(date)) {
			i += timeZone.getDSTSavings();
		}
		// Converts ms to quarter hours. For UTC+2 this is 7,200,000 / 900,000 = 8, written "08+",
		// and UTC-5 gives 20 written "20-". A zero offset is not above zero, so it comes out as
		// "00-".
		i /= 900000;
		// the sign is written after the quarter-hour count, so the count itself is unsigned
		boolean ahead = i > 0;
		i = Math.abs(i);
		// A value over 99 cannot fit the two-digit field.
		if (i > 99) {
			LOG.warn((new StringBuffer()).append(i).append(": Illegal Timezone offset. Using 0").toString());
			i = 0;
		}
		if (i < 10) {
			stringbuffer.append("0");
		}
		stringbuffer.append(i);
		stringbuffer.append(ahead ? "+" : "-");
		return (stringbuffer.toString());
	}

	/**
	 * Needs at least 16 characters. Shorter input, or non-numeric digits, is caught and logged.
	 * Null or empty input returns null without logging.
	 */
	protected static Date parseAbsoluteTime(String s) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyMMddHHmmss");
		// The twelve digits are read as UTC, and the signed offset below then moves the result to
		// true UTC.
		simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		if ((s != null) && (s.length() > 0)) {
			try {
				String datePart = s.substring(0, 12);
				String tenthsPart = s.substring(12, 13);
				String offsetPart = s.substring(13, 15);
				String signPart = s.substring(15, 16);
				date = simpledateformat.parse(datePart);
				long time = date.getTime() + Integer.parseInt(tenthsPart) * 100;
				// Quarter hours to ms, e.g. "08" gives 8 * 15 * 60000 = 7,200,000. The local time
				// is that far ahead of UTC for '+', so '+' subtracts and '-' adds.
				long offset = Integer.parseInt(offsetPart) * 15 * 60000;
				if ("+".equals(signPart)) {
					time -= offset;
				} else {
					time += offset;
				}
				date = new Date(time);
			} catch (Exception exception) {
				LOG.warn((new StringBuffer()).append("Unable to convert absolute time '").append(s).append("'").toString(), exception);
			}
		}
		return (date);
	}

	// Parses tag/length/value optional parameters from index onwards; returns how many were read.
	protected int parseOptionalParameters(byte data[], int index) {
		if (data == null) {
			return (0);
		}
		int count = 0;
		int tag = 0;
		// One to three trailing bytes too short for a tag and length are ignored.
		while (index + 4 <= data.length) {
			tag = readInt(data, index, 2);
			index += 2;
			int length = readInt(data, index, 2);
			index += 2;
			// A length that runs past the data stops parsing. Parameters already read are kept and
			// counted.
			if (length > data.length - index) {
				LOG.warn((new StringBuffer()).append("parseTLV: length ").append(length).append(" of optional parameter ").append(tag).append(" exceeds remaining PDU data (").append(data.length - index).append(")").toString());
				break;
			}
			byte value[] = new byte[length];
			System.arraycopy(data, index, value, 0, value.length);
			index += value.length;
			SmppOptionalParameter smppoptionalparameter = new SmppOptionalParameter(tag, value);
			if (LOG.isDebugEnabled()) {
				LOG.debug((new StringBuffer()).append("parseTLV: Optional Parameter extracted - ").append(smppoptionalparameter).toString());
			}
			// A repeated tag overwrites the earlier entry but is still counted.
			putOptionalParameter(smppoptionalparameter);
			count++;
		}

		return count;
	}

	/**
	 * An all-digit id is reparsed as decimal, dropping leading zeros: "000123" becomes "123".
	 * Anything else is read as hex via a "0x0" prefix: "1A" becomes "0x01A", which gives "26". If
	 * conversion fails, such as a value beyond int range, the input is logged and returned
	 * unchanged.
	 */
	public static String normalizeMessageId(String messageId) {
		if (messageId == null) {
			return (null);
		}
		boolean isDigits = true;
		CharacterIterator iterator = new StringCharacterIterator(messageId);
		for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {
			if (!Character.isDigit(c)) {
				isDigits = false;
				break;
			}
		}
		try {
			if (isDigits) {
				messageId = Integer.toString(Integer.parseInt(messageId));
			} else {
				messageId = Integer.decode((new StringBuffer("0x0")).append(messageId).toString()).toString();
			}
		} catch (Exception exception) {
			LOG.warn((new StringBuffer()).append("Message ID conversion failed for id '").append(messageId).append("'").toString());
		}
		return (messageId);
	}

	/**
	 * Decodes the byte bit group by bit group. For example, 0x43 reads as STORE_AND_FORWARD mode,
	 * DEFAULT type, ANSI-41 UNSET and GSM UDH.
	 */
	public String describeEsmClass() {
		int x = esmClass;
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("0x").append(com.dalvebex.util.HexUtil.toHexByte(x));
		stringbuffer.append(" - [MESSAGE_MODE:");
		switch (x & 0x3) {
			case 0:
				stringbuffer.append("DEFAULT");
				break;

			case 1:
				stringbuffer.append("DATAGRAM");
				break;

			case 2:
				stringbuffer.append("TRANSACTION");
				break;

			case 3:
				stringbuffer.append("STORE_AND_FORWARD");
				break;
		}
		stringbuffer.append("][MESSAGE_TYPE:");
		// Bits 0x04 and 0x20 together give 36, which falls to UNSET.
		switch (x & 0x24) {
			case 0:
				stringbuffer.append("DEFAULT");
				break;

			case 4:
				stringbuffer.append("MC_DELIVERY_REPORT");
				break;

			case 32:
				stringbuffer.append("INTERMEDIATE_DELIVERY_NOTIFICATION");
				break;

			default:
				stringbuffer.append("UNSET");
				break;

		}
		stringbuffer.append("][ANSI-41:");
		// A zero here also reads as UNSET.
		switch (x & 0x18) {
			case 8:
				stringbuffer.append("DELIVERY_ACK");
				break;

			case 16:
				stringbuffer.append("MANUAL_ACK");
				break;

			case 24:
				stringbuffer.append("CONVERSATION_ABORT");
				break;

			default:
				stringbuffer.append("UNSET");
				break;

		}
		stringbuffer.append("][GSM:");
		switch (x & 0xc0) {
			case 64:
				stringbuffer.append("UDH");
				break;

			case 128:
				stringbuffer.append("REPLY_PATH");
				break;

			case 192:
				stringbuffer.append("UDH,REPLY_PATH");
				break;

			case 0:
				stringbuffer.append("UNSET");
				break;
		}
		stringbuffer.append("]");
		return (stringbuffer.toString());
	}

	/**
	 * The upper nibble is checked first: 0xC0 and 0xD0 are MWI control, and 0xF0 is handed to
	 * SmsTpdu. Every other value must match 0 to 15 exactly, so 0x08 reads as UCS2 while 0x25
	 * reads as reserved.
	 */
	public String describeDataCoding() {
		int i = dataCoding;
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("0x").append(com.dalvebex.util.HexUtil.toHexByte(i)).append(": ");
		switch (i & 0xf0) {
			case 192:
			case 208:
				stringbuffer.append("GSM_MWI_CONTROL");
				break;

			case 240:
				stringbuffer.append("GSM Message Class (").append(SmsTpdu.describeDataCoding((short) i)).append(")");
				break;

			default:
				switch (i) {
					case 0:
						stringbuffer.append("MC Specific");
						break;

					case 1:
						stringbuffer.append("IA5/ASCII");
						break;

					case 2:
					case 4:
						stringbuffer.append("Octet unspecified (8-bit binary)");
						break;

					case 3:
						stringbuffer.append("Latin 1 (ISO-8859-1)");
						break;

					case 5:
						stringbuffer.append("JIS");
						break;

					case 6:
						stringbuffer.append("Cyrillic (ISO-8859-5)");
						break;

					case 7:
						stringbuffer.append("Latin/Hebrew (ISO-8859-8)");
						break;

					case 8:
						stringbuffer.append("UCS2");
						break;

					case 9:
						stringbuffer.append("Pictogram encoding");
						break;

					case 10:
						stringbuffer.append("ISO-2022-JP (Music Codes)");
						break;

					case 11:
						stringbuffer.append("[RESERVED]");
						break;

					case 12:
						stringbuffer.append("[RESERVED]");
						break;

					case 13:
						stringbuffer.append("Extended Kanji JIS");
						break;

					case 14:
						stringbuffer.append("KS C 5601");
						break;

					case 15:
						stringbuffer.append("[RESERVED]");
						break;

					default:
						stringbuffer.append("[RESERVED]");
						break;
				}
				break;
		}
		return (stringbuffer.toString());
	}

	/**
	 * Each of these seven characters becomes an ESC (0x1B) followed by a substitute character, so
	 * "a{b" becomes "a", ESC, "(", "b". The text grows by one char per escaped character. Null
	 * input returns null.
	 */
	protected String escapeGsmText(String s) {
		if (s == null) {
			return (null);
		}
		CharacterIterator charac = new StringCharacterIterator(s);
		StringBuffer stringBuffer = new StringBuffer(s.length());
		for (char c = charac.first(); c != CharacterIterator.DONE; c = charac.next()) {
			switch (c) {
				case '{':
					stringBuffer.append("\033");
					stringBuffer.append('(');
					break;

				case '}':
					stringBuffer.append("\033");
					stringBuffer.append(')');
					break;

				case '\\':
					stringBuffer.append("\033");
					stringBuffer.append('/');
					break;

				case '[':
					stringBuffer.append("\033");
					stringBuffer.append('<');
					break;

				case '~':
					stringBuffer.append("\033");
					stringBuffer.append('=');
					break;

				case ']':
					stringBuffer.append("\033");
					stringBuffer.append('>');
					break;

				case '\u20AC':
					stringBuffer.append("\033");
					stringBuffer.append('e');
					break;

				default:
					stringBuffer.append(c);
					break;
			}
		}

		return (stringBuffer.toString());
	}


	/**
	 * Most names end in a colon; GENERIC_NACK and ALERT_NOTIFICATION do not. For example,
	 * 0x80000004 gives "RESP_OP_SUBMIT_SM:". Unknown ids are shown in decimal, so 0x200 gives
	 * "[Unknown Command (id=512)]".
	 */
	public static String describeCommandId(int commandId) {
		String s = "";
		switch (commandId) {
			case GENERIC_NACK_ID:
				s = "GENERIC_NACK";
				break;

			case RESP_BIND_RECEIVER_ID:
				s = "RESP_OP_BIND_RECEIVER:";
				break;

			case RESP_BIND_TRANSMITTER_ID:
				s = "RESP_OP_BIND_TRANSMITTER:";
				break;

			case RESP_QUERY_SM_ID:
				s = "RESP_OP_QUERY_SM:";
				break;

			case RESP_SUBMIT_SM_ID:
				s = "RESP_OP_SUBMIT_SM:";
				break;

			case RESP_DELIVER_SM_ID:
				s = "RESP_OP_DELIVER_SM:";
				break;

			case RESP_UNBIND_ID:
				s = "RESP_OP_UNBIND:";
				break;

			case RESP_REPLACE_SM_ID:
				s = "RESP_OP_REPLACE_SM:";
				break;

			case RESP_CANCEL_SM_ID:
				s = "RESP_OP_CANCEL_SM:";
				break;

			case RESP_BIND_TRANSCEIVER_ID:
				s = "RESP_OP_BIND_TRANSCEIVER:";
				break;

			case RESP_ENQUIRE_LINK_ID:
				s = "RESP_OP_ENQUIRE_LINK:";
				break;

			case RESP_SUBMIT_MULTI_ID:
				s = "RESP_OP_SUBMIT_MULTI:";
				break;

			case RESP_DATA_SM_ID:
				s = "RESP_OP_DATA_SM:";
				break;

			case RESP_BROADCAST_SM_ID:
				s = "RESP_OP_BROADCAST_SM:";
				break;

			case RESP_QUERY_BROADCAST_SM_ID:
				s = "RESP_OP_QUERY_BROADCAST_SM:";
				break;

			case BIND_RECEIVER_ID:
				s = "REQ_OP_BIND_RECEIVER:";
				break;

			case BIND_TRANSMITTER_ID:
				s = "REQ_OP_BIND_TRANSMITTER:";
				break;

			case QUERY_SM_ID:
				s = "REQ_OP_QUERY_SM:";
				break;

			case SUBMIT_SM_ID:
				s = "REQ_OP_SUBMIT_SM:";
				break;

			case DELIVER_SM_ID:
				s = "REQ_OP_DELIVER_SM:";
				break;

			case UNBIND_ID:
				s = "REQ_OP_UNBIND:";
				break;

			case REPLACE_SM_ID:
				s = "REQ_OP_REPLACE_SM:";
				break;

			case CANCEL_SM_ID:
				s = "REQ_OP_CANCEL_SM:";
				break;

			case BIND_TRANSCEIVER_ID:
				s = "REQ_OP_BIND_TRANSCEIVER:";
				break;

			case OUTBIND_ID:
				s = "REQ_OP_OUTBIND:";
				break;

			case ENQUIRE_LINK_ID:
				s = "REQ_OP_ENQUIRE_LINK:";
				break;

			case SUBMIT_MULTI_ID:
				s = "REQ_OP_SUBMIT_MULTI:";
				break;

			case DATA_SM_ID:
				s = "REQ_OP_DATA_SM:";
				break;

			case BROADCAST_SM_ID:
				s = "REQ_OP_BROADCAST_SM:";
				break;

			case QUERY_BROADCAST_SM_ID:
				s = "REQ_OP_QUERY_BROADCAST_SM:";
				break;

			case CANCEL_BROADCAST_SM_ID:
				s = "REQ_OP_CANCEL_BROADCAST_SM:";
				break;

			case ALERT_NOTIFICATION_ID:
				s = "ALERT_NOTIFICATION";
				break;

			default:
				s = (new StringBuffer()).append("[Unknown Command (id=").append(commandId).append(")]").toString();
				break;
		}
		return (s);
	}

	public SmppHeader getHeader() {
		return (header);
	}

	/**
	 * The generic answer is a GenericNack carrying this PDU's sequence number and the value 8.
	 */
	public SmppPdu createResponse() {
		return (new GenericNack(getHeader().getSequenceNumber(), 8));
	}

	static String describeStatus(int status) {
		// The status is looked up under "smpp.ecode.0x" followed by its hex form. A missing entry
		// yields an "UNKNOWN STATUS CODE" text with that same hex.
		String s = com.dalvebex.util.HexUtil.toHexByte(status);
		String statusText = messages.getRawString((new StringBuffer("smpp.ecode.0x")).append(s).toString());
		if (statusText == null) {
			statusText = (new StringBuffer("UNKNOWN STATUS CODE: 0x")).append(s).toString();
		}
		return (statusText);
	}

}

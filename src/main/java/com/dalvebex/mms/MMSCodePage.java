/*
 * Converts MMS header fields between name and value strings and their binary WSP form, working as
 * a code page beside the generic WAP one. The public encode and decode calls look the field name
 * or code up in a resource-backed header table and pass the value to the inherited encodeHeader or
 * decodeHeaderField; the encodeXxx and decodeXxx methods named after headers do the per-field
 * work. Names missing from the table fall back to a generic text-string header, and unknown codes
 * decode to null. The per-field methods share a few helpers: charset-tagged UTF-8 text, dates
 * carried as seconds on the wire but returned as milliseconds, and one-octet tokens from 0x80
 * upward for enumerated values. One instance is shared through getInstance, and it loads its
 * tables once in the constructor.
 */
package com.dalvebex.mms;

import com.dalvebex.mms.message.ContentClass;
import com.dalvebex.mms.message.ReplyCharging;
import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import net.sourceforge.jwap.util.TransTable;
import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.CodePage;
import net.sourceforge.jwap.wsp.header.Encoding;
import net.sourceforge.jwap.wsp.header.Header;
import net.sourceforge.jwap.wsp.header.HeaderParseException;
import net.sourceforge.jwap.wsp.header.WAPCodePage;

public class MMSCodePage extends CodePage {

	/**
	 * The decoders return these strings. The encoders map "true", or Yes or Show ignoring case, to
	 * the true octet, and they map any other text, Hide and No included, to the false one.
	 */
	private static final String SHOW_VALUE = "Show";
	private static final String HIDE_VALUE = "Hide";
	private static final String YES_VALUE = "Yes";
	private static final String NO_VALUE = "No";

	private static Log log = LogService.getLogInstance("com.dalvebex.mms.MMSCodePage");
	private static final int UTF8_MIB_ENUM = 106;

	/**
	 * The header table maps MMS header names to field codes and back. The two status tables map
	 * status names to their one-octet codes, and the charset table turns an integer charset code
	 * read from the wire into a charset name.
	 */
	private TransTable headerTable;
	private TransTable responseStatusTable;
	private TransTable retrieveStatusTable;
	private TransTable charsetTable;
	/**
	 * Content-Type is built and parsed by this WAP code page rather than here.
	 */
	private CodePage wapCodePage;

	/**
	 * Position i holds the name whose message-type octet is 0x80 + i, so "m-retrieve-conf" at
	 * index 4 is 0x84. The encoder and the decoder both rely on this order.
	 */
	private static final String[] messageTypeNames = {
		"m-send-req",
		"m-send-conf",
		"m-notification-ind",
		"m-notifyresp-ind",
		"m-retrieve-conf",
		"m-acknowledge-ind",
		"m-delivery-ind",
		"m-read-rec-ind",
		"m-read-orig-ind",
		"m-forward-req",
		"m-forward-conf"
	};

	/**
	 * Indexed by octet minus 0x80, so 0x81 is "Retrieved". decodeXMmsStatus replaces any octet
	 * outside 0x80..0x87 with 0x84, "Unrecognised".
	 */
	private static final String[] statusNames = {
		"Expired",
		"Retrieved",
		"Rejected",
		"Deferred",
		"Unrecognised",
		"Indeterminate",
		"Forwarded",
		"Unreachable"
	};

	private static MMSCodePage mInstance = null;

	/**
	 * The instance is built on the first call. Later calls return the same object, so all callers
	 * share its tables.
	 */
	public static MMSCodePage getInstance()
	{
		if (mInstance == null)
			mInstance = new MMSCodePage(2, false, "MMS");
    	return mInstance;
  	}


	/**
	 * Every table is loaded here, before any encode or decode can run, and those methods use the
	 * tables without null checks.
	 */
	private MMSCodePage(int pageCode, boolean shortcut, String name)
	{
		super(pageCode, shortcut, name);
		headerTable = TransTable.getTable("/com/dalvebex/mms/resources/mms-headers");
		responseStatusTable = TransTable.getTable("/com/dalvebex/mms/resources/mms-response-status");
		retrieveStatusTable = TransTable.getTable("/com/dalvebex/mms/resources/mms-retrieve-status");
		wapCodePage = WAPCodePage.getInstance(1, 3);
		charsetTable = TransTable.getTable("charsets");
	}


	/**
	 * The table lookup uses the name as given, and only afterwards is the name lower-cased and
	 * trimmed for encodeHeader. A name absent from the table becomes a generic header whose value
	 * is a plain text-string.
	 */
	public byte[] encode(String name, String value)
		throws HeaderParseException
	{
		Integer fieldCode = headerTable.str2code(name);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

// not an MMS-specific header include in generic type header
		if (fieldCode == null) {
			if (log.isDebugEnabled())
				log.debug(name + ": Not a well-known header, using text-string encoding.");
			return Encoding.encodeHeader(name, Encoding.textString(value));
		}

		short code = fieldCode.shortValue();
		String lowerName = name.toLowerCase().trim();

		// Failures do not propagate. A NoSuchMethodException is logged as a missing field
		// encoding, and any other exception, including one raised by a field encoder, is only
		// logged. In both cases the bytes already written to buf, possibly none, are returned.
		try {
			encodeHeader(lowerName, buf, code, value);
		} catch (NoSuchMethodException nsme) {
			log.warn(name + ": Encoding not yet implemented :-(");
		} catch (Exception exc) {
			log.warn("Unable to decode header " + name, exc);
		}

		return buf.toByteArray();
	}

	/**
	 * The date is sent as whole seconds since the epoch, with milliseconds truncated. For example,
	 * 1500000000999 ms becomes "1500000000", which the field encoder parses back to a long.
	 */
	public byte[] encode(String name, Date date)
		throws HeaderParseException
	{
		long dateVal = date.getTime() / 1000L;
		return encode(name, dateVal);
	}

	/**
	 * The number only becomes decimal text for encode(String, String), so a non-date field
	 * receives the same string.
	 */
	public byte[] encode(String name, long dateLong)
		throws HeaderParseException
	{
		return encode(name, Long.toString(dateLong));
	}

	/**
	 * A first octet with the high bit set is a well-known field code. Its low seven bits are
	 * looked up in the header table, so 0x8C gives code 0x0C, and the rest of the octets go to
	 * decodeHeaderField. A code missing from the table returns null, and a decode failure is
	 * logged and yields a Header whose value is null.
	 */
	public Header decode(byte[] data)
		throws HeaderParseException,
			   IOException
	{
		int mmsField;
		WSPDecoder decoder = new WSPDecoder(data);
		short nameVal = decoder.getUint8();
		String fieldName = null;
		String value = null;

// see if it's a well-known field
		if ((nameVal & 0x80) != 0) {
			mmsField = nameVal & 0x7f;
			fieldName = headerTable.code2str(mmsField);
			byte[] valueData = decoder.getBytes(data.length - 1);
			if (fieldName == null) {
				if (log.isDebugEnabled())
					log.debug("Unknown header: " + hexLiteral(mmsField));
				return null;
			}
			try {
				value = decodeHeaderField(fieldName, valueData);
			} catch (NoSuchMethodException nsme) {
				log.warn(fieldName + ": Decoding not yet implemented.");
			} catch (Exception exc) {
				log.warn("Unable to decode header " + fieldName, exc);
			}
// read a non-well-known header
		} else {
			// A first octet without the high bit is the start of the header name. The decoder
			// steps back one octet and reads the name and the value as two NUL-terminated strings.
			decoder.seek(-1);
			fieldName = decoder.getCString();
			value = decoder.getCString();
		}

		return new Header(fieldName, value);
	}

// Encodes a string as UTF-8 text, prefixed with value length and MIB enum 106 for UTF-8
	byte[] encodeUtf8Value(String str)
	{
    	byte[] strEnc;
    	// Null or empty text takes the untagged text-string path instead of the charset-tagged
    	// form.
    	if ((str != null) && (!"".equals(str))) {
			try {
				strEnc = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException uee) {
				return Encoding.textString(str);
			}
        	byte[] charset = Encoding.integerValue(UTF8_MIB_ENUM);
        	// The value length covers the charset octets, the text and one terminating NUL. If
        	// integerValue(106) is one octet, "Hi" gives a length of 1 + 2 + 1 = 4.
        	byte[] length = Encoding.valueLength(charset.length + strEnc.length + 1);
        	// The final element is the NUL: array creation leaves it zero and nothing copies over
        	// it. For "Hi" with one-octet length and charset, the array holds 1 + 1 + 2 + 1 = 5
        	// bytes.
        	byte[] encoded = new byte[length.length + charset.length + strEnc.length + 1];
        	System.arraycopy(length, 0, encoded, 0, length.length);
        	System.arraycopy(charset, 0, encoded, length.length, charset.length);
        	System.arraycopy(strEnc, 0, encoded, length.length + charset.length, strEnc.length);
        	return encoded;
        } else {
        	return Encoding.textString(null);
		}
	}

	/**
	 * Returns null for null or empty input. Otherwise it reads either form produced by
	 * encodeUtf8Value or Encoding.textString.
	 */
	String decodeTextValue(byte[] data)
	{
		if ((data == null) || (data.length == 0))
			return null;
		WSPDecoder decoder = new WSPDecoder(data);
		return decodeEncodedString(decoder);
	}

	/**
	 * Reads one string from the decoder's current position and leaves the decoder just after it,
	 * so decodeXMmsPreviouslySentBy can keep reading. A plain text-string is returned as is.
	 * Otherwise a value length, a charset (a name, or an integer looked up in charsetTable), an
	 * optional 0x7F quote octet and the text follow.
	 */
	String decodeEncodedString(WSPDecoder decoder)
	{
		String encoding = null;
		if (decoder.isString())
			return decoder.getTextString();
		// A zero value length carries no charset and no text, and it is reported as null.
		long length = decoder.getValueLength();
		if (length == 0L)
			return null;
		// seek(0) only reads the current position, which is just after the length, so the octets
		// taken by the charset and the quote can be subtracted below.
		int pos = decoder.seek(0);
		if (decoder.isString())
			encoding = decoder.getTextString();
		else
			encoding = charsetTable.code2str((int)decoder.getIntegerValue());
		if (log.isDebugEnabled())
			log.debug("String encoding charset: " + encoding);
		int octet = decoder.getOctet();
// skip a 0x7F octet, otherwise step back to it
		if (octet != 0x7f)
			decoder.seek(-1);
		// This is the number of octets left inside the value length, minus the trailing NUL. With
		// length 4, a one-octet charset and no quote, the position has moved 1 past pos, so strLen
		// = 4 - 1 - 1 = 2.
		int strLen = (int)(length - decoder.seek(0) + pos - 1);
		byte[] textBytes = decoder.getBytes(strLen);
		if (log.isDebugEnabled())
			log.debug("text-string:\n" + HexUtil.toHex(textBytes));
		if (encoding != null) {
			// The charset name is upper-cased before the lookup. A name Java does not support
			// falls back to the default charset with a warning instead of failing.
			try {
				return new String(textBytes, encoding.toUpperCase());
			} catch (UnsupportedEncodingException uee) {
				log.warn("Unable to convert data to string using charset '" + encoding + "', using default encoding", uee);
				return new String(textBytes);
			}
		} else {
			return new String(textBytes);
		}
	}

	private String decodeDateHeader(byte[] data, String fieldName)
	{
		return decodeDateFromDecoder(new WSPDecoder(data), fieldName);
	}

	/**
	 * The value length is read but not checked; a token octet follows. Token 0x80 is an absolute
	 * time in seconds, returned as milliseconds. Token 0x81 is a relative time added to the
	 * current clock, so 3600 becomes now plus 3600000 ms. Any other token rewinds to the start and
	 * throws a HeaderParseException that carries the whole value in hex.
	 */
	private String decodeDateFromDecoder(WSPDecoder decoder, String fieldName)
	{
		decoder.getValueLength();
		short type = decoder.getUint8();
		long seconds;
		if (type == 0x80) {
			seconds = decoder.getLongInteger();
			return Long.toString(seconds * 1000L);
		} else if (type == 0x81) {
			seconds = decoder.getIntegerValue();
			return Long.toString((seconds * 1000L) + System.currentTimeMillis());
		} else {
			decoder.pos(0);
			throw new HeaderParseException(fieldName + MessageResources.getDefault().getString("mms.code.date.decode") + HexUtil.toHex(decoder.getBytes(decoder.getRemainingOctets())));
		}
	}

	/**
	 * Writes a one-octet value length, the 0x80 absolute token and the long-integer bytes, so this
	 * method never produces relative dates. The length equals the long-integer size plus one for
	 * the token. The value must be decimal seconds; a parse or write failure becomes a
	 * HeaderParseException that names the field.
	 */
	private void encodeDateHeader(OutputStream buf, short code, String value, String name)
	{
		try {
			long dateLong = Long.parseLong(value);
			byte[] latin = Encoding.longInteger(dateLong);
			byte[] valueEncoding = new byte[latin.length + 2];
			valueEncoding[0] = (byte)(latin.length + 1);
			valueEncoding[1] = (byte)0x80;
			System.arraycopy(latin, 0, valueEncoding, 2, latin.length);
			byte[] header = Encoding.encodeHeader(code, valueEncoding);
			buf.write(header);
		} catch (Exception x) {
			throw new HeaderParseException(name + MessageResources.getDefault().getString("mms.code.date") + value, x);
		}
	}
    
    /**
     * Pads the hex digits to an even count. For example, 10 gives "0xA", which is padded to
     * "0x0A", while 0x1F stays "0x1F".
     */
    private static String hexLiteral(int code) {
    	StringBuffer sb = new StringBuffer("0x").append(Integer.toHexString(code).toUpperCase());
    	if (sb.length() %2 != 0) sb.insert(2, '0'); 
        return sb.toString();
    }

   /**
    * Bcc, Cc, Subject, To, response text and retrieve text are written charset-tagged as UTF-8
    * through encodeUtf8Value. They are read back through decodeTextValue, which also accepts
    * untagged text-strings.
    */
   public void encodeBcc(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, encodeUtf8Value(value)));
	}

	public String decodeBcc(byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeCc (OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, encodeUtf8Value(value)));
	}

	public String decodeCc (byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeXMmsContentLocation(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	/**
	 * Reads the location as one NUL-terminated string from the start of the value, without the
	 * charset handling of decodeTextValue.
	 */
	public String decodeXMmsContentLocation(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return decoder.getCString();
	}

	/**
	 * The WAP code page builds the whole header, and only its first octet, the field code, is
	 * replaced with this page's code as a short-integer. This requires the WAP encoding to begin
	 * with a single field-code octet.
	 */
	public void encodeContentType(OutputStream buf, short code, String value)
		throws IOException
	{
		byte[] header = wapCodePage.encode("content-type", value);
		byte[] stdCode = Encoding.shortInteger(code);
		header[0] = stdCode[0];
		buf.write(header);
	}

	public String decodeContentType(byte[] data)
		throws HeaderParseException,
			   IOException
	{
		// The value is wrapped under field code 0x11 so that the WAP code page's decode can parse
		// it. The text of the decoded value is returned, or null if the header or its value is
		// missing.
		byte[] fullHeader = Encoding.encodeHeader((short)0x11, data);
		Header header = wapCodePage.decode(fullHeader);
		String result = null;
		if (header != null) {
			Object res = header.getValue();
			if (res != null)
				result = res.toString();
		}
		return result;
	}

	/**
	 * Writes the seconds as a bare long-integer, without the length and token that
	 * encodeDateHeader adds. decodeDate reads this form back as milliseconds, so "1500000000"
	 * decodes to "1500000000000".
	 */
	public void encodeDate(OutputStream buf, short code, String value)
	{
		try {
			long dateLong = Long.parseLong(value);
			byte[] dateBytes = Encoding.longInteger(dateLong);
			buf.write(Encoding.encodeHeader(code, dateBytes));
		} catch (Exception x) {
			throw new HeaderParseException("Date" + MessageResources.getDefault().getString("mms.code.date") + value, x);
		}
	}

	public String decodeDate(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return Long.toString(decoder.getLongInteger() * 1000L);
	}

	public void encodeXMmsDeliveryReport(OutputStream buf, short code, String value)
		throws IOException
	{
		// "true" or the "Yes" the decoder returns, ignoring case, writes 0x80; any other text writes
		// 0x81. The same holds for the other yes/no encoders below.
		boolean report = Boolean.valueOf(value).booleanValue() || YES_VALUE.equalsIgnoreCase(value);
		buf.write(Encoding.encodeHeader(code, new byte[]{(byte)(report ? 0x80 : 0x81)}));
	}

	/**
	 * Only 0x80 reads as Yes. Every other octet, unknown ones included, reads as No.
	 */
	public String decodeXMmsDeliveryReport(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short report = decoder.getUint8();
		return (report == 0x80) ? YES_VALUE : NO_VALUE;
	}

	/**
	 * Delivery time, expiry and reply-charging deadline share encodeDateHeader and
	 * decodeDateHeader. These write absolute times only but read both absolute and relative ones.
	 */
	public void encodeXMmsDeliveryTime(OutputStream buf, short code, String value)
	{
		encodeDateHeader(buf, code, value, "X-Mms-Delivery-Time");
	}

	public String decodeXMmsDeliveryTime(byte[] data)
	{
		return decodeDateHeader(data, "X-Mms-Delivery-Time");
	}

	public void encodeXMmsExpiry(OutputStream buf, short code, String value)
	{
		encodeDateHeader(buf, code, value, "X-Mms-Expiry");
	}

	public String decodeXMmsExpiry(byte[] data)
	{
		return decodeDateHeader(data, "X-Mms-Expiry");
	}

	/**
	 * A non-empty address is written as: the field code, a value length covering the token plus
	 * the address, the 0x80 address-present token, then the charset-tagged address with its own
	 * inner length. Null or empty input writes length 1 and the 0x81 token.
	 */
	public void encodeFrom(OutputStream buf, short code, String value)
		throws IOException
	{
		if ((value != null) && (value.length() > 0)) {
			byte[] valueBytes = encodeUtf8Value(value);
			buf.write(Encoding.shortInteger(code));
			buf.write(Encoding.valueLength(valueBytes.length + 1));
			buf.write(0x80);
			buf.write(valueBytes);
		} else {
			byte[] contents = new byte[]{0x01, (byte)0x81};
			buf.write(Encoding.encodeHeader(code, contents));
		}
	}

	/**
	 * A zero length, the 0x81 token or any unknown token each give null. Only 0x80 leads to the
	 * address, which is decoded from all the remaining octets.
	 */
	public String decodeFrom(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		long len = decoder.getValueLength();
		if (len == 0L)
			return null;
		short addressType = decoder.getUint8();
		if (addressType == 0x81)
			return null;
		if (addressType == 0x80) {
			byte[] remainingBytes = decoder.getBytes(decoder.getRemainingOctets());
			return decodeTextValue(remainingBytes);
		}
		return null;
	}

	/**
	 * Null writes nothing. The four known class names, ignoring case, become tokens 0x80 to 0x83.
	 * Any other name is written as a text-string, which the decoder reads back through its default
	 * branch.
	 */
	public void encodeXMmsMessageClass(OutputStream buf, short code, String value)
		throws IOException
	{
		if (value == null) return;
		if ("Personal".equalsIgnoreCase(value)) {
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x80}));
		} else if ("Advertisement".equalsIgnoreCase(value)) {
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x81}));
		} else if ("Informational".equalsIgnoreCase(value)) {
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x82}));
		} else if ("Auto".equalsIgnoreCase(value)) {
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x83}));
		} else {
			buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
		}
	}

	public String decodeXMmsMessageClass(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		switch (decoder.getUint8()) {
			case 0x80:
				return "Personal";
			case 0x81:
				return "Advertisement";
			case 0x82:
				return "Informational";
			case 0x83:
				return "Auto";
			default:
				// The octet is not a token, so the decoder steps back and reads it as the first
				// character of the string.
				decoder.seek(-1);
				return decoder.getCString();
		}
	}

	public void encodeMessageId(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	public String decodeMessageId(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return decoder.getTextString();
	}

	/**
	 * The name is lower-cased and trimmed before matching, so "M-Send-Conf" becomes 0x81. A name
	 * not in the list writes 0x00, and a null value throws NullPointerException.
	 */
	public void encodeXMmsMessageType(OutputStream buf, short code, String value)
		throws IOException
	{
		byte res = 0x00;
		value = value.toLowerCase().trim();
		for (int i = 0; i < messageTypeNames.length; ++i) {
			if (messageTypeNames[i].equals(value)) {
				res = (byte)(0x80 + i);
				break;
			}
		}
		buf.write(Encoding.encodeHeader(code, new byte[]{res}));
	}

	/**
	 * The high bit is masked off to index the list. An index past the list, or empty data, is
	 * caught and returned as a hex literal: 0x8B gives "0x0B", and empty data gives "0x00".
	 */
	public String decodeXMmsMessageType(byte[] data)
	{
		int mmsId = 0;
		try {
			mmsId = data[0] & 0x7f;
			return messageTypeNames[mmsId];
		} catch (Exception x) {
			return hexLiteral(mmsId);
		}
	}

	/**
	 * Takes single-digit parts. The first character is the major. The third character is the minor
	 * only when the text is exactly three characters long; otherwise the minor is 15. So "1.2"
	 * packs to 0x12 and "1" packs to 0x1F. A non-digit in those places throws
	 * NumberFormatException.
	 */
	public void encodeXMmsMmsVersion(OutputStream buf, short code, String value)
		throws IOException
	{
		int major = Integer.parseInt(String.valueOf(value.charAt(0)));
		int minor = 15;
		if (value.length() == 3)
			minor = Integer.parseInt(String.valueOf(value.charAt(2)));
		int versionValue = (major << 4) | (minor & 0x0f);
		buf.write(Encoding.encodeHeader(code, Encoding.shortInteger((short)versionValue)));
	}

	/**
	 * The major keeps three bits, and a minor of 15 prints as 0, so 0x1F gives "1.0".
	 */
	public String decodeXMmsMmsVersion(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short version = decoder.getShortInteger();
		int major = (version >> 4) & 0x07;
		int minor = version & 0x0F;
		StringBuffer versionString = new StringBuffer();
		versionString.append(major).append(".").append((minor == 15) ? 0 : minor);
		return versionString.toString();
	}

	public void encodeXMmsMessageSize(OutputStream buf, short code, String value)
		throws IOException
	{
		byte[] mmsEncoded = Encoding.longInteger(Long.parseLong(value));
		buf.write(Encoding.encodeHeader(code, mmsEncoded));
	}

	public String decodeXMmsMessageSize(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return Long.toString(decoder.getLongInteger());
	}

	/**
	 * Only Low, Normal or High, ignoring case, write an octet (0x80 to 0x82). Any other value,
	 * null included, writes nothing.
	 */
	public void encodeXMmsPriority(OutputStream buf, short code, String value)
		throws IOException
	{
		if ("Low".equalsIgnoreCase(value))
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x80}));
		if ("Normal".equalsIgnoreCase(value))
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x81}));
		if ("High".equalsIgnoreCase(value))
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x82}));
	}

	/**
	 * Any unknown octet reads as "Normal".
	 */
	public String decodeXMmsPriority(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short v = decoder.getUint8();
		switch (v) {
			case 0x80:
				return "Low";
			case 0x81:
				return "Normal";
			case 0x82:
				return "High";
			default:
				return "Normal";
		}
	}

	public void encodeXMmsReadReport(OutputStream buf, short code, String value)
		throws IOException
	{
		boolean readReport = Boolean.valueOf(value).booleanValue() || YES_VALUE.equalsIgnoreCase(value);
		if (readReport)
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x80}));
		else
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x81}));
	}

	public String decodeXMmsReadReport(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return (decoder.getUint8() == 0x80) ? YES_VALUE : NO_VALUE;
	}

	public void encodeXMmsReportAllowed(OutputStream buf, short code, String value)
		throws IOException
	{
		boolean allowed = Boolean.valueOf(value).booleanValue() || YES_VALUE.equalsIgnoreCase(value);
		if (allowed)
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x80}));
		else
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x81}));
	}

	public String decodeXMmsReportAllowed(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return (decoder.getUint8() == 0x80) ? YES_VALUE : NO_VALUE;
	}

	/**
	 * An unknown name throws HeaderParseException before anything is written. A known name writes
	 * its table code as a single octet.
	 */
	public void encodeXMmsResponseStatus(OutputStream buf, short code, String value)
		throws IOException
	{
		Integer tableCode = responseStatusTable.str2code(value);
		if (tableCode == null)
			throw new HeaderParseException(value + MessageResources.getDefault().getString("mms.code.responsestatus"));
		buf.write(Encoding.encodeHeader(code, new byte[]{tableCode.byteValue()}));
	}

	/**
	 * The octet is read unsigned, so 0x80 looks up as 128 rather than as a negative number. Empty
	 * data throws ArrayIndexOutOfBoundsException.
	 */
	public String decodeXMmsResponseStatus(byte[] data)
	{
		return responseStatusTable.code2str(0xff & data[0]);
	}

	public void encodeXMmsResponseText(OutputStream buf, short code, String value)
		throws IOException
	{
		byte[] headerValue = encodeUtf8Value(value);
		buf.write(Encoding.encodeHeader(code, headerValue));
	}

	public String decodeXMmsResponseText(byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeXMmsSenderVisibility(OutputStream buf, short code, String value)
		throws IOException
	{
		boolean visible = Boolean.valueOf(value).booleanValue() || SHOW_VALUE.equalsIgnoreCase(value);
		// true, or the decoder's "Show", writes 0x81, which the decoder reports as "Show".
		buf.write(Encoding.encodeHeader(code, new byte[]{(byte)(visible ? 0x81 : 0x80)}));
	}

	/**
	 * Only 0x80 reads as Hide, and every other octet reads as Show.
	 */
	public String decodeXMmsSenderVisibility(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return (decoder.getUint8() == 0x80) ? HIDE_VALUE : SHOW_VALUE;
	}

	/**
	 * Takes the raw status number as decimal text, not a name that the decoder returns. "129"
	 * writes octet 0x81, a value outside 128..134 throws HeaderParseException, and non-numeric
	 * text throws NumberFormatException.
	 */
	public void encodeXMmsStatus(OutputStream buf, short code, String value)
		throws IOException
	{
		if (Integer.parseInt(value) >= 0x80 && Integer.parseInt(value) <= 0x86)
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)Integer.parseInt(value)}));
		else
			throw new HeaderParseException(MessageResources.getDefault().getString("mms.code.status"));
	}

	/**
	 * For example, 0x81 gives "Retrieved", while 0x90 is out of range, becomes 0x84 and gives
	 * "Unrecognised".
	 */
	public String decodeXMmsStatus(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short status = decoder.getUint8();
		if ((status < 0x80) || (status >= 0x80 + statusNames.length))
			status = 0x84;
		return statusNames[status - 0x80];
	}

	public void encodeSubject(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, encodeUtf8Value(value)));
	}

	public String decodeSubject(byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeTo(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, encodeUtf8Value(value)));
	}

	public String decodeTo(byte[] data)
	{
		return decodeTextValue(data);
	}

	/**
	 * Transaction ids are plain text-strings without a charset, and they are read back with
	 * getTextString.
	 */
	public void encodeXMmsTransactionId(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	public String decodeXMmsTransactionId(byte[] data)
	{
		return new WSPDecoder(data).getTextString();
	}

	/**
	 * Works like the response status but against retrieveStatusTable. An unknown name throws and
	 * nothing is written.
	 */
	public void encodeXMmsRetrieveStatus(OutputStream buf, short code, String value)
		throws IOException
	{
		Integer tableCode = retrieveStatusTable.str2code(value);
		if (tableCode == null)
			throw new HeaderParseException(value + ": Unknown retrieve-status");
		buf.write(Encoding.encodeHeader(code, new byte[]{tableCode.byteValue()}));
	}

	public String decodeXMmsRetrieveStatus(byte[] data)
	{
		return retrieveStatusTable.code2str(0xff & data[0]);
	}

	public void encodeXMmsRetrieveText(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, encodeUtf8Value(value)));
	}

	public String decodeXMmsRetrieveText(byte[] data)
	{
		return decodeTextValue(data);
	}

	/**
	 * "true" or "Read", ignoring case, writes 0x80. Anything else, including "Deleted without
	 * being read", writes 0x81, so both strings the decoder returns encode back to their own
	 * octets.
	 */
	public void encodeXMmsReadStatus(OutputStream buf, short code, String value)
		throws IOException
	{
		boolean read = Boolean.valueOf(value).booleanValue() || "Read".equalsIgnoreCase(value);
		if (read)
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x80}));
		else
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)0x81}));
	}

	public String decodeXMmsReadStatus(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return (decoder.getUint8() == 0x80) ? "Read" : "Deleted without being read";
	}

	/**
	 * The four ReplyCharging constants, compared through toString and ignoring case, become 0x80
	 * to 0x83. Any other value is logged, and nothing is written.
	 */
	public void encodeXMmsReplyCharging(OutputStream buf, short code, String value)
		throws IOException
	{
		int v = 0;
		if (ReplyCharging.REQUESTED.toString().equalsIgnoreCase(value))
			v = 0x80;
		else if (ReplyCharging.REQUESTED_TEXT_ONLY.toString().equalsIgnoreCase(value))
			v = 0x81;
		else if (ReplyCharging.ACCEPTED.toString().equalsIgnoreCase(value))
			v = 0x82;
		else if (ReplyCharging.ACCEPTED_TEXT_ONLY.toString().equalsIgnoreCase(value))
			v = 0x83;
		if (v != 0)
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)v}));
		else
			log.warn("Ignoring unknown X-Mms-Reply-Charging value '" + value + "'.");
	}

	public String decodeXMmsReplyCharging(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short v = decoder.getUint8();
		switch (v) {
			case 0x80:
				return ReplyCharging.REQUESTED.toString();
			case 0x81:
				return ReplyCharging.REQUESTED_TEXT_ONLY.toString();
			case 0x82:
				return ReplyCharging.ACCEPTED.toString();
			case 0x83:
				return ReplyCharging.ACCEPTED_TEXT_ONLY.toString();
			// An unknown octet comes back as a hex literal, so 0x84 gives "0x84".
			default:
				return hexLiteral(v);
		}
	}

	public void encodeXMmsReplyChargingDeadline(OutputStream buf, short code, String value)
		throws IOException
	{
		encodeDateHeader(buf, code, value, "X-Mms-Reply-Charging-Deadline");
	}

	public String decodeXMmsReplyChargingDeadline(byte[] data)
	{
		return decodeDateHeader(data, "X-Mms-Reply-Charging-Deadline");
	}

	public void encodeXMmsReplyChargingId(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	/**
	 * The id is written as a plain text-string but read with decodeTextValue, which accepts that
	 * form as well as a charset-tagged one.
	 */
	public String decodeXMmsReplyChargingId(byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeXMmsReplyChargingSize(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.longInteger(Long.parseLong(value))));
	}

	public String decodeXMmsReplyChargingSize(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		return Long.toString(decoder.getLongInteger());
	}

	/**
	 * Takes "index,address". The text before the first comma is parsed as the integer index, and
	 * the trimmed rest is written as a charset-tagged UTF-8 address, with one value length
	 * covering both parts. A leading comma is skipped like a missing one, and a non-numeric index
	 * throws NumberFormatException.
	 */
	public void encodeXMmsPreviouslySentBy(OutputStream buf, short code, String value)
		throws IOException
	{
		int pos = value.indexOf(',');
// values without a comma are ignored
		if (pos > 0) {
			String idStr = value.substring(0, pos).trim();
			String addrStr = value.substring(pos + 1).trim();
			byte[] id = Encoding.integerValue(Integer.parseInt(idStr));
			byte[] addr = encodeUtf8Value(addrStr);
			buf.write(Encoding.shortInteger(code));
			buf.write(Encoding.valueLength(id.length + addr.length));
			buf.write(id);
			buf.write(addr);
		}
	}

	/**
	 * decodeEncodedString continues from the position just after the index, and the result has the
	 * same "index,address" form that the encoder takes.
	 */
	public String decodeXMmsPreviouslySentBy(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		decoder.getValueLength();
		int id = (int)decoder.getIntegerValue();
		String address = decodeEncodedString(decoder);
		StringBuffer res = new StringBuffer();
		res.append(id).append(",").append(address);
		return res.toString();
	}

// Encoding not implemented
	public void _encodeXMmsPreviouslySentDate(OutputStream buf, short code, String value)
		throws IOException
	{
	}

	public String decodeXMmsPreviouslySentDate(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		decoder.getValueLength();
		// Returned as "index,milliseconds". The date, a bare long-integer of seconds, follows the
		// index inside the same value length.
		int id = (int)decoder.getIntegerValue();
		// For example, index 1 with 1500000000 seconds gives "1,1500000000000".
		String dateStr = Long.toString(decoder.getLongInteger() * 1000L);
		StringBuffer res = new StringBuffer();
		res.append(id).append(",").append(dateStr);
		return res.toString();
	}

	/**
	 * Returns Yes for 0x80, No for 0x81 and null for any other octet.
	 */
	public String decodeXMmsDistributionIndicator(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short octet = decoder.getUint8();
		return (octet == 0x80) ? YES_VALUE : (octet == 0x81) ? NO_VALUE : null;
	}

	/**
	 * The applic ids and aux info are written as plain text-strings. Their decoders use
	 * decodeTextValue, which also reads charset-tagged text.
	 */
	public void encodeXMmsApplicId(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	public String decodeXMmsApplicId(byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeXMmsReplyApplicId(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	public String decodeXMmsReplyApplicId(byte[] data)
	{
		return decodeTextValue(data);
	}

	public void encodeXMmsAuxApplicInfo(OutputStream buf, short code, String value)
		throws IOException
	{
		buf.write(Encoding.encodeHeader(code, Encoding.textString(value)));
	}

	public String decodeXMmsAuxApplicInfo(byte[] data)
	{
		return decodeTextValue(data);
	}

	/**
	 * The eight ContentClass constants, matched through toString and ignoring case, map in order
	 * to 0x80..0x87. Unknown values are logged and nothing is written; the decoder returns unknown
	 * octets as hex literals.
	 */
	public void encodeXMmsContentClass(OutputStream buf, short code, String value)
		throws IOException
	{
		int v = 0;
		if (ContentClass.TEXT.toString().equalsIgnoreCase(value))
			v = 0x80;
		else if (ContentClass.IMAGE_BASIC.toString().equalsIgnoreCase(value))
			v = 0x81;
		else if (ContentClass.IMAGE_RICH.toString().equalsIgnoreCase(value))
			v = 0x82;
		else if (ContentClass.VIDEO_BASIC.toString().equalsIgnoreCase(value))
			v = 0x83;
		else if (ContentClass.VIDEO_RICH.toString().equalsIgnoreCase(value))
			v = 0x84;
		else if (ContentClass.MEGAPIXEL.toString().equalsIgnoreCase(value))
			v = 0x85;
		else if (ContentClass.CONTENT_BASIC.toString().equalsIgnoreCase(value))
			v = 0x86;
		else if (ContentClass.CONTENT_RICH.toString().equalsIgnoreCase(value))
			v = 0x87;
		if (v != 0)
			buf.write(Encoding.encodeHeader(code, new byte[]{(byte)v}));
		else
			log.warn("Ignoring unknown X-Mms-Content-Class value '" + value + "'.");
	}

	public String decodeXMmsContentClass(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short v = decoder.getUint8();
		switch (v) {
			case 0x80:
				return ContentClass.TEXT.toString();
			case 0x81:
				return ContentClass.IMAGE_BASIC.toString();
			case 0x82:
				return ContentClass.IMAGE_RICH.toString();
			case 0x83:
				return ContentClass.VIDEO_BASIC.toString();
			case 0x84:
				return ContentClass.VIDEO_RICH.toString();
			case 0x85:
				return ContentClass.MEGAPIXEL.toString();
			case 0x86:
				return ContentClass.CONTENT_BASIC.toString();
			case 0x87:
				return ContentClass.CONTENT_RICH.toString();
			default:
				return hexLiteral(v);
		}
	}

	public void encodeXMmsDrmContent(OutputStream buf, short code, String value)
		throws IOException
	{
		boolean drmContent = Boolean.valueOf(value).booleanValue() || YES_VALUE.equalsIgnoreCase(value);
		buf.write(Encoding.encodeHeader(code, new byte[]{(byte)(drmContent ? 0x80 : 0x81)}));
	}

	/**
	 * Returns null rather than No for an octet other than 0x80 or 0x81.
	 */
	public String decodeXMmsDrmContent(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short octet = decoder.getUint8();
		return (octet == 0x80) ? YES_VALUE : (octet == 0x81) ? NO_VALUE : null;
	}

	/**
	 * Uses the same yes/no octets as DRM content, and its decoder likewise returns null for any
	 * other octet.
	 */
	public void encodeXMmsAdaptationAllowed(OutputStream buf, short code, String value)
		throws IOException
	{
		boolean adaptAllowed = Boolean.valueOf(value).booleanValue() || YES_VALUE.equalsIgnoreCase(value);
		buf.write(Encoding.encodeHeader(code, new byte[]{(byte)(adaptAllowed ? 0x80 : 0x81)}));
	}

	public String decodeXMmsAdaptationAllowed(byte[] data)
	{
		WSPDecoder decoder = new WSPDecoder(data);
		short octet = decoder.getUint8();
		return (octet == 0x80) ? YES_VALUE : (octet == 0x81) ? NO_VALUE : null;
	}

}

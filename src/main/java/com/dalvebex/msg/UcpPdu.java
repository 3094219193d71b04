/*
 * Models one UCP frame: an operation or result with its transaction number, operation type and the
 * fields after OT. createSubmit, createResult and setOriginator fill the field arrays.
 * toWireString turns a PDU into framed text with length and checksum, and parse does the reverse,
 * recording a checksum mismatch in checksumValid instead of throwing. toMessage decodes a received
 * 52 or 53, reading back the XSer and originator encodings that createSubmit and setOriginator
 * write.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements a UCP (EMI) operation or result:
 * STX TRN/LEN/O|R/OT/field/.../checksum ETX.
 */
class UcpPdu implements Pdu
{
	/**
	 * Framing characters. A PDU starts with STX, every field ends with '/', and the checksum is
	 * followed by ETX.
	 */
	public static final char STX = 0x02;
	public static final char ETX = 0x03;
	public static final char SEPARATOR = '/';

	/* Operation types */
	public static final int ALERT = 31;
	public static final int SUBMIT = 51;
	public static final int DELIVER = 52;
	public static final int NOTIFICATION = 53;
	public static final int INQUIRY = 55;
	public static final int DELETE = 56;
	public static final int SESSION = 60;

	/* Fields of the 50 series operations, counted after OT */
	public static final int ADC = 0;
	public static final int OADC = 1;
	public static final int NRQ = 3;
	public static final int NT = 5;
	public static final int SCTS = 14;
	public static final int DST = 15;
	public static final int DSCTS = 17;
	public static final int MT = 18;
	public static final int NB = 19;
	public static final int MSG = 20;
	public static final int OTOA = 28;
	public static final int XSER = 30;
	/**
	 * Size of the field array of a 50-series operation, so the indexes run from 0 to 32.
	 */
	public static final int FIELDS_50 = 33;

	/* Error codes sent in a NACK */
	public static final String CHECKSUM_ERROR = "01";
	public static final String NOT_ALLOWED = "04";

	/** The SMSC timestamp form (SCTS, DSCTS): DDMMYYhhmmss */
	static final String TIMESTAMP_FORM = "ddMMyyHHmmss";

	/**
	 * Written on the wire as two digits, modulo 100.
	 */
	int transactionNumber;
	/**
	 * true for a result (R), false for an operation (O).
	 */
	boolean result;
	int operationType;
	/**
	 * The fields between OT and the checksum. A null entry is written as an empty field.
	 */
	String[] fields;
	/**
	 * Only parse clears this, so PDUs built in code always count as valid.
	 */
	boolean checksumValid = true;

	UcpPdu(int transactionNumber, boolean result, int operationType, String[] fields)
	{
		this.transactionNumber = transactionNumber;
		this.result = result;
		this.operationType = operationType;
		this.fields = fields;
	}

	/**
	 * Builds operation 51 for one SMS part. The part's own sender is used, or the given one when
	 * the part has none. Text in the default alphabet goes as IRA (MT 3), anything else as
	 * transparent data (MT 4) with its data coding in XSer; a user data header always goes in
	 * XSer.
	 */
	static UcpPdu createSubmit(SmsMessage part, String defaultSender) throws MessageException
	{
		String[] f = new String[FIELDS_50];
		if (part.getRecipient() == null)
		{
			throw new MessageException(GsmHelper.getResourceProperties().getString("general.norecipient"));
		}
		f[ADC] = part.getRecipient();
		setOriginator(f, part, defaultSender);
		if (part.requestStatusReport())
		{
			// Notification of delivery and of non-delivery
			f[NRQ] = "1";
			f[NT] = "3";
		}
		StringBuffer xser = new StringBuffer();
		byte[] udh = part.getUserDataHeader();
		if (udh != null)
		{
			// XSer is a run of type, length and value entries in hex. Type 01 carries the UDH, so
			// a 5-octet header becomes 0105 followed by its 10 hex digits.
			xser.append("01").append(HexUtil.toHexByte(udh.length)).append(HexUtil.toHex(udh));
		}
		if (part.getAlphabet() == SmsMessage.DC_DEFAULT)
		{
			f[MT] = "3";
			f[MSG] = encodeIra(part.getMessage() == null ? "" : part.getMessage());
		}
		else
		{
			byte[] data = part.getUserData() == null ? new byte[0] : part.getUserData();
			f[MT] = "4";
			// NB counts bits: 10 octets of data give 80.
			f[NB] = Integer.toString(data.length * 8);
			f[MSG] = HexUtil.toHex(data);
			// Type 02 with length 01 carries the one-octet data coding scheme, masked to 0 to 255.
			xser.append("0201").append(HexUtil.toHexByte(SmsTpdu.encodeDataCoding(part) & 0xff));
		}
		if (xser.length() > 0)
		{
			f[XSER] = xser.toString();
		}
		// UcpConnector.execute overwrites the transaction number before sending.
		return new UcpPdu(0, false, SUBMIT, f);
	}

	/**
	 * Sets OAdC (and OTOA) to the part's own sender, or to the given one when the part has none.
	 */
	static void setOriginator(String[] f, SmsMessage part, String defaultSender)
	{
		String sender = part.getSender();
		if (sender == null)
		{
			f[OADC] = defaultSender;
		}
		else if (part.isAlphanumericOriginator())
		{
			// Alphanumeric originator: number of semi-octets, then the packed GSM characters
			byte[] packed = GsmHelper.packSeptets(toOctets(GsmHelper.iso2gsm(sender)));
			// With standard septet packing, 5 characters take 35 bits in 5 octets, so the length
			// written is 0A. toMessage reverses this as 10 * 4 / 7 = 5 characters.
			f[OADC] = HexUtil.toHexByte(packed.length * 2) + HexUtil.toHex(packed);
			f[OTOA] = "5039";
		}
		else
		{
			f[OADC] = sender;
		}
	}

	/**
	 * Builds the ACK (A/[MVP]/SM) or NACK (N/EC/SM) answering this operation.
	 */
	UcpPdu createResult(boolean ack, String errorCode, String systemMessage)
	{
		String[] f;
		if (ack)
		{
			// Only the 50 series carries the (empty) MVP field
			f = (operationType >= 50 && operationType < 60)
				? new String[] { "A", "", systemMessage } : new String[] { "A", systemMessage };
		}
		else
		{
			// A NACK always has the three fields N, error code and system message.
			f = new String[] { "N", errorCode, systemMessage };
		}
		// The result keeps this operation's TRN and OT, which is how the other side pairs it with
		// the operation.
		return new UcpPdu(transactionNumber, true, operationType, f);
	}

	/**
	 * Decodes operation 52 into an SmsMessage and operation 53 into a StatusReportMessage. The
	 * ID is recipient:SCTS, as in the ACK of the submitted message.
	 */
	SmsMessage toMessage()
	{
		SmsMessage message;
		if (operationType == NOTIFICATION)
		{
			// Dst 0 delivered, 1 buffered (still trying), 2 not delivered
			int dst = "0".equals(field(DST)) ? GsmStatus.SMS_RECEIVED_BY_RECIPIENT
				: "1".equals(field(DST)) ? GsmStatus.CONGESTION : GsmStatus.REMOTE_PROCEDURE_ERROR;
			message = new StatusReportMessage(new GsmStatus(dst, parseTimestamp(field(DSCTS))));
		}
		else
		{
			message = new SmsMessage();
		}
		message.setRecipient(field(ADC));
		String sender = field(OADC);
		// Only the OTOA value that setOriginator writes for alphanumeric senders triggers septet
		// decoding. Any other OAdC is taken as it is.
		if ("5039".equals(field(OTOA)) && sender != null)
		{
			byte[] packed = HexUtil.fromHex(sender.substring(2));
			sender = GsmHelper.gsm2iso(new String(GsmHelper.unpackSeptets(packed,
				Integer.parseInt(sender.substring(0, 2), 16) * 4 / 7), 0));
		}
		message.setSender(sender);
		// This ID is also what UcpConnector sends back as the system message of its ACK.
		message.setID(field(ADC) + ":" + field(SCTS));
		message.setTimestamp(parseTimestamp(field(SCTS)));
		String xser = field(XSER);
		// Walks the entries that createSubmit writes: two hex digits of type, two of length, then
		// length * 2 hex digits of value. For example, 0201 followed by two digits is type 2,
		// length 1. Unknown types are skipped by their length.
		for (int i = 0; xser != null && i + 4 <= xser.length(); )
		{
			int type = Integer.parseInt(xser.substring(i, i + 2), 16);
			int length = Integer.parseInt(xser.substring(i + 2, i + 4), 16);
			String value = xser.substring(i + 4, i + 4 + length * 2);
			if (type == 1)
			{
				message.setUserDataHeader(HexUtil.fromHex(value));
			}
			else if (type == 2)
			{
				message.applyDataCoding((short) Integer.parseInt(value, 16));
			}
			i += 4 + length * 2;
		}
		// MT 4 means transparent data in hex. Any other MT that has a message field is read as IRA
		// text.
		if ("4".equals(field(MT)))
		{
			message.setUserData(HexUtil.fromHex(field(MSG)));
		}
		else if (field(MSG) != null)
		{
			message.setMessage(decodeIra(field(MSG)));
		}
		return message;
	}

	/**
	 * @return true for a positive result
	 */
	boolean isAck()
	{
		// The first field of a result is A or N.
		return result && "A".equals(field(0));
	}

	/**
	 * @return the error code of a NACK
	 */
	String getErrorCode()
	{
		// For a NACK the code is the second field, as createResult builds it.
		return isAck() ? null : field(1);
	}

	/**
	 * @return the system message, the last field of a result
	 */
	String getSystemMessage()
	{
		return field(fields.length - 1);
	}

	/**
	 * @return the value of a field, or null when it is empty or missing
	 */
	String field(int index)
	{
		return ((index < fields.length) && (fields[index] != null) && (fields[index].length() > 0))
			? fields[index] : null;
	}

	public byte[] getData()
	{
		try
		{
			// ISO-8859-1 maps every char to one byte, so the byte count matches LEN.
			return toWireString().getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			return toWireString().getBytes();
		}
	}

	/**
	 * The length counts every character between STX and ETX, the checksum included; the checksum
	 * covers TRN up to the last '/'. For example, "01/00025/O/31/123/0539/" and "8C".
	 */
	public String toWireString()
	{
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
		{
			data.append(SEPARATOR).append(fields[i] == null ? "" : fields[i]);
		}
		data.append(SEPARATOR);
		// Adding 100 and dropping the first digit pads to two digits: TRN 7 becomes 07, and OT 31
		// stays 31.
		String trn = Integer.toString(100 + transactionNumber % 100).substring(1);
		String ot = Integer.toString(100 + operationType).substring(1);
		// TRN/LEN/O|R/OT is 13 characters, the checksum 2
		String length = Integer.toString(100000 + 13 + data.length() + 2).substring(1);
		StringBuffer buffer = new StringBuffer();
		buffer.append(trn).append(SEPARATOR).append(length).append(SEPARATOR);
		buffer.append(result ? 'R' : 'O').append(SEPARATOR).append(ot).append(data);
		// The checksum is computed over TRN through the last separator, before STX and ETX are
		// added.
		buffer.append(computeChecksum(buffer.toString()));
		return new StringBuffer().append(STX).append(buffer).append(ETX).toString();
	}

	/**
	 * Sum of all characters modulo 256, as two upper case hex digits.
	 */
	static String computeChecksum(String data)
	{
		int checksum = 0;
		for (int i = 0; i < data.length(); i++)
		{
			// Masking at each step keeps the running sum within 0 to 255.
			checksum = (checksum + data.charAt(i)) & 0xff;
		}
		return HexUtil.toHexByte(checksum);
	}

	/**
	 * Accepts only data that starts with STX and ends with ETX and whose length field is right.
	 * A wrong checksum does not throw: it clears checksumValid, so that the receiver can answer
	 * with a NACK.
	 */
	static UcpPdu parse(String data) throws IllegalArgumentException
	{
		if ((data == null) || !data.startsWith(String.valueOf(STX)) || !data.endsWith(String.valueOf(ETX)))
		{
			throw new IllegalArgumentException("UCP data must start with STX and end with ETX");
		}
		// Example: the inner text 01/00025/O/31/123/0539/8C splits into 7 tokens (TRN, LEN, O or
		// R, OT, two fields and the checksum), which leaves 7 - 5 = 2 fields.
		String inner = data.substring(1, data.length() - 1);
		// The limit -1 keeps trailing empty tokens, so empty fields are not lost.
		String[] t = inner.split("/", -1);
		// A LEN different from the inner length rejects the frame. parseInt can also throw
		// NumberFormatException, which is an IllegalArgumentException as well.
		if ((t.length < 5) || (Integer.parseInt(t[1]) != inner.length()) || (t[2].length() != 1))
		{
			throw new IllegalArgumentException("Malformed UCP data: " + HexUtil.escape(data));
		}
		String[] f = new String[t.length - 5];
		System.arraycopy(t, 4, f, 0, f.length);
		UcpPdu pdu = new UcpPdu(Integer.parseInt(t[0]), "R".equals(t[2]), Integer.parseInt(t[3]), f);
		// Compared case-insensitively against the sum of everything before the checksum's last two
		// characters.
		pdu.checksumValid = computeChecksum(inner.substring(0, inner.length() - 2))
			.equalsIgnoreCase(t[t.length - 1]);
		return pdu;
	}

	/**
	 * Text as IRA: two hex digits per character.
	 */
	static String encodeIra(String text)
	{
		try
		{
			return HexUtil.toHex(text.getBytes("ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			return HexUtil.toHex(text.getBytes());
		}
	}

	static String decodeIra(String hex)
	{
		try
		{
			return new String(HexUtil.fromHex(hex), "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(HexUtil.fromHex(hex));
		}
	}

	/**
	 * @return the date of a DDMMYYhhmmss timestamp, or null
	 */
	static Date parseTimestamp(String timestamp)
	{
		try
		{
			// A new format is made per call because SimpleDateFormat is not thread-safe. A null or
			// unparsable text ends in the catch and gives null.
			return new SimpleDateFormat(TIMESTAMP_FORM).parse(timestamp);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Keeps the low 8 bits of each char, one byte per GSM character.
	 */
	private static byte[] toOctets(String gsm)
	{
		byte[] octets = new byte[gsm.length()];
		for (int i = 0; i < octets.length; i++)
		{
			octets[i] = (byte) gsm.charAt(i);
		}
		return octets;
	}

	public String toString()
	{
		return HexUtil.escape(toWireString());
	}
}

package com.dalvebex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Utility class with helpful methods to aid in converting and displaying 
 * byte arrays in hexadecimal form. 
 *
 */
public class HexUtil {
	/** Java version parts: major, minor and patch level */
	private static int[]   javaVersionParts = new int[3];
	private static String[] controlCharNames;

	static {
		String javaVersion = System.getProperty("java.version");
		if ("OS-9".equals(System.getProperty("os.name"))) {
			// This is for old OS/9 version
			javaVersionParts[0] = 1;
			javaVersionParts[1] = 1;
			javaVersionParts[2] = 8;
		} else {
			// "1.8.0_292" gives 1, 8, 0; from Java 9 on the leading "1." is dropped, so "17.0.15"
			// is read as 1, 17, 0. A part that fails to parse falls back to 1, 0 and 0 respectively.
			String[] parts = javaVersion.split("[^0-9]+");
			if (parts.length > 0 && !"1".equals(parts[0])) {
				parts = ("1." + javaVersion).split("[^0-9]+");
			}
			try {
	 			javaVersionParts[0] = Integer.parseInt(parts[0]);
			} catch (Exception x) {
				javaVersionParts[0] = 1;
			}
	 		try {
	 			javaVersionParts[1] = Integer.parseInt(parts[1]);
			} catch (Exception x) {
				javaVersionParts[1] = 0;
			}
     		try {
	 			javaVersionParts[2] = Integer.parseInt(parts[2]);
			} catch (Exception x) {
				javaVersionParts[2] = 0;
			}
		}
		// This array is indexed by character code 0..31, so it must keep exactly 32 names in code
		// order.
		controlCharNames = new String[] { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", 
						"ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", 
						"SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", 
						"SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US" };
	}

	/** Get Java major version
	 */
	public static int getMajorVersion() {
		return javaVersionParts[0];
	}

	/** Get Java minor version
	 */
	public static int getMinorVersion() {
		return javaVersionParts[1];
	}

	/** Get Java patch level version
	 */
	public static int getPatchVersion() {
		return javaVersionParts[2];
	}


	/** Split a string into tokens separated by spaces or tabs.
	 * @param inputString String to split.
	 * @return Array with tokens. The length of the array will be equal
	 * to the number of tokens found.
	 */
	public static String[] split(String inputString) {
		Vector vector = new Vector();
		// Runs of spaces and tabs count as one separator, so no empty tokens appear. Blank input
		// gives an array of length 0.
		StringTokenizer st = new StringTokenizer(inputString, "\t ");
		while (st.hasMoreTokens()) {
			vector.addElement(st.nextToken());
		}
		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}


	/** Encode a string converting non-printable characters. Each non-printable
	 * character will be represented as <b>[0x0D]</b> if <b>hexForm</b> is true,
	 * or by its name (such as <b>&lt;CR&gt;</b>) otherwise. This method can ONLY be
	 * used when the string is encoded in US ASCII character set.
	 * @param toEscape Object that should have its toString method escaped.
	 * @param hexForm Flag indicating if non-printable characters should be
	 * translated to a hex representation.
	 * @return Input string with all non-printable characters replaced with
	 * an escape sentence.
	 */
	public static String escape(Object toEscape, boolean hexForm) {
		if (toEscape == null) {
			return null;
		}

		String text = toEscape.toString();       
		StringCharacterIterator it = new StringCharacterIterator(text);
		char c;
		StringBuffer sb = new StringBuffer();        
		for (c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
			// DEL is the only code at or above 32 that gets escaped. Characters above 127 are
			// copied unchanged.
			if (c == 127) {
				sb.append(hexForm ? "[0x7F]" : "<DEL>");
			} else if (c < 32) {
				// Character below 32 are non-printable, and must be 
				// escaped.
				if (hexForm) {
					// For example, carriage return (13) becomes "[0x0D]". With hexForm false it
					// becomes "<CR>".
					sb.append("[0x").append(HexUtil.toHexByte(c)).append("]");
				} else {        
					sb.append("<").append(controlCharNames[c]).append(">");
				}
			} else {
				// Non control char, leave alone..
				sb.append(c);
			}
		}
		return sb.toString();
	}        

	/** Convert a hex string to a byte array.
	 * @param hexString String with hexadecimal values, never insert newlines or space,
	 * since they are treated as data.
	 * @return Byte array.
	 * @throws IllegalArgumentException Thrown if the length of the data is not an 
	 * even value (must contain valid hex digits). 
	 */
	public static byte[] fromHex(String hexString) throws IllegalArgumentException {
		if (hexString == null) {
			return null;
		}

		// Each pair of characters is parsed as one byte, so "0AFF" gives {0x0A, (byte)0xFF}. A
		// pair that is not hex throws NumberFormatException.
		byte[] hex = hexString.getBytes();
		if (hex.length % 2 != 0) {
			throw new IllegalArgumentException("data length odd!");
		}
		byte[] retval = new byte[hex.length/2];
		for (int i=0, count=0; i<hex.length; i=i+2) {
			String hexByte = new String(hex, i, 2);
			int val = Integer.parseInt(hexByte, 16);
			// The cast keeps the low 8 bits, so "FF" (255) is stored as -1.
			retval[count++] = (byte)val;
		}
		return retval;
	}

	/** Return the bytes of the string (default encoding) represented as a hex string.
	 * @param s String to convert.
	 * @return String with hexadecimal representation of the string's
	 * bytes, or null if the string is null. Does not contain "0x" or line
	 * breaks.
	 */    
	public static String toHex(String s) {
		if (s == null) {
			return null;
		} else {
			return toHex(s.getBytes());
		}
	}

	/** Return the byte array represented as a text string in hex 
	 * format.
	 * @param data Byte array with binary data.
	 * @return String with hexadecimal representation of the byte
	 * array. The length of the string is always twice the length of
	 * the original byte array, and does not contain "0x" or line
	 * breaks.
	 */    
	public static String toHex(byte[] data) {
		StringBuffer retval = new StringBuffer(data.length*2);
		for (int i=0; i<data.length; i++) {
			byte b = data[i];
			// Each nibble is masked after the shift so that negative bytes do not sign-extend.
			// (byte)0xAB yields "a" and "b", which are upper-cased to "AB".
			retval.append(Integer.toHexString((b >> 4) & 0x0f));
			retval.append(Integer.toHexString(b & 0x0f));
		}
		return retval.toString().toUpperCase();
	}

	/** Return the data in the byte array as a hex string, with the specified
	 * number of bytes in a block, and a specific number of blocks on each
	 * line. Each byte is followed by a space.
	 * @param data Byte array with data that should be formatted.
	 * @param bytesPerBlock Number of bytes in each block (three spaces separate blocks).
	 * @param blocksPerLine Number of blocks on each line (newline separates lines).
	 * @return String with all bytes in hex format.
	 */
	public static String formatHexBlocks(byte[] data, int bytesPerBlock, int blocksPerLine) {
		// This is the number of hex characters per block, two per byte. bytes
		// {1,2,3,4} with bytesPerBlock 2 and blocksPerLine 2 give "01 02    03 04 ".
		int       hexCharsPerBlock = bytesPerBlock * 2;
		String sourceHex = toHex(data);
		CharacterIterator iterator = new StringCharacterIterator(sourceHex);
		StringBuffer formatted = new StringBuffer(sourceHex.length() * 2);

		int hexChars = 0;
		int blocks = 0;
		for (char c = iterator.first(); c != CharacterIterator.DONE; c=iterator.next()) {
			if ((hexChars > 0) && (hexChars % hexCharsPerBlock == 0)) {
				blocks++;
				if (blocks % blocksPerLine == 0) {
					formatted.append("\n");
				} else {
					formatted.append("   ");
				}
			}
			formatted.append(c);
			hexChars++;
			if (hexChars % 2 == 0) {
				formatted.append(" ");
			}
		}
		return formatted.toString();
	}

	/** Get binary representation of an integer.
	 * @param value The integer to convert to binary.
	 * @param size Length of the resulting binary string.
	 * @return String containing a binary number, left padded with zeros
	 * or cut to the specified length.
	 */
	public static String toBinaryPadded(int value, int size) {
		String s = Integer.toBinaryString(value);
		int length = s.length();
		if (size == length) {
			return s;
		} else if (size < length) {
			// The low-order bits are kept: toBinaryPadded(5, 2) gives "01" and toBinaryPadded(5,
			// 5) gives "00101".
			return s.substring(s.length() - size);
		} else {
			for (int i=length; i<size; i++) {
				s = "0" + s;
			}
			return s;
		}
	}


	/** Convert the value to upper case hex digits, left padded with a zero
	 * to an even number of digits.
	 */
	public static String toHexByte(int value) {
		String s = Integer.toHexString(value).toUpperCase();
		// Output is padded to an even digit count: 10 gives "0A" and 0x123 gives "0123". A
		// negative value gives 8 digits, so -1 gives "FFFFFFFF".
		if (s.length() % 2 != 0) {
			s = new StringBuffer().append("0").append(s).toString();
		}
		return s;
	}

	/** Convert a binary string to hexadecimal digits. 
	 * @param binaryString String with binary digits (1/0) that should be converted
	 * to their hexadecimal equivalent. 
	 * @return String with hex digits. The string contains no spaces or separators.
	 */
	public static String binaryToHex(String binaryString) {    
		// Trailing bits that do not fill a whole byte are ignored, so a 12-character input yields
		// one byte.
		int noOfBytes = binaryString.length() / 8;
		StringBuffer sb = new StringBuffer(noOfBytes * 2);

		for (int i=0; i<noOfBytes; i++) {
  			String tmp = binaryString.substring(i * 8, (i * 8) + 8);
			int val = Integer.parseInt(tmp, 2);
			sb.append(toHexByte(val));
		}
		return sb.toString();
	}

	/** Convert an integer to an upper case hex string, left padded with zeros
	 * to a multiple of 8 digits.
	 */
	public static String toPaddedHex(int value) {
		StringBuffer hex = new StringBuffer(8);
		hex.append(Integer.toHexString(value).toUpperCase());
		// Output is padded to a multiple of 8 digits: 0x1F gives "0000001F" and 0 gives
		// "00000000".
		while (hex.length() % 8 != 0) {
			hex.insert(0, '0');
		}
		return hex.toString();
	}


	public static String escape(Object obj) {
		return HexUtil.escape(obj, false);
	}




	/** Create a String containing a hex dump of the static bytes array.
	 * @param hexData Byte array with data that should be converted to hex.
	 * @return String with hex characters and printable ASCII characters.
	 */
	public static String hexDump(byte[] hexData) {
		return hexDump(hexData, 0);
	}


	/** Create a String containing a hex dump of the static bytes array.  Each line may be
	 * proceeded by a lead string of spaces.
	 * @param hexData Byte array with data that should be converted to hex.
	 * @param indent Number of spaces to use as indenting for each line in the 
	 * hex-dump (besides the first).
	 * @return String with hex characters and printable ASCII characters.
	 */
	public static String hexDump(byte[] hexData, int indent) {
		// generate a pad for indenting
		StringBuffer padding = new StringBuffer(indent + 1);
		for (; indent > 0; indent--) {
			padding.append(" ");
		}
		String pad = padding.toString();

		// A null array returns null. The padding is built first but is then unused.
		if (hexData == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(hexData.length * 4);
		StringBuffer ascii = new StringBuffer(16);
		boolean firstLine = true;

		int i;
		// i is 1-based, so i % 8 and i % 16 mark the 8th and 16th byte of each line.
		for (i=1; i<=hexData.length; i++) {
			// is this the first character on a new line?
			if (firstLine) {
				firstLine = false;
				if (i>1) {
					// this is line 2 or more, insert padding
					sb.append(pad);
				}
				// zero padding for the offset column
				int width = 8;
				String offset = Integer.toHexString(i-1);
				int offsetSize = offset.length();
				// The post-increment together with <= appends width + 1 - offsetSize zeros, so
				// offsets are 9 digits wide. Offset "10" becomes "000000010".
				while (offsetSize++ <= width) {
					sb.append("0");
				}
				sb.append(offset).append(" ");
			}
			sb.append(" ");
			int b = hexData[i-1] & 0xFF;
			String hex = Integer.toHexString(b).toUpperCase();
			// pad with a zero if necessary
			if (hex.length() == 1) {
				sb.append("0");
			}              
			sb.append(hex);
			// Only codes below 32 are shown as '.'. Codes 127 to 255 are cast to char as they are.
			ascii.append(b < 32 ? '.' : (char)b);

			// extra space after every 8 bytes
			if (i % 8 == 0) {
				sb.append(" ");
			}

			// we have printed 16 bytes, insert ASCII and a newline
			if (i % 16 == 0) {
				sb.append("|").append(ascii.toString()).append("|\n");
				firstLine = true;
				// no need to clear, just assign a new one
				ascii = new StringBuffer(16);
			}
		}

		// check if that was the last line, if it isn't, insert formatting and ASCII buffer
		if (i % 16 != 1) {
			// startAt is the first empty column of the last line. For 5 bytes, columns 6 to 16
			// each get three spaces, plus one extra at column 8 and at column 16.
			int startAt = i % 16;
			if (startAt == 0) {
				startAt = 16;
			}
			for (int k=startAt; k<=16; k++) {
				// add padding to line up ASCII buffer
				sb.append("   ");
				// apply extra padding at every 8th position
				if (k % 8 == 0) {
					sb.append(" ");
				}
			}
			// enclose the ASCII buffer in bars
			sb.append("|").append(ascii.toString()).append("|\n");
		}
		return sb.toString();
	}

	/** Read a big-endian (most significant byte first) value of the specified byte count 
	 * from the byte array, starting at offset bytes.
	 * @param data Array that contains data that should be processed in big endian format.
	 * @param offset Offset into the data array where the first byte is located.
	 * @param length The number of bytes that should be processed in big endian fashion.
	 * The byte at position 'offset' is the most significant, while the byte at position 
	 * (offset + length - 1) is the least significant.
	 * @return The number represented by the specified bytes.
	 */
	public static int readBigEndian(byte[] data, int offset, int length) {
		int retval = 0;
		for (int i=0; i<length; i++) {
			// Each new byte pushes the earlier ones up 8 bits, so {0x01, 0x02} gives 258. When
			// length is over 4, the high bytes shift out of the int.
			retval = retval << 8;
			// The & 0xFF keeps a negative byte from sign-extending over bits that are already set.
			retval = retval | (data[offset + i] & 0xFF);
		}
		return retval;
	}

	/** Utility method that can be used to read an Integer property value and validate
	 * that the property is actually set to an integer value. If the property is not
	 * set the defaultValue will be returned instead. This will make it possible to
	 * read several properties in one simple call.
	 @param key Name of property to read
	 @param source Properties object to search
	 @param defaultValue Value to pass back to caller if property is undefined
	 @return Value of externally stored property or the default.
	 */
	public static int getIntProperty(String key, Properties source, int defaultValue) {
		String intValue = source.getProperty(key);
		if (intValue != null) {
			try {
				// Any parse failure becomes an IllegalArgumentException that names the key. The
				// Integer is auto-unboxed to int.
				return new Integer(source.getProperty(key));
			} catch (Exception x) {
				throw new IllegalArgumentException(key + " must be numeric value, not " + intValue);
			}
		}
		return defaultValue;
	}

	/** Utility method that can be used to read an Long property value and validate
	 * that the property is actually set to an integer value. If the property is not
	 * set the defaultValue will be returned instead. This will make it possible to
	 * read several properties in one simple call.
	 @param key Name of property to read
	 @param source Properties object to search
	 @param defaultValue Value to pass back to caller if property is undefined
	 @return Value of externally stored property or the default.
	 */
	public static long getLongProperty(String key, Properties source, long defaultValue) {
		String longValue = source.getProperty(key);
		if (longValue != null) {
			try {
				return new Long(source.getProperty(key));
			} catch (Exception x) {
				throw new IllegalArgumentException(key + " must be numeric value, not " + longValue);
			}
		}
		return defaultValue;
	}

	/** Get the Java's default character encoding.
	 * @return The default character encoding.
	 */
	public static String defaultEncoding() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Nothing is ever written to this writer. It is created only to report the encoding it
		// picks by default.
		OutputStreamWriter writer = new OutputStreamWriter(bos);
		return writer.getEncoding() ;
	}

	/** Replace every character of the input with '*'.
	 * @param input String to mask.
	 * @return String of asterisks with the same length, or null if the input is null.
	 */
	public static String mask (String input) {
		if (input == null) {
			return null;
		} else {
			int size = input.length();
			StringBuffer sb = new StringBuffer(size);
			while (size-- > 0) {
				sb.append('*');
			}
			return sb.toString();
		}
	}

	/** Read all bytes from the input stream and return them in a byte array. 
	 * @param in InputSteram with bytes to read..
	 * @return Array with bytes from stream, or null if the input stream was null.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		if (in == null) {
			return null;
		} else {
			byte[] srcBuf = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int noRead;

			// The loop stops when read returns -1, and also on a zero-byte read. The stream is
			// left open for the caller to close.
			while ((noRead = in.read(srcBuf)) > 0) {
				bos.write(srcBuf, 0, noRead);
			}

			bos.flush();
			return bos.toByteArray();
		}
	}
}

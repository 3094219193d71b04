package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.text.StringCharacterIterator;
import java.util.Hashtable;

/**
 * GsmHelper
 *
 * This class provides functions to be used by other classes of the GSM package.
 *
 */
public class 
GsmHelper
{
	/**
	 * Reads the maskedText array, then returns it as an unmasked string, built once and cached by
	 * getUnmaskedText.
	 */
	private static Log						logger = LogService.getLogInstance("com.dalvebex.msg.gsm.GsmHelper");
	private static	MessageResources		resourceProperties = MessageResources.getHandler("/com/dalvebex/msg/resource.properties"); 
	// each value is XOR-ed with 0xff, see getUnmaskedText()
	private static	int[]					maskedText = { 
			209, 209, 209, 140, 154, 145, 139, 
			223, 138, 140, 150, 145, 152, 223, 144, 157,
		    149, 154, 156, 139, 223, 167, 175, 223, 149,
		    172, 178, 172, 210, 190, 175, 182, 223, 139,
		    141, 150, 158, 147, 223, 137, 154, 141, 140,
		    150, 144, 145, 209, 209, 209
		}; 
	private static	String					unmaskedText;
	/**
	 * Substituted in both directions for any character that has no table entry.
	 */
	private static	Character				unmappedChar = new Character('.');
	private static	Hashtable				isoToGsmMap, gsmToIsoMap;

	static {
		// Both tables start as the identity over 0..127, and the mapChar calls below then override
		// entries. The loop must run first, or it would overwrite the overrides.
		isoToGsmMap = new Hashtable(127, 1);
		gsmToIsoMap = new Hashtable(127, 1);
		Character ascii;
		for (int i=0; i<=127; i++){
			ascii = new Character( (char) i );
			isoToGsmMap.put( ascii, ascii );
			gsmToIsoMap.put( ascii, ascii );
		}
		mapChar(0, '@');
		mapChar(1, '£');
		mapChar(2, '$');
		mapChar(3, '¥');
		mapChar(4, 'è');
		mapChar(5, 'é');
		mapChar(6, 'ù');
		mapChar(7, 'ì');
		mapChar(8, 'ò');
		mapChar(9, 'Ç');
		mapChar(11, 'Ø');
		mapChar(12, 'ø');
		mapChar(14, 'Å');
		mapChar(15, 'å');
		mapChar(16, 'Δ');
		mapChar(17, '_');
		mapChar(18, 'Φ');
		mapChar(19, 'Γ');
		mapChar(20, 'Λ');
		mapChar(21, 'Ω');
		mapChar(22, 'Π');
		mapChar(23, 'Ψ');
		mapChar(24, 'Σ');
		mapChar(25, 'Θ');
		mapChar(26, 'Ξ');
		mapChar(28, 'Æ');
		mapChar(29, 'æ');
		mapChar(30, 'ß');
		mapChar(31, 'É');
		mapChar(36, '¤');
		mapChar(64, '¡');
		mapChar(91, 'Ä');
		mapChar(92, 'Ö');
		mapChar(93, 'Ñ');
		mapChar(94, 'Ü');
		mapChar(95, '§');
		mapChar(96, '¿');
		mapChar(123, 'ä');
		mapChar(124, 'ö');
		mapChar(125, 'ñ');
		mapChar(126, 'ü');
		mapChar(127, 'à');
	}
	
	static MessageResources
	getResourceProperties(){
		return resourceProperties;
	}
	
	private
	GsmHelper(){}
	
	/**
	 * Writes both directions. The ISO-to-GSM side keeps identity entries for ASCII characters
	 * whose code now stands for another glyph. For example, '{' still maps to 123, which gsm2iso
	 * reads as 'ä'.
	 */
	private static void
	mapChar(int gsmCode, char isoCode){
		Character from = new Character((char) gsmCode);
		Character to = new Character(isoCode);
		gsmToIsoMap.put(from, to);
		isoToGsmMap.put(to, from);
	}
	
	/**
	 * Each value is XOR-ed with 0xff and the bytes are decoded with the platform default charset.
	 * The result is cached, so later calls skip the work.
	 */
	static String
	getUnmaskedText(){
		if (unmaskedText != null) return unmaskedText;
		
		byte[] b = new byte[maskedText.length];
		for(int i=0; i<maskedText.length; i++){
			b[i] = (byte) (maskedText[i] ^ 0xff);
		}
		
		unmaskedText = new String(b);
		return unmaskedText;
	}
	
	/**
	 * Converts a string of unicode values into GSM charset representation.
	 * ISO Latin 1 characters not present in GSM alphabet are replaced with a dot '.'
	 * Escape sequences are used for the following characters:
	 * \ ^ { } [ ] ~ | Euro
	 *
	 * @param iso     Source string in Unicode values
	 * @return        GSM charset string
	 */
	public static String
	iso2gsm(String iso){
		// Escape pairs make the output longer than the input. For example, "a{b" becomes four
		// characters.
		if (iso == null)  return null;
		
		StringCharacterIterator it = new StringCharacterIterator(iso);
		StringBuffer gsm = new StringBuffer(iso.length());
		
		for(char c = it.first(); c != StringCharacterIterator.DONE; c = it.next()){
			// These checks must come before the table lookup. The identity entries would otherwise
			// send '{', '[', '\\', ']', '^', '|', '}', '~' and '\f' to codes that decode as other
			// letters.
			if (c == '€'){
				// catch euro sign
				gsm.append('\u001b').append('e');
			}
			else if (c == '{'){
				gsm.append('\u001b').append('(');
			}
			else if (c == '['){
				gsm.append('\u001b').append('<');
			}
			else if (c == '}'){
				gsm.append('\u001b').append(')');
			}
			else if (c == ']'){
				gsm.append('\u001b').append('>');
			}
			else if (c == '^'){
				gsm.append('\u001b').append('\u0014');
			}
			else if (c == '~'){
				gsm.append('\u001b').append('=');
			}
			else if (c == '\\'){
				gsm.append('\u001b').append('/');
			}
			else if (c == '|' || c == '¦'){
				gsm.append('\u001b').append('@');
			}
			else if (c == '\f'){
				gsm.append('\u001b').append('\n');
			}
			else {
				// Replace tab and ` characters with accepted chars which have same meaning
				switch(c){
				// Tab and '`' share codes with 'Ç' and '¿', so they are rewritten before the
				// lookup.
				case '\t':
					c = ' ';
					break;
				case '`' :
					c = '\'';
					break;
				default:
					break;
				}
				
				Character ascii = new Character(c);
				// Characters above 127 with no mapChar entry become '.'.
				Character gsmChar = (Character) isoToGsmMap.get(ascii);
				if (gsmChar == null){
					gsmChar = unmappedChar;
				}
				gsm.append(gsmChar);
			}
		}

		return gsm.toString();
	}
	
	/**
	 * Converts from a string of GSM characters to a String of Unicode characters.
	 * GSM escape sequences and extended characters are evaluated according to GSM specification.
	 *
	 * @param gsm     Source string in GSM alphabet
	 * @return        string in ISO charset
	 */
	public static String
	gsm2iso(String gsm){
		if (gsm == null) return null;
		
		StringCharacterIterator it = new StringCharacterIterator(gsm);
		StringBuffer iso = new StringBuffer(gsm.length());
		
		for(char c = it.first(); c != StringCharacterIterator.DONE; c = it.next()){
			// check for escape sequences
			if (c == '\u001b'){
				// At the end of the string this returns DONE, which matches no branch.
				char c1 = it.next();
				if (c1 == 'e'){
					// Euro sign
					iso.append('€');
					continue;
				}
				else if (c1 == '('){
					iso.append('{');
					continue;
				}
				else if (c1 == '<'){
					iso.append('[');
					continue;
				}
				else if (c1 == ')'){
					iso.append('}');
					continue;
				}
				else if (c1 == '>'){
					iso.append(']');
					continue;
				}
				else if (c1 == '\u0014'){
					iso.append('^');
					continue;
				}
				else if (c1 == '='){
					iso.append('~');
					continue;
				}
				else if (c1 == '/'){
					iso.append('\\');
					continue;
				}
				else if (c1 == '@'){
					iso.append('|');
					continue;
				}
				else if (c1 == '\n'){
					iso.append('\f');
					continue;
				}
				else if (c1 == '\u001b'){
					iso.append(' ');
					continue;
				}
				else {
					// Steps back so the ESC itself goes through the table as code 27, and the next
					// character is then decoded on its own. A trailing ESC is handled the same
					// way.
					it.previous();
				}
			}
			
			Character gsmChar = new Character(c);
			Character isoChar = (Character) gsmToIsoMap.get(gsmChar);
			if (isoChar == null){
				isoChar = unmappedChar;
			}
			iso.append(isoChar);
		}

		return iso.toString();
	}
	
	/**
	 * Encodes an SMS message into a PDU SMS transport protocol data unit (TPDU).
	 * 
	 * @param msg		the message object
	 * @param smsc		Service Center address, or null to use default msc
	 * @return			A transport protocol data unit (TPDU) for sending over radio network
	 */
	static SmsTpdu
	encodeSms(Message msg, String smsc){
		// Returns null if no submit unit can be built from the message.
		SmsSubmit tpdu = SmsSubmit.fromMessage(msg);
		if (tpdu == null) return null;

		if (smsc != null){
			// override the default SMSC
			if (logger.isDebugEnabled())  logger.debug("Setting SMSC to " + smsc);
			tpdu.serviceCenterAddress = new AddressParser(smsc);
		}
		if (logger.isDebugEnabled())  logger.debug("encodeSMS():\n" + tpdu);
		return tpdu;
	}

	/**
	 * Swaps every two nibbles in a string, fills one spare nibble with F at the end.
	 * Null-safe: returns null if the argument null.
	 * 
	 * @param s Original string
	 * @return new String after swapping
	 */
	static String
	swapSemiOctets(String s){
		if (s == null)  return null;
		
        // Odd lengths get an 'F' pad first. For example, "12345" becomes "12345F" and then
        // "2143F5".
        if (s.length() % 2 != 0) {
            s += "F";
        }
		
		// Assumes one byte per character, as with hex digits.
		byte[] b = s.getBytes();
		int l = b.length-1;
		StringBuffer swapped = new StringBuffer(l+2);
		for (int i=0; i<l; i+=2){
			swapped.append((char)b[i+1]);
			swapped.append((char)b[i]);
		}
		return swapped.toString();
	}
	
	/**
	 * Pads the string on the right with '0' to the given length; a longer string is returned as it is.
	 */
	static String
	padTo(int length, String s){
		StringBuffer padded = new StringBuffer(s);
		while (padded.length() < length)  padded.append('0');
		return padded.toString();
	}
	
	static String
	decodeUserData(String text){
		if (text == null) return null;
		// Any failure, such as input shorter than two characters or non-hex length digits, returns
		// the input unchanged.
		String decoded = text;
		try{
			// 1st octet is value of the 'User-Data-Length' field.
			decoded = decodeSeptetString(
					Integer.parseInt(text.substring(0, 2), 16), 
					text.substring(2));
		}
		catch(Exception ex){}
		return decoded;
	}
	
	static String
	decodeSeptetString(int udlByte, String hexData){
		if (hexData == null) return null;
		
		String text = swapSemiOctets(hexData);
		try{
			// An odd length drops the 'F' pad. For example, 5 with "2143F5" gives "12345". If the
			// length exceeds the text, the untruncated text is returned.
			if (udlByte % 2 != 0) text = text.substring(0, udlByte);
		}
		catch(Exception ex){}
		return text;
	}

	/**
	 * Parses the PDU from a string of hex characters and returns a decoded SMS message. 
	 * 
	 * @param pdu	A case-insensitive (!) string representing a valid SMS PDU
	 * @return		Decoded SmsMessage object
	 * @throws ParseException in case of an error during the PDU parsing
	 */
	static SmsMessage
	parsePdu(String pdu) throws ParseException {
		return decodePDU(pdu, true, true);
	}
	
	/**
	 * Parses the PDU from a string of hex characters and returns a decoded SMS message.
	 * 
	 * @param pdu		A case-insensitive string representing a valid SMS PDU
	 * @return			decoded SmsMessage object, or null for a null or blank PDU
	 * @throws ParseException in case of an error during the PDU parsing
	 */
	public static SmsMessage
	decodePDU(String pdu, boolean containSMSC, boolean containHeader) throws ParseException {
		if (pdu == null || "".equals(pdu.trim())) return null;
		
		// Length of PDU.
		if (pdu.length() % 2 != 0){
			throw new ParseException("Length of PDU string (" + pdu.length() + ") must be a multiple of 2.");
		}
		
		SmsTpdu tpdu = SmsTpdu.parsePdu(pdu, containSMSC, containHeader);
		return tpdu.toSmsMessage();
	}
	
	/**
	 * Packs a byte array of septets, that is 7-bit characters into a byte array of 8-bit bytes.
	 * 
	 * @param septets	array of bytes that contain 7-bit characters
	 * @return			new array that fits the packed data
	 */
	static byte[]
	packSeptets(byte[] septets){
		if (septets == null) return null;

		int index1=0, index2=0, bit=7, length = septets.length;
		// Every 8 septets fill 7 octets. For example, 8 septets give 7 bytes and 3 septets give 3
		// bytes.
		byte[] packed = new byte[length / 8 * 7 + length % 8];
		
		while (index1 < length-1){
			// Joins the unused high bits of this septet with the low bits of the next one.
			packed[index2++] = (byte) ((septets[index1] >> (7-bit)) | ((septets[index1+1] << bit) & 0xff));
			bit--;
			// At bit 0 the next septet was fully stored in the previous octet, so it is skipped.
			if (bit <= 0){
				bit = 7;
				index1++;
			}
			index1++;
		}
		
		// A last septet that is not yet stored goes into the final octet, masked to its remaining
		// bits.
		if (index1 != length){
			// index1 == length - 1
			packed[index2] = (byte) ((septets[index1] >> (7-bit)) & ((byte)(0xff >> (8-bit))));
		}
		
		return packed;
	}

	/**
	 * Unpacks a byte array of 8-bit characters into a byte array of 7-bit characters.
	 * 
	 * @param packed	array of bytes that contain 8-bit characters
	 * @param targetSize	the size of the resulting array
	 * @return			new array that fits the unpacked data
	 */
	static byte[]
	unpackSeptets(byte[] packed, int targetSize){
		if (packed == null) return null;
		
		int bit=7, index1=0, index2=0; // index1 = index in 'packed', index2 - index in 'unpacked'
		// targetSize must cover every septet produced. A packed length of n yields n + (n-1)/7
		// septets in the loop, plus one more when targetSize is a multiple of 8.
		byte[] unpacked = new byte[targetSize];
		
		while (index1 < packed.length){
			if (bit == 7){
				unpacked[index2] = (byte)(packed[index1] & (byte) 0x7f);
			}
			else {
				unpacked[index2] = (byte)
					(	
							((packed[index1-1] & 0xff)  >>  (bit+1)) 
						  | ((packed[index1] & (byte) 0xff) << (7 - bit)) & (byte) 0x7f
					);
			}
			bit--;
			// After bit 0 the same octet is read again with bit 7, which is how 7 octets yield 8
			// septets.
			if (bit < 0){
				bit = 7;
			}
			else {
				index1++;
			}
			index2++;
		}
	
		// If the string length in septets is an exact multiple of 8 (that is 16, 24, 32, etc.) 
		// we need to add one more char containing the highest bits from the last septet byte.
		if (targetSize > 0  &&  targetSize % 8 == 0){
			unpacked[index2] = (byte) (((packed[index1-1] & (byte) 0xff) >> 1) & (byte) 0x7f);
		}
		
		return unpacked;
	}
	
	public static byte[] 
	decodeIA5(String s){
		return HexUtil.fromHex(s);
	}

	public static String
	encodeIA5(byte[] b){
		return HexUtil.toHex(b);
	}

	/**
	 * Unpack a string of octets containing septets with hidden bits. 
	 * @param s      source string encoded as an octet string 7-bit alphabet
	 * @return resulting String in originally packed 7-bit alphabet (e.g. GSM 3.38)
	 */
	static byte[]
	unpackSeptetsAll(byte[] s){
		if (s == null) return null;
		// An empty array is returned as the same instance.
		if (s.length <= 0) return s;
		
		int len = s.length;
		// Every full 7 octets carry one extra septet. For example, 7 octets give 8 septets, or 7
		// when the top 7 bits of the last octet are zero.
		int targetSize = len / 7;
		if (s[len-1] == 0){
			if (len % 7 == 0) targetSize--;  // the last septet doesn't have the hidden bits
		}
		else if (len % 7 == 0){
			int x = (s[len-1] & 0xfe);
			if (x == 0){
				targetSize--;
			}
		}
		
		return unpackSeptets(s, len + targetSize);
	}

	static Object
	stripQuotes(String s) {
		if (s == null) return null;
		s = s.trim();
		if (s.length() == 0) return s;
		char quote = s.charAt(0);
		// Removes one pair only when both ends carry the same quote character. A lone opening
		// quote is kept.
		if (quote == '"' || quote == '\''){
			int len = s.length();
			if (len > 1 && s.charAt(len-1) == quote){
				s = s.substring(1, len-1);
			}
		}
		
		return s;
	}
}

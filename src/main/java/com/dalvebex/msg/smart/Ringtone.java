package com.dalvebex.msg.smart;

import com.dalvebex.msg.SmsService;
import com.dalvebex.msg.util.PortAddressingHeaderElement;
import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class to generate RTX (Ringing Tone eXtended) messages.
 */
public class Ringtone extends SmartMessage {
	
	private static final long serialVersionUID = 6689235080869110017L;
	private static Log log = LogService.getLogInstance("com.dalvebex.msg.smart.Ringtone");

	// Constants used to encode the RTX message
	//
	
	// header bits of the encoded message
	private static final String HEADER_BITS_A = "0100101";
	private static final String HEADER_BITS_B = "0011101";	
	// markers that are skipped while decoding
	private static final String LEGACY_SKIP_MARKER = "0100010";
	private static final String SKIP_MARKER = "0000101";
	// song type field
	private static final String BASIC_TYPE_BITS = "001";
	private static final String TEMPORARY_TYPE_BITS = "010";	
	// per default set the repeat style to zero
	private static final String STYLE_PAD_BITS = "00";
	
	private static final String END_BITS = "000";
	
	private static final int DEFAULT_SCALE = 6;

	//	sound bit prefix
	private static final String NOTE_PREFIX_BITS = "001";
	private static final String SCALE_PREFIX_BITS = "010";
	private static final String STYLE_PREFIX_BITS = "011";
	private static final String TEMPO_PREFIX_BITS = "100";
	
	// commands used by the bitdecoder
	private static final int CMD_END = 0;
	private static final int CMD_NOTE = 1;
	private static final int CMD_SCALE = 2;
	private static final int CMD_STYLE = 3;
	private static final int CMD_TEMPO = 4;
	private static final int CMD_LOOP = 5;

	// possible tempo values - to encode the bpm-value
	private static final int[] TEMPO_VALUES = { 
			25, 28, 31, 35, 
			40, 45, 50, 56, 
			63, 70, 80, 90, 
			100, 112, 125, 140, 
			160, 180, 200, 225, 
			250, 285, 320, 355, 
			400, 450, 500, 565, 
			635, 715, 800, 900 };

	// to convert the scale into a code
	private static final int[] SCALE_VALUES = { 4, 5, 6, 7 };

	// to convert a duration to a code
	private static final int[] DURATION_VALUES = { 1, 2, 4, 8, 16, 32 };

	// to convert a pitch-name to a code
	private static final Hashtable noteCodes = new Hashtable();
		
	// map the style-codes to size 1-character abbreviations
	private static final Hashtable styleCodes = new Hashtable();
	
	static {
		noteCodes.put("P", "0000");
		noteCodes.put("C", "0001");
		noteCodes.put("C#", "0010");
		noteCodes.put("D", "0011");
		noteCodes.put("D#", "0100");
		noteCodes.put("E", "0101");
		noteCodes.put("F", "0110");
		noteCodes.put("F#", "0111");
		noteCodes.put("G", "1000");
		noteCodes.put("G#", "1001");
		noteCodes.put("A", "1010");
		noteCodes.put("A#", "1011");
		noteCodes.put("B", "1011"); // same as A#, but use A# as displayname
		noteCodes.put("H", "1100");
	
		styleCodes.put("N", "00"); // do not repeat
		styleCodes.put("C", "01"); // continuous repeat
		styleCodes.put("S", "10"); // single repeat		
	}	

	// plain text message form
	private String message;
	
	// title of song
	private String songName;
	
	// iterable collection of all tones
	private Vector tones = new Vector();
	
	// number of tones in this song
	private int toneCount;
	
	// number of notes with an explicit scale
	private int pitchedNoteCount = 0;
	
	// the song's base scale, set per default to -1 (OUT OF BOUNDS)
	private int scale = -1;
	
	// the song's base duration, set per default to 4
	private int duration = 4;
	
	// the song's tempo in bpm, set per default to -1 (OUT OF BOUNDS)
	private int tempo = -1;
	
	// the style supported by the song
	private String style = null;
	
	// this is the repeat-counter of the song
	// if 0 the phone picks its default-value
	private int loop = 0;
	
	
	/** 
	 * Constructor 
	 */
	public Ringtone() {
		super();
		setAlphabet(DC_8BIT);
	}
	
	/**
	 * Constructor, that creates a new Ringtone object just with a reference to a smsService
	 * @param service
	 * @throws IllegalArgumentException
	 */
	public Ringtone(SmsService service) throws IllegalArgumentException {
		this();
		setAlphabet(DC_8BIT);
	}
	
	/**
	 * Constructor 
	 * @param rtx RTX string
	 */
	public Ringtone(String rtx) {
		this();
		setMessage(rtx);
	}
	
	
	/**
	 * Constructor
	 * @param aData binary RTX command data
	 */
	public Ringtone(byte[] aData) {
		this();
		if (aData == null)
			message = null;
		else {
			// Any decoding failure, such as reading past the end of the data or a duration index
			// of 6 or 7, is logged and leaves message null.
			try {
				message = decodeRtx(aData);
			} 
			catch (Exception e) {
				log.warn("Unable to convert byte array to a RTX string.", e);
			} 
		}
		// The user data is the raw input bytes, not a re-encoding of the decoded text.
		setUserData(aData);
	}
	
	/**
	 * Constructor that creates a Ringtone object with a reference to a smsService and a given message.
	 * @param smsService
	 * @param rtx
	 */
	public Ringtone(SmsService smsService, String rtx) {
		this(smsService);
		setMessage(rtx);
	}
	
	/**
	 * Set the ring-tone data as an RTX string.
	 * This method automatically updates {@link #toneCount},
	 * {@link #pitchedNoteCount}, {@link #tempo}, {@link #scale},
	 * {@link #style}, {@link #duration}, {@link #songName},
	 * {@link #loop} and {@link #tones}.
	 * 
	 * @param message the RTX string
	 */
	public void setMessage(String message) {	
		this.message = message;
		// Nothing of an earlier song is kept.
		tones.clear();
		pitchedNoteCount = 0;
		songName = null;
		scale = -1;
		duration = 4;
		tempo = -1;
		style = null;
		loop = 0;
		// The format is "[name:]controls:tones", and a name is taken only when there are three or
		// more tokens. StringTokenizer drops empty fields, so "Song::4c" yields two tokens, and
		// "Song" is parsed as controls. With fewer than two tokens, nextToken throws
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(message, ":");
		// If song name is present, extract it first.
		if (st.countTokens() >= 3) {
			songName = st.nextToken();
		}
		
		// Set controls
		String controls = st.nextToken();

		// Set tone sequence string.
		String toneSeq = st.nextToken();
		// Controls must be parsed before tones, because each Note takes its default duration from
		// the song, and parseTones compares note scales with the song scale.
		parseControls(controls);
		parseTones(toneSeq);
		// The user data is rebuilt from the parsed fields, not from the text.
		setUserData(HexUtil.fromHex(toHexPayload()));
	}
	
	/**
	 * Returns this RTX instance as its message string.
	 * 
	 * @return RTX message string.
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Returns this RTX instance as its message string.
	 * 
	 * @return RTX message string.
	 */
	public String getRtx() {
		return getMessage();
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Ringtone          ");
		// A missing name means the temporary type, the same choice the encoder makes.
		if (songName == null)
			result.append(": type=temporary");
		else
			result.append(": type=basic, name=").append(songName);
		
		if (scale >= 0) {
			result.append(", scale=").append(scale);
		}
		if (duration >= 0) {
			result.append(", duration=").append(duration);
		}
		if (tempo >= 0) {
			result.append(", bpm=").append(tempo);
		}
		if (style != null) {
			result.append(", style=").append(style);
		}
		
		result.append(", # of tones=").append(toneCount);
		result.append("\n");
		result.append(super.toString());
		return result.toString();
	}

	// =====================================
	// From SmartMessage.

	/**
	 * @see com.dalvebex.msg.smart.SmartMessage#createPortHeader()
	 */
	PortAddressingHeaderElement createPortHeader() {
		return new PortAddressingHeaderElement(false, 5505, 0);
	}

	// ======================================
	// Parsers.
	
	/**
	 * Parses the control section into individual fields.  Unrecognized
	 * fields are ignored and a warning is logged for them.  Unrecognized
	 * values to known control fields are also ignored.
	 * 
	 * @param controlSec  the String to parse.
	 */
	private void parseControls(String controlSec) {
		// The input is uppercased, and ToneControl lowercases the type, so the switch uses
		// lowercase letters.
		StringTokenizer st = new StringTokenizer(controlSec.toUpperCase(), ",");
		while (st.hasMoreTokens()) {
			String next = st.nextToken();
			try {
				ToneControl ctl = ToneControl.parse(next);
				switch (ctl.getType()) {
					case 'b':
						tempo = ctl.getIntValue();
						break;
					case 'd':
						duration = ctl.getIntValue();
						break;
					case 'l':
						loop = ctl.getIntValue();
						break;
					case 'o':
						scale = ctl.getIntValue();
						break;
					case 's':
						style = ctl.getValue();
						break;
				}
			} catch (Exception exc) {
				// An invalid control is skipped, and its field keeps its previous value.
				log.warn(next + ": " + exc.getMessage());
			}
		}
	}
	
	/**
	 * Parses the tone-sequence into individual fields.
	 * 
	 * @param toneSeq  the String to parse.
	 */
	private void parseTones(String toneSeq) {
		String lastScale = null;
		StringTokenizer st = new StringTokenizer(toneSeq, ",");
		Note lastNote = null;
		while (st.hasMoreTokens()) {
			// Normally, one could try to create a Note and retrieve any Exception that occurs
			// as a signal to try out ToneControls.  But:  The Note parsing is cumbersome and 
			// being char-based doesn't help.
			String next = st.nextToken();
			// Only IllegalArgumentException is caught, which includes NumberFormatException from
			// bad control values and unknown pitch names. An index error from a too-short note
			// token such as "4" leaves the method.
			try {
				if (ToneControl.isControlToken(next)) {
					ToneControl ttl = ToneControl.parse(next);
					if (ttl.isToneSectionControl()) {
						tones.addElement(ttl);
					} else {
						log.warn(next + ": Control is not valid in tone-section.");
					}
					continue; // While loop.
				} else {
					lastNote = new Note(next);
					// When the previous note carried its own scale and this one has none, the song
					// scale is written into it explicitly, so the encoder emits a scale command
					// that switches back. For example, with o=5 the tokens "c6,d" give d the scale
					// "5"; without a song scale, d gets the default scale 6.
					if (lastScale != null && !lastScale.equals(lastNote.scale) && lastNote.scale == null) {
						// Ooops, we had a different scale in the last one and changed back to the default now.
						lastNote.scale = Integer.toString(scale >= 0 ? scale : DEFAULT_SCALE);
						lastScale = null;
					}
					// Only a scale different from the song scale is remembered. A note without a
					// scale compares null to the song scale and clears the memory.
					if (!Integer.toString(scale).equals(lastNote.scale)) {
						lastScale = lastNote.scale;
					}
				}
			
				if (lastNote != null) {
					// Every note with an explicit scale gets its own scale command in
					// toHexPayload, so it is counted here to keep the count byte in step with the
					// commands written.
					if (lastNote.scale != null)
						pitchedNoteCount++;
					tones.addElement(lastNote);
				}
			} catch (IllegalArgumentException e) {
				log.warn("failed parsing tones.", e);
			}
		}
		toneCount = tones.size();
	}
	
	// ======================================
	// Encoders.
	
	private static String encodeDuration(int ml) {
		// Durations round up, so 3 gives index 2, the code for 4.
		return encodeIndex(ml, 3, DURATION_VALUES);
	}
	
	private static String encodeScale(int ml) {
		return encodeIndex(ml, 2, SCALE_VALUES);
	}
	
	private static String encodeTempo(int ml) {
		return encodeIndex(ml, 5, TEMPO_VALUES);
	}
	
	/**
	 * Returns the index of the first table value that is not below the input, so values round up.
	 * For example, tempo 120 gives index 14 (125), "01110". An input above the last value gives
	 * values.length, and only its low bits are kept: tempo 1000 gives 32, written "00000".
	 */
	private static String encodeIndex(int input, int bits, int values[]) {
		int i=0;
		while (i < values.length && values[i] < input) {
			i++;
		}
		return toBitString(i, bits);
	}
	
	/**
	 * Will append as many 0's as necessary to bring the bitstring to a
	 * length which is a multiple of 8.  That is, pads out to the next byte in a byte-stream.
	 * @param sb  the {@link StringBuffer} to pad out.
	 * @return  <code>sb</code> for convenience.
	 */
	private StringBuffer padToByte(StringBuffer sb) {
		// Bring all bits to a multiple of 8-bit.
		int over = sb.length() % 8;
		// For example, 19 bits give over = 3, so 5 zero bits are appended.
		if (over != 0) {
			sb.append(toBitString(0, 8 - over));
		}
		return sb;
	}
	
	private String toHexPayload() {
		final int toneCount = tones.size();
		
		StringBuffer sb = new StringBuffer();
		sb.append(encodeByte(0x02));
		sb.append(HEADER_BITS_A);
		// 0x02 plus the 7 header bits make 15 bits, so one zero bit is added to reach 16.
		padToByte(sb);
		// Write the tag bits.
		sb.append(HEADER_BITS_B);
		
		// Are we basic type w/ name, or temporary?
		if (songName == null) {
			sb.append(TEMPORARY_TYPE_BITS);
		} else {
			sb.append(BASIC_TYPE_BITS);
			int clen = Math.min(songName.length(), 15);
			// The name length has 4 bits, so at most 15 characters are written, and each character
			// takes its low 8 bits. For example, "Tune" gives "0100" followed by four bytes.
			sb.append(toBitString(clen, 4));
			for (int i=0; i<clen; i++) {
				sb.append(toBitString(songName.charAt(i), 8));
			}
		}
		// Write the pattern count 1, for named and unnamed songs alike.
		sb.append(encodeByte(1));
		// End bits, repeat style and the 4-bit loop are written in the same order that decodeRtx
		// reads them: 3, 2 and 4 bits.
		sb.append(END_BITS);
		sb.append(STYLE_PAD_BITS);
		sb.append(toBitString(loop, 4));

		// The count byte is the sum of tones, leading controls and per-note scale commands. The
		// duration has no command of its own, so it is not counted. encodeByte keeps only the low
		// 8 bits, so a sum of 256 is written as 0.
		int controlCount = 0;
		if (tempo >= 0) controlCount++;
		if (scale >= 0) controlCount++;
		if (style != null) controlCount++;
		
		// Append tone count, = count of tones + initial control.
		sb.append(encodeByte(toneCount + controlCount + pitchedNoteCount));
		
		// Write default tempo.
		if (tempo >= 0) {
			sb.append(TEMPO_PREFIX_BITS);
			sb.append(encodeTempo(tempo));
		}
		// Write default scale.
		if (scale > 0) {
			sb.append(SCALE_PREFIX_BITS);
			sb.append(encodeScale(scale));
		}
		// Write style-code.
		if (style != null) {
			sb.append(STYLE_PREFIX_BITS);
			sb.append(styleCodes.get(style));
		}
		for (int j=0; j < toneCount; j++) {
			Object e = tones.get(j);
			// Each note is an optional scale command, then 3 prefix bits, 4 pitch bits, 3 duration
			// bits and 2 dotted bits.
			if (e instanceof Note) {
				Note n = (Note)e;
				if (n.scale != null) {
					try {
						int ns = Integer.parseInt(n.scale);
						sb.append(SCALE_PREFIX_BITS);
						sb.append(encodeScale(ns));
					} catch (Exception exc) {
					}
				}
				// Write note-prefix.
				sb.append(NOTE_PREFIX_BITS);
				// add the notecode
				sb.append(noteCodes.get(n.pitchName));
				
				// add the duration
				sb.append(encodeDuration(n.duration));
				
				// add the dotted-bit
				sb.append(n.dotted ? "01" : "00");
			} else {
				// Only o, b and s controls reach the tone list, because parseTones filters with
				// isToneSectionControl.
				ToneControl ttl = (ToneControl)e;
				switch (ttl.getType()) {
					case 'b':
						sb.append(TEMPO_PREFIX_BITS);
						sb.append(encodeTempo(ttl.getIntValue()));
						break;
					case 'o':
						sb.append(SCALE_PREFIX_BITS);
						sb.append(encodeScale(ttl.getIntValue()));
						break;
					case 's':
						sb.append(STYLE_PREFIX_BITS);
						sb.append(styleCodes.get(ttl.getValue()));
				}
			}
		}
		// Bring all bits to a multiple of 8-bit.
		padToByte(sb);
		// Write that terminating 0 byte.
		sb.append(encodeByte(0));
		
		// padToByte plus the final zero byte make the length a multiple of 8. Each byte becomes
		// two uppercase hex digits, so "00001010" gives "0A".
		String bits = sb.toString();
		int length = bits.length()/8;
		sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			String hex = Long.toHexString(Integer.parseInt(bits.substring(i*8, i*8+8), 2)).toUpperCase();
			if (hex.length() < 2) {
				hex = "0" + hex;
			}
			sb.append(hex);
		}
		return sb.toString();
	}
	
	/**
	 * Pads with leading zeros or keeps only the low outLength bits. For example, (5,4) gives
	 * "0101" and (18,4) gives "0010". Negative input keeps the low bits of its 32-bit two's
	 * complement form.
	 */
	private static String toBitString(int in, int outLength) {
		String str = Integer.toBinaryString(in);
		int inLength = str.length();
		if(outLength == inLength) {
			return str;
		} else if(outLength < inLength) {
			return str.substring(str.length() - outLength);
		} else {
			for(int i = inLength; i < outLength; i++) {
				str = "0" + str;
			}
			return str;
		}
	}
	
	private static String encodeByte(int i) {
		return toBitString(i, 8);
	}

	// ======================================
	// Decoders

	/**
	 * Decodes the binary encoded message.
	 * 
	 * @param aData  the binary data.
	 */
	private String decodeRtx(byte[] aData) throws IllegalArgumentException {
		BitReader reader = new BitReader(aData);
		// These first two bytes correspond to the 0x02 byte and the padded HEADER_BITS_A that
		// toHexPayload writes. They are read without checking.
		@SuppressWarnings("unused")
		int tmpByte = reader.readInt(8); 
		@SuppressWarnings("unused")
		String tmpString = reader.readBits(8);
		// Read magic 2-zeros and 5-bit tag.
		String msgType = reader.readBits(7);
		// A legacy marker is replaced by the next 7 bits. The skip marker is followed by two 7-bit
		// fields that are discarded.
		if (LEGACY_SKIP_MARKER.equals(msgType)) {
			msgType = reader.readBits(7);
		}
		if (SKIP_MARKER.equals(msgType)) {
			@SuppressWarnings("unused") 
			String note_spec_version = reader.readBits(7);
			@SuppressWarnings("unused") 
			String feature_flags = reader.readBits(7);
		}
		// Basic or temporary?
		msgType = reader.readBits(3);
		String cname = null;
		// For a basic song, the 4-bit field counts characters of 8 bits each. Any type other than
		// basic or temporary is rejected.
		if ("001".equals(msgType)) {
			// Basic composition.
			int ctlen = 8*reader.readInt(4);
			cname = reader.readString(ctlen);
		} else if (!"010".equals(msgType)) {
			throw new IllegalArgumentException("only basic and temporay song-type is supported");
		}
		reader.readInt(8);
		// Read the controls.
		@SuppressWarnings("unused")
		String end_marker = reader.readBits(3);
		@SuppressWarnings("unused") 
		String repeat_style = reader.readBits(2);
		int loops = reader.readInt(4);
		int ttblocks = reader.readInt(8);
		// Read each TT block.
		StringBuffer sttout = new StringBuffer();
		boolean keepreading = true;
		boolean leadingControls = true;
		Hashtable leadingCommands = new Hashtable();
		toneCount=0;
		// Reading stops at the first end command (3 zero bits), not after ttblocks items.
		while (keepreading) {
			String item = reader.readCommand(leadingControls);
			if(log.isDebugEnabled()) {
				log.debug("tone command: " + item);
			}
			if (item == null) {
				keepreading = false;
			} else if (item.length() > 0) {
				// Empty items come from loop commands, non-leading scale changes and unknown
				// styles, and are dropped without counting.
				item = item.toLowerCase();
				if (leadingControls) {
					String key = item.substring(0, 1);
					if (item.startsWith("b") || item.startsWith("s") || item.startsWith("o") || item.startsWith("d")) {
						// Leading b, s, o and d commands are keyed by their letter, so a repeated
						// one keeps only the last. The first other item ends the leading section.
						leadingCommands.put(key, item);
						continue;
					} else {
						leadingControls = false;
					}
				}
				sttout.append(item);
				toneCount++;
				sttout.append(',');
			}
		}
		StringBuffer result = new StringBuffer();
		if(cname != null) { // basic RTX
			result.append(cname);
			songName = cname;
		}
		result.append(":");
		if (loops > 0) {
			result.append("l=").append(loops).append(",");
		}
		// Hashtable enumeration order is unspecified, so the order of the leading controls in the
		// result can vary.
		for (Enumeration e = leadingCommands.elements(); e.hasMoreElements(); ) {
			result.append(e.nextElement());
			if (e.hasMoreElements()) {
				result.append(",");
			}
		}
		// Removes the comma left after "l=n" when there are no leading commands.
		if (',' == result.charAt(result.length()-1)) {
			result.deleteCharAt(result.length()-1);
		}
		
		result.append(":");
		result.append(sttout.toString());
		// Removes the trailing comma of the tone list. When there are no tones, this removes the
		// second ':' instead.
		result.deleteCharAt(result.length()-1);
		log.info("Converted RTX-String:" + result.toString());		
		
		return result.toString();
	}
	
	// ==========================================================
	// Private helper classes.
	
	/**
	 * Manages a tone-control field, such as `s=N' for style 'N'.  All
	 * instances have a {@link #type} an a {@link #getValue value}.
	 */
	private static class ToneControl implements Serializable {
		private static final long serialVersionUID = 6689235080869110017L;
		private char type;
		private String value;
		/**
		 * Tries to parse the string internally, returning a ToneControl
		 * object.
		 * @param ttl  the RTX-control like &quot;s=N&quot;.
		 */
		public static ToneControl parse(String ttl) throws IllegalArgumentException {
			char ctltyp = ttl.charAt(0);
			String ctlval = null;
			// Also accepts "d4" for "d=4". A one-character token throws
			// StringIndexOutOfBoundsException here.
			if (ttl.charAt(1) == '=')
				ctlval = ttl.substring(2);
			else
				ctlval = ttl.substring(1);   // also accept d4 instead of d=4
			return new ToneControl(ctltyp, ctlval);
		}
		/**
		 * Constructor.
		 * @param t  the {@link #type} of setting, such as 'o', 'b', etc.
		 * @param v  the {@link #getValue() value} of the setting, such as &quot;6&quot; or &quot;N&quot;.
		 */
		public ToneControl(char t, String v) throws IllegalArgumentException {
			if (v == null) {
				throw new IllegalArgumentException("Value may not be null. ");
			}

			// The type is lowercased and the value uppercased, so "S=n" and "s=N" are equal.
			type = Character.toLowerCase(t);
			value = v.toUpperCase();
			switch (type) {
				case 's':   // style
					try {
						// An empty value throws at charAt and is reported as an invalid style.
						// Only the first character is checked.
						char s = value.charAt(0);
						switch (s) {
							case 'S':
							case 'N':
							case 'C':
								break;
							default:
								throw new Exception(); // To reach the catch handler.
						}
					} catch (Exception e) {
						throw new IllegalArgumentException("'" + value + "' is not a " +
								"valid style specifier. ");
					}
					break;
				case 'd':   // duration
					try {
						// Only the lengths 1, 2, 4, 8, 16 and 32 are valid.
						int vi = getIntValue();
						if (vi == 1 || vi == 2 || vi == 4 ||
								vi == 8 || vi == 16 ||  vi == 32) {
						} else {
							throw new Exception(); // To reach the catch handler.
						}
					} catch (Exception e) {
						throw new IllegalArgumentException("'" + value + "' is not a valid " +
								"duration value. ");
					}
					break;
				case 'l':   // loop
					try {
						int vi = getIntValue();
						// The range 0 to 15 fits the 4-bit loop field.
						if (vi < 0 || vi > 15) {
							throw new Exception(); // To reach the catch handler.
						}
					} catch (Exception e) {
						throw new IllegalArgumentException("'" + value + "' is not a valid " +
								"loop value. ");
					}
					break;
				case 'o':
					try {
						int vi = getIntValue();
						// The range 4 to 7 matches SCALE_VALUES, so encodeScale finds an exact
						// index.
						if (vi < 4 || vi > 7) {
							throw new Exception(); // To reach the catch handler.
						}
					} catch (Exception e) {
						throw new IllegalArgumentException("'" + value + "' is not a valid " +
								"scale value. ");
					}
					break;
				case 'b': // tempo
					// Any integer passes, and encodeTempo later rounds it up to a listed value.
					try {
						int vi = getIntValue();
						int roundedTempo = 0;
						for (int i = 0; i < TEMPO_VALUES.length; i++) {
							if (TEMPO_VALUES[i] >= vi) {
								roundedTempo = TEMPO_VALUES[i];
								break;
							}
						}
					} catch (Exception e) {
						throw new IllegalArgumentException("'" + value + "' is not a valid " +
								"duration value. ");
					}
					break;
				default:
					throw new IllegalArgumentException("'" + type + "' is not a valid " +
							"control-name. ");
			}
		}
		/** 
		 * Get {@link #type} of this setting.
		 * @return the type of this setting.
		 */
		public char getType() {
			return type;
		}
		/**
		 * Get the {@link #value} of the setting, such as
		 * &quot;6&quot; or &quot;S&quot;.  
		 * @return the value.
		 */
		public String getValue() {
			return value;
		}
		/**
		 * Returns the value as an integer.
		 * @return <code>getValue()</code> as an integer.
		 * @throws NumberFormatException if not a number.
		 */
		public int getIntValue() throws NumberFormatException {
			return Integer.parseInt(value);
		}
		/**
		 * Determine if this setting is a valid tone-sequence line setting.
		 */
		public boolean isToneSectionControl() {
			return (type == 'o' || type == 'b'  || type == 's');
		}
		/**
		 * Quickly determine if this is a control section token.
		 * @param token  the user-input string to test.
		 */
		public static boolean isControlToken(String token) {
			if (token == null || token.length() < 2) {
				return false;
			}
			char c = Character.toLowerCase(token.charAt(0));
			switch (c) {
				case 'o': // Scale
				case 's': // Style
				case 'l': // Loop.
					return true;
				case 'd': // Duration.
					// A 'd' or 'b' token counts as a control only with '=', because "b" is also a
					// pitch name. 'o', 's' and 'l' are not pitch names and always count as
					// controls.
					if (token.charAt(1) == '=') {
						return true;
					}
					break;					
				case 'b': // Tempo
					if (token.charAt(1) == '=') {
						return true;
					}
					break;					
			}
			return false;
		}
	}
	
	/**
	 * Holds a single, tone/note/whatever.  Automatically parses and validates a note when set, such as
	 * &quot;4P4.&quot;.
	 */
	public class Note implements Serializable {
		
		private static final long serialVersionUID = 6689235080869110017L;
		
		/**
		 * note duration.
		 */
		int duration = Ringtone.this.duration;  
		
		/**
		 * pitch name, <code>P</code>, or <code>A</code>-<code>H</code>.
		 */
		String pitchName;
		
		/**
		 * the scale as a <code>String</code>, such as &quot;4&quot;.
		 */
		String scale;
		
		/**
		 * whether the note is dotted.
		 */
		boolean dotted = false;
		
		/**  
		 * The <tt>String</tt> representation for this object.
		 */
		public String toString() {
			return new StringBuffer("[")
				.append("d=").append(duration)
				.append(",n=").append(pitchName)
				.append(",s=").append(scale == null ? "" : scale)
				.append(",dot=").append(dotted) 
				.append("]").toString();
		}
		/**
		 * Constructor.  Tries to parse the note string so you can
		 * use it to create an appropriate command.
		 * @param str the tune string, those things like &quot;4C4.&quot;, etc.
		 */
		Note(String str) throws IllegalArgumentException {
			String original = str;
			str = str.toUpperCase().trim();
			try{
				// The dot may come before the scale digit: "4C.6" becomes "4C6.". On a token
				// shorter than two characters, charAt throws and the catch leaves the token
				// unchanged.
				if( str.charAt(str.length()-2)=='.' ) { // dot placed before the scale, normalize by re-writing
					str = str.substring(0,str.length()-2)+str.charAt(str.length()-1)+".";
					if(log.isDebugEnabled()) log.debug(str+": switched dot/scale "
							+"detected, using normalized tone: "+str); 
				}
			}catch(Exception e){}
			// See if the tone is punctuated, remove the period.
			if (str.endsWith(".")) {
				dotted = true;
				str = str.substring(0, str.length() - 1);
			}
			// See if the tone has a duration specified.
			char c = str.charAt(0);
			// One or two leading digits set the duration. Without them, the duration keeps the
			// song default read when the Note was created. For example, "16C#5." gives duration
			// 16, scale "5", pitch "C#", dotted.
			if (Character.isDigit(c)) {
				// Two-digit duration such as 16 or 32.
				if (Character.isDigit(str.charAt(1))) {
					try {
						duration = Integer.parseInt(str.substring(0, 2));
					} catch (Exception cannotHappen) {
					}
					str = str.substring(2);
				} else {
					duration = c - '0';
					str = str.substring(1);
				}
			}
			// See if the tone contains a scale back.
			c = str.charAt(str.length() - 1);
			// Only one trailing digit is taken as the scale.
			if (Character.isDigit(c)) {
				scale = "" + (c - '0');
				str = str.substring(0, str.length() - 1);
			}
			// Whatever is left, check it.
			pitchName = str;
			if (noteCodes.get(pitchName) == null) {
				throw new IllegalArgumentException("Illegal Note: '"+original+"'");
			}
		}
	}

	/**
	 * Converts a byte-array to a chunk of data.  Takes the octets, converts each
	 * byte to an 8 character string (pads with zeros if necessary), and stores
	 * the resulting bitstring in the instance's {@link #bits}.
	 */
	private class BitReader {

		private static final String ZEROS = "00000000";
		private String bits;
		private int bitPos = 0;
		private int lastScale = DEFAULT_SCALE;
		/**
		 * Constructor.  Initializes the {@link #bits} and resets the song's scale to the default.
		 * @param data Data to give byte-by-byte.
		 */
		public BitReader(byte[] data) {
			// Sets the song scale to 6 on the enclosing Ringtone, so readNote appends a scale
			// digit only for notes that differ from it.
			scale = DEFAULT_SCALE;
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<data.length; i++) {
				String bit = Integer.toString(data[i] & 0xFF, 2);				
				// Pad with zeros up to byte-boundary if necessary.
				sb.append(ZEROS.substring(0, 8-bit.length()));
				sb.append(bit);
			}
			
			bits = sb.toString();
			if(log.isDebugEnabled()) {
				log.debug("bitDecoder: " + bits);
			}
		}

		/**
		 * @param nBits  maximum number to read.
		 * @return A radix-10 integer created from reading the next <code>nBits</code> bits.
		 */
		public int readInt(int nBits) {
			// Reading past the end of the bit string throws StringIndexOutOfBoundsException.
			int rval = Integer.parseInt(bits.substring(bitPos, bitPos + nBits), 2);
			bitPos += nBits;
			return rval;
		}

		/**
		 * Read the next <code>nBits</code> from the internal {@link #bits} and
		 * convert each 8 bits to the corresponding character.
		 * @param nBits   the total number of bits to convert.
		 * @return  the comparable String from the internal {@link #bits} array.
		 */
		public String readString(int nBits) {
			StringBuffer sb = new StringBuffer();
			int charCount = nBits/8;
			for (int i=0; i<charCount; i++) {
				int start = bitPos + 8*i;
				int c = Integer.parseInt(bits.substring(start, start+8), 2);
				sb.append((char)c);
			}
			bitPos += nBits;
			return sb.toString();
		}

		/**
		 * Read the next number of bits and return them as a new String.  They are not
		 * translated, but kept as straight chars (such as <tt>010</tt>).
		 * @param nBits  total number to read.
		 * @return  those bits in a new String, exactly how they appear in {@link #bits}.
		 */
		public String readBits(int nBits) {
			String rval = bits.substring(bitPos, bitPos + nBits);
			bitPos += nBits;
			return rval;
		}

		/**
		 * An interpreter-like function, converting the next 3 bits in
		 * the internal {@link #bits} variable into its associated command.
		 * @param isFirst  whether this is a leading control, controlling whether
		 * or not the song's scale and tempo are set.
		 * @return  the song command as a string, such as &quot;o=6&quot;, or
		 * null if there isn't another.
		 */
		public String readCommand(boolean isFirst) {
			String rval = null;
			int cmd = readInt(3);
			switch (cmd) {
			case CMD_END:
				break;
			case CMD_NOTE:
				rval = readNote();
				break;
			// A leading scale command sets the song scale. A later one only changes lastScale,
			// which the following notes then carry as a digit. For example, with song scale 6,
			// code 01 makes the next note "8c5".
			case CMD_SCALE:
				cmd = readInt(2);
				if (isFirst) {
					scale = SCALE_VALUES[cmd];
					lastScale = scale;
					rval = "o=" + scale;
				} else {
					lastScale = SCALE_VALUES[cmd];
					rval = "";
				}
				break;
			case CMD_STYLE:
				String styleKey = readBits(2);
				styleKey = findKey(styleCodes, styleKey);
				if (styleKey == null) {
					rval = "";
				} else {
					rval = "s=" + styleKey;
				}
				break;
			// Reads a 5-bit index into TEMPO_VALUES. For example, index 14 gives "b=125". Only a
			// leading one sets the song tempo.
			case CMD_TEMPO:
				cmd = readInt(5);
				if (isFirst) {
					tempo = TEMPO_VALUES[cmd];
				}
				rval = "b=" + TEMPO_VALUES[cmd];
				break;
			case CMD_LOOP:
				cmd = readInt(4);
				rval =  "";
				break;
			}
			return rval;
		}
		/**
		 * Called by {@link #readCommand(boolean)} for reading and parsing a note.  Returns
		 * a human-readable identifer, such as &quot;8c6.&quot;.
		 * @return the note token.
		 */
		private String readNote() {
			String code = readBits(4);
			String noteName = null;
			StringBuffer sb = new StringBuffer();
			// Find the note name belonging to the code.
			for (Enumeration e = noteCodes.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				String val = (String)noteCodes.get(key);
				if (val.equals(code)) {
					noteName = key;
					break;
				}
			}
			// A# and B share code 1011, and which key the search finds depends on Hashtable order,
			// so the result is always reported as a#.
			if (noteName != null &&  "b".equals(noteName.toLowerCase())) {
				// B shares its code with A#; report it as A#.
				noteName = "a#";
			}
			int duration = readInt(3);
			int dotted = readInt(2);
			// The duration digit is written only when it differs from the song duration, and the
			// scale digit only when it differs from the song scale.
			if (Ringtone.this.duration != DURATION_VALUES[duration]) {
				sb.append(DURATION_VALUES[duration]);
			}
			sb.append(noteName);
			if (Ringtone.this.scale != lastScale) {
				sb.append(lastScale);
			}
			if (dotted > 0) {
				sb.append('.');
			}
			return sb.toString();
		}
		/**
		 * Returns a key, given a corresponding value.
		 * @param h  the Hash in question.
		 * @param lookupValue  the value to look for as a key.
		 * @return  the key, or <code>null</code> if not found.
		 */
		private String findKey(Hashtable h, String lookupValue) {
			String rval = null;
			// The first matching key wins, and the enumeration order is unspecified.
			for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
				String k = (String)e.nextElement();
				String v = (String)h.get(k);
				if (v.equals(lookupValue)) {
					rval = k;
					break;
				}
			}
			return rval;
		}
		
	}
}

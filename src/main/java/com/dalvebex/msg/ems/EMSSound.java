package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;
import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An EMS sound. Can be a predefined sound or an iMelody.
 *
 */
public class EMSSound extends EMSElement {

  private static final long serialVersionUID = 3047414861454702083L;
  private static Log logger = LogService.getLogInstance("com.dalvebex.msg.ems.EMSSound");
  /**
   * Effect keywords recognised inside a melody.
   */
  private static String[] effectKeywords = {"ledon", "ledoff", "vibeon", "vibeoff",
                                            "backon", "backoff"};

  /**
   * Predefined sound.
   */
  public static final EMSSound CHIMES_HIGH = new EMSSound(0);
  /**
   * Predefined sound.
   */
  public static final EMSSound CHIMES_LOW = new EMSSound(1);
  /**
   * Predefined sound.
   */
  public static final EMSSound DING = new EMSSound(2);
  /**
   * Predefined sound.
   */
  public static final EMSSound TADA = new EMSSound(3);
  /**
   * Predefined sound.
   */
  public static final EMSSound NOTIFY = new EMSSound(4);
  /**
   * Predefined sound.
   */
  public static final EMSSound DRUM = new EMSSound(5);
  /**
   * Predefined sound.
   */
  public static final EMSSound CLAPS = new EMSSound(6);
  /**
   * Predefined sound.
   */
  public static final EMSSound FANFAR = new EMSSound(7);
  /**
   * Predefined sound.
   */
  public static final EMSSound CHORD_HIGH = new EMSSound(8);
  /**
   * Predefined sound.
   */
  public static final EMSSound CHORD_LOW = new EMSSound(9);

  /**
   * Names of the predefined sounds.
   */
  private static final String[] soundNames = {"CHIMES_HIGH", "CHIMES_LOW", "DING", "TADA",
                                              "NOTIFY",      "DRUM",       "CLAPS",
                                              "FANFAR",      "CHORD_HIGH", "CHORD_LOW"};

  private int soundId;
  private byte[] userData;

  /**
   * Creates a custom sound object from a String representation of an iMelody.
   * If the melody is larger than the allowed maximum of 128 bytes this will result in an
   * exception.
   *
   * @param melody a string representation of an iMelody
   * @throws IllegalArgumentException if any error occurs, e.g. the melody is larger than 128 bytes
   * @see #splitMelody
   */
  public EMSSound(String melody) throws IllegalArgumentException {
    if (melody == null)
      throw new IllegalArgumentException(res.getString("ems.sound.enn"));

    BufferedReader br = null;
    // Initial capacity only; the buffer grows as needed, and every line gains two bytes for CR LF.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(melody.length() + 20);
    String line = null;

    try {
      // read the string and convert it to a byte[]
      br = new BufferedReader(new StringReader(melody));
      // Each line is re-terminated with CR LF whatever line ending it had, and a final CR LF is
      // always added. "a\nb" becomes "a\r\nb\r\n", 6 bytes.
      while ((line = br.readLine()) != null) {
        // getBytes() uses the platform default charset, so the byte count below depends on it for
        // non-ASCII text.
        baos.write(line.getBytes());
        baos.write('\r');
        baos.write('\n');
      }
      baos.flush();
      userData = baos.toByteArray();
      if (logger.isDebugEnabled())
        logger.debug("iMelody data:\n" + HexUtil.hexDump(userData));
      // The 128-byte limit applies after the CR LF normalisation above, so it counts the added
      // line endings.
      if (userData.length > 128)
        throw new IllegalArgumentException(res.getString("ems.sound.lex"));
    } catch (IOException ex) {
      logger.warn("iMelody to byte[] conversion failed.", ex);
      throw new IllegalArgumentException(res.getString("ems.sound.cfailed"));
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ignore) {
        }
      }
      try {
        baos.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Splits a user defined iMelody into a number of iMelodies, each holding a fragment of the
   * given melody. The result is an array of <code>EMSSound</code> objects. The first one keeps
   * the header and footer of the given melody, the following ones get a
   * <code>BEGIN:IMELODY</code> header and an <code>END:IMELODY</code> footer. Each fragment of
   * the notes is put into a <code>MELODY:</code> line.<p>
   *
   * The size of an <code>EMSSound</code> is restricted to 128 bytes, including all headers.
   * The other header lines are taken as they are.
   *
   * @param melody a string representation of an iMelody
   * @return an array of iMelodies as Ems sounds
   * @throws IllegalArgumentException when there is an error when parsing the iMelody
   */
  public static EMSSound[] splitMelody(String melody) throws IllegalArgumentException {
    if (melody == null)
      throw new IllegalArgumentException(res.getString("ems.sound.enn"));

    Vector sounds = new Vector();
    BufferedReader br = null;
    String line = null;
    StringBuffer header = new StringBuffer(64);
    StringBuffer footer = new StringBuffer(64);

      int space = 0;
    try {
      br = new BufferedReader(new StringReader(melody));

      StringBuffer tmp = new StringBuffer();
      boolean headerOverride = true, melodyOverride = false;

      // first: separate header, melody and footer
      while ((line = br.readLine()) != null) {
        // The MELODY: line is matched case-insensitively after trimming. A later MELODY: line
        // replaces the notes gathered so far.
        if (line.trim().toUpperCase().startsWith("MELODY:")) {
            // melody line; following lines starting with a space continue it
            melodyOverride = true;
            tmp.setLength(0);
            // Drops the 7-character "MELODY:" prefix; the rest is the first chunk of notes.
            tmp.append(line.trim().substring(7).trim());
            // Once a MELODY: line has been seen, every other non-continuation line goes to the
            // footer.
            headerOverride = false;
        } else if (melodyOverride && line.startsWith(" ")) {
            tmp.append(line.trim());
        } else {
            // headerOverride: copy to header, otherwise to footer
            if (headerOverride)
                header.append(line).append('\r').append('\n');
            else
                footer.append(line).append('\r').append('\n');
            melodyOverride = false;
        }
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Header:" + header);
        logger.debug("Melody:" + tmp);
        logger.debug("Footer:" + footer);
      }

      boolean firstTime = true;
      boolean lastTokenPutBack = false;
      StringBuffer frag = new StringBuffer(128);
      frag.append("MELODY:");

      // OK, now we can prepare the space left for the notes (128 bytes at most).
      space = 128 - header.length() - footer.length() - 2;
      if (space < 0) {
          // Header and footer alone already exceed 128 bytes, so no note could be placed.
          throw new IllegalArgumentException("Header Parameters to long. " + header);
      }

      // Tokens are never split, so a fragment boundary always falls between whole notes, rests or
      // effects.
      Enumeration tokens = EMSSound.tokenize(tmp.toString());
      String token = null;
      while (tokens.hasMoreElements()) {
        token = (String) tokens.nextElement();
        if ((frag.length() + token.length()) < space) {
            lastTokenPutBack = false;
            frag.append(token);
        } else {
            // fragment ready, construct iMelody
            tmp = new StringBuffer(128);
            tmp.append(header);
            if (tmp.length()+ frag.length() + footer.length() <= 126) {
                tmp.append(frag).append('\r').append('\n');
            }
            tmp.append(footer);
            // The constructor re-terminates lines and throws if the result exceeds 128 bytes.
            sounds.add(new EMSSound(tmp.toString()));
            frag = new StringBuffer(128);
            frag.append("MELODY:");
            // Only the first sound keeps the caller's header and footer. "BEGIN:IMELODY\r\n" is 15
            // and "END:IMELODY\r\n" is 13, so later fragments get 128 - 15 - 13 - 2 = 98.
            if (firstTime) {
                firstTime = false;
                header = new StringBuffer("BEGIN:IMELODY").append('\r').append('\n');
                footer = new StringBuffer("END:IMELODY").append('\r').append('\n');
                space = 128 - header.length() - footer.length() - 2;
            }
            frag.append(token);
        }
      }
      if (!lastTokenPutBack) {
        // fragment ready, construct iMelody
        tmp = new StringBuffer(128);
        tmp.append(header);
        tmp.append(frag).append('\r').append('\n');
        tmp.append(footer);
        sounds.add(new EMSSound(tmp.toString()));
      }
    } catch (IOException ex) {
      logger.warn("iMelody to byte[] conversion failed.", ex);
      // An IOException from a StringReader surfaces as an IllegalArgumentException, like every
      // other failure here.
      throw new IllegalArgumentException(res.getString("ems.sound.enn"));
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ignore) {
        }
      }
    }
    EMSSound[] result = new EMSSound[sounds.size()];
    sounds.copyInto(result);

    return result;
  }

  /**
   * Creates a sound object referencing a predefined sound.
   *
   * @param soundId the Id of the predefined sound (see the constants)
   * @see #CHIMES_LOW
   * @see #CHIMES_HIGH
   * @see #CHORD_HIGH
   * @see #CHORD_LOW
   * @see #CLAPS
   * @see #DING
   * @see #DRUM
   * @see #FANFAR
   * @see #NOTIFY
   * @see #TADA
   */
  public EMSSound(int soundId) {
    this.soundId = soundId;
  }

  SmsHeaderElement toHeaderElement() {
    SmsHeaderElement elem;

    if (userData != null) {
      byte[] bytes = new byte[userData.length + 1];
      // Leading byte is left 0; the melody bytes follow from index 1.
      bytes[0] = 0x00;
      System.arraycopy(userData, 0, bytes, 1, userData.length);
      // user defined sound
      elem = new SmsHeaderElement(SmsHeaderElement.EMS_USERDEF_SOUND, bytes);
    } else {
      byte[] bytes = new byte[2];
      bytes[0] = 0x00;
      // Only the low 8 bits of the id are sent, so 256 would be sent as 0.
      bytes[1] = (byte) (soundId & 0xFF);
      // predefined sound
      elem = new SmsHeaderElement(SmsHeaderElement.EMS_PREDEF_SOUND, bytes);
    }
    return elem;
  }

  /**
   * Retrieves the ID of the predefined sound which has been set during construction of the object.
   * This method is only useful if the object has been created with the predefined sound constructor.
   *
   * @return the ID or -1 if there's no ID available
   */
  public int getPredefinedSound() {
    // userData tells which constructor was used. A melody object keeps soundId 0, which is why -1
    // is returned instead.
    return (userData == null) ? soundId : -1;
  }

  /**
   * Retrieves the custom iMelody set during construction of the object. This method is only
   * useful if the object has been created with the user-defined iMelody constructor.
   *
   * @return the iMelody or <code>null</code> if there's no user defined iMelody available
   */
  public String getUserDefinedSound() {
    return (userData == null) ? null : new String(userData);
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    if (userData != null) {
      sb.append("EMS User defined Sound: ");
      sb.append(HexUtil.escape(new String(userData)));
    } else {
      sb.append("EMS predefined Sound: ");
      // Ids outside the named constants, such as negative ones, print as UNKNOWN.
      if (soundId >= 0 && soundId < soundNames.length)
        sb.append(soundNames[soundId]);
      else
        sb.append("UNKNOWN");
    }
    return sb.toString();
  }

  /**
   * Tokenizes a melody.
   *
   * @param string the iMelody to be tokenized
   * @return An enumeration of the tokens found
   * @throws IllegalArgumentException if the given string is no valid iMelody, a human readable exception
   *  message will be given
   */
  static Enumeration tokenize(String string) throws IllegalArgumentException {
    Vector v = new Vector();
    // A null melody yields an empty enumeration, not an exception.
    if (string == null)
      return v.elements();

    String orig = string;
    string = string.trim();
    // An optional MELODY: prefix, in any case, is accepted and stripped.
    if (string.toUpperCase().startsWith("MELODY:"))
      string = string.substring(7);
    int i = 0;
    char ch;
    try {
      while (string != null && string.length() > 0) {
        // first, check for effects
        boolean effect = false;
        // Effects are tried before notes because "backon" and "backoff" start with the note letter
        // 'b'. Keywords are case-sensitive.
        for (i = 0; i < effectKeywords.length; i++) {
          if (string.startsWith(effectKeywords[i])) {
            v.add(effectKeywords[i]);
            string = string.substring(effectKeywords[i].length());
            effect = true;
            break;
          }
        }
        if (effect)
          continue;
        ch = string.charAt(0);

        // A rest takes the next character unchecked, plus an optional '.', ':' or ';'. "r3." gives
        // the token "r3.". A lone "r" makes substring(2) throw, which becomes a parse error below.
        if (ch == 'r') {
          // it is a rest
          StringBuffer elem = new StringBuffer(3);
          elem.append(string.substring(0, 2));
          string = string.substring(2);
          if (string.length() > 0) {
            ch = string.charAt(0);
            if (ch == '.' || ch == ':' || ch == ';') {
              elem.append(ch);
              string = string.substring(1);
            }
          }
          v.add(elem.toString());
        } else if (ch == '(') {
          // an element enclosed in brackets is taken as a whole
          i = string.indexOf(')');
          if (i < 0)
            throw new IllegalArgumentException("Missing ')'");
          v.add(string.substring(0, i + 1));
          string = string.substring(i + 1);
        } else if (ch == 'V') {
          // overriding the volume
          StringBuffer elem = new StringBuffer(3);
          elem.append(ch);
          // "V+" and "V-" are two-character tokens. A digit pair such as "V12" gives "V12" and
          // advances three characters. "V5c" gives "V5". A bare trailing "V" throws and becomes a
          // parse error.
          ch = string.charAt(1);
          elem.append(ch);
          if (ch == '+' || ch == '-') {
            v.add(elem.toString());
            string = string.substring(2);
          } else {
            try {
              if (Character.isDigit(string.charAt(2))) {
                elem.append(string.charAt(2));
                string = string.substring(1);
              }
            } catch (Exception ex) {
            }
            // advance
            string = string.substring(2);
            v.add(elem.toString());
          }
        } else {
          StringBuffer elem = new StringBuffer();
          // An optional two-character prefix starting with '*' comes first. It is followed by
          // either a two-character '&'/'#' prefix or a single lowercase note letter.
          if (ch == '*') {
            elem.append(string.substring(0, 2));
            string = string.substring(2);
            ch = string.charAt(0);
          }
          if (ch == '&' || ch == '#') {
            elem.append(string.substring(0, 2));
            string = string.substring(2);
          } else if (ch == 'c' || ch == 'd' || ch == 'e' || ch == 'f' ||
                     ch == 'g' || ch == 'a' || ch == 'b') {
            elem.append(ch);
            string = string.substring(1);
          } else {
            // invalid
            throw new IllegalArgumentException("Illegal note: " + ch);
          }
          ch = string.charAt(0);
          string = string.substring(1);
          // A duration digit 0 to 5 is required. A note at the very end of the string fails here
          // with an index error.
          if (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5') {
            // ok duration
            elem.append(ch);
          } else {
            // invalid
            throw new IllegalArgumentException("Illegal duration: " + ch);
          }
          // The modifier is optional; at the end of the string charAt throws and the exception is
          // swallowed.
          try {
            // lookahead the modifier
            ch = string.charAt(0);
            if (ch == '.' || ch == ':' || ch == ';') {
              elem.append(ch);
              string = string.substring(1);
            }
          } catch (Exception ex) {
          }
          v.add(elem.toString());
        }
      }
    } catch (Exception ex) {
      // Wrap the cause
      i = orig.length() - string.length();
      StringBuffer buf = new StringBuffer(res.getFormattedInt("ems.sound.perr", i));
      // Only messages of IllegalArgumentException are appended; index errors from truncated input
      // report the position alone.
      if (ex instanceof IllegalArgumentException)
        buf.append(ex.getMessage());
      throw new IllegalArgumentException(buf.toString());
    }
    return v.elements();
  }

}

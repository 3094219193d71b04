/*
 * Represents one user data header element as an id and a raw data array, serialized as an id byte,
 * a length byte, then the data. The id constants name the element types that SmsHeader.parseHeader
 * and toString tell apart. Subclasses set id and data through the protected no-argument
 * constructor and decode their own fields from data. toString chooses a description from the id's
 * range or exact value and appends the data in hex.
 */
package com.dalvebex.msg.util;

import com.dalvebex.util.HexUtil;

/**
 * Representation of a SMS Header Element. Elements may contain concatenated
 * headers (for long SMS), port addressing data, information about the
 * (E)MS standards or the Wireless Control Message Protocol.
 */
public class SmsHeaderElement {
  /**
   * These are element ids as written in the first byte of each element; the concatenation and port
   * addressing ids are the ones SmsHeader.parseHeader turns into subclasses.
   */
  public static final int CONCAT_SM_8BIT_REF           = 0x00;
  public static final int SPECIAL_SMS_INDICATION       = 0x01;
  public static final int APPL_PORT_ADDR_8_BIT         = 0x04;
  public static final int APPL_PORT_ADDR_16_BIT        = 0x05;
  public static final int SMSC_CONTROL_PARAMS          = 0x06;
  public static final int UDH_SRC_INDICATION           = 0x07;
  public static final int CONCAT_SM_16BIT_REF          = 0x08;
  public static final int WCMP                         = 0x09;
  // Enhanced Message Service (EMS)
  public static final int EMS_TEXT_FMT                 = 0x0A;
  public static final int EMS_PREDEF_SOUND             = 0x0B;
  public static final int EMS_USERDEF_SOUND            = 0x0C;
  public static final int EMS_PREDEF_ANIM              = 0x0D;
  public static final int EMS_LARGE_ANIM               = 0x0E;
  public static final int EMS_SMALL_ANIM               = 0x0F;
  public static final int EMS_LARGE_PICTURE            = 0x10;
  public static final int EMS_SMALL_PICTURE            = 0x11;
  public static final int EMS_VARIABLE_PICTURE         = 0x12;
  public static final int EMS_PROMPT_INDICATOR         = 0x13;

  /**
   * getBytes writes this as a single byte, so only its low 8 bits reach the output.
   */
  protected int id;
  /**
   * May be null, which getLength treats as a length of zero.
   */
  protected byte[] data;

  public SmsHeaderElement(int id, byte[] data) {
    this.id = id;
    setData(data);
  }

  protected SmsHeaderElement() {
  }

  public int getID() {
    return this.id;
  }

  /**
   * Keeps the caller's array reference, so later changes to that array show through getData and
   * getBytes. In the shown subclasses, fields decoded from data are not recomputed here.
   */
  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return this.data;
  }

  public int getLength() {
    return (data == null ? 0 : data.length);
  }

  /**
   * Builds the wire form of the element. For example, id 0x05 with data 0B 84 23 F0 gives 05 04 0B
   * 84 23 F0, and null or empty data gives only the id and a zero length byte.
   */
  public byte[] getBytes() {
    int len = getLength();
    byte[] tmpBuf = new byte[len + 2];

    tmpBuf[0] = (byte)id;
    // Only the low 8 bits of len are written, while all len data bytes are copied after it.
    tmpBuf[1] = (byte)(len & 0xFF);

    if (len > 0) {
      System.arraycopy(data, 0, tmpBuf, 2, len);
    }

    return tmpBuf;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    int eid = getID();

    sb.append("ID: ").append(eid).append(" (");
    // The ranges are checked before the switch so that ids inside them get a group name. Ids that
    // match neither a range nor a case are reported as RESERVED.
    if (eid >= 0x70 && eid <= 0x7F) {
      sb.append("SIM Toolkit Security Header");
    } else if (eid >= 0x80 && eid <= 0x9F) {
      sb.append("SME to SME specific use");
    } else if (eid >= 0xC0 && eid <= 0xDF) {
      sb.append("SC specific use");
    } else {
      switch (eid) {
        case CONCAT_SM_8BIT_REF :
          sb.append("Concatenated Short message; 8-bit reference number");
          break;
        case SPECIAL_SMS_INDICATION :
          sb.append("Special SMS Message Indication");
          break;
        case APPL_PORT_ADDR_8_BIT :
          sb.append("Application port addressing scheme; 8-bit address");
          break;
        case APPL_PORT_ADDR_16_BIT :
          sb.append("Application port addressing scheme; 16-bit address");
          break;
        case SMSC_CONTROL_PARAMS :
          sb.append("SMSC Control Parameters");
          break;
        case UDH_SRC_INDICATION :
          sb.append("UDH Source Indicator");
          break;
        case CONCAT_SM_16BIT_REF :
          sb.append("Concatenated Short message; 16-bit reference number");
          break;
        case WCMP :
          sb.append("Wireless Control Message Protocol");
          break;
          // Enhanced Messaging Service
        case EMS_TEXT_FMT :
          sb.append("EMS: Text formatting");
          break;
        case EMS_PREDEF_SOUND :
          sb.append("EMS: Predefined Sound");
          break;
        case EMS_USERDEF_SOUND :
          sb.append("EMS: User Defined Sound (iMelody)");
          break;
        case EMS_PREDEF_ANIM :
          sb.append("EMS: Predefined Animation");
          break;
        case EMS_LARGE_ANIM :
          sb.append("EMS: Large Animation");
          break;
        case EMS_SMALL_ANIM :
          sb.append("EMS: Small Animation");
          break;
        case EMS_LARGE_PICTURE :
          sb.append("EMS: Large Picture");
          break;
        case EMS_SMALL_PICTURE :
          sb.append("EMS: Small Picture");
          break;
        case EMS_VARIABLE_PICTURE :
          sb.append("EMS: Variable Picture");
          break;
        case EMS_PROMPT_INDICATOR :
          sb.append("EMS: User Prompt indicator");
          break;
        default :
          sb.append("RESERVED");
      }
    }

    sb.append("), length: ").append(getLength());
    // The hex data part is appended only when data has at least one byte.
    if (getLength() > 0) {
      sb.append(data2String());
    }
    return sb.toString();
  }

  /**
   * Subclasses can override this hook for the data part of toString; here the whole data array is
   * passed to HexUtil.toHex.
   */
  protected String data2String() {
    return new StringBuffer(", data: ").append(HexUtil.toHex(getData())).toString();
  }
}

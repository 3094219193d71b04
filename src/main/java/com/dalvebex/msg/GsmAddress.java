/*
 * Holds a GSM address as a type of number (TON), a numbering plan (NPI) and its text, and converts
 * it to and from the hex address field of a PDU. The public constructors classify a plain string
 * or take explicit TON and NPI. parseEncoded fills an instance made by the protected empty
 * constructor, getEncodedLength reports how many hex characters that field spans, and encode
 * writes the length, type octet and swapped digits back out. GsmHelper does the digit packing and
 * the alphabet conversion.
 */
package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.Serializable;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class GsmAddress extends Address implements Cloneable, Serializable {

  private static final long serialVersionUID = 5188869600493872339L;

  // logger
  private static Log        LOG = LogService.getLogInstance("com.dalvebex.msg.gsm.GsmAddress");

  // Type of number
  public static final byte  TON_UNKNOWN = 0;

  public static final byte  TON_INTERNATIONAL = 1;

  public static final byte  TON_NATIONAL = 2;

  public static final byte  TON_NETWORK_SPECIFIC = 3;

  public static final byte  TON_SUBSCRIBER_NUMBER = 4;

  public static final byte  TON_ALPHANUMERIC = 5;

  public static final byte  TON_ABBREVIATED = 6;

  // Numbering Plan Identification
  public static final byte  NPI_UNKNOWN = 0;

  public static final byte  NPI_PHONE = 1;

  public static final byte  NPI_X121 = 3;

  public static final byte  NPI_TELEX = 4;

  public static final byte  NPI_NATIONAL = 8;

  public static final byte  NPI_PRIVATE = 9;

  public static final byte  NPI_ERMES = 10;

  protected byte            typeOfNumber;

  protected byte            numberingPlan;

  /**
   * Holds the low seven bits of the type-of-address octet and is set only by parseEncoded; encode
   * rebuilds that octet from typeOfNumber and numberingPlan instead.
   */
  protected short           typeOfAddress;

  protected GsmAddress() {

    typeOfNumber = TON_UNKNOWN;
    numberingPlan = NPI_UNKNOWN;
    address = "";

  }

  /**
   * Any character other than a digit, blank or '+' gives TON_ALPHANUMERIC with NPI_UNKNOWN, and
   * the text is kept as is. A leading '+' gives TON_INTERNATIONAL with the '+' stripped, so
   * "+4912345" is stored as "4912345". Anything else, including null, gives TON_UNKNOWN with
   * NPI_PHONE and keeps the address the superclass constructor stored.
   */
  public GsmAddress(String address) {

    super(address);

    numberingPlan = NPI_PHONE;

    if (address == null) {
      typeOfNumber = TON_UNKNOWN;
    } else {

      // Anything other than digits, blanks and '+' makes this an alphanumeric address
      CharacterIterator iter = new StringCharacterIterator(address);

      boolean alpha = false;

      char c = iter.first();

      while (c != CharacterIterator.DONE) {

        if (!Character.isDigit(c) && c != ' ' && c != '+') {
          alpha = true;
          break;
        }

        c = iter.next();

      }

      if (alpha) {

        typeOfNumber = TON_ALPHANUMERIC;
        numberingPlan = NPI_UNKNOWN;

        this.address = address;

      } else if (address.startsWith("+")) {

        typeOfNumber = TON_INTERNATIONAL;
        this.address = address.substring(1);

      } else {

        typeOfNumber = TON_UNKNOWN;

      }

    }

  }

  /**
   * TON and NPI are stored without a range check, but encode packs them into only 3 and 4 bits.
   */
  public GsmAddress(String address, byte ton, byte npi) throws IllegalArgumentException {

    super(address);

    if (address == null) {
      throw new IllegalArgumentException("Address may not be null.");
    }

    this.address = address;

    typeOfNumber = ton;
    numberingPlan = npi;

  }

  public byte getNPI() {
    return numberingPlan;
  }

  public byte getTON() {
    return typeOfNumber;
  }

  /**
   * The first byte is a digit count. It is rounded up to even because two digits share an octet,
   * then 4 is added for the length and type bytes. For "0B91..." the count 11 becomes 12, giving
   * 16; a zero count gives 4.
   */
  static int getEncodedLength(String encoded) {

    String len = encoded.substring(0, 2);

    int i = Integer.parseInt(len, 16);
    int e = i + i % 2;

    if (e == 0) {
      return 4;
    } else {
      return e + 4;
    }

  }

  static GsmAddress parseEncoded(String encoded) {

    GsmAddress addr = new GsmAddress();

    String hlen = encoded.substring(0, 2);
    int len = Integer.parseInt(hlen, 16);

    encoded = encoded.substring(2);

    String type = encoded.substring(0, 2);

    // Bit 7 is masked off, leaving TON in bits 6-4 and NPI in bits 3-0. For example, 0x91 becomes
    // 0x11, which is TON 1 and NPI 1 and earns the '+' prefix below.
    addr.typeOfAddress = (short) (Short.parseShort(type, 16) & 0x7f);
    addr.typeOfNumber = (byte) (addr.typeOfAddress >> 4);
    addr.numberingPlan = (byte) (addr.typeOfAddress & 0x0f);

    encoded = encoded.substring(2);
    addr.address = encoded;

    StringBuffer buffer = new StringBuffer(len + 1);

    if (addr.typeOfNumber == TON_INTERNATIONAL && addr.numberingPlan == NPI_PHONE) {
      buffer.append("+");
    }

    // Alphanumeric addresses are encoded using the GSM default alphabet
    // (GSM 03.38).

    if (addr.typeOfNumber == TON_ALPHANUMERIC) {
      // Alphanumeric text is hex-decoded, unpacked from septets and mapped from the GSM alphabet.
      // On any failure the error is only logged, and address keeps whatever value it held at that
      // point, starting with the raw hex.
      try {

        byte[] septets = GsmHelper.unpackSeptetsAll(GsmHelper.decodeIA5(addr.address));
        addr.address = new String(septets, "UTF-8");

        addr.address = GsmHelper.gsm2iso(addr.address);

      } catch (Exception e) {

        LOG.error("Exception while converting alphanumeric address", e);

      }
    } else {

      // Numeric bodies are decoded using the digit count len and appended after any '+'.
      buffer.append(GsmHelper.decodeSeptetString(len, addr.address));

      addr.address = buffer.toString();

    }

    return addr;

  }

  /**
   * Writes the address length as a hex byte, then a type octet made of a set top bit, 3 TON bits
   * and 4 NPI bits, then the digits with their semi-octets swapped. For example, TON 1 and NPI 1
   * give binary 10010001, which is hex 91. The length counts the stored characters, and an
   * international address is stored without its '+'.
   */
  String encode() {

    StringBuffer tos = new StringBuffer(8);
    StringBuffer buffer;

    int len = address.length();
    buffer = new StringBuffer(len + 4);

    String hlen = com.dalvebex.util.HexUtil.toHexByte(len);

    buffer.append(hlen);

    tos.append("1");
    tos.append(com.dalvebex.util.HexUtil.toBinaryPadded(typeOfNumber, 3));
    tos.append(com.dalvebex.util.HexUtil.toBinaryPadded(numberingPlan, 4));

    buffer.append(com.dalvebex.util.HexUtil.binaryToHex(tos.toString()));

    buffer.append(GsmHelper.swapSemiOctets(address));

    return buffer.toString();

  }

  /**
   * TON and NPI values outside the named constants are labelled Unknown.
   */
  public String toString() {

    StringBuffer buffer = new StringBuffer();

    buffer.append("Number: ").append(address);

    buffer.append(", Type of Nr: (0x").append(com.dalvebex.util.HexUtil.toHexByte(typeOfNumber))
        .append(") ");

    switch (typeOfNumber) {

      case TON_INTERNATIONAL:
        buffer.append("International");
        break;

      case TON_NATIONAL:
        buffer.append("National");
        break;

      case TON_NETWORK_SPECIFIC:
        buffer.append("Network specific");
        break;

      case TON_SUBSCRIBER_NUMBER:
        buffer.append("Subscriber number");
        break;

      case TON_ALPHANUMERIC:
        buffer.append("Alphanumeric");
        break;

      case TON_ABBREVIATED:
        buffer.append("Abbreviated");
        break;

      default:
        buffer.append("Unknown");
        break;

    }

    // Npi

    buffer.append(", NPI: (0x").append(com.dalvebex.util.HexUtil.toHexByte(numberingPlan))
        .append(") ");

    switch (numberingPlan) {

      case NPI_PHONE:
        buffer.append("ISDN/Telephone (E.164/E.163)");
        break;

      case NPI_X121:
        buffer.append("Data (X.121)");
        break;

      case NPI_TELEX:
        buffer.append("Telex");
        break;

      case NPI_NATIONAL:
        buffer.append("National");
        break;

      case NPI_PRIVATE:
        buffer.append("Private");
        break;

      case NPI_ERMES:
        buffer.append("ERMES (ETSI DE/PS3 01-3)");
        break;

      default:
        buffer.append("Unknown");

    }

    return buffer.toString();

  }

  void setTypeOfNumber(byte typeOfNumber) {
    this.typeOfNumber = typeOfNumber;
  }

  void setNumberingPlan(byte numberingPlan) {
    this.numberingPlan = numberingPlan;
  }

}

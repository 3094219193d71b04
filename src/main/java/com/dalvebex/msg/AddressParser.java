/*
 * Reads and writes the service centre address field that opens a PDU, reusing the inherited GSM
 * address fields and encoding. parseAddress fills a fresh instance from the head of the hex
 * string, and encode replaces the inherited length octet with an octet count.
 */
package com.dalvebex.msg;

/**
 * The service centre address at the head of a PDU. Unlike the other address fields, its length
 * octet counts the octets that follow (type and digits), not the digits.
 */
class AddressParser extends GsmAddress {

  private static final long serialVersionUID = -2468010347318950315L;

  private AddressParser() {
    super();
  }

  AddressParser(String smsc) {
    super(smsc);
  }

  /**
   * @return the number of hex characters of the service centre address field, its length octet
   *         included.
   */
  static int getAddressLength(String pdu) {
    // The length octet counts octets of two hex characters each, so a head of "07" gives 2 + 2 * 7
    // = 16 characters, and "00" gives 2.
    return 2 + 2 * Integer.parseInt(pdu.substring(0, 2), 16);
  }

  /**
   * @return the service centre address at the head of the PDU, or null when the field is empty
   *         (the modem's default service centre).
   */
  static GsmAddress parseAddress(String pdu) {
    int len = getAddressLength(pdu);
    if (len <= 2) {
      return null;
    }
    AddressParser addr = new AddressParser();
    // The mask drops the top bit of the type octet, which leaves the type of number in bits 4 to 6
    // and the numbering plan in bits 0 to 3.
    addr.typeOfAddress = (short) (Short.parseShort(pdu.substring(2, 4), 16) & 0x7f);
    addr.typeOfNumber = (byte) (addr.typeOfAddress >> 4);
    addr.numberingPlan = (byte) (addr.typeOfAddress & 0x0f);
    String digits = GsmHelper.swapSemiOctets(pdu.substring(4, len));
    // An odd digit count is padded with F in the last semi-octet, and the swap leaves that F at
    // the end.
    if (digits.endsWith("F") || digits.endsWith("f")) {
      digits = digits.substring(0, digits.length() - 1);
    }
    addr.address = (addr.typeOfNumber == TON_INTERNATIONAL ? "+" : "") + digits;
    return addr;
  }

  String encode() {
    if (address == null || address.length() == 0) {
      return "00";
    }
    String enc = super.encode();
    // the octets after the length octet: the type octet and the swapped digits
    return com.dalvebex.util.HexUtil.toHexByte((enc.length() - 2) / 2) + enc.substring(2);
  }
}

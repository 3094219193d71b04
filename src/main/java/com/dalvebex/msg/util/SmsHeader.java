/*
 * Models a user data header as an ordered list of elements. parseHeader reads a length-prefixed
 * byte array into typed elements, and add appends elements. getLength and getBytes serialize the
 * elements back with the same length prefix. The Vector is the only state, and its insertion order
 * decides the order of both output methods.
 */
package com.dalvebex.msg.util;

import java.util.Enumeration;
import java.util.Vector;

public class SmsHeader {
  private Vector headerElements = new Vector();

  public static SmsHeader parseHeader(byte[] data) throws HeaderParseException {
    // factory method
    SmsHeader result = new SmsHeader();

    // A null or empty array yields an empty header rather than an error.
    if (data == null || data.length < 1) {
      return result;
    }
    try {
      // The first byte counts the element bytes that follow it, not itself, so indices 1 to len
      // are walked.
      int len = data[0] & 0xFF;
      int hlen, hid;

      // each element: id byte, length byte, then hlen data bytes
      for (int i = 1; i <= len; i += hlen) {
        // Here i steps past the id and length bytes, and the loop update steps past the element
        // data. For 05 00 03 2A 02 01, len 5 gives one concatenation element with data 2A 02 01,
        // and i ends at 6.
        hid = data[i++] & 0xFF;
        hlen = data[i++] & 0xFF;
        byte[] ndata = new byte[hlen];

        // If hlen runs past the end of the array, the copy throws and the catch below rethrows it
        // as HeaderParseException.
        System.arraycopy(data, i, ndata, 0, hlen);
        SmsHeaderElement element = null;

        switch (hid) {
          case SmsHeaderElement.CONCAT_SM_8BIT_REF:
          case SmsHeaderElement.CONCAT_SM_16BIT_REF:
            element = new ConcatHeaderElement(hid, ndata);
            break;
          case SmsHeaderElement.APPL_PORT_ADDR_8_BIT:
          case SmsHeaderElement.APPL_PORT_ADDR_16_BIT:
            element = new PortAddressingHeaderElement(hid, ndata);
            break;
          // Ids without a subclass keep their raw bytes in a plain SmsHeaderElement.
          default:
            element = new SmsHeaderElement(hid, ndata);
        }
        result.add(element);
      } // for
    } catch (Exception ex) {
      throw new HeaderParseException(ex.getMessage());
    }

    return result;
  }

  public void add(SmsHeaderElement elem) {
    if (elem != null) {
      headerElements.add(elem);
    }
  }

  public Enumeration elements() {
    return headerElements.elements();
  }

  /**
   * Each element counts its data length plus 2 for its id and length bytes; the leading
   * total-length byte is not included.
   */
  public int getLength() {
    if (headerElements.size() < 1) {
      return 0;
    }

    int result = 0;
    Enumeration en = headerElements.elements();

    while (en.hasMoreElements()) {
      result += (((SmsHeaderElement)en.nextElement()).getLength() + 2);
    }

    return result;
  }

  public String toString() {
    int len = getLength();
    StringBuffer sb = new StringBuffer();

    sb.append("SmsHeader, length=").append(len);
    if (len > 0) {
      sb.append("\n# of elements: ").append(headerElements.size());

      for (int i = 0; i < headerElements.size(); i++) {
        SmsHeaderElement element = (SmsHeaderElement)headerElements.get(i);

        sb.append("\nelement[").append(String.valueOf(i)).append("]: ").append(element
                                                                               .toString());
      }
    }

    return sb.toString();
  }

  public byte[] getBytes() {
    int len = getLength();
    byte[] result = new byte[len + 1];
    int pos = 1;
    Enumeration en = elements();

    // The prefix keeps only the low 8 bits of len, while the array holds every element byte.
    result[0] = (byte)(len & 0xFF);
    while (en.hasMoreElements()) {
      byte[] data = ((SmsHeaderElement)en.nextElement()).getBytes();

      System.arraycopy(data, 0, result, pos, data.length);
      pos += data.length;
    }
    return result;
  }
}

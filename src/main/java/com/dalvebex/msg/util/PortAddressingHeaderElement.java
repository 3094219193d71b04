/*
 * Holds the destination and originator application ports of an SMS user data header element, in
 * either 8-bit or 16-bit form. The public constructor encodes the ports into the data bytes. The
 * protected constructor, called from SmsHeader.parseHeader, decodes the ports from data that has
 * already been split out. toString adds a port description from a properties resource when one
 * exists for the destination port.
 */
package com.dalvebex.msg.util;

import com.dalvebex.util.MessageResources;

/**
 * These header elements specify the port address of the receiver and the sender,
 * either as 8-bit or as 16-bit addresses.
 */
public class PortAddressingHeaderElement extends SmsHeaderElement {
  private int destinationPort;
  private int originatorPort;
  private static MessageResources mr
                 = MessageResources.getHandler("/com/dalvebex/msg/resource.properties");

  private PortAddressingHeaderElement() {
  }

  /**
   * Ports are stored exactly as given, but only their low 8 or 16 bits are encoded. For example,
   * destination 0x1234 in 8-bit mode is written as 0x34, while getDestinationPort still returns
   * 0x1234.
   */
  public PortAddressingHeaderElement(boolean deprecated8bitAddr, int destinationPort, int originatorPort) {
    this.destinationPort = destinationPort;
    this.originatorPort = originatorPort;
    id = deprecated8bitAddr ? APPL_PORT_ADDR_8_BIT : APPL_PORT_ADDR_16_BIT;
    if(deprecated8bitAddr) {
      data = new byte[2];
      data[0] = (byte)(destinationPort & 0xFF);
      data[1] = (byte)(originatorPort & 0xFF);
    } else {
      data = new byte[4];
      // Each port is written big-endian, high byte first, so 2948 (0x0B84) becomes 0x0B, 0x84.
      data[0] = (byte)(((destinationPort & 0xFF00) >> 8) & 0xFF);
      data[1] = (byte)(destinationPort & 0xFF);
      data[2] = (byte)(((originatorPort & 0xFF00) >> 8) & 0xFF);
      data[3] = (byte)(originatorPort & 0xFF);
    }
  }

  public int getDestinationPort() {
    return this.destinationPort;
  }

  public int getOriginatorPort() {
    return this.originatorPort;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Application Port Addressing, ");
    sb.append((getID() == APPL_PORT_ADDR_8_BIT ? "8" : "16"));
    sb.append("-bit Address, Destination Port: ");
    sb.append(destinationPort);

    // The key is built from the decimal destination port, for example iana.port.2948; a null
    // result means no description is appended.
    String msg = mr.getRawString("iana.port." + destinationPort);

    if (msg != null) {
      sb.append(" (").append(msg).append(")");
    }
    sb.append(", Originator Port: ").append(originatorPort);
    return sb.toString();
  }

  /**
   * This constructor is protected so one must use the factory method
   * SmsHeader.parseHeader(byte[] data) to get the right element.
   */
  protected PortAddressingHeaderElement(int id, byte[] data) throws HeaderParseException {
    super(id, data);
    try {
      // Any id other than the 16-bit one is decoded as 8-bit. Data shorter than the chosen form
      // needs makes an index fail, which is rethrown as HeaderParseException.
      if (id == APPL_PORT_ADDR_16_BIT) {
        destinationPort = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        originatorPort = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
      } else { // APPL_PORT_ADDR_8_BIT
        destinationPort = (data[0] & 0xFF);
        originatorPort = (data[1] & 0xFF);
      }
    } catch (Exception ex) {
      throw new HeaderParseException(ex.toString());
    }
  }
}

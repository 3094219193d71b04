package com.dalvebex.msg.util;

/**
 * This header element is used for 'concatenated short messages', so one
 * can send longer SMS messages which have to be split up into several ones.
 *
 * The reference number occupies 8 or 16 bit and is interpreted as an
 * unsigned integer. The maximum number and the sequence number are
 * stored in one byte each.
 */
public class ConcatHeaderElement extends SmsHeaderElement {
  private int refNumber;
  private int maxNumber;
  private int seqNumber;
  private boolean eightBitRef;

  private ConcatHeaderElement() {
  }

  public ConcatHeaderElement(boolean eightBitRef, int ref, int max, int seq) {
    this.eightBitRef = eightBitRef;
    // CONCAT_SM_8BIT_REF and CONCAT_SM_16BIT_REF are the ids that SmsHeader.parseHeader maps
    // back to this class.
    this.id = (eightBitRef ? CONCAT_SM_8BIT_REF : CONCAT_SM_16BIT_REF);
    refNumber = ref;
    maxNumber = max;
    seqNumber = seq;
    if (eightBitRef) {
      data = new byte[3];
      // Only the low byte is stored, while the getters return the full int. A ref of 300 is
      // written as 44 but getRefNumber still returns 300.
      data[0] = (byte)(refNumber & 0xFF);
      data[1] = (byte)(maxNumber & 0xFF);
      data[2] = (byte)(seqNumber & 0xFF);
    } else {
      data = new byte[4];
      // Big-endian. A ref of 0x1234 gives data[0] = 0x12 and data[1] = 0x34.
      data[0] = (byte)((refNumber & 0xFF00) >> 8);
      data[1] = (byte)(refNumber & 0x00FF);
      data[2] = (byte)(maxNumber & 0xFF);
      data[3] = (byte)(seqNumber & 0xFF);
    }
  }

  public void setMaxNumber(int max) {
    maxNumber = max;
    // The 16-bit reference takes two bytes, which shifts the max and seq positions by one.
    data[eightBitRef ? 1 : 2] = (byte)(maxNumber & 0xFF);
  }

  public void setSeqNumber(int seq) {
    seqNumber = seq;
    data[eightBitRef ? 2 : 3] = (byte)(seqNumber & 0xFF);
  }

  public int getRefNumber() {
    return this.refNumber;
  }

  public int getMaxNumber() {
    return this.maxNumber;
  }

  public int getSeqNumber() {
    return this.seqNumber;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Concatenated SMS, ");
    sb.append((getID() == CONCAT_SM_8BIT_REF ? "8" : "16"));
    sb.append("-bit Reference Nr: ");
    sb.append(refNumber).append(", Maximum Nr of SMS: ");
    sb.append(maxNumber).append(", Current Nr: ");
    sb.append(seqNumber);
    return sb.toString();
  }

  /**
   * This constructor is protected so one must use the factory method
   * SmsHeader.parseHeader(byte[] data) to get the right element.
   */
  protected ConcatHeaderElement(int id, byte[] data) throws HeaderParseException {
    super(id, data);

    try {
      // The layout is chosen by data length, not by id. Exactly 3 bytes means 8-bit; any other
      // length is read as 16-bit, and bytes past index 3 are ignored.
      if (data.length == 3) {
        eightBitRef = true;
        refNumber = data[0] & 0xFF;
        maxNumber = data[1] & 0xFF;
        seqNumber = data[2] & 0xFF;
      } else {
        eightBitRef = false;
        refNumber = (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        maxNumber = data[2] & 0xFF;
        seqNumber = data[3] & 0xFF;
      }
    } catch (Exception ex) {
      // Data too short for its layout ends up here as a HeaderParseException.
      throw new HeaderParseException(ex.toString());
    }
  }
}

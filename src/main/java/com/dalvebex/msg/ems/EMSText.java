package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;

import java.io.UnsupportedEncodingException;

/**
 * A text element holding either a String (public constructors) or raw bytes (incoming data), plus
 * an optional format.
 */
public class EMSText extends EMSElement {

  private static final long serialVersionUID = -6406746849617859882L;

  private EMSTextFormat format;
  private String text;
  private byte[] rawData;

  private EMSText() {
  }

  /**
   * Creates a text object based on the given string and with default text formatting
   * (<code>format</code> is set to <code>null</code>).
   *
   * @param text the text string
   * @throws IllegalArgumentException if <code>text</code> is <code>null</code>
   * @see #EMSText(String, EMSTextFormat)
   */
  public EMSText(String text) {
    this(text, null);
  }

  /**
   * Creates a text object based on the given string and formatting.
   *
   * @param text the text string
   * @param format style of the text, may be <code>null</code>
   */
  public EMSText(String text, EMSTextFormat format) {
    if (text == null)
      throw new IllegalArgumentException(res.getString("ems.txt.enn"));
    this.format = format;
    this.text = text;
  }

  // used when converting incoming objects
  EMSText(byte[] text, EMSTextFormat format) {
    this.rawData = text;
    this.format = format;
  }

  /**
   * @return the format style of this text object which may be <code>null</code>
   */
  public EMSTextFormat getFormat() {
    return format;
  }

  SmsHeaderElement toHeaderElement() {
    // Unformatted text needs no header element.
    if (format == null)
      return null;
    byte[] fmt = format.toBytes();
    // Two leading zero bytes followed by the 1 or 2 format bytes give 3 or 4 bytes, which is the
    // layout EMSTextFormat(byte[]) reads back.
    byte[] data = new byte[fmt.length + 2];
    data[0] = 0x00;
    data[1] = 0x00;
    data[2] = fmt[0];
    if (fmt.length > 1)
      data[3] = fmt[1];
    // text formatting
    return new SmsHeaderElement(SmsHeaderElement.EMS_TEXT_FMT, data);
  }

  // sets the second data byte of the given header element
  static void setSecondHeaderByte(SmsHeaderElement header, int value) {
    // A null header, or data shorter than 2 bytes, is ignored. Only the low 8 bits of value are
    // stored.
    if (header == null)
      return;
    byte[] data = header.getData();
    if (data != null && data.length > 1)
      data[1] = (byte)value;
  }

  /**
   * @return the text
   */
  public String getText() {
    return text;
  }

  /* package */ byte[] getRawData() {
    return rawData;
  }

  /* package */ void setText(String text) {
    this.text = text;
  }

  /* package */ void setRawData(byte[] data) {
    this.rawData = data;
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("EMS Text: '");
    if (rawData != null) {
      try {
        // Raw bytes are decoded with the message encoding, falling back to the platform default.
        sb.append(new String(rawData, EMSMessage.TEXT_ENCODING));
      } catch (UnsupportedEncodingException ex) {
        sb.append(new String(rawData));
      }
    } else {
      sb.append(text);
    }
    sb.append("', style: ").append(format);
    return sb.toString();
  }
}

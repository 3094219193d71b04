/*
 * Keeps one EMS text style as two ints: styleFlags holds the style byte, and colorFlags holds an
 * optional color byte or -1 when no color is set. In the style byte, bits 0-1 are the alignment,
 * bits 2-3 the size, and 0x10, 0x20, 0x40 and 0x80 are bold, italic, underline and strikethrough.
 * Each setter clears its own bits with a mask, ORs in the new value and returns this, so calls can
 * be chained. toBytes turns the state into one or two bytes, and equals and hashCode are both
 * built on those bytes, so they agree with each other.
 */
package com.dalvebex.msg.ems;

import java.io.Serializable;

/**
 * Represents a certain text format.
 */
public class EMSTextFormat implements Serializable {

  private static final long serialVersionUID = 6322869381767495674L;

  // styles
  /** Alignment Flags. */
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;
  public static final int ALIGN_DEFAULT = 3;
  /** Size flags. */
  public static final int SIZE_NORMAL = 0;
  public static final int SIZE_LARGE = 4;
  public static final int SIZE_SMALL = 8;
  // colors
  public static final int BLACK = 0;
  public static final int DARK_GREY = 1;
  public static final int DARK_RED = 2;
  public static final int DARK_YELLOW = 3;
  public static final int DARK_GREEN = 4;
  public static final int DARK_CYAN = 5;
  public static final int DARK_BLUE = 6;
  public static final int DARK_MAGENTA = 7;
  public static final int GREY = 8;
  public static final int WHITE = 9;
  public static final int RED = 10;
  public static final int YELLOW = 11;
  public static final int GREEN = 12;
  public static final int CYAN = 13;
  public static final int BLUE = 14;
  public static final int MAGENTA = 15;

  /** Normal formatting. */
  public static final EMSTextFormat NORMAL = new EMSTextFormat().setSize(SIZE_NORMAL);
  /** Large formatting. */
  public static final EMSTextFormat LARGE = new EMSTextFormat().setSize(SIZE_LARGE);
  /** Small formatting. */
  public static final EMSTextFormat SMALL = new EMSTextFormat().setSize(SIZE_SMALL);
  /** Bold formatting. */
  public static final EMSTextFormat BOLD = new EMSTextFormat().setBold(true);
  /** Italic formatting. */
  public static final EMSTextFormat ITALIC = new EMSTextFormat().setItalic(true);
  /** Underlined formatting. */
  public static final EMSTextFormat UNDERLINE = new EMSTextFormat().setUnderline(true);

  /**
   * Starts with ALIGN_DEFAULT (3) in the two alignment bits, normal size and no style bits set.
   */
  private int styleFlags = ALIGN_DEFAULT;
  /**
   * -1 means no color; toBytes then emits only the style byte.
   */
  private int colorFlags = -1;

  public EMSTextFormat() {
  }

  // construct from a UserData block of at least 3 bytes (4 with colors)
  /* package */ EMSTextFormat(byte[] blob) {
    // Byte 2 is the style and byte 3 the optional color, matching the layout
    // EMSText.toHeaderElement writes after its two leading zero bytes; a color is read only when
    // the blob has exactly 4 bytes.
    if (blob.length < 3)
      throw new IllegalArgumentException("Illegal length of UserData, can't create a formated text.");
    styleFlags = blob[2];
    if (blob.length == 4)
      colorFlags = blob[3] & 0xFF;
  }

  /**
   * Sets the alignment mode. Illegal values are ignored.
   *
   * @param alignment one of the ALIGN_ values
   * @return the object itself
   */
  public EMSTextFormat setAlignment(int alignment) {
    // Accepts only 0..3, the values that fit in the two alignment bits.
    if (alignment < ALIGN_LEFT || alignment > ALIGN_DEFAULT)
      return this;

    // 0xFC clears bits 0-1 and keeps the rest; for example 0x13 (bold, default alignment) with
    // setAlignment(1) gives 0x10 | 1 = 0x11.
    styleFlags &= 0xFC;
    styleFlags |= alignment;
    return this;
  }

  public int getAlignment() {
    return styleFlags & 0x03;
  }

  public EMSTextFormat setSize(int size) {
    // Only 0, 4 and 8 are accepted; 12, which would also fit in bits 2-3, is rejected.
    if (size != SIZE_NORMAL && size != SIZE_LARGE && size != SIZE_SMALL)
      return this;

    // 0xF3 clears the two size bits before the new size is ORed in.
    styleFlags &= 0xF3;
    styleFlags |= size;
    return this;
  }

  public int getSize() {
    return styleFlags & 0x0C;
  }

  public EMSTextFormat setBold(boolean mode) {
    // Setting ORs in 0x10; clearing ANDs with its complement 0xEF. The italic, underline and
    // strikethrough setters below follow the same pattern with their own bits.
    if (mode)
      styleFlags |= 0x10;
    else
      styleFlags &= 0xEF;
    return this;
  }

  public boolean getBold() {
    return (styleFlags & 0x10) != 0;
  }

  public EMSTextFormat setItalic(boolean mode) {
    if (mode)
      styleFlags |= 0x20;
    else
      styleFlags &= 0xDF;
    return this;
  }

  public boolean getItalic() {
    return (styleFlags & 0x20) != 0;
  }

  public EMSTextFormat setUnderline(boolean mode) {
    if (mode)
      styleFlags |= 0x40;
    else
      styleFlags &= 0xBF;
    return this;
  }

  public boolean getUnderline() {
    return (styleFlags & 0x40) != 0;
  }

  public EMSTextFormat setStrikethrough(boolean mode) {
    if (mode)
      styleFlags |= 0x80;
    else
      styleFlags &= 0x7F;
    return this;
  }

  public boolean getStrikethrough() {
    return (styleFlags & 0x80) != 0;
  }

  /**
   * Set fore- and background color of the text.
   *
   * @param fgColorNo number of the fore color, see the constants
   * @param bgColorNo number of the background color, see the constants
   * @return the object itself (or <code>this</code>) for operation chaining
   * @see #BLACK
   * @see #WHITE
   */
  public EMSTextFormat setColor(int fgColorNo, int bgColorNo) {
    // Both numbers must fit in a nibble, 0..15; otherwise the call changes nothing.
    if (fgColorNo < BLACK || fgColorNo > MAGENTA || bgColorNo < BLACK || bgColorNo > MAGENTA)
      return this;

    // The background goes in the high nibble and the foreground in the low one; for example, fg
    // RED (10) on bg WHITE (9) gives 0x9A.
    colorFlags = ((bgColorNo << 4) & 0xf0) | (fgColorNo & 0x0F);
    return this;
  }

  public int getFgColor() {
    // Returns -1 for both colors while colorFlags is unset.
    return colorFlags < 0 ? -1 : colorFlags & 0x0F;
  }

  public int getBgColor() {
    return colorFlags < 0 ? -1 : (colorFlags & 0xF0) >> 4;
  }

  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (o instanceof EMSTextFormat) {
      byte[] otherBytes = ((EMSTextFormat)o).toBytes();
      byte[] bytes = toBytes();
      // Two formats are equal when their style bytes match and either both have no color or both
      // carry the same color byte.
      if (otherBytes[0] != bytes[0])
        return false;
      if (otherBytes.length == 1 && bytes.length == 1)
        return true;
      else if (otherBytes.length == bytes.length && otherBytes[1] == bytes[1])
        return true;
    }
    return false;
  }

  /* package */ byte[] toBytes() {
    byte[] ba = new byte[colorFlags < 0 ? 1 : 2];
    ba[0] = (byte)styleFlags;
    if (colorFlags >= 0)
      ba[1] = (byte)colorFlags;
    return ba;
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("EMSTextStyle, alignment=");
    switch (getAlignment()) {
      case ALIGN_CENTER:
        sb.append("CENTER");
        break;
      case ALIGN_DEFAULT:
        sb.append("DEFAULT");
        break;
      case ALIGN_LEFT:
        sb.append("LEFT");
        break;
      case ALIGN_RIGHT:
        sb.append("RIGHT");
        break;
      default:
        sb.append("[UNKNOWN]");
    }
    sb.append(", size=");
    // A style byte read from a blob can hold both size bits (0x0C), which is printed as [UNKNOWN].
    switch (getSize()) {
      case SIZE_LARGE:
        sb.append("LARGE");
        break;
      case SIZE_NORMAL:
        sb.append("NORMAL");
        break;
      case SIZE_SMALL:
        sb.append("SMALL");
        break;
      default:
        sb.append("[UNKNOWN]");
        break;
    }
    sb.append(", bold=").append(getBold());
    sb.append(", italic=").append(getItalic());
    sb.append(", underline=").append(getUnderline());
    sb.append(", strikethrough=").append(getStrikethrough());
    if (colorFlags >= 0) {
      sb.append(", fg-color=").append(colorName(getFgColor()));
      sb.append(", bg-color=").append(colorName(getBgColor()));
    }
    return sb.toString();
  }

  /**
   * Bit 0x08 marks the bright variant, so OR-ing it maps a dark color onto its bright constant;
   * for example, 6 has bit 0x08 clear, giving "DARK_", and 6 | 8 = 14 names BLUE, so the result is
   * DARK_BLUE. The four grey shades are matched first because 1 | 8 = 9 would name WHITE.
   */
  private static String colorName(int color) {
    switch (color) {
      case BLACK:
        return "BLACK";
      case DARK_GREY:
        return "DARK_GREY";
      case GREY:
        return "GREY";
      case WHITE:
        return "WHITE";
      default:
        final StringBuffer sb = new StringBuffer();
        if ((color & 0x08) == 0) {
          sb.append("DARK_");
        }
        switch (color | 0x08) {
          case RED:
            sb.append("RED");
            break;
          case GREEN:
            sb.append("GREEN");
            break;
          case YELLOW:
            sb.append("YELLOW");
            break;
          case CYAN:
            sb.append("CYAN");
            break;
          case BLUE:
            sb.append("BLUE");
            break;
          case MAGENTA:
            sb.append("MAGENTA");
            break;
          default:
            sb.append("???");
            break;
        }
        return sb.toString();
    }
  }

  /**
   * Shifts each byte in from the right, with bytes sign-extended; for example, style 0x03 with
   * color 0x9A gives 3 << 8 = 768, then 768 + (-102) = 666.
   */
  public int hashCode() {
    byte[] b = toBytes();
    int hash = 0;
    for (int i = 0; i < b.length; i++) {
      hash <<= 8;
      hash += b[i];
    }
    return hash;
  }
}

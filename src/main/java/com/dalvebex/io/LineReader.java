/*
 * Splits a byte stream into text lines, one byte per character. It keeps whether the last line
 * ended in CR between calls, so a CR LF pair split across two calls still counts as one line end.
 */
package com.dalvebex.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines of bytes from a stream. CR, LF and CRLF each end a line. In modem mode the
 * unterminated "> " prompt at the start of a line comes back as the line ">".
 */
public class LineReader {

  private InputStream in;

  private boolean modemMode;

  /** The last line ended with CR, so an LF right after it is part of that line end. */
  private boolean afterCR;

  public LineReader(InputStream in, boolean modemMode) {
    // Buffered because readLine pulls one byte at a time.
    this.in = new BufferedInputStream(in);
    this.modemMode = modemMode;
  }

  /**
   * @return the next line without its line end, or null at the end of the stream.
   */
  public String readLine() throws IOException {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = in.read()) != -1) {
      // Example: for a, CR, LF, b, the CR ends "a", this skips the LF on the next call, and that
      // call then gives "b"; a lone LF still ends a line, possibly an empty one.
      if (c == '\n' && afterCR) {
        afterCR = false;
        continue;
      }
      afterCR = (c == '\r');
      if (c == '\r' || c == '\n') {
        return line.toString();
      }
      // The cast maps each byte to the character of the same code, so bytes above 127 become
      // Latin-1 characters.
      line.append((char) c);
      // The prompt has no line end, so waiting for one would block; the line is returned as soon
      // as a space follows a leading >.
      if (modemMode && line.length() == 2 && line.charAt(0) == '>' && c == ' ') {
        return ">";
      }
    }
    // A final line without a line end is still returned; null only when the stream ends with
    // nothing read.
    return line.length() > 0 ? line.toString() : null;
  }

  public void close() throws IOException {
    in.close();
  }
}

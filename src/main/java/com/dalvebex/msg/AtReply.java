/*
 * Splits the raw bytes of a modem answer into trimmed lines. Each line goes to the OK flag, to the
 * error code and text, or to the list of information lines. The getters only read what the
 * constructor found, so an instance is fixed once built.
 */
package com.dalvebex.msg;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One finished answer of the modem: the information lines and the final result code (OK, ERROR,
 * +CMS ERROR or +CME ERROR with its code).
 */
class AtReply {

  private String reply;

  private Vector lines = new Vector();

  private boolean ok;

  private int cmsCode = -1;

  private String cmsText;

  AtReply(byte[] data) {
    reply = new String(data);
    // CR and LF are both delimiters, so CRLF pairs and blank lines produce no empty tokens.
    StringTokenizer st = new StringTokenizer(reply, "\r\n");
    while (st.hasMoreTokens()) {
      String line = st.nextToken().trim();
      if (line.equals("OK")) {
        ok = true;
      } else if (line.startsWith("+CMS ERROR:") || line.startsWith("+CME ERROR:")) {
        cmsText = line;
        try {
          // Both prefixes are eleven characters long, so "+CMS ERROR: 500" yields 500; a
          // non-numeric tail leaves the code at -1 but still keeps the text.
          cmsCode = Integer.parseInt(line.substring(11).trim());
        } catch (NumberFormatException e) {
          // a modem in verbose mode gives a text instead of the code
        }
      } else if (!line.equals("ERROR") && line.length() > 0) {
        // A bare ERROR sets nothing, so it shows only as isOk returning false.
        lines.addElement(line);
      }
    }
  }

  boolean isOk() {
    return ok;
  }

  /**
   * @return the information lines, without the final result code.
   */
  Vector getLines() {
    return lines;
  }

  /**
   * @return the value of the first information line starting with the prefix (e.g. "+CMGS:"),
   *         without the prefix, or null.
   */
  String getValue(String prefix) {
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      if (line.startsWith(prefix)) {
        return line.substring(prefix.length()).trim();
      }
    }
    return null;
  }

  int getCmsCode() {
    return cmsCode;
  }

  String getCmsText() {
    return cmsText;
  }

  String getReply() {
    return reply;
  }

  public String toString() {
    return reply;
  }
}

/*
 * Signals that SMS header bytes could not be parsed, and carries only a reason message.
 */
package com.dalvebex.msg.util;

import com.dalvebex.msg.ParseException;

public class HeaderParseException extends ParseException {
  private static final long serialVersionUID = 7126389110783025743L;

  public HeaderParseException(String reason) {
    super(reason);
  }
}

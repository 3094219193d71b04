package com.dalvebex.msg;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

/**
 * An exception object that wraps and holds the error message and cause
 * code as returned by a failed AT command.
 */
public class GsmException extends MessageException {

  private static final long serialVersionUID = -6103675503775213625L;

  private int gsmCause;

  private static Log LOG = LogService.getLogInstance("com.dalvebex.msg.gsm.GsmException");

  /**
   * Uses a fixed text when the reply has no CMS text. The cause is always the reply's CMS code.
   */
  GsmException(AtReply reply) {

    super(reply.getCmsText() == null ? "Generic AT command error." : reply.getCmsText());

    this.gsmCause = reply.getCmsCode();

  }

  /**
   * Also logs the failed command at debug level. The modem text, which is this exception's
   * message, is appended only when the reply is non-null.
   */
  GsmException(final String atCommand, AtReply reply) {

    super(reply.getCmsText() == null ? "Generic AT command error." : reply.getCmsText());

    this.gsmCause = reply.getCmsCode();

    if (LOG.isDebugEnabled()) {

      StringBuffer text = new StringBuffer();

      text.append("GsmException occured for AT command '" + atCommand + "'.");

      if (reply.getReply() != null) {
        text.append(" Reply from modem: '" + getMessage() + "'");
      }
      LOG.debug(text.toString());

    }

  }

  /**
   * @return The GSM cause code returned from the AT command which produced
   *         this exception.
   */
  public int getGsmCause() {
    return gsmCause;
  }

}

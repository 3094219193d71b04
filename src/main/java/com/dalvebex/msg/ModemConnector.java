/*
 * Runs AT commands against a GSM modem for GsmSmsService: each command is wrapped in an
 * IncomingMessage and submitted through the GsmConnector base class. Its answer becomes an
 * AtReply, which must be OK. A lock keeps commands strictly one at a time, which the transaction
 * numbering needs so that the next reply belongs to the command just written. init must run before
 * connect, which resets the numbering and opens the line.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.TimeoutException;

import java.io.IOException;
import java.util.Properties;

/**
 * Connector to a GSM modem on a serial line (a device path, opened as a file with the line
 * settings of the system) or behind a serial-to-TCP bridge (<code>host:port</code>).
 */
class ModemConnector extends GsmConnector implements ModemProtocol {

  /** The modem line: a device path or host:port. */
  static final String PORT    = "jsms.gsm.port";

  /** Milliseconds to wait for the answer to an AT command. */
  static final String TIMEOUT = "jsms.gsm.timeout";

  private String      port;

  /**
   * Read by init, and 10000 when the property is absent.
   */
  private long        timeout;

  /** One AT command (with its answer) at a time. */
  private final Object commandLock = new Object();

  public void init(Properties props) throws InstantiationException {
    port = props.getProperty(PORT);
    try {
      timeout = HexUtil.getLongProperty(TIMEOUT, props, 10000);
    } catch (IllegalArgumentException e) {
      // A malformed timeout is reported as InstantiationException, which GsmSmsService.init turns
      // into MessageException.
      throw new InstantiationException(e.getMessage());
    }
  }

  public void connect() throws IOException, TimeoutException {
    if (port == null) {
      throw new IOException("No modem line configured (" + PORT + ")");
    }
    // Numbering restarts, so replies in a new session are not matched against counts from an
    // earlier one.
    resetTrxNumbers();
    openLine(port);
  }

  /**
   * Only a reply answers the waiting command; unsolicited messages are incoming.
   */
  protected Object getResponseKey(Pdu received) {
    // A null key makes the base class treat the unit as incoming rather than as the answer to the
    // waiting command.
    return ((IncomingMessage) received).isReply() ? super.getResponseKey(received) : null;
  }

  /**
   * Runs an AT command.
   *
   * @throws GsmException if the modem answers with an error
   */
  AtReply execute(String command) throws IOException, TimeoutException, GsmException {
    synchronized (commandLock) {
      // The carriage return ends the command for the modem; the bare command is kept for error
      // messages.
      return send(command + "\r", command);
    }
  }

  /**
   * Sends a PDU with AT+CMGS.
   *
   * @param length the octets of the PDU after the service centre address
   * @return the message reference the modem gives the sent message
   */
  String sendPdu(String pdu, int length) throws IOException, TimeoutException, GsmException {
    synchronized (commandLock) {
      String command = "AT+CMGS=" + length;
      // First step: the modem must answer the command with the > prompt before it takes the PDU;
      // ERROR or any other answer ends the send with GsmException.
      Pdu prompt = submitOperation(new IncomingMessage(this, command + "\r"), true, timeout);
      if (!">".equals(new String(prompt.getData()))) {
        throw new GsmException(command, new AtReply(prompt.getData()));
      }
      // Second step: the hex PDU ends with Ctrl-Z (0x1A), which tells the modem to send. Both
      // steps hold the lock, so no other command can come between prompt and PDU. The +CMGS: value
      // is the message reference.
      return send(pdu + "\u001a", command).getValue("+CMGS:");
    }
  }

  private AtReply send(String data, String command) throws IOException, TimeoutException,
      GsmException {
    AtReply reply = new AtReply(submitOperation(new IncomingMessage(this, data), true, timeout)
        .getData());
    // Any answer that is not OK becomes a GsmException carrying the command and the full reply.
    if (!reply.isOk()) {
      throw new GsmException(command, reply);
    }
    return reply;
  }
}

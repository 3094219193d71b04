/*
 * Carries one unit between GsmConnector and the modem and ties replies to commands through
 * transaction numbers kept by the connector. A command unit advances the outgoing number when
 * markWritten is called after writing. A reply unit takes the next incoming number when built and
 * fails with SyncException if no command waits. Unsolicited units carry either a SIM index, to be
 * read later, or a PDU that the third constructor decodes at once.
 */
package com.dalvebex.msg;

/**
 * A unit exchanged with the modem: an AT command written to it, a reply read from it, or an
 * unsolicited message (a message or status report, or the SIM index where one is stored).
 */
class IncomingMessage implements Pdu {

  private GsmConnector connector;

  private byte[] data;

  private String simIndex;

  /** Reply to the latest command, carrying its transaction number; null otherwise. */
  private Integer trx;

  /**
   * Set only by the command constructor, and markWritten acts only when it is set.
   */
  private boolean outgoing;

  private SmsMessage message;

  /**
   * A command to be written to the modem.
   */
  IncomingMessage(GsmConnector connector, String command) {
    this.connector = connector;
    // String.getBytes uses the platform default charset.
    this.data = command.getBytes();
    this.outgoing = true;
  }

  /**
   * A reply to the latest command written.
   *
   * @throws SyncException if no command waits for this reply
   */
  IncomingMessage(GsmConnector connector, byte[] data) throws SyncException {
    this.connector = connector;
    this.data = data;
    // The number is taken from the connector at construction, so replies must be built in the
    // order they arrive.
    this.trx = connector.nextIncomingTrx();
  }

  /**
   * An unsolicited message: with a SIM index the notification of a stored message, without one
   * the header line and PDU line of a message or status report, which is decoded here. A PDU that
   * cannot be decoded leaves the unit undecoded.
   */
  IncomingMessage(GsmConnector connector, byte[] data, String simIndex) {
    this.connector = connector;
    this.data = data;
    this.simIndex = simIndex;
    if (simIndex == null) {
      // Trimming first drops the trailing line break, so the last '\n' separates the header line
      // from the PDU: "+CMT: ,24\r\nABCD\r\n" yields "ABCD", and data without a line break is
      // taken whole as the PDU.
      String text = new String(data).trim();
      String pdu = text.substring(text.lastIndexOf('\n') + 1).trim();
      try {
        message = GsmHelper.decodePDU(pdu, true, true);
      } catch (ParseException e) {
        // On failure message stays null, so isDecoded returns false while the raw data remains
        // available.
        connector.log.warn("Unable to decode incoming PDU " + pdu + ": " + e.getMessage());
      }
    }
  }

  public byte[] getData() {
    return data;
  }

  boolean isDecoded() {
    return message != null;
  }

  SmsMessage getMessage() {
    return message;
  }

  String getIndex() {
    return simIndex;
  }

  /**
   * @return true if this unit is the reply to a command.
   */
  boolean isReply() {
    return trx != null;
  }

  /**
   * Called once a command is written: the next reply must carry its transaction number.
   */
  void markWritten() {
    if (outgoing) {
      // Only commands advance the outgoing number; replies and unsolicited units leave it alone.
      connector.nextOutgoingTrx();
    }
  }

  public String toString() {
    return com.dalvebex.util.HexUtil.escape(new String(data));
  }
}

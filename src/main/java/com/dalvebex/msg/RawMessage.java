/*
 * Holds a stored-message notification until GsmSmsService's receive thread reads and deletes the
 * message by its SIM index; null indexes are skipped.
 */
package com.dalvebex.msg;

/**
 * An incoming unit that is not decoded yet: the modem's notification line and the SIM index
 * where the message is stored.
 */
class RawMessage {

  private byte[] data;

  private String simIndex;

  RawMessage(byte[] data, String simIndex) {
    this.data = data;
    this.simIndex = simIndex;
  }

  byte[] getData() {
    return data;
  }

  String getIndex() {
    return simIndex;
  }
}

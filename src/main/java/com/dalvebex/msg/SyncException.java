/*
 * Checked exception that carries only a message text, with no cause.
 */
package com.dalvebex.msg;

/**
 * Thrown when a reply from the modem does not belong to the latest command written.
 */
public class SyncException extends Exception {
  private static final long serialVersionUID = 3260871234609485311L;

  public SyncException(String message) {
    super(message);
  }
}

/*
 * Turns a validity period in minutes into the one-octet relative TP-VP code, and toString shows
 * both the minutes and that code in hex.
 */
package com.dalvebex.msg;

/**
 * A relative validity period (TP-VP) as encoded in GSM 03.40.
 */
class TimeEncoder {

  int minutes;

  TimeEncoder(int minutes) {
    this.minutes = minutes;
  }

  /**
   * Encodes a period in minutes as the relative TP-VP octet: up to 12 hours in steps of 5
   * minutes, up to 24 hours in steps of 30 minutes, up to 30 days in days and beyond in weeks (at
   * most 63). A period between two steps is rounded up.
   */
  static int encodeRelativePeriod(int minutes) {
    if (minutes <= 720) {
      // Example: 7 minutes gives (7 + 4) / 5 - 1 = 1, the code for 10 minutes. Zero or negative
      // minutes give 0.
      return Math.max(0, (minutes + 4) / 5 - 1);
    } else if (minutes <= 1440) {
      return 143 + (minutes - 720 + 29) / 30;
    } else if (minutes <= 30 * 1440) {
      return 166 + (minutes + 1439) / 1440;
    } else {
      return Math.min(255, 192 + (minutes + 10079) / 10080);
    }
  }

  public String toString() {
    return minutes + " min (0x" + com.dalvebex.util.HexUtil.toHexByte(encodeRelativePeriod(minutes)) + ")";
  }
}

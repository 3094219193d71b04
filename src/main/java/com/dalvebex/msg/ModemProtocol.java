package com.dalvebex.msg;

/**
 * Marks connectors that talk to a modem: their line reader returns the unterminated "> " prompt
 * of AT+CMGS as a line of its own.
 */
public interface ModemProtocol {
}

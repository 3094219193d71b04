/*
 * Turns a GSM modem's line-based AT responses into IncomingMessage PDUs and keeps counters that
 * pair each reply with the command written before it. getOperation reads lines through a lazily
 * built LineReader. It passes message and status notices on at once, broadcasts RING, and
 * otherwise gathers reply lines in a shared byte buffer until a final result code arrives; a read
 * failure disconnects and broadcasts an event. handleIncomming queues what comes back, and
 * submitOperation resets the counters when a send fails or times out.
 */
package com.dalvebex.msg;

import com.dalvebex.io.LineReader;
import com.dalvebex.util.MessageQueue;
import com.dalvebex.util.TimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Base class for connectors that talk to a GSM modem using AT commands.
 * 
 */
public abstract class GsmConnector extends BaseConnector {

  /**
   * Rejoins a notice header and its PDU line into the single reply text given to IncomingMessage.
   */
  private static final String  CRLF           = "\r\n";

  /**
   * The transaction counters wrap from this value back to 1, never to 0.
   */
  private static final int     MAX_TRX_NUMBER = 512;

  private LineReader           lineReader = null;

  private MessageQueue         receiveQueue;

  // Misc
  private ByteArrayOutputStream buffer;
  /**
   * writer prints each reply line into buffer, which keeps the lines across loop iterations until
   * a final result code turns them into one IncomingMessage and buffer is reset.
   */
  private PrintWriter          writer;

  private EventBroadcaster     dispatcher     = null;

  /**
   * When true, a +CPIN: line is gathered with the other reply lines until OK or ERROR; when false,
   * it ends the reply by itself. Defaults to true.
   */
  private boolean              waitForOKonCPIN;

  private Integer              outTrxNumber;
  private Integer              inTrxNumber;
  private Integer              trxNumber;

  /** Guards the transaction numbers, which are replaced on each change. */
  private final Object         trxLock        = new Object();

  GsmConnector() {

    super("com.dalvebex.msg.gsm.Connector");

    lineReader = null;

    buffer = new ByteArrayOutputStream();
    writer = new PrintWriter(buffer);

    dispatcher = null;

    waitForOKonCPIN = true;

    outTrxNumber = new Integer(0);
    inTrxNumber = new Integer(0);
    trxNumber = new Integer(0);

    resetTrxNumbers();

  }

  public abstract void init(Properties props) throws InstantiationException;

  public abstract void connect() throws IOException, TimeoutException;

  public void setReceiveQueue(MessageQueue queue) {
    this.receiveQueue = queue;
  }

  void setDispatcher(EventBroadcaster dispatcher) {
    this.dispatcher = dispatcher;
  }

  /**
   * Blocks until one complete operation has been read and returns it, or returns null after a read
   * failure. Blank lines are skipped, and notices without a comma-separated index are dropped as
   * the loop goes on.
   */
  public Pdu getOperation(InputStream is) {

    IncomingMessage msg = null;

    try {

      // The reader is built on the first stream passed in. Later calls keep reading from it,
      // whatever stream they pass, until disconnect clears it.
      if (lineReader == null) {
        lineReader = new LineReader(is, (this instanceof ModemProtocol));
      }

      while (true) {

        String line = lineReader.readLine();

        if (line == null) {

          throw new EOFException("EOF while reading line from stream");

        } else if ("".equals(line.trim())) {

          continue;

        } else if (">".equals(line)) {

          // The '>' prompt becomes a message on its own. If IncomingMessage rejects it with
          // SyncException, the warning is logged and reading continues.
          try {
            msg = new IncomingMessage(this, line.getBytes());
            break;
          } catch (SyncException e) {
            log.warn(e.getMessage());
          }

        } else if (line.startsWith("+CMT")) {

          if (line.startsWith("+CMTI")) {

            // A new message has been stored on the SIM.

            int pos = line.lastIndexOf(",");

            // The SIM storage index follows the last comma; for example, +CMTI: "SM",3 gives "3".
            if (pos > -1) {

              String idx = line.substring(pos + 1).trim();

              if (log.isDebugEnabled()) {
                log.debug("Incoming message at SIM index " + idx);
              }

              msg = new IncomingMessage(this, line.getBytes(), idx);

              break;

            }

          } else {
            // A new message follows on the next line.

            String pdu = lineReader.readLine();

            if (pdu == null) {
              throw new EOFException("EOF while reading line from stream");
            }

            // Header and PDU are rejoined with CRLF and passed with a null index, unlike the +CMTI
            // case, which passes the SIM index.
            String resp = line + CRLF + pdu + CRLF;

            if (log.isDebugEnabled()) {
              log.debug("CMT received message " + com.dalvebex.util.HexUtil.escape(resp));
            }

            msg = new IncomingMessage(this, resp.getBytes(), null);

            break;

          }

        } else if (line.startsWith("+CDS")) {

          if (line.startsWith("+CDSI")) {

            // A status report has been stored on the SIM.

            int pos = line.lastIndexOf(",");

            if (pos > -1) {

              String idx = line.substring(pos + 1).trim();

              if (log.isDebugEnabled()) {
                log.debug("Incoming status on SIM " + idx);
              }

              msg = new IncomingMessage(this, line.getBytes(), idx);

              break;

            }

          } else {

            // A status report follows on the next line.

            String pdu = lineReader.readLine();

            if (pdu == null) {
              throw new EOFException("EOF while reading line from stream");
            }

            String resp = line + CRLF + pdu + CRLF;

            if (log.isDebugEnabled()) {
              log.debug("CDS received status " + com.dalvebex.util.HexUtil.escape(resp));
            }

            msg = new IncomingMessage(this, resp.getBytes(), null);

            break;

          }

        } else if (line.startsWith("+CPIN:") && !waitForOKonCPIN) {

          // With waitForOKonCPIN false, the +CPIN: line is the last line of its reply, so any
          // lines gathered before it go out with it.
          writer.println(line);
          writer.flush();

          if (buffer.size() > 0) {

            byte[] data = buffer.toByteArray();
            buffer.reset();

            try {
              msg = new IncomingMessage(this, data);
            } catch (SyncException e) {
              log.warn(e.getMessage());
              msg = null;
            }

            break;

          } else {
            return null;
          }

        } else if (line.startsWith("RING")) {

          if (log.isDebugEnabled()) {
            log.debug("RING detected");
          }

          // RING is reported as event 11 through the dispatcher and is never returned as an
          // operation, so the dispatcher must be set by then.
          MessageEvent evt = new MessageEvent(11, null, this);
          dispatcher.broadcast(evt);

          continue;

        } else {

          // Collect reply lines until the command's final result code arrives.

          log.debug("Line: " + line);

          writer.println(line);

          // Only these four result codes end a reply; information lines before them stay in the
          // buffer.
          if (line.equals("OK") || line.equals("ERROR") || line.startsWith("+CMS ERROR:")
              || line.startsWith("+CME ERROR:")) {

            writer.flush();

            if (buffer.size() > 0) {

              byte[] data = buffer.toByteArray();
              buffer.reset();

              try {
                msg = new IncomingMessage(this, data);
              } catch (SyncException e) {
                log.warn(e.getMessage());
                msg = null;
              }

              break;

            } else {
              return null;
            }

          }

        }

      }

    } catch (Exception e) {

      // Lines collected before the failure belong to no later reply.
      writer.flush();
      buffer.reset();

      if (!isConnected()) {
        // If we're known to be going down, ignore everything.
        return null;
      }

      log.warn("Unable to read operation from stream. Disconnecting...", e);

      try {

        // This connector and the dispatcher are disconnected only when the dispatcher reports
        // itself initialized. Event 10 is broadcast in either case, and null is returned.
        if (dispatcher.isInitialized()) {

          disconnect();
          dispatcher.disconnect();

        }

      } catch (Exception ex) {

        log.warn("getOperation(): exception while disconnecting.", ex);

      }

      MessageEvent evt = new MessageEvent(10, null, dispatcher);
      dispatcher.broadcast(evt);

      return null;

    }

    return msg;

  }

  public void handleResult(Pdu inMsg, Pdu outMsg) {

  }

  /**
   * Decoded messages are queued as their message object; others are queued as a RawMessage holding
   * the raw bytes and the SIM index. Any failure, such as a Pdu of another type or an unset queue,
   * is logged and the message is dropped.
   */
  public void handleIncomming(Pdu pdu) {

    try {

      IncomingMessage msg = (IncomingMessage) pdu;

      if (msg.isDecoded()) {
        receiveQueue.enqueue(msg.getMessage());
      } else {
        receiveQueue.enqueue(new RawMessage(pdu.getData(), msg.getIndex()));
      }

    } catch (Exception e) {

      log.error("error in handleIncomming: " + e);

    }

  }

  public boolean getWaitForOKonCPIN() {
    return waitForOKonCPIN;
  }

  public void setWaitForOKonCPIN(boolean waitForOKonCPIN) {
    this.waitForOKonCPIN = waitForOKonCPIN;
  }

  // Implementation

  void resetTrxNumbers() {
    if (log.isDebugEnabled()) {
      log.debug("resetTrxNumbers()");
    }

    // The counters are replaced rather than changed in place, and always under trxLock. After a
    // reset, the next outgoing and incoming numbers are both 1, so they match.
    synchronized (trxLock) {
      outTrxNumber = new Integer(0);
      inTrxNumber = new Integer(0);
      trxNumber = new Integer(0);
    }

  }

  /**
   * A reply is accepted only if the incremented incoming number equals the last outgoing one. With
   * out 3 and in 2 the result is 3. Calling again gives 4, which throws SyncException and leaves
   * in at 3; an in of 512 wraps to 1.
   */
  Integer nextIncomingTrx() throws SyncException {

    synchronized (trxLock) {

      int i = inTrxNumber.intValue() + 1;

      if (i > MAX_TRX_NUMBER) {
        i = 1;
      }

      if (i != outTrxNumber.intValue()) {

        throw new SyncException("Illegal operation since its out of sync ("
            + outTrxNumber.intValue() + " <> " + i + ").");

      } else {

        inTrxNumber = new Integer(i);

      }

      return inTrxNumber;

    }

  }

  /**
   * A separate counter with the same 1..512 wrap, never compared with the other two.
   */
  Integer nextTrxNumber() {

    synchronized (trxLock) {

      int i = trxNumber.intValue() + 1;

      if (i > MAX_TRX_NUMBER) {
        i = 1;
      }

      trxNumber = new Integer(i);

      return trxNumber;

    }

  }

  Integer nextOutgoingTrx() {

    synchronized (trxLock) {

      int i = outTrxNumber.intValue() + 1;

      if (i > MAX_TRX_NUMBER) {
        i = 1;
      }

      outTrxNumber = new Integer(i);

      return outTrxNumber;

    }

  }

  /**
   * A failed or timed-out send resets all counters before rethrowing, so the next command and its
   * reply start matched again at 1.
   */
  public Pdu submitOperation(Pdu op, boolean waitForAnswer, long timeout) throws IOException,
      TimeoutException {

    try {

      return super.submitOperation(op, waitForAnswer, timeout);

    } catch (IOException ioe) {

      resetTrxNumbers();

      throw ioe;

    } catch (TimeoutException e) {

      resetTrxNumbers();

      throw e;

    }

  }

  public void handleTimeout(Pdu op, long timeout) {

    log.debug("handleTimeout");

  }

  /**
   * Requires an IncomingMessage; a Pdu of any other type throws ClassCastException.
   */
  public void operationWritten(Pdu pdu) {
    ((IncomingMessage) pdu).markWritten();
  }

  /**
   * Drains only the bytes already available, so it does not block, and data arriving after the
   * loop stays in the stream. A null stream is a no-op.
   */
  protected void clearInput(InputStream is) throws IOException {

    if (log.isDebugEnabled()) {
      log.debug("Discarding all available data from input stream...");
    }

    int discarded = 0;

    while (is != null && is.available() > 0) {

      is.read();
      discarded++;

    }

    if (log.isDebugEnabled()) {
      log.debug("Bytes discarded: " + discarded);
    }

  }

  public String getName() {
    return "GsmConnector";
  }

  /**
   * The reader is closed and cleared so the next getOperation builds a new one on the stream it is
   * given. A close failure is only logged, and the superclass disconnect still runs.
   */
  public synchronized void disconnect() {
    this.connected = false;
    if (lineReader != null) {
      try {
        lineReader.close();
      } catch (IOException e) {
        log.warn("Exception while closing GSM reader", e);
      }
      lineReader = null;
    }
    super.disconnect();
  }

}

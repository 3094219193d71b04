/*
 * Carries request and answer units over one line, either a TCP socket or a device opened as a
 * file. startConnection installs the streams and starts a daemon reader thread that loops over
 * getOperation. The reader routes each unit either to the request waiting for it or to
 * handleIncomming. submitOperation registers a waiting entry under getRequestKey, writes under a
 * lock, and blocks until the reader fills in the answer, the timeout passes or disconnect wakes
 * it. Subclasses supply the framing and the keys that pair answers with requests.
 */
package com.dalvebex.msg;

import com.dalvebex.util.TimeoutException;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Base class of the connectors to a gateway. It owns the streams of the line, writes requests,
 * reads received units in a reader thread and matches answers to the requests waiting for them.
 */
abstract class BaseConnector {

  /** Key of the waiting request when answers come in the order of the requests. */
  private static final Object SHARED_KEY = "request";

  protected Log log;

  protected volatile boolean connected;

  private InputStream in;
  private OutputStream out;
  /**
   * Volatile because startConnection and disconnect replace it from other threads while the reader
   * loop compares itself against it.
   */
  private volatile Thread reader;

  /** Waiting requests by their key; each entry holds the request and, once received, its answer. */
  private final Hashtable pending = new Hashtable();

  /**
   * Serializes whole writes, so the bytes of operations submitted from different threads never
   * interleave, and operationWritten runs in the order of the writes.
   */
  private final Object writeLock = new Object();

  protected BaseConnector(String name) {
    log = LogService.getLogInstance(name);
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Opens a line given as <code>host:port</code> (a TCP socket) or as a device path (opened as a
   * file with the system's line settings) and starts the connection on it.
   */
  protected void openLine(String port) throws IOException {
    // The host:port form has no slash or backslash and ends in digits, e.g. "gw:5000". Anything
    // else, such as a device path, is opened as a file for reading and writing.
    if (port.matches("[^/\\\\]+:\\d+")) {
      int colon = port.lastIndexOf(':');
      Socket socket = new Socket(port.substring(0, colon), Integer.parseInt(port.substring(colon + 1)));
      startConnection(socket.getInputStream(), socket.getOutputStream());
    } else {
      startConnection(new FileInputStream(port), new FileOutputStream(port));
    }
  }

  /**
   * Keeps the streams, discards what is waiting on the input and starts the reader thread.
   */
  protected void startConnection(InputStream in, OutputStream out) {
    this.in = in;
    // buffered, so that operationWritten runs before the other side can answer
    this.out = new BufferedOutputStream(out);
    try {
      // Stale input could otherwise be taken as the answer to the first request. A failure while
      // clearing is only logged.
      clearInput(in);
    } catch (IOException e) {
      log.debug("Exception while clearing input", e);
    }
    connected = true;
    reader = new Thread(getName()) {
      public void run() {
        readLoop();
      }
    };
    reader.setDaemon(true);
    reader.start();
  }

  private void readLoop() {
    // a reader left from an earlier connection ends instead of reading the new stream
    while (connected && reader == Thread.currentThread()) {
      Pdu p = getOperation(in);
      if (p == null) {
        continue;
      }
      Object key = getResponseKey(p);
      Pdu[] entry = key == null ? null : (Pdu[]) pending.get(key);
      if (entry != null) {
        // handleResult runs on the reader thread before the answer is stored, so whatever it sets
        // on the request is in place by the time submitOperation returns.
        handleResult(p, entry[0]);
        synchronized (entry) {
          entry[1] = p;
          entry.notifyAll();
        }
      } else {
        handleIncomming(p);
      }
    }
  }

  public synchronized void disconnect() {
    // Cleared first, so the reader loop stops. Woken waiters then see the line as gone and throw
    // instead of waiting out their timeout.
    connected = false;
    try {
      if (in != null) {
        in.close();
      }
    } catch (IOException e) {
      log.debug("Exception while closing input", e);
    }
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
      log.debug("Exception while closing output", e);
    }
    if (reader != null && reader != Thread.currentThread()) {
      reader.interrupt();
    }
    // Clearing the field also ends a reader that is still busy, because its loop checks that it is
    // the current reader.
    reader = null;
    synchronized (pending) {
      java.util.Enumeration e = pending.elements();
      while (e.hasMoreElements()) {
        Object entry = e.nextElement();
        synchronized (entry) {
          entry.notifyAll();
        }
      }
    }
  }

  /**
   * Writes the operation and, if asked to, waits up to timeout milliseconds for its answer.
   *
   * @return the answer, or null when not waiting
   */
  public Pdu submitOperation(Pdu op, boolean waitForAnswer, long timeout) throws IOException,
      TimeoutException {
    if (!connected || out == null) {
      throw new IOException("Not connected");
    }
    Object key = null;
    Pdu[] entry = null;
    if (waitForAnswer) {
      key = getRequestKey(op);
      entry = new Pdu[] { op, null };
      // Registered before writing, so an answer that arrives at once still finds its entry.
      pending.put(key, entry);
    }
    try {
      synchronized (writeLock) {
        out.write(op.getData());
        operationWritten(op);
        out.flush();
      }
      if (!waitForAnswer) {
        return null;
      }
      // Each wake-up recomputes the remaining time from a fixed deadline, so early wake-ups do not
      // extend the wait. A timeout of 0 skips waiting and ends in a timeout unless the answer has
      // already arrived.
      long end = System.currentTimeMillis() + timeout;
      synchronized (entry) {
        long left = timeout;
        while (entry[1] == null && connected && left > 0) {
          try {
            entry.wait(left);
          } catch (InterruptedException e) {
            throw new IOException("Interrupted while waiting for answer");
          }
          left = end - System.currentTimeMillis();
        }
      }
      if (entry[1] != null) {
        return entry[1];
      }
      if (!connected) {
        throw new IOException("Disconnected while waiting for answer");
      }
      handleTimeout(op, timeout);
      throw new TimeoutException("No answer within " + timeout + " ms");
    } finally {
      // Removing the entry in every outcome keeps later units from being routed to a request that
      // no one waits for.
      if (key != null) {
        pending.remove(key);
      }
    }
  }

  /**
   * @return one received unit, or null
   */
  public abstract Pdu getOperation(InputStream in);

  /**
   * @return the key under which the request waits for its answer. By default answers come in
   *         the order of the requests, so all requests share one key.
   */
  protected Object getRequestKey(Pdu request) {
    return SHARED_KEY;
  }

  /**
   * @return the key of the request the received unit answers, or null when it is no answer. By
   *         default every unit received while a request waits is its answer.
   */
  protected Object getResponseKey(Pdu received) {
    return pending.containsKey(SHARED_KEY) ? SHARED_KEY : null;
  }

  public void handleResult(Pdu in, Pdu out) {
  }

  public abstract void handleIncomming(Pdu pdu);

  public void handleTimeout(Pdu op, long timeout) {
  }

  public void operationWritten(Pdu pdu) {
  }

  protected void clearInput(InputStream is) throws IOException {
  }

  public abstract String getName();
}

/*
 * Keeps the listener lists shared by every SMS service, delivers events to them, and runs a daemon
 * timer that calls isAlive as a keep-alive. A listener that implements MessageEventProcessor goes
 * in both lists. broadcast first offers the event to the processors in registration order,
 * stopping at the first that consumes it. It then passes the event to every listener either way.
 * The init overloads all lead to init(Properties), which the concrete service implements. destroy
 * tears things down in a fixed order: keep-alive, then receiving, then the connection.
 */
package com.dalvebex.msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Base class of the SMS services: keeps the event listeners, broadcasts events to them and
 * implements the members common to all services.
 */
public abstract class EventBroadcaster implements SmsService {

  protected boolean initialized;

  protected Properties properties;

  protected boolean receiving;

  /** Set by the subclass's isAlive. */
  protected long lastIsAliveTime;

  /**
   * Every registered listener, processors included; broadcast calls handleMessageEvent on each of
   * them for every event.
   */
  private Vector listeners = new Vector();

  /**
   * The listeners that implement MessageEventProcessor, consulted first and in registration order.
   */
  private Vector processors = new Vector();

  private Timer keepAliveTimer;

  private int keepAliveInterval;

  public void addMessageEventListener(MessageEventListener listener) {
    // A processor is put in both lists, so it is offered the event through processMessageEvent and
    // later also gets handleMessageEvent; a repeated registration is ignored in each list.
    if (listener instanceof MessageEventProcessor && !processors.contains(listener)) {
      processors.addElement(listener);
    }
    if (!listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  public void removeMessageEventListener(MessageEventListener listener) {
    processors.removeElement(listener);
    listeners.removeElement(listener);
  }

  /**
   * Hands the event to each registered processor until one consumes it, then to every listener.
   */
  public void broadcast(MessageEvent e) {
    // The toArray snapshots let a listener add or remove listeners during a broadcast without
    // disturbing these loops.
    Object[] procs = processors.toArray();
    for (int i = 0; i < procs.length; i++) {
      if (((MessageEventProcessor) procs[i]).processMessageEvent(e)) {
        break;
      }
    }
    // Reached whether or not a processor consumed the event; consuming only stops the later
    // processors.
    Object[] lsts = listeners.toArray();
    for (int i = 0; i < lsts.length; i++) {
      ((MessageEventListener) lsts[i]).handleMessageEvent(e);
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void init() throws MessageException {
    init(new Properties());
  }

  public void init(File configFile) throws IOException, MessageException {
    Properties props = new Properties();
    // The stream is closed before init(props) runs, also when load throws.
    InputStream in = new FileInputStream(configFile);
    try {
      props.load(in);
    } finally {
      in.close();
    }
    init(props);
  }

  public Properties getProperties() {
    return properties;
  }

  /**
   * Any running timer is cancelled first, so a second call replaces the schedule; 0 or a negative
   * value just stops the keep-alive.
   */
  public synchronized void setKeepAliveInterval(int millis) {
    keepAliveInterval = millis;
    if (keepAliveTimer != null) {
      keepAliveTimer.cancel();
      keepAliveTimer = null;
    }
    if (millis > 0) {
      // The daemon timer does not keep the JVM running; its first isAlive comes one interval after
      // scheduling and then once every interval.
      keepAliveTimer = new Timer(getServiceName() + " keep-alive", true);
      keepAliveTimer.schedule(new TimerTask() {
        public void run() {
          isAlive();
        }
      }, millis, millis);
    }
  }

  public boolean isKeepAliveActive() {
    return keepAliveTimer != null;
  }

  public int getKeepAliveInterval() {
    return keepAliveInterval;
  }

  public long getLastIsAliveTime() {
    return lastIsAliveTime;
  }

  public boolean isReceiving() {
    return receiving;
  }

  public String getServiceName() {
    return getClass().getName();
  }

  public boolean supportReadMessage() {
    return false;
  }

  public boolean supportDeleteMessage() {
    return false;
  }

  public boolean hasCapability(Capability capability) {
    return false;
  }

  public void cancel(Message message) throws UnsupportedOperationException,
      IllegalStateException, IllegalArgumentException, MessageException {
    throw new UnsupportedOperationException("cancel");
  }

  public void replace(Message oldMessage, Message newMessage)
      throws UnsupportedOperationException, IllegalStateException, IllegalArgumentException,
      MessageException {
    throw new UnsupportedOperationException("replace");
  }

  public void query(Message message) throws UnsupportedOperationException,
      IllegalStateException, IllegalArgumentException, MessageException {
    throw new UnsupportedOperationException("query");
  }

  /**
   * Stops keep-alive and receiving and disconnects, ignoring errors.
   */
  public void destroy() {
    // Keep-alive stops first so the timer no longer calls isAlive while the line closes; each
    // later step still runs if the one before throws.
    setKeepAliveInterval(0);
    try {
      stopReceiving();
    } catch (Exception e) {
      // ignored
    }
    try {
      disconnect();
    } catch (Exception e) {
      // ignored
    }
  }
}

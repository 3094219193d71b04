/*
 * Drives a GSM modem through AT commands in PDU mode to send, list and receive SMS. init builds
 * the ModemConnector and shares receiveQueue with it, and connect must follow before any command.
 * sendMessage encodes each part and submits it with AT+CMGS, and getMessages lists stored messages
 * and can delete them. startReceiving runs a daemon thread that takes units off the queue, reads
 * stored ones from the SIM, joins concatenated parts through partsReceived and broadcasts the
 * result. The port field is written by join and read right after by the same thread.
 */
package com.dalvebex.msg;

import com.dalvebex.mms.MmsWapPushDecoder;
import com.dalvebex.msg.ems.EMSConcatenator;
import com.dalvebex.msg.util.ConcatHeaderElement;
import com.dalvebex.msg.util.PortAddressingHeaderElement;
import com.dalvebex.msg.util.SmsHeader;
import com.dalvebex.util.MessageQueue;
import com.dalvebex.util.TimeoutException;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SMS service over a GSM modem, in PDU mode. The modem line is named by
 * <code>jsms.gsm.port</code>; see {@link ModemConnector}.
 */
public class GsmSmsService extends EventBroadcaster {

  /** Service centre number; without it the modem's own is used. */
  static final String  SMSC = "jsms.gsm.smsc";

  /** Parameters of AT+CNMI, how the modem reports incoming messages and status reports. */
  static final String  CNMI = "jsms.gsm.cnmi";

  private static Log   log  = LogService.getLogInstance("com.dalvebex.msg.gsm.Service");

  /**
   * Created by init; every AT command goes through it, one at a time.
   */
  private ModemConnector connector;

  /**
   * Filled by the connector with incoming units and emptied only by the receive thread.
   */
  private MessageQueue receiveQueue = new MessageQueue();

  private Thread       receiver;

  /** Parts of concatenated messages received so far, by sender and reference. */
  private Hashtable    partsReceived = new Hashtable();

  /** Destination port of the last part received, or -1. */
  private int          port;

  public GsmSmsService() {
  }

  public void init(Properties props) throws MessageException {
    // Kept for sendMessage and startReceiving, which read the SMSC and CNMI settings from it.
    properties = props;
    connector = new ModemConnector();
    connector.setDispatcher(this);
    connector.setReceiveQueue(receiveQueue);
    try {
      connector.init(props);
    } catch (InstantiationException e) {
      // Connector configuration errors, such as a malformed timeout, surface as MessageException.
      throw new MessageException(e.getMessage());
    }
    initialized = true;
  }

  /**
   * Opens the modem line, switches echo off, checks the SIM and selects PDU mode.
   */
  public void connect() throws MessageException {
    try {
      connector.connect();
      // Echo off keeps the modem from repeating each command into the reply lines that AtReply
      // reads.
      command("ATE0");
      // The SIM must report READY; a PIN request or any other state aborts the connect.
      String pin = command("AT+CPIN?").getValue("+CPIN:");
      if (!"READY".equals(pin)) {
        throw new MessageException("SIM not ready: " + pin);
      }
      // AT+CMGF=0 selects PDU mode, which the hex PDUs of sendMessage, getMessages and receive
      // rely on.
      command("AT+CMGF=0");
    } catch (IOException e) {
      // Each failure closes the line again, so a half-opened modem is not left behind.
      connector.disconnect();
      throw new MessageException("Unable to connect to the modem: " + e.getMessage(), e);
    } catch (TimeoutException e) {
      connector.disconnect();
      throw new MessageException("Unable to connect to the modem: " + e.getMessage(), e);
    } catch (MessageException e) {
      connector.disconnect();
      throw e;
    }
  }

  public void disconnect() {
    if (connector != null) {
      connector.disconnect();
    }
  }

  public boolean isConnected() {
    return connector != null && connector.isConnected();
  }

  /**
   * Sends each part of the message; the message and each part get the reference the modem
   * gives the part.
   */
  public void sendMessage(Message message) throws MessageException {
    Message[] parts = null;
    if (message instanceof MultiPartMessage) {
      parts = ((MultiPartMessage) message).getParts();
    }
    // Plain messages, and multipart ones whose getParts returns null, go out as a single part.
    if (parts == null) {
      parts = new Message[] { message };
    }
    String smsc = properties.getProperty(SMSC);
    for (int i = 0; i < parts.length; i++) {
      // A null result means there is no recipient and stops the loop; parts before it have already
      // been sent.
      SmsSubmit tpdu = (SmsSubmit) GsmHelper.encodeSms(parts[i], smsc);
      if (tpdu == null) {
        throw new MessageException("Message has no recipient");
      }
      String pdu = tpdu.encode();
      try {
        // The hex characters that AddressParser.getAddressLength reports for the leading service
        // centre address are dropped, and the rest is halved at two hex digits per octet: 60
        // characters with 16 for the address give 22.
        parts[i].setID(connector.sendPdu(pdu, (pdu.length() - AddressParser.getAddressLength(pdu)) / 2));
      } catch (IOException e) {
        throw new MessageException("AT+CMGS: " + e.getMessage(), e);
      } catch (TimeoutException e) {
        throw new MessageException("AT+CMGS: " + e.getMessage(), e);
      }
    }
    // The whole message takes the reference of its first part, and each part keeps its own.
    message.setID(parts[0].getID());
  }

  /**
   * @param delete true to delete each message from the device once read
   * @return the messages stored on the device
   */
  public Vector getMessages(boolean delete) throws MessageException {
    Vector messages = new Vector();
    // AT+CMGL=4 lists every stored message, each +CMGL: line followed by its PDU line, so the loop
    // bound keeps a next line available and ++i consumes it; for "+CMGL: 3,1,,25" the index is 3
    // and the stat 1.
    Vector lines = command("AT+CMGL=4").getLines();
    for (int i = 0; i + 1 < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      if (line.startsWith("+CMGL:")) {
        StringTokenizer st = new StringTokenizer(line.substring(6), ",");
        String index = st.nextToken().trim();
        try {
          messages.addElement(decode(st.nextToken().trim(), (String) lines.elementAt(++i)));
        } catch (ParseException e) {
          // An undecodable message is logged and left out of the result; delete still applies to
          // it.
          log.warn("Unable to decode message " + index + ": " + e.getMessage());
        }
        if (delete) {
          command("AT+CMGD=" + index);
        }
      }
    }
    return messages;
  }

  /**
   * @return true if the modem answers
   */
  public boolean isAlive() {
    try {
      command("AT");
      // Only a successful answer updates lastIsAliveTime; the keep-alive timer of EventBroadcaster
      // calls this method.
      lastIsAliveTime = System.currentTimeMillis();
      return true;
    } catch (MessageException e) {
      return false;
    }
  }

  public boolean supportReadMessage() {
    return true;
  }

  public boolean supportDeleteMessage() {
    return true;
  }

  public boolean hasCapability(Capability capability) {
    return capability == Capability.RECEIVE;
  }

  /**
   * Asks the modem to report incoming messages and status reports and broadcasts each as an
   * event of type 1.
   */
  public void startReceiving() throws IOException, IllegalStateException {
    try {
      // The CNMI property replaces the default parameters; if the command fails, startReceiving
      // stops before any thread exists.
      command("AT+CNMI=" + properties.getProperty(CNMI, "2,1,0,1,0"));
    } catch (MessageException e) {
      throw new IOException(e.getMessage());
    }
    // stopReceiving terminated the queue, so it is reopened before a new receive thread waits on
    // it.
    receiveQueue.reopen();
    receiving = true;
    receiver = new Thread("GsmSmsService") {
      public void run() {
        receive();
      }
    };
    // Daemon, so a missing stopReceiving does not keep the JVM running.
    receiver.setDaemon(true);
    receiver.start();
  }

  public void stopReceiving() {
    // With receiving false the loop ends at its next check, and terminate acts on the queue the
    // thread may be waiting on.
    receiving = false;
    receiveQueue.terminate();
    receiver = null;
  }

  private void receive() {
    while (receiving) {
      try {
        Object o = receiveQueue.dequeue();
        // A null from the queue ends the loop even while receiving is still true.
        if (o == null) {
          break;
        }
        if (o instanceof RawMessage) {
          // stored on the device: read and delete it
          String index = ((RawMessage) o).getIndex();
          // A notification without a SIM index has nothing to read and is dropped.
          if (index == null) {
            continue;
          }
          AtReply reply = command("AT+CMGR=" + index);
          Vector lines = reply.getLines();
          // The stat is the first field of the +CMGR: line and the PDU is the reply's last line;
          // the message is deleted from the SIM only after decoding succeeds.
          String stat = new StringTokenizer(reply.getValue("+CMGR:"), ",").nextToken().trim();
          o = decode(stat, (String) lines.elementAt(lines.size() - 1));
          command("AT+CMGD=" + index);
        }
        // join returns null while parts of a concatenated message are still missing, so the
        // message is broadcast once, when its last part arrives.
        SmsMessage[] parts = join((SmsMessage) o);
        if (parts == null) {
          continue;
        }
        // a WAP push (port 2948) becomes the MMS notification or report it carries
        SmsMessage msg = MmsWapPushDecoder.decodeWapPush(port, parts);
        // Not a WAP push: a single part goes out as it is, while several are concatenated and the
        // result gets the first part's sender and timestamp.
        if (msg == null && parts.length == 1) {
          msg = parts[0];
        } else if (msg == null) {
          msg = new EMSConcatenator().concatenate(parts);
          msg.setSenderAddress(parts[0].getSenderAddress());
          msg.setTimestamp(parts[0].getTimestamp());
        }
        broadcast(new MessageEvent(1, msg, this));
      } catch (Exception e) {
        // Any failure, including an item of another type or a bad part number, is logged, and only
        // that item is lost; the loop goes on.
        log.warn("Unable to receive message", e);
      }
    }
  }

  /**
   * Notes the destination port of the part and collects the parts of a concatenated message.
   *
   * @return the message's parts once all have arrived, or null while parts are missing
   */
  private SmsMessage[] join(SmsMessage part) throws Exception {
    ConcatHeaderElement concat = null;
    // Reset for every part, so a port from an earlier part never reaches decodeWapPush.
    port = -1;
    for (Enumeration e = SmsHeader.parseHeader(part.getUserDataHeader()).elements(); e.hasMoreElements();) {
      Object element = e.nextElement();
      if (element instanceof ConcatHeaderElement) {
        concat = (ConcatHeaderElement) element;
      } else if (element instanceof PortAddressingHeaderElement) {
        port = ((PortAddressingHeaderElement) element).getDestinationPort();
      }
    }
    // No concatenation element, or one announcing fewer than two parts, means a complete single
    // message.
    if (concat == null || concat.getMaxNumber() < 2) {
      return new SmsMessage[] { part };
    }
    // Parts are grouped by sender and reference, so two senders using the same reference do not
    // mix: sender "123" with reference 7 gives key "123/7".
    String key = part.getSender() + "/" + concat.getRefNumber();
    SmsMessage[] parts = (SmsMessage[]) partsReceived.get(key);
    if (parts == null) {
      parts = new SmsMessage[concat.getMaxNumber()];
      partsReceived.put(key, parts);
    }
    // Sequence numbers start at 1, so part 3 of 3 lands at index 2; a repeated part overwrites the
    // earlier copy, and a number outside 1..max throws.
    parts[concat.getSeqNumber() - 1] = part;
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] == null) {
        return null;
      }
    }
    // The entry is removed once complete, so a later message reusing the reference starts a fresh
    // array.
    partsReceived.remove(key);
    return parts;
  }

  /**
   * Decodes a PDU read from the device; stat 0 and 1 are received, 2 and 3 stored outgoing
   * messages.
   */
  private SmsMessage decode(String stat, String pdu) throws ParseException {
    // A stat below 2 marks the PDU as received and is passed as parsePdu's second argument: stat 1
    // gives true, stat 3 gives false.
    return SmsTpdu.parsePdu(pdu, Integer.parseInt(stat) < 2, true).toSmsMessage();
  }

  private AtReply command(String command) throws MessageException {
    try {
      // I/O errors and timeouts become a MessageException that names the command; a GsmException
      // from execute passes through unchanged.
      return connector.execute(command);
    } catch (IOException e) {
      throw new MessageException(command + " failed: " + e.getMessage(), e);
    } catch (TimeoutException e) {
      throw new MessageException(command + " failed: " + e.getMessage(), e);
    }
  }
}

/*
 * Runs an SMPP session with an SMSC. init reads the configuration; connect opens a socket, hands
 * its streams to an SmppConnector and binds; every later operation goes through execute. execute
 * limits how many requests wait for an answer at once, using a counter guarded by the window
 * monitor, then blocks on the connector until the answer or the timeout and turns an error status
 * into a MessageException. Sent parts and failures are reported through the connector's
 * broadcastMessage, while query results come as events from this service. init must run before
 * connect, and connect before everything else.
 */
package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.TimeoutException;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Properties;

/**
 * SMS service over an SMPP 3.4 session with an SMSC.<br>
 * Configuration keys: smpp.host (required), smpp.port (2775), smpp.system.id, smpp.password,
 * smpp.system.type, smpp.address.range, smpp.bind.mode (transmitter, receiver or transceiver
 * [default]), smpp.data.coding (data_coding of text messages; unset: the GSM data coding scheme
 * as it is), smpp.message.mode (esm_class messaging mode, 0), smpp.dest.addr.subunit (false),
 * smpp.charset (unset: platform default, GSM: the GSM alphabet), smpp.extended.chars (false),
 * smpp.septet.packing (false), smpp.use.data_sm (send data_sm instead of submit_sm, false),
 * smpp.window.size (requests waiting for their answer at a time, 10), smpp.timeout (ms to wait
 * for an answer, 30000).
 */
public class SmppSmsService extends EventBroadcaster implements WindowingService
{
	private static final Log log = LogService.getLogInstance("com.dalvebex.msg.smpp.SmppSmsService");

	private String host;
	private int port;
	private String systemId;
	private String password;
	private String systemType;
	private String addressRange;
	private int bindType;
	private int dataCoding;
	private int messageMode;
	private boolean destAddrSubunit;
	private String charsetName;
	private boolean extendedCharacters;
	private boolean septetPacking;
	private boolean useDataSm;
	private long timeout;
	private int windowSize;
	/** requests written and not yet answered */
	private int pending;
	/**
	 * Monitor for pending: callers wait on it while the window is full and are woken when a
	 * request leaves.
	 */
	private final Object window = new Object();
	private SmppConnector connector;

	public SmppSmsService()
	{
	}

	public void init(Properties props) throws MessageException
	{
		properties = props;
		host = props.getProperty("smpp.host");
		port = HexUtil.getIntProperty("smpp.port", props, 2775);
		systemId = props.getProperty("smpp.system.id");
		password = props.getProperty("smpp.password");
		systemType = props.getProperty("smpp.system.type");
		addressRange = props.getProperty("smpp.address.range");
		String mode = props.getProperty("smpp.bind.mode", "transceiver");
		// Any bind mode other than exactly transmitter or receiver, including a misspelled one,
		// binds as transceiver.
		bindType = "transmitter".equals(mode) ? SmppBindOperation.BIND_TRANSMITTER
			: "receiver".equals(mode) ? SmppBindOperation.BIND_RECEIVER : SmppBindOperation.BIND_TRANSCEIVER;
		// -1 marks that no data coding is configured; getDefaultDataCoding passes it on as is.
		dataCoding = HexUtil.getIntProperty("smpp.data.coding", props, -1);
		messageMode = HexUtil.getIntProperty("smpp.message.mode", props, 0);
		// These flags are on only for the exact lowercase text true; any other value, or none,
		// leaves them off.
		destAddrSubunit = "true".equals(props.getProperty("smpp.dest.addr.subunit"));
		charsetName = props.getProperty("smpp.charset");
		extendedCharacters = "true".equals(props.getProperty("smpp.extended.chars"));
		septetPacking = "true".equals(props.getProperty("smpp.septet.packing"));
		useDataSm = "true".equals(props.getProperty("smpp.use.data_sm"));
		windowSize = HexUtil.getIntProperty("smpp.window.size", props, 10);
		timeout = HexUtil.getLongProperty("smpp.timeout", props, 30000);
		initialized = true;
	}

	/**
	 * Opens the connection and binds.
	 */
	public void connect() throws MessageException
	{
		if (host == null)
		{
			throw new MessageException(MessageResources.getDefault().getString("smpp.nohost"));
		}
		connector = new SmppConnector(this);
		try
		{
			Socket socket = new Socket(host, port);
			connector.startConnection(socket.getInputStream(), socket.getOutputStream());
		}
		catch (IOException e)
		{
			throw new MessageException(e.toString(), e);
		}

		SmppBindOperation bind = new SmppBindOperation(this, bindType);
		bind.setSystemId(systemId);
		bind.setPassword(password);
		bind.setSystemType(systemType);
		// interface version 3.4
		bind.setInterfaceVersion(0x34);
		bind.setAddressRangeText(addressRange);
		try
		{
			// The bind response's system id is logged; a refused bind or a timeout makes execute
			// throw, and the connection is closed before the error is passed on.
			log.info("Bound to SMSC " + execute(bind).getSystemId());
		}
		catch (MessageException e)
		{
			connector.disconnect();
			throw e;
		}
	}

	/**
	 * Unbinds and closes the connection.
	 */
	public void disconnect() throws MessageException
	{
		if (isConnected())
		{
			try
			{
				// The unbind may fail, but the finally block still closes the connection and calls
				// releaseKey; the unbind error then reaches the caller.
				execute(newRequest(SmppPdu.UNBIND_ID));
			}
			finally
			{
				connector.disconnect();
				SmppPdu.releaseKey(this);
			}
		}
	}

	public boolean isConnected()
	{
		return connector != null && connector.isConnected();
	}

	/**
	 * Sends an enquire_link and waits for its answer.
	 */
	public boolean isAlive()
	{
		// The time is recorded even when there is no connection to ask.
		lastIsAliveTime = System.currentTimeMillis();
		if (isConnected())
		{
			try
			{
				// Waits like any request, first for a free window place and then up to the
				// timeout, so a busy or silent SMSC gives false only after that wait.
				execute(newRequest(SmppPdu.ENQUIRE_LINK_ID));
				return true;
			}
			catch (MessageException e)
			{
				log.warn("enquire_link failed: " + e.getMessage());
			}
		}
		return false;
	}

	public void startReceiving()
	{
		receiving = true;
	}

	public void stopReceiving()
	{
		receiving = false;
	}

	/**
	 * Sends each part of a multi-part message as a submit_sm (or data_sm) and sets its id.
	 */
	public void sendMessage(Message message) throws MessageException
	{
		Message[] parts = { message };
		// A multi-part message without parts is sent as the single message itself.
		if (message instanceof MultiPartMessage && ((MultiPartMessage) message).getParts() != null)
		{
			parts = ((MultiPartMessage) message).getParts();
		}
		for (int i = 0; i < parts.length; i++)
		{
			try
			{
				// smpp.use.data_sm picks which request class builds the PDU; the part takes the
				// message id of the answer.
				SmppPdu response = execute(useDataSm ? new SmppSubmitPdu(this, parts[i]) : new SubmitOperation(this, parts[i]));
				parts[i].setID(response.getMessageId());
				connector.broadcastMessage(parts[i], null);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new MessageException(e.toString(), e);
			}
			catch (MessageException e)
			{
				// The failing part is reported with its error and the remaining parts are not
				// sent, while earlier parts keep their ids.
				connector.broadcastMessage(parts[i], e);
				throw e;
			}
		}
	}

	public void cancel(Message message) throws MessageException
	{
		try
		{
			execute(new CancelRequest(this, message));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MessageException(e.toString(), e);
		}
	}

	/**
	 * Replaces the text of the message sent as oldMessage with the one of newMessage, which takes
	 * the id of oldMessage.
	 */
	public void replace(Message oldMessage, Message newMessage) throws MessageException
	{
		// The id is set before the request, so newMessage carries the old id even when the replace
		// fails.
		newMessage.setID(oldMessage.getID());
		try
		{
			execute(new ReplaceOperation(this, newMessage));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new MessageException(e.toString(), e);
		}
	}

	/**
	 * Asks the SMSC for the state of the message; it arrives as a StatusReportMessage event.
	 */
	public void query(Message message) throws MessageException
	{
		// The answer is taken as a DeliveryReport, and its state, error code and final date make
		// up the status.
		DeliveryReport report = (DeliveryReport) execute(new QueryRequest(this, message));
		StatusReportMessage status = new StatusReportMessage(new SmppStatus(report.getMessageState(),
			report.getErrorCode(), SmppPdu.parseAbsoluteTime(report.getFinalDate())));
		status.setID(message.getID());
		status.setRecipient(message.getRecipient());
		broadcast(new MessageEvent(1, status, this));
	}

	public boolean hasCapability(Capability capability)
	{
		return capability == Capability.RECEIVE || capability == Capability.CANCEL
			|| capability == Capability.REPLACE || capability == Capability.QUERY;
	}

	public void setWindowSize(int windowSize)
	{
		this.windowSize = windowSize;
	}

	public int getWindowSize()
	{
		return windowSize;
	}

	public int getNumberOfPendingMessages()
	{
		return pending;
	}

	/**
	 * Writes the request once the window has room and waits for its answer.
	 * @throws MessageException with the text of the error status the SMSC answered
	 */
	private SmppPdu execute(SmppPdu request) throws MessageException
	{
		try
		{
			// Example with window size 10: while ten requests wait for answers, an eleventh caller
			// waits here until one of them leaves.
			synchronized (window)
			{
				// each request in the window leaves it with its answer or its timeout
				while (pending >= windowSize)
				{
					window.wait();
				}
				// pending is increased only after the wait ends, so an interrupted wait leaves the
				// count unchanged and never reaches the finally below.
				pending++;
			}
			try
			{
				// Blocks until the answer arrives or the timeout passes; the window place stays
				// taken for that whole time.
				SmppPdu response = (SmppPdu) connector.submitOperation(request, true, timeout);
				if (response.isError(request))
				{
					throw new MessageException(SmppPdu.describeStatus(response.getHeader().getCommandStatus()));
				}
				return response;
			}
			finally
			{
				synchronized (window)
				{
					// Runs for answers, errors and timeouts alike, so every increment is undone
					// exactly once and a waiting caller can take the freed place.
					pending--;
					window.notifyAll();
				}
			}
		}
		catch (InterruptedException | IOException | TimeoutException e)
		{
			throw new MessageException(e.getMessage(), e);
		}
	}

	private SmppPdu newRequest(int commandId)
	{
		SmppPdu request = new SmppPdu(this);
		request.getHeader().setCommandId(commandId);
		return request;
	}

	int getDefaultMessageMode()
	{
		return messageMode;
	}

	/**
	 * @return the configured data coding, or -1 when none is configured
	 */
	int getDefaultDataCoding()
	{
		return dataCoding;
	}

	boolean isDestAddrSubunitEnabled()
	{
		return destAddrSubunit;
	}

	String getCharsetName()
	{
		return charsetName;
	}

	boolean supportsExtendedCharacters()
	{
		return extendedCharacters;
	}

	boolean usesSeptetPacking()
	{
		return septetPacking;
	}
}

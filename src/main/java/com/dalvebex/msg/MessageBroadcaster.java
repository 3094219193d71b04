package com.dalvebex.msg;

/**
 * Base class for the SMS gateways for broadcasting messages
 * to the gateway layer. Provides special handling for multi
 * part messages.
 */
abstract class MessageBroadcaster extends BaseConnector
{
	/**
	 * Constructor for a broadcaster for a specific SMS gateway
	 *
	 * @param connectorName Name of the connector
	 */
	public MessageBroadcaster(String connectorName)
	{
		// A null name falls back to a fixed connector name.
		super(connectorName == null ? "com.dalvebex.msg.Z" : connectorName);
	}

	/**
	 * The method returns the event broadcaster source to
	 * be used to send either a POSITIVE or NEGATIVE ACKNOWLEDGEMENT
	 * whenever some event has happened
	 *
	 * @return The event broadcaster source
	 */
	protected abstract EventBroadcaster getEventBroadcaster();

	/**
	 * Broadcasts either an ACK or NACK to event listeners.
	 *
	 * @param msg The message to be ACKed or NACKed. Note that
	 * the message may be an individual SMS part of a multi-part
	 * message.
	 * @param ex The exception to be broadcasted. Note that if
	 * the value is NULL, an ACK is sent meaning a successful
	 * send, whereas if the value contains an Exception a NACK
	 * is used to indicate a failed send or other operation.
	 */
	protected void broadcastMessage(Message msg, Exception ex)
	{
		EventBroadcaster source = null;

		// Check if the message is a part of a bigger message
		// In this case, only the last part is relevant for
		// broadcasting to the event (not the other parts)
		Message broadcastMessage = null;

		// A failure is reported at once for the whole multi-part parent, without waiting for the
		// other parts. A success goes through resolveBroadcastTarget, which may return null to
		// suppress it.
		if (ex != null)
		{
			// Indicate failed send with NACK

			// In case that the message was a part of a multi part message,
			// broadcast the error for the entire message, not the individual
			// part
			Message parent = this.findMultiPartParent(msg);
			if (parent != null)
			{
				broadcastMessage = parent;
			}
			else
			{
				broadcastMessage = msg;
			}
		}
		else
		{
			// Indicate successful send with ACK
			broadcastMessage = this.resolveBroadcastTarget(msg);
		}

		source = this.getEventBroadcaster();

		// Broadcast the message through the broadcaster
		if ((broadcastMessage != null) && (source != null))
		{
			// Nothing is posted, and nothing is marked, when the target or the listener is null.
			// After posting, the broadcast message is marked ack-pending, so later calls for it or
			// its parts resolve to null and it is announced only once.
			MessageEvent event = null;

			int eventType;
			// Event type 2 is the positive acknowledgement. Type 6 is the negative one and carries
			// the exception.
			if (ex == null)
			{
				// Positive ACK
				eventType = 2;
				event = new MessageEvent(
					eventType, broadcastMessage, source);
			}
			else
			{
				// Negative ACK
				eventType = 6;
				event = new MessageEvent(eventType, broadcastMessage, source, ex);
			}

			// Post message to event system
			source.broadcast(event);

			// Message is acknowledged, set acknowledgement status
			broadcastMessage.setAckPending(true);
		}
	}

	/**
	 * Returns the multi part parent of a message.
	 *
	 * @param msg The message to look for
	 * @return The multi part parent of the message or null if
	 * the message is not a part of a multi part message.
	 */
	private Message findMultiPartParent(Message msg)
	{
		Message broadcastMessage = null;

		SmsMessage smsParent = null;
		if (msg instanceof SmsMessage)
		{
			smsParent = ((SmsMessage)msg).getParent();
		}

		// Only a MultiPartMessage parent counts, and a message that is its own parent is treated
		// as standalone.
		if ((smsParent != null) && (smsParent != msg))
		{
			// Is the parent actually a multi part message object?
			if (smsParent instanceof MultiPartMessage)
			{
				broadcastMessage = smsParent;
			}
		}

		return (broadcastMessage);
	}

	/**
	 * Find the message to broadcast
	 *
	 * @param msg The message to look for
	 * @return The message to broadcast or null if the
	 * broadcaster should not broadcast anything. This
	 * is specifically the case for multi-part messages
	 * where not all of them have been acknowledged.
	 */
	private Message resolveBroadcastTarget(Message msg)
	{
		// Do not handle NULL messages
		if (msg == null)
		{
			return (null);
		}

		// Finds out if the message is a joined / multi-part message
		Message result = null;
		Message parent = this.findMultiPartParent(msg);
		// The part is marked before the check, so the last part to be acknowledged triggers the
		// single broadcast of the parent.
		if (parent != null)
		{
			// The message is a multi part, the result is the multi part
			if (parent.getAckPending())
			{
				if (log.isDebugEnabled())
				{
					log.debug("parent of message has already been broadcasted, ignore.");
				}
			}
			else
			{
				// Set that this part is done...
				msg.setAckPending(true);

				// Since this is a part of multipart acknowledgement, we need to wait for
				// the other parts.
				if (this.allPartsComplete((MultiPartMessage)parent))
				{
					result = parent;
				}
			}
		}
		else
		{
			// A standalone message already marked is skipped, which prevents a duplicate
			// acknowledgement.
			if (msg.getAckPending())
			{
				if (log.isDebugEnabled())
				{
					log.debug("message has already been broadcasted, ignore.");
				}
				result = null;
			}
			else
			{
				// The message is not a part of a multi part message, just broadcast
				result = msg;
			}
		}

		return (result);
	}

	/**
	 * Checks if all parts of a multi part message have
	 * already been broadcasted. If yes, the entire multi part
	 * message is broadcasted.
	 *
	 * @param parent The multi part message
	 * @return true if all non-null parts have been broadcasted
	 */
	private boolean allPartsComplete(MultiPartMessage parent)
	{
		boolean allPartsBroadcasted = true;

		SmsMessage[] parts = parent.getParts();

		// A parent without a parts array counts as complete, so its first acknowledged part
		// broadcasts it.
		if (parts == null)
		{
			return (true);
		}

		for (int i = 0; i < parts.length; i++)
		{
			// Null slots are not waited for.
			if (parts[i] == null)
			{
				// Ignore null messages, multipart sent
				continue;
			}

			if (!parts[i].getAckPending())
			{
				if (log.isDebugEnabled())
				{
					log.debug("not last part of multipart msg, do not broadcast.");
				}
				allPartsBroadcasted = false;
				break;
			}
		}

		return (allPartsBroadcasted);
	}
}

package com.dalvebex.msg;

import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * A Submit SM operation (SMPP submit_sm).
 */
class SubmitOperation extends SmppPdu
{
	/** Logging category */
	private static final Log logger = LogService.getLogInstance(
		"com.dalvebex.msg.smpp.SubmitOperation");

	/**
	 * Private, so every instance is built through a constructor that takes the service
	 * configuration.
	 */
	private SubmitOperation()
	{
	}

	/**
	 * Creates a Submit Operation and sets the command ID.
	 * @param cfg SMPP service configuration, might be needed for specific settings
	 */
	public SubmitOperation(SmppSmsService cfg)
	{
		super(cfg);

		// Set Command ID on header (submit_sm)
		header.setCommandId(SUBMIT_SM_ID);
	}

	/**
	 * Creates an Operation Object which is ready to send.
	 *
	 * @param message The message to send
	 * @param cfg Service Configuration as provided when adding Messages
	 * during the add*Message methods
	 * @throws MessageException if some required field was not filled
	 * @throws UnsupportedEncodingException if the configured charset is not supported
	 */
	public SubmitOperation(SmppSmsService cfg, Message message)
		throws MessageException, UnsupportedEncodingException
	{
		// Runs the configuration constructor first, so the submit_sm command code is set before
		// any field below.
		this(cfg);

		if (message == null)
		{
			// This is quite an unusual situation.
			// Something's wrong here.
			throw new MessageException(MessageResources.getDefault().getString("general.msgnull"));
		}

		// sm is set for any SmsMessage, and smppMessage only when that message is also an SmppMessage. So
		// smppMessage non-null implies sm non-null, and later blocks test these to choose which settings
		// apply.
		SmsMessage sm = null;
		SmppMessage smppMessage = null;
		if (message instanceof SmsMessage)
		{
			sm = (SmsMessage)message;
			if (message instanceof SmppMessage)
			{
				smppMessage = (SmppMessage)message;
			}
		}

		// Get message mode (-1 means no mode specified on the message)
		int msgMode = cfg.getDefaultMessageMode();
		// A mode on the message overrides the service default only when it is not -1.
		if (smppMessage != null)
		{
			int mode = smppMessage.getMessageMode();
			if (mode != -1)
			{
				msgMode = mode;
			}
		}
		// For SmsMessage input this value is overwritten by the setEsmClass call that follows
		// the reply-path step.
		setEsmClass(msgMode);

		// Validate if recipient is set
		if (message.getRecipient() == null)
		{
			// Terminate sending the message if no receipient is set
			throw new MessageException(
				MessageResources.getDefault().getString("general.norecipient"));
		}

		// Set source and destination address given that this message might
		// have been formatted at a higher level. In this case, acquire the
		// correct address handles
		GsmAddress originatingAddr = null;
		GsmAddress destAddr = null;

		// GsmAddress objects already on the SmsMessage take precedence over the plain sender and
		// recipient strings, so any TON/NPI chosen at a higher level is kept.
		if (sm != null)
		{
			Address src = sm.getSenderAddress();
			if (src instanceof GsmAddress)
			{
				originatingAddr = (GsmAddress)src;
			}

			src = sm.getRecipientAddress();
			if (src instanceof GsmAddress)
			{
				destAddr = (GsmAddress)src;
			}
		}

		// Validate if originator is set
		if ((originatingAddr == null) && (message.getSender() != null))
		{
			// If originator is set: retrieve
			if (message.isAlphanumericOriginator())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Alphanumeric originator detected");
				}

				// TON alphanumeric, NPI unknown
				originatingAddr = new GsmAddress(message.getSender(),
					GsmAddress.TON_ALPHANUMERIC, GsmAddress.NPI_UNKNOWN);
			}
			else
			{
				originatingAddr = new GsmAddress(message.getSender());
			}
		}

		// The recipient was checked for null above, so this fallback always has an address string.
		if (destAddr == null)
		{
			destAddr = new GsmAddress(message.getRecipient());
		}

		// With no sender, none of the source address fields is set, and they keep whatever SmppPdu
		// initialised them to.
		if (originatingAddr != null)
		{
			// Retrieve the cannonical format for the originator address
			setSourceAddress(originatingAddr.getAddress());
			setSourceAddrTon(originatingAddr.getTON()); // Source Address TON
			setSourceAddrNpi(originatingAddr.getNPI()); // Source Address NPI
		}

		// Retrieve the cannonical format for destination
		setDestinationAddress(destAddr.getAddress());
		setDestAddrNpi(destAddr.getNPI()); // Destination Address NPI
		setDestAddrTon(destAddr.getTON()); // Destination Address TON

		//***************************************************************************
		//
		// START: SMS settings...
		//
		//***************************************************************************

		// Set SMPP DCS: if no smpp.data.coding is configured, the GSM DCS
		// is used as-is; otherwise the configured value is used, except for
		// messages with alphabet 4 or 8 and for non-text messages.
		short gsmDCS = SmsTpdu.encodeDataCoding(message);
		// A negative value means no smpp.data.coding is configured.
		int dcs = cfg.getDefaultDataCoding();
		if (dcs < 0)
		{
			// Pass GSM DCS as-is for SMPP data_coding
			if (logger.isDebugEnabled())
			{
				logger.debug("Using GSM DCS: "
					+ SmsTpdu.describeDataCoding(gsmDCS)
					+ " \"as-is\" for SMPP data_coding");
			}
			setDataCoding(gsmDCS);
		}
		else
		{
			// Is a SmsMessage class?
			if (sm != null)
			{
				// Alphabets 4 and 8 replace the configured coding with that same number. Every
				// other alphabet keeps the configured value.
				switch (sm.getAlphabet())
				{
					case 4:
						dcs = 4;
						break;
					case 8:
						dcs = 8;
						break;
					default:
						if (logger.isDebugEnabled())
						{
							logger.debug("Using preconfigured smpp.data.coding ("
								+ dcs + ") for text message");
						}
						// Use dcs from service configuration
						break;
				}
			}
			else
			{
				// A non-SMS message of type 1 keeps the configured coding. Any other type is sent
				// with data coding 4.
				if (message.getType() == Message.MT_TEXT)
				{
					logger.debug("Using preconfigured smpp.data.coding ("
						+ dcs + ") for text message");
				}
				else
				{
					// Force Binary DCS
					dcs = 4;
				}
			}
			setDataCoding(dcs);
		}

		// Determine message class
		int messageClass = 0;
		if (sm != null)
		{
			// Maps SMS message class 0..3 to dest_addr_subunit 1..4, e.g. class 1 becomes 2. Any
			// other class leaves 0.
			switch (sm.getMessageClass())
			{
				case 0:
					messageClass = 1;
					break;
				case 1:
					messageClass = 2;
					break;
				case 2:
					messageClass = 3;
					break;
				case 3:
					messageClass = 4;
					break;
				default:
					break;
			}
		}
		else
		{
			// The default for non SMS messages is ME specific
			messageClass = 2;
		}
		// Tag 5 is added only when the service enables it, as a single byte holding messageClass.
		if (cfg.isDestAddrSubunitEnabled())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Adding message class (" + messageClass
					+ ") as SMPP dest_addr_subunit parameter");
			}

			// Optional parameter tag 5: dest_addr_subunit
			SmppOptionalParameter destAddrSubunit =
				new SmppOptionalParameter(5,
				new byte[] { (byte)messageClass });
			putOptionalParameter(destAddrSubunit);
		}

		// Check if DCS indicates a message waiting indication
		if (sm != null)
		{
			// This checks the GSM DCS, not the configured data coding. An upper nibble of 0xC0,
			// 0xD0 or 0xE0 marks message waiting. Bit 3 becomes the active flag 0x80, and bits 0-1
			// are copied as they are. Example: DCS 0xC9 gives 0x80 | 0x01 = 0x81.
			int dcsUpper = (gsmDCS & 0xF0);
			if (dcsUpper >= 0xC0 && dcsUpper < 0xF0)
			{
				int mwiCtrl = 0;
				if ((gsmDCS & 0x08) != 0)
				{
					// Indication active
					mwiCtrl |= 0x80;
				}

				mwiCtrl |= (gsmDCS & 0x03);
				// Optional parameter tag 48: message waiting facilities
				SmppOptionalParameter mwiCtrlParam =
					new SmppOptionalParameter(48,
					new byte[] { (byte)(mwiCtrl & 0xFF) });

				if (logger.isDebugEnabled())
				{
					logger.debug("MWI: Setting optional Parameter " + mwiCtrlParam);
				}

				putOptionalParameter(mwiCtrlParam);
			}
		}

		//***************************************************************************
		//
		// END: SMS settings...
		//
		//***************************************************************************

		//***************************************************************************
		//
		// START: UDH ...
		//
		//***************************************************************************

		//*****************************************************************
		//*                                                               *
		//*                      GSM message case                         *
		//*                                                               *
		//*****************************************************************/
		if (sm != null)
		{
			byte[] msgData = null;
			byte[] udh = null;

			// Alphabet 0 text goes through charset encoding. Any other alphabet sends the user
			// data bytes unchanged.
			if (sm.getAlphabet() == 0)
			{
				msgData = encodeMessageText(message.getMessage());
			}
			else
			{
				msgData = sm.getUserData();
			}

			// Flags are ORed onto this starting value here and at the reply-path step, then stored
			// together by one setEsmClass call.
			int esmClass = getEsmClass();
			if (sm.containsUserDataHeader())
			{
				// Set bit to indicate the presence of UDH in user data
				logger.debug("Setting UDHI indicator.");
				esmClass |= 0x40;
			}

			if (sm.getUserDataHeader() != null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("User Data Header present. Concatenating header and data.");
				}

				// User Data Header must be set as first thing in
				// the content data array.
				udh = sm.getUserDataHeader();
				// Header bytes go first, then data. Null data leaves just the header. Example: a
				// 6-byte UDH plus 10 data bytes gives 16 bytes.
				byte[] ba =
					new byte[(msgData == null ? 0 : msgData.length) + udh.length];
				System.arraycopy(udh, 0, ba, 0, udh.length);
				if (msgData != null)
				{
					System.arraycopy(msgData, 0, ba, udh.length, msgData.length);
				}
				msgData = ba;
			}

			if (msgData != null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Number of bytes in message: " + msgData.length);
				}

				// The length covers the header and the data together, so it must be taken after
				// the concatenation above.
				setSmLength(msgData.length);
				// Store the message data in message data part
				setShortMessageBytes(msgData);
			}

			//*****************************************************************
			//*                                                               *
			//*                  SMS Reply-Path Settings                      *
			//*                                                               *
			//*****************************************************************/

			// Set the reply path bit if a reply path is requested
			if (sm.isReplyPath())
			{
				// ORed onto the same value that may already hold 0x40, so the UDHI and reply-path
				// bits can both be sent.
				esmClass |= 0x80;
			}

			setEsmClass(esmClass);

			//*****************************************************************
			//*                                                               *
			//*               SMS Communication Type Settings                 *
			//*                                                               *
			//*****************************************************************/

			setProtocolId(sm.getPID());

			// SMS Status Report request
			if (sm.requestStatusReport())
			{
				// Use the SMS Status report field
				setRegisteredDelivery(1);
			}

			//*****************************************************************
			//*                                                               *
			//*                     SMS Time Settings                         *
			//*                                                               *
			//*****************************************************************/

			// Set the Validity Period and Schedule Delivery Time
			// If no validity period exists, do not send a parameter
			if (sm.hasValidityPeriod())
			{
				// If relative, set relative time
				if (sm.isRelativeValidityPeriod())
				{
					// Relative periods are given in minutes and turned into the SMPP relative
					// format by formatValidityPeriod.
					setValidityPeriodText(
						this.formatValidityPeriod(sm.getValidityPeriodInMinutes()));
				}
				else
				{
					// Use absolute date...
					try
					{
						setValidityPeriodText(
							SmppPdu.formatAbsoluteTime(sm.getValidityPeriodAsDate()));
					}
					catch (Exception e)
					{
						// A conversion failure is only logged. The validity period stays unset,
						// and the operation is still built.
						logger.warn("Exception while converting validity period.", e);
					}
				}
			}

			if (sm.hasDeferredDelivery())
			{
				// If relative, set relative time
				if (sm.isRelativeDeferredDelivery())
				{
					setScheduleDeliveryTimeText(
						this.formatValidityPeriod(sm.getDeferredDeliveryInMinutes()));
				}
				else
				{
					// Use absolute date...
					try
					{
						setScheduleDeliveryTimeText(
							SmppPdu.formatAbsoluteTime(sm.getDeferredDeliveryAsDate()));
					}
					catch (Exception e)
					{
						// As with the validity period, a failure leaves the schedule delivery time
						// unset without aborting.
						logger.warn(
							"Exception while converting schedule delivery time.", e);
					}
				}
			}

			if (sm.isMMS())
			{
				this.putOptionalParameter(SmppOptionalParameter.createMmsParameter(true));
			}
		}


		//***************************************************************************
		//
		// END: UDH ...
		//
		//***************************************************************************

		//***************************************************************************
		//
		// START: SMPP settings...
		//
		//***************************************************************************

		// Additional settings for SMPP messages
		if (smppMessage != null)
		{
			setPriorityFlag(smppMessage.getPriorityFlag());
			setServiceType(smppMessage.getServiceType());

			int repIfPsnt = 0;
			if (smppMessage.replaceIfPresent())
			{
				repIfPsnt = 1;
			}
			// replace_if_present is sent as 1 or 0.
			setReplaceIfPresent(repIfPsnt);

			// Retrieve optional parameters
			Enumeration optParams = smppMessage.getOptionalParameters();
			// Optional parameters carried by the message are added after the computed ones
			// (dest_addr_subunit, message waiting, MMS flag).
			while (optParams.hasMoreElements())
			{
				putOptionalParameter((SmppOptionalParameter)optParams.nextElement());
			}
		}

		//***************************************************************************
		//
		// END: SMPP settings...
		//
		//***************************************************************************

		//***************************************************************************
		//
		// START: message bytes
		//
		//***************************************************************************

		if (sm == null)
		{
			// Only non-SMS messages reach this point. Type 1 is encoded as text, and any other
			// type sends getBytes() as it is.
			byte[] msgData = null;

			if (message.getType() == Message.MT_TEXT)
			{
				msgData = this.encodeMessageText(message.getMessage());
			}
			else
			{
				msgData = message.getBytes();
			}

			if (msgData != null)
			{
				setSmLength(msgData.length);

				// Store the message data in message data part
				setShortMessageBytes(msgData);
			}
		}

		//***************************************************************************
		//
		// END: message bytes
		//
		//***************************************************************************
	}

	/**
	 * Gets the datagram corresponding to the submit operation.
	 *
	 * @return The byte array to be sent over the network to the
	 * short message center
	 */
	public byte[] getBody()
	{
		// Byte array storing the bytes of the body
		ByteArrayOutputStream baData = new ByteArrayOutputStream(86);

		// Each string field is followed by a 0 byte even when it is null, so an absent value is
		// written as an empty string. Strings use the platform default charset through getBytes().
		// write(int) keeps only the low 8 bits of each value.
		try
		{
			// Add service type
			if (getServiceType() != null)
			{
				baData.write(getServiceType().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Add TON for source
			baData.write(getSourceAddrTon());

			// Add NPI and address for source
			baData.write(getSourceAddrNpi());
			if (getSourceAddress() != null)
			{
				baData.write(getSourceAddress().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Add TON for destination
			baData.write(getDestAddrTon());

			// Add NPI and address for destination
			baData.write(getDestAddrNpi());
			if (getDestinationAddress() != null)
			{
				baData.write(getDestinationAddress().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// ESM class
			baData.write(getEsmClass());

			// Protocol ID
			baData.write(getProtocolId());

			// Priority Flag
			baData.write(getPriorityFlag());

			// Schedule delivery time
			if (getScheduleDeliveryTimeText() != null)
			{
				baData.write(getScheduleDeliveryTimeText().getBytes());
			}
			// Terminate string with a null
			baData.write(0);

			// Validity period
			if (getValidityPeriodText() != null)
			{
				baData.write(getValidityPeriodText().getBytes());
			}
			// Terminate string with a null
			baData.write(0);

			// Registered delivery
			baData.write(getRegisteredDelivery());

			// Replace if present
			baData.write(getReplaceIfPresent());

			// Data coding
			baData.write(getDataCoding());

			// Default message ID
			baData.write(getSmDefaultMsgId());

			// SM Length
			baData.write(getSmLength());

			// User data
			if (getShortMessageBytes() != null)
			{
				// The message bytes are appended raw, with no terminating 0.
				baData.write(getShortMessageBytes());
			}

			// Flush
			baData.flush();
		}
		catch (IOException e)
		{
			// On an IOException, whatever was written so far is still returned.
			logger.warn("IOException while preparing Byte array", e);
		}

		// Build and return bytes
		return baData.toByteArray();
	}

	/**
	 * Returns a string with the contents of the Submit Operation.
	 *
	 * @return String describing the Submit Operation in text
	 */
	public String toString()
	{
		// Lists the fields in the same order getBody writes them.
		StringBuffer sb = new StringBuffer(super.toString());

		sb.append("\nServiceType        : ").append(getServiceType());
		sb.append("\nSourceAddrTON      : 0x").append(
			Integer.toHexString(getSourceAddrTon()));
		sb.append("\nSourceAddrNPI      : 0x").append(
			Integer.toHexString(getSourceAddrNpi()));
		sb.append("\nSourceAddress      : ").append(getSourceAddress());
		sb.append("\nDestinationAddrTON : 0x").append(
			Integer.toHexString(getDestAddrTon()));
		sb.append("\nDestinationAddrNPI : 0x").append(
			Integer.toHexString(getDestAddrNpi()));
		sb.append("\nDestinationAddress : ").append(getDestinationAddress());
		sb.append("\nEsmClass           : ").append(describeEsmClass());
		sb.append("\nProtocolID         : 0x").append(
			Integer.toHexString(getProtocolId()));
		sb.append("\nPriorityFlag       : 0x").append(
			Integer.toHexString(getPriorityFlag()));
		sb.append("\nSchedDeliverTime   : ").append(getScheduleDeliveryTimeText());
		sb.append("\nValidityPeriod     : ").append(getValidityPeriodText());
		sb.append("\nRegisteredDelivery : ").append(getRegisteredDelivery());
		sb.append("\nReplaceIfPresent   : ").append(getReplaceIfPresent());
		sb.append("\nDataCoding         : ").append(describeDataCoding());
		sb.append("\nSmDefaultMsgID     : 0x").append(
			Integer.toHexString(getSmDefaultMsgId()));
		sb.append("\nSmLength           : ").append(getSmLength());

		return (sb.toString());
	}

	/**
	 * Encodes the original message properly for SMPP. If the user configured
	 * the provider to use extended GSM characters, GSM specific escape-sequences
	 * will be used.
	 *
	 * @param msgText the message text to encode
	 * @return encoded message
	 * @throws UnsupportedEncodingException if the configured charset
	 *         is not supported
	 */
	private byte[] encodeMessageText(String msgText)
		throws UnsupportedEncodingException
	{
		// Null text yields null, and callers then leave the short message unset.
		if (msgText == null)
		{
			return null;
		}

		// Escaping is skipped only for the GSM charset. A null charset still gets escaped when
		// extended characters are enabled.
		String charset = service.getCharsetName();

		// Replace extended GSM characters with GSM escape sequences
		// This is not done when the GSM charset is configured
		if (!"GSM".equals(charset) &&
			service.supportsExtendedCharacters())
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Encoding extended GSM characters..");
			}

			msgText = escapeGsmText(msgText);
		}

		byte[] msgData = null;

		// If null - no charset conversion - possible lose of configured characters
		if (charset == null)
		{
			// Retrieve the bytes in default encoding
			msgData = msgText.getBytes();
		}
		else
		{
			if ("GSM".equals(charset))
			{
				logger.debug("Converting message to GSM alphabet");
				// The text is converted to the GSM alphabet first, and 7-bit packing is applied
				// only if configured.
				msgData = GsmHelper.iso2gsm(msgText).getBytes();
				if (service.usesSeptetPacking())
				{
					logger.debug("Applying 7-bit packing");
					msgData = GsmHelper.packSeptets(msgData);
				}
			}
			else
			{
				// An unknown charset name throws UnsupportedEncodingException, which escapes the
				// SubmitOperation constructor.
				msgData = msgText.getBytes(charset);
			}
		}

		return msgData;
	}

	/**
	 * Formats a period given in minutes as SMPP relative time
	 * (years of 360 days, months of 30 days, days, hours, minutes).
	 *
	 * @param mins the period in minutes
	 * @return the relative time string
	 */
	private String formatValidityPeriod(int mins)
	{
		StringBuffer result = new StringBuffer(16);

		// Years have 360 days and months have 30, and each part is padded to two digits. The
		// result is 16 characters only while years stay below 100. Example: 1500 minutes gives 00
		// 00 01 01 00 plus "00000R" = "000001010000000R".
		int years = mins / (60 * 24 * 360);
		int rest = mins - years * 60 * 24 * 360;
		if (years < 10)
		{
			result.append("0");
		}
		result.append(years);
		int months = rest / (60 * 24 * 30);
		rest -= months * 60 * 24 * 30;

		if (months < 10)
		{
			result.append("0");
		}
		result.append(months);
		int days = rest / (60 * 24);
		rest -= days * 60 * 24;

		if (days < 10)
		{
			result.append("0");
		}
		result.append(days);
		int hours = rest / (60);
		rest -= hours * 60;

		if (hours < 10)
		{
			result.append("0");
		}
		result.append(hours);
		int min = rest;
		if (min < 10)
		{
			result.append("0");
		}
		result.append(min);

		// Postfix
		result.append("00000R");

		return result.toString();
	}
}

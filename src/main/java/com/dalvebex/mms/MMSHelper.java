package com.dalvebex.mms;

import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.mms.message.MMSMessagePart;
import com.dalvebex.mms.message.MMSAddressParser;
import com.dalvebex.mms.message.ReplyCharging;
import com.dalvebex.mms.message.SMILMessage;
import com.dalvebex.util.Encoder;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.jwap.wsp.header.WAPCodePage;
import net.sourceforge.jwap.wsp.multipart.MultiPartData;
import net.sourceforge.jwap.wsp.multipart.MultiPartEntry;

/**
 * Helperclass for MMSService and Protocol implementation.
 *
 */
public final class MMSHelper {
  
  private static Log log = LogService.getLogInstance("com.dalvebex.mms.B");

  /**
   * Constants.
   * Keywords to identify header values.
   */
  private static final String SHOW_KEYWORD = "show";
  
  
  /** Constant basic authentication scheme designator. */
  public static final String BASIC_SCHEME = "Basic";
  
  
  /** WAPCodepage static member. */
  public static WAPCodePage codePage = WAPCodePage.getInstance(0x01, 3);
  
  
  /**
   * Default private constructor.
   */
  private MMSHelper() {
    super();
  }
  

  /**
   * Dispatch of any MMS related message to the listener of the service.
   *
   * @param service The MMSService instance calling. If this is null, nothing
   *    is dispatched.
   * @param mmsMessage The message.
   */
  public static MMSStatus dispatchToListener(MMSService service, Object mmsMessage)
      throws RuntimeException {
    MMSStatus status = null;

    // A null service is treated like a service without a listener, and the result is null.
    MMSListener listener = (service == null) ? null : service.getListener();
    if (listener != null) {
      if (mmsMessage instanceof MMSMessage) {
        status = listener.handleIncommingMessage(service, (MMSMessage) mmsMessage);
      } else if (mmsMessage instanceof MMSDeliveryReport) {
        status = listener.handleDeliveryReport(service, (MMSDeliveryReport) mmsMessage);
      } else if (mmsMessage instanceof MMSReadReport) {
        status = listener.handleReadReport(service, (MMSReadReport) mmsMessage);
      } else if (mmsMessage instanceof MMSNotification) {
      	// Notifications yield no status, so null is returned for them, just as for objects of any
      	// other type, which are ignored.
      	listener.handleNotification(service, (MMSNotification) mmsMessage);
      }
    }
    return (status);
  }

	/**
	 * Check whether parameter object represents <code>true</code>.
	 * For strings like &quot;true&quot;, &quot;yes&quot; or &quot;on&quot;
	 * it will return <code>true</code>.
	 * For numbers it will return <code>true</code> for non-zero.
	 *
	 * @param obj The object to check.
	 * @return <code>true</code> when object represents <code>true</code>,
	 * 	<code>false</code> otherwise.
	 */
	public static boolean toBoolean(Object obj) {
		boolean val = false;
		if (obj != null) {
			if (obj instanceof Boolean) {
				val = ((Boolean) obj).booleanValue();
			} else {
				String strVal = obj.toString();
				if (strVal != null) {
					// Trimmed and lower-cased first, so " YES " and "On" both count as true.
					strVal = strVal.trim().toLowerCase();
					try {
						// Any integer other than zero is true: "1", "-1" and "42" all are. Text
						// that is not a long, including "1.0" or numbers beyond the long range,
						// goes on to the keyword check and is false unless it is a keyword.
						val = (Long.parseLong(strVal) != 0L);
					} catch (Exception e) {
						if (strVal.equals("true") || strVal.equals("yes") || strVal.equals("on")) {
							val = true;
						}
					}
				}
			}
		}
		return val;
	}

	/**
	 * Remove address delimiter from start and end of address.
	 * The buffer is shortened if necessary.
	 *
   * @param  address <code>StringBuffer</code> The address to parse.
	 * @param  delimiter The delimiter to remove.
	 */
	public static void stripDelimiter(StringBuffer address, char delimiter) {
		// At most one delimiter is removed from each end, so "''a''" with ' becomes "'a'"; an empty
		// buffer is left as it is.
		if (address.length() > 0 && address.charAt(0) == delimiter) {
			address.deleteCharAt(0);
		}
		if (address.length() > 0 && address.charAt(address.length() - 1) == delimiter) {
			address.deleteCharAt(address.length() - 1);
		}
	}

	/**
	 * Build &quot;BASIC&quot; authentication string to provide info to protocol.
	 *
	 * @param  userId The userId.
	 * @param  password The password.
	 * @return The encoded authentication string.
	 */
	public static String buildBasicAuth(String userId, String password) {
		// A null user or password becomes an empty string, so (null, null) encodes ":".
		StringBuffer buff = new StringBuffer(userId == null ? "" : userId);
		String encoded;
		buff.append(":").append(password == null ? "" : password);
		// getBytes() uses the platform default charset.
		encoded = Encoder.encode(buff.toString().getBytes(), 8);
		buff.setLength(0);

		buff.append(BASIC_SCHEME)
			  .append(" ")
				.append(encoded);
		return buff.toString();
	}


	/**
	 * Copy the standard fields of an mmsMessage into another one.
	 *
	 * @param source
	 * @param destination
	 */
	public static void copyMessageFields(MMSMessage source, MMSMessage destination) {

		// If either argument is null, the call does nothing.
		if ((source != null) && (destination != null)) {
			destination.setAdaptationAllowed(source.getAdaptationAllowed());
			destination.setApplicationId(source.getApplicationId());
			destination.setAuxApplicationInfo(source.getAuxApplicationInfo());
			destination.setContentClass(source.getContentClass());
			destination.setContentType(source.getContentType());
			destination.setDeliveryDate(source.getDeliveryDate());
			destination.setDeliveryReport(source.getDeliveryReport());
			destination.setDRMContent(source.getDRMContent());
			destination.setExpiryDate(source.getExpiryDate());
			destination.setFrom(source.getFrom());
			destination.setMessageClass(source.getMessageClass());
			destination.setMessageId(source.getMessageId());
			destination.setPriority(source.getPriority());
			destination.setReadReport(source.getReadReport());
			destination.setReplyApplicationId(source.getReplyApplicationId());
			destination.setReplyCharging(source.getReplyCharging());
			destination.setReplyChargingDeadLine(source.getReplyChargingDeadLine());
			destination.setReplyChargingId(source.getReplyChargingId());
			destination.setReplyChargingSize(source.getReplyChargingSize());
			destination.setSenderVisibility(source.isSenderVisible());
			destination.setSubject(source.getSubject());
			destination.setSubmissionDate(source.getSubmissionDate());
			destination.setTransactionId(source.getTransactionId());
			destination.setVersion(source.getVersion());

			Enumeration headerNames = source.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String name = (String) headerNames.nextElement();
				// Headers are copied one name at a time, through the destination's own setter.
				destination.setHeader(name, source.getHeader(name));
			}

			for (Iterator iter = source.getTO(); iter.hasNext();) {
				// Recipients are appended to any the destination already holds rather than
				// replacing them.
				destination.addTO((MMSAddress) iter.next());
			}
			for (Iterator iter = source.getCC(); iter.hasNext();) {
				destination.addCC((MMSAddress) iter.next());
			}
			for (Iterator iter = source.getBCC(); iter.hasNext();) {
				destination.addBCC((MMSAddress) iter.next());
			}
		}
	}


	/**
	 * Apply the parameter header and value onto the mmsMessage passed.
	 *
	 * @param destination the message to apply onto
	 * @param name The header name.
	 * @param value The header value.
	 * @param sdf The date format for date headers, or null for millisecond values.
	 * @exception ParseException
	 */
	public static void applyHeader(MMSMessage destination, String name, String value, DateFormat sdf) throws ParseException {

		// Only the name is trimmed and it must be non-null; the value is passed on unchanged.
		name = name.trim();

		if (name.equalsIgnoreCase("X-Mms-MMS-Version")) {
			destination.setVersion(value);
		} else if (name.equalsIgnoreCase("To")) {
			// To, Cc and Bcc append, so repeated headers accumulate recipients.
			for (Iterator iter = MMSAddressParser.parseAddresses(value); iter.hasNext();) {
				destination.addTO((MMSAddress) iter.next());
			}
		} else if (name.equalsIgnoreCase("Cc")) {
			for (Iterator iter = MMSAddressParser.parseAddresses(value); iter.hasNext();) {
				destination.addCC((MMSAddress) iter.next());
			}
		} else if (name.equalsIgnoreCase("Bcc")) {
			for (Iterator iter = MMSAddressParser.parseAddresses(value); iter.hasNext();) {
				destination.addBCC((MMSAddress) iter.next());
			}
		} else if (name.equalsIgnoreCase("From")) {
			if (value != null) {
				destination.setFrom(new MMSAddress(value));
			}
		} else if (name.equalsIgnoreCase("Date")) {
			// With a null format the value is epoch milliseconds, so "0" gives the epoch start.
			destination.setSubmissionDate(parseDate(sdf, value));
		} else if (name.equalsIgnoreCase("X-Mms-Delivery-Report")) {
			destination.setDeliveryReport(toBoolean(value));
		} else if (name.equalsIgnoreCase("X-Mms-Delivery-Time")) {
			destination.setDeliveryDate(parseDate(sdf, value));
		} else if (name.equalsIgnoreCase("X-Mms-Expiry")) {
			destination.setExpiryDate(parseDate(sdf, value));
		} else if (name.equalsIgnoreCase("X-Mms-Message-Class")) {
			destination.setMessageClass(value);
		} else if (name.equalsIgnoreCase("X-Mms-Priority")) {
			destination.setPriority(value);
		} else if (name.equalsIgnoreCase("X-Mms-Read-Report")) {
			destination.setReadReport(toBoolean(value));
		} else if (name.equalsIgnoreCase("X-Mms-Reply-Charging")) {
			destination.setReplyCharging(ReplyCharging.get(value));
		} else if (name.equalsIgnoreCase("X-Mms-Reply-Charging-Deadline")) {
			destination.setReplyChargingDeadLine(parseDate(sdf, value));
		} else if (name.equalsIgnoreCase("X-Mms-Reply-Charging-ID")) {
			destination.setReplyChargingId(value);
		} else if (name.equalsIgnoreCase("X-Mms-Reply-Charging-Size")) {
			// A non-numeric value throws NumberFormatException, not the declared ParseException.
			destination.setReplyChargingSize(Integer.parseInt(value));
		} else if (name.equalsIgnoreCase("X-Mms-Sender-Visibility")) {
			// Any value other than "show", ignoring case, hides the sender. A null value throws
			// NullPointerException here.
			destination.setSenderVisibility(value.equalsIgnoreCase(MMSHelper.SHOW_KEYWORD));
		} else if (name.equalsIgnoreCase("Subject")) {
			destination.setSubject(value);
		} else if (name.equalsIgnoreCase("X-Mms-Transaction-Id")) {
			destination.setTransactionId(value);
		} else if (name.equalsIgnoreCase("Message-ID")) {
			destination.setMessageId(value);
		} else if (name.equalsIgnoreCase("X-Mms-Applic-ID")) {
			destination.setApplicationId(value);
		} else if (name.equalsIgnoreCase("X-Mms-Reply-Applic-ID")) {
			destination.setReplyApplicationId(value);
		} else if (name.equalsIgnoreCase("X-Mms-Aux-Applic-Info")) {
			destination.setAuxApplicationInfo(value);
		} else if (name.equalsIgnoreCase("X-Mms-DRM-Content")) {
			destination.setDRMContent(new Boolean(toBoolean(value)));
		} else if (name.equalsIgnoreCase("X-Mms-Adaptation-Allowed")) {
			destination.setAdaptationAllowed(new Boolean(toBoolean(value)));
		} else {
			// Unrecognized headers with a null value are dropped.
			if (value != null)
				destination.setHeader(name, value);
		}
	}


	/**
	 * Parse a date <code>String</code>, either with the given format or,
	 * if none is given, as milliseconds.
	 *
	 * @param sdf The date format, or null.
	 * @param value The value to parse.
	 * @return The parsed date.
	 * @exception ParseException If the value cannot be parsed with the format.
	 */
	private static Date parseDate(DateFormat sdf, String value) throws ParseException {
		Date d = null;
		if (sdf == null) {
			d = new Date(Long.parseLong(value));
		} else {
			d = sdf.parse(value);
		}

		return d;
	}
	
	
	/**
	 * Transform a MMSMessage into a MultiPartData.
	 *
	 * @param message
	 * @return MultiPartData
	 */
	public static MultiPartData toMultiPartData(MMSMessage message) {
		MultiPartData multiPartData = new MultiPartData();
		MultiPartEntry multiPartEntry = null;
	
		// add the SMIL part, if it's an SMILMessage
		if (message instanceof SMILMessage) {
			// The SMIL document is added before any message part, so it is always the first entry.
			multiPartData.addPart(toSmilEntry((SMILMessage) message));
		}
		
		for (MMSMessagePart part : (List<MMSMessagePart>) message.getMessageParts()) {
			// Every part needs a non-null MIME type, since the buffer is built from it.
			StringBuffer mimeType = new StringBuffer(part.getMimeType());
			String charset = null;
	
			log.debug("Mime-Type: " + mimeType);
	
			if (isTextPart(part)) {
				charset = part.getCharset();
				if (charset == null)
					charset = Charset.defaultCharset().name();
				log.debug("Appending charset: " + charset);
	
				// Text parts always get a charset parameter; a part without one gets the default
				// encoding.
				mimeType.append("; charset=").append(charset);
			}
	
			if (message instanceof SMILMessage) {
				if (part.getContentLocation() != null)
					mimeType.append("; name=").append(part.getContentLocation());
				multiPartEntry = new MultiPartEntry(mimeType.toString(), codePage, part.getContent());
				if (part.getContentLocation() != null) {
					multiPartEntry.addHeader("content-id", "<" + part.getContentLocation() + ">");
					multiPartEntry.addHeader("content-location", part.getContentLocation());
				}
			} else {
				multiPartEntry = new MultiPartEntry(mimeType.toString(), codePage, part.getContent());
			}
	
			multiPartData.addPart(multiPartEntry);
		}
		
		return multiPartData;
	}


	/**
	 * Turn a SMILMessage into a MultiPartEntry.
	 *
	 * @param smilMessage The SMIL message.
	 * @return The entry holding the SMIL document.
	 */
	public static MultiPartEntry toSmilEntry(SMILMessage smilMessage) {
		byte[] smilData;
		try {
			// UTF-8 matches the charset declared in the entry type below. Every Java platform
			// supports UTF-8, so the fallback is not expected to run.
			smilData = smilMessage.getSmilAsString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.warn("UTF-8 not supported, using system default encoding.", e);
			smilData = smilMessage.getSmilAsString().getBytes();
		}
		
		MultiPartEntry smilEntry = new MultiPartEntry(
				"application/smil;name=mms.smil;charset=utf-8", codePage, smilData);
		smilEntry.addHeader("content-id", "<AAAA>");
		return smilEntry;
	}


	/**
	 * Check whether this MessagePart is representing a textual part or not.
	 *
	 * @param part
	 * @return true when type is text, false otherwise.
	 */
	public static boolean isTextPart(MMSMessagePart part) {
		// The "text/" prefix is matched ignoring case; a null part or MIME type gives false.
		return (part != null && part.getMimeType() != null && part.getMimeType().toLowerCase().startsWith("text/"));
	}
}

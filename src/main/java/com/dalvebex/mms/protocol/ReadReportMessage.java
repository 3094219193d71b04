/*
 * Turns an MMS read report carried in an EncapsulatedMessage into an immutable value object. The
 * constructor reads every header once and parses addresses, the date and the read status. After
 * that, the object can only be queried through getters or printed through toString. A header that
 * is absent leaves its field null, or 0 for the read status.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSReadReport;
import com.dalvebex.mms.message.EncapsulatedMessage;
import com.dalvebex.msg.SmsMessage;

import java.util.Date;

/**
 * This class represents a read report.
 *
 */
public class ReadReportMessage extends SmsMessage implements MMSReadReport {

	private static final long	serialVersionUID	= -8093736003706971027L;

	private String mmsVersion;
	private String messageId;
	private MMSAddress to;
	private MMSAddress from;
	private Date date;
	/**
	 * Any value that is present maps to one of the two interface constants. It stays 0 only when
	 * the header is absent.
	 */
	private int readStatus;					// 1=READ, 2=DELETED
	private String applicationId;
	private String replyApplicationId;
	private String auxApplicationInfo;

	public ReadReportMessage(EncapsulatedMessage emsg) {

		String s;

		mmsVersion = emsg.getHeader("X-Mms-MMS-Version");
		messageId = emsg.getHeader("Message-ID");
		s = emsg.getHeader("To");
		if (s != null)
			to = new MMSAddress(s);
		s = emsg.getHeader("From");
		if (s != null)
			from = new MMSAddress(s);
		s = emsg.getHeader("Date");
		if (s != null)
			date = new Date(Long.parseLong(s));
		s = emsg.getHeader("X-Mms-Read-Status");
		if (s != null)
			readStatus = "Read".equals(s) ? STATUS_READ : STATUS_DELETED;
		applicationId = emsg.getHeader("X-Mms-Applic-ID");
		replyApplicationId = emsg.getHeader("X-Mms-Reply-Applic-ID");
		auxApplicationInfo = emsg.getHeader("X-Mms-Aux-Applic-Info");
	}

	public MMSAddress getFrom() { return from; }
	public int getReadStatus() { return readStatus; }
	public String getApplicationId() { return applicationId; }
	public String getAuxApplicationInfo() { return auxApplicationInfo; }
	public Date getDate() { return date; }
	public String getReplyApplicationId() { return replyApplicationId; }
	public MMSAddress getTO() { return to; }
	public String getMessageId() { return messageId; }

	public String toString() {
		StringBuffer  t = new StringBuffer();
		t.append("[MM1ReadReport");
		t.append("\n   MMS-Version : ").append(mmsVersion);
		t.append("\n   Message-ID  : ").append(getMessageId());
		t.append("\n   To          : ").append(getTO());
		t.append("\n   From        : ").append(getFrom());
		t.append("\n   Date        : ").append(getDate());
		// A status matching neither constant, as happens when the header was absent, is printed as
		// "???".
		t.append("\n   Read-Status : ").append((getReadStatus() == STATUS_READ) ? "READ" : (getReadStatus() == STATUS_DELETED) ? "DELETED" : "???");
		t.append("\n   Appl-ID     : ").append(getApplicationId());
		t.append("\n   Repl-Appl-ID: ").append(getReplyApplicationId());
		t.append("\n   AuxAppl-ID  : ").append(getAuxApplicationInfo());
		t.append("\n]");
		return  t.toString();
	}


}

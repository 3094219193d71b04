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
	private String messageId3;
	private MMSAddress to;
	private MMSAddress from;
	private Date date;
	private int readStatus;					// 1=READ, 2=DELETED
	private String applicationId;
	private String replyApplicationId;
	private String auxApplicationInfo;

	/**
	 * Read report built from message headers. A missing header leaves its field null, or 0 for the
	 * read status.
	 */
	public ReadReportMessage(EncapsulatedMessage e) {

		String s;

		mmsVersion = e.getHeader("X-Mms-MMS-Version");
		messageId3 = e.getHeader("Message-ID");
		s = e.getHeader("To");
		if (s != null)
			to = new MMSAddress(s);
		s = e.getHeader("From");
		if (s != null)
			from = new MMSAddress(s);
		s = e.getHeader("Date");
		if (s != null)
			date = new Date(Long.parseLong(s));
		s = e.getHeader("X-Mms-Read-Status");
		if (s != null)
			readStatus = "Read".equals(s) ? STATUS_READ : STATUS_DELETED;
		applicationId = e.getHeader("X-Mms-Applic-ID");
		replyApplicationId = e.getHeader("X-Mms-Reply-Applic-ID");
		auxApplicationInfo = e.getHeader("X-Mms-Aux-Applic-Info");
	}

	public MMSAddress getFrom() { return from; }
	public int getReadStatus() { return readStatus; }
	public String getApplicationId() { return applicationId; }
	public String getAuxApplicationInfo() { return auxApplicationInfo; }
	public Date getDate() { return date; }
	public String getReplyApplicationId() { return replyApplicationId; }
	public MMSAddress getTO() { return to; }
	public String getMessageId() { return messageId3; }

	public String toString() {
		StringBuffer  t = new StringBuffer();
		t.append("[MM1ReadReport");
		t.append("\n   MMS-Version : ").append(mmsVersion);
		t.append("\n   Message-ID  : ").append(getMessageId());
		t.append("\n   To          : ").append(getTO());
		t.append("\n   From        : ").append(getFrom());
		t.append("\n   Date        : ").append(getDate());
		// Any status other than 1 or 2 prints "???". This includes 0, which is left when the
		// header is missing.
		t.append("\n   Read-Status : ").append((getReadStatus() == 1) ? "READ" : (getReadStatus() == 2) ? "DELETED" : "???");
		t.append("\n   Appl-ID     : ").append(getApplicationId());
		t.append("\n   Repl-Appl-ID: ").append(getReplyApplicationId());
		t.append("\n   AuxAppl-ID  : ").append(getAuxApplicationInfo());
		t.append("\n]");
		return  t.toString();
	}


}

/*
 * Represents an MM7 result as a numeric code plus text, layered on the generic MMSStatus category.
 * Codes are grouped by thousands: 1xxx success, 2xxx client errors, 3xxx server errors and 4xxx
 * service errors. The two constructors translate in opposite directions, from a code to its parent
 * category and from a category to a generic code. toString renders the symbolic name, the code and
 * the text; the optional service code is stored alongside but plays no part in the mapping or the
 * string.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSStatus;

/**
 * Encapsulates MM7 status codes.
 */
public class MM7Status extends MMSStatus {
	public static final int STATUS_SUCCESS = 1000;
	public static final int STATUS_PARTIAL_SUCCESS = 1100;

	public static final int STATUS_CLIENT_ERROR = 2000;
	public static final int STATUS_OPERATION_RESTRICTED = 2001;
	public static final int STATUS_ADDRESS_ERROR = 2002;
	public static final int STATUS_ADDRESS_NOT_FOUND = 2003;
	public static final int STATUS_MULTIMEDIA_CONTENT_REFUSED = 2004;
	public static final int STATUS_MESSAGE_ID_NOT_FOUND = 2005;
	public static final int STATUS_LINKEDID_NOT_FOUND = 2006;
	public static final int STATUS_MESSAGE_FORMAT_CORRUPT = 2007;
	public static final int STATUS_APPLICATION_ID_NOT_FOUND = 2008;
	public static final int STATUS_REPLY_APPLICATION_ID_NOT_FOUND = 2009;

	public static final int STATUS_SERVER_ERROR = 3000;
	public static final int STATUS_NOT_POSSIBLE = 3001;
	public static final int STATUS_MESSAGE_REJECTED = 3002;
	public static final int STATUS_MULTIPLE_ADDRESSES_NOT_SUPPORTED = 3003;
	public static final int STATUS_APPLICATION_ADDRESSING_NOT_SUPPORTED = 3004;

	public static final int STATUS_GENERAL_SERVICE_ERROR = 4000;
	public static final int STATUS_IMPROPER_IDENTIFICATION = 4001;
	public static final int STATUS_UNSUPPORTED_VERSION = 4002;
	public static final int STATUS_UNSUPPORTED_OPERATION = 4003;
	public static final int STATUS_VALIDATION_ERROR = 4004;
	public static final int STATUS_SERVICE_ERROR = 4005;
	public static final int STATUS_SERVICE_UNAVAILABLE = 4006;
	public static final int STATUS_SERVICE_DENIED = 4007;
	public static final int STATUS_APPLICATION_DENIED = 4008;


	/**
	 * Holds whatever int the first constructor receives, including values that match none of the
	 * constants above.
	 */
	private int statusCode;
	/**
	 * Null until setServiceCode is called.
	 */
	private String serviceCode;

	public MM7Status(int code, String text)
	{
		// Starts as SUCCESS, and the checks below then raise the category in ascending order so
		// the last matching threshold wins. For example, 3002 passes the 2000 and 3000 checks and
		// ends as SERVER_ERROR. Codes under 2000, including 1100 and any unlisted lower value,
		// stay SUCCESS.
		super(SUCCESS, text);
		this.statusCode = code;

		if (code >= STATUS_CLIENT_ERROR) {
			this.setParentStatus(CLIENT_ERROR);
		}
		if (code >= STATUS_SERVER_ERROR) {
			this.setParentStatus(SERVER_ERROR);
		}
		if (code >= STATUS_GENERAL_SERVICE_ERROR) {
			this.setParentStatus(SERVICE_ERROR);
		}
	}

	public MM7Status(MMSStatus status) {
		// Reverse mapping: the parent category becomes the generic code for its range, tested
		// client first, then server, then service. Service errors become 4005, not 4000, and a
		// status in none of the three categories becomes 1000.
		super(status, status.getText());

        if(status.isClientError()){
            this.statusCode = STATUS_CLIENT_ERROR;
        }
        else if(status.isServerError()){
            this.statusCode = STATUS_SERVER_ERROR;
        }
        else if(status.isServiceError()){
            this.statusCode = STATUS_SERVICE_ERROR;
        }
        else{
            this.statusCode = STATUS_SUCCESS;
        }
	}

	public void setServiceCode(String service)
	{
		this.serviceCode = service;
	}

	public String getServiceCode()
	{
		return this.serviceCode;
	}

	public int getCode()
	{
		return this.statusCode;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		// A code without a case, e.g. 1500, falls to the default and yields "<UNKNOWN> (1500) - "
		// followed by the text.
		switch (this.statusCode)
		{
			case STATUS_SUCCESS:
				buffer.append("SUCCESS");
				break;

			case STATUS_PARTIAL_SUCCESS:
				buffer.append("PARTIAL-SUCCESS");
				break;

			case STATUS_CLIENT_ERROR:
				buffer.append("CLIENT-ERROR");
				break;
			case STATUS_OPERATION_RESTRICTED:
				buffer.append("OPERATION-RESTRICTED");
				break;
			case STATUS_ADDRESS_ERROR:
				buffer.append("ADDRESS-ERROR");
				break;
			case STATUS_ADDRESS_NOT_FOUND:
				buffer.append("ADDRESS-NOT-FOUND");
				break;
			case STATUS_MULTIMEDIA_CONTENT_REFUSED:
				buffer.append("MULTIMEDIA-CONTENT-REFUSED");
				break;
			case STATUS_MESSAGE_ID_NOT_FOUND:
				buffer.append("MESSAGE-ID-NOT-FOUND");
				break;
			case STATUS_LINKEDID_NOT_FOUND:
				buffer.append("LINKEDID-NOT-FOUND");
				break;
			case STATUS_MESSAGE_FORMAT_CORRUPT:
				buffer.append("MESSAGE-FORMAT-CORRUPT");
				break;
			case STATUS_APPLICATION_ID_NOT_FOUND:
				buffer.append("APPLICATION-ID-NOT-FOUND");
				break;
			case STATUS_REPLY_APPLICATION_ID_NOT_FOUND:
				buffer.append("REPLY-APPLICATION-ID-NOT-FOUND");
				break;

			case STATUS_SERVER_ERROR:
				buffer.append("SERVER-ERROR");
				break;

			case STATUS_NOT_POSSIBLE:
				buffer.append("NOT-POSSIBLE");
				break;
			case STATUS_MESSAGE_REJECTED:
				buffer.append("MESSAGE-REJECTED");
				break;
			case STATUS_MULTIPLE_ADDRESSES_NOT_SUPPORTED:
				buffer.append("MULTIPLE-ADDRESSES-NOT-SUPPORTED");
				break;
			case STATUS_APPLICATION_ADDRESSING_NOT_SUPPORTED:
				buffer.append("APPLICATION-ADDRESSING-NOT-SUPPORTED");
				break;

			case STATUS_GENERAL_SERVICE_ERROR:
				buffer.append("GENERAL-SERVICE-ERROR");
				break;
			case STATUS_IMPROPER_IDENTIFICATION:
				buffer.append("IMPROPER-IDENTIFICATION");
				break;
			case STATUS_UNSUPPORTED_VERSION:
				buffer.append("UNSUPPORTED-VERSION");
				break;
			case STATUS_UNSUPPORTED_OPERATION:
				buffer.append("UNSUPPORTED-OPERATION");
				break;
			case STATUS_VALIDATION_ERROR:
				buffer.append("VALIDATION-ERROR");
				break;
			case STATUS_SERVICE_ERROR:
				buffer.append("SERVICE-ERROR");
				break;
			case STATUS_SERVICE_UNAVAILABLE:
				buffer.append("SERVICE-UNAVAILABLE");
				break;
			case STATUS_SERVICE_DENIED:
				buffer.append("SERVICE-DENIED");
				break;
			case STATUS_APPLICATION_DENIED:
				buffer.append("APPLICATION-DENIED");
				break;

			default:
				buffer.append("<UNKNOWN>");
				break;
		}

		// Yields e.g. "ADDRESS-NOT-FOUND (2003) - text", where the text comes from the parent
		// status.
		buffer.append(" (").append(statusCode).append(")");
		buffer.append(" - ").append(this.getText());

		return buffer.toString();
	}
}

package com.dalvebex.msg;

import java.util.Date;

/**
 * GsmStatus represents a status from a GSM SMSC.
 *
 */
public class 
GsmStatus 
implements SmsStatus
{
	private static final long serialVersionUID = -5507623252923620102L;

	public static final int SMS_RECEIVED_BY_RECIPIENT		= 0x00;
	public static final int SMS_FORWARDED_TO_RECIPIENT		= 0x01;
	public static final int SMS_REPLACED_BY_SC				= 0x02;
	public static final int CONGESTION						= 0x20;
	public static final int RECIPIENT_BUSY					= 0x21;
	public static final int NO_RESPONSE_FROM_RECIPIENT		= 0x22;
	public static final int SERVICE_REJECTED				= 0x23;
	public static final int QUALITY_NOT_AVAILABLE			= 0x24;
	public static final int ERROR_IN_RECIPIENT				= 0x25;
	public static final int REMOTE_PROCEDURE_ERROR			= 0x40;
	public static final int INCOMPATIBLE_DESTINATION		= 0x41;
	public static final int CONNECTION_REJECTED_BY_SMSC		= 0x42;
	public static final int NOT_OPTIONABLE					= 0x43;
	public static final int QUALITY_OF_SERVICE_NA			= 0x44;
	public static final int NO_INTERWORKING_AVAILABLE		= 0x45;
	public static final int SMS_VALIDITY_EXPIRED			= 0x46;
	public static final int SMS_DELETED_BY_ORIGINATOR		= 0x47;
	public static final int SMS_DELETED_BY_SMSC_ADMIN		= 0x48;
	public static final int SMS_NOT_EXISTS					= 0x49;
	public static final int UNKNOWN_ERROR					= 0x4A;
	
	private int statusValue = 0;
	private Date dischargeTime;
	
	GsmStatus(int statusValue, Date dischargeTime){
		this.statusValue = statusValue;
		this.dischargeTime = dischargeTime;
	}
	
	GsmStatus(String status){
		try{
			// A null or non-decimal status becomes UNKNOWN_ERROR, which counts as a permanent
			// error. Such a status has no discharge time.
			statusValue = Integer.parseInt(status);
		}
		catch(NumberFormatException nfe){
			// returning UNKNOWN_ERROR
			statusValue = UNKNOWN_ERROR;
		}
	}

	/**
	 * Gets the raw status code.
	 */
	public int getStatusValue(){
		return statusValue;
	}

	/**
	 * @see SmsStatus#getReasonCode()
	 */
	public int getReasonCode() {
		return statusValue;
	}
	
	/**
	 * Returns true if the transaction has been completed. 
	 */
	public boolean isTransactionCompleted(){
		// Codes 0x00-0x1F, and negative values, count as completed. This includes
		// SMS_REPLACED_BY_SC.
		return statusValue < 0x20; 
	}

	/**
	 * "Delivered" and "transaction completed" mean the same thing here.
	 * 
	 * @see SmsStatus#isDelivered()
	 * @see #isTransactionCompleted()
	 */
	public boolean isDelivered(){
		return isTransactionCompleted();
	}

	/**
	 * Returns true if this status code (also in relation to last submitted SMS) indicates a
	 * permanent error.
	 */
	public boolean isPermanentError(){
		// Permanent errors are 0x40-0x5F, which includes both deletion codes.
		return 0x3F < statusValue  &&  statusValue < 0x60;
	}

	/**
	 * Returns true if this status code (also in relation to last submitted SMS) indicates a
	 * temporary error, that is if resubmitting the SMS may be successful.
	 */
	public boolean isTemporaryError(){
		// Temporary errors are 0x20-0x3F, where the SC is still retrying, and 0x60-0x7F, where it
		// is not.
		return  (0x1F < statusValue  &&  statusValue < 0x40)  ||
				(0x5F < statusValue  &&  statusValue < 0x80);
	}

	/**
	 * Returns true if this status code is above 0x7F.
	 */
	boolean isReservedCode(){
		return 0x7F < statusValue;
	}
	
	/**
	 * Returns true if the SC is still trying to deliver the SMS, i.e. temporary error and SC still trying to transfer SMS.
	 */
	public boolean stillTryingTransferMessage(){
		return 0x1F < statusValue  &&  statusValue < 0x40;
	}

	public boolean isCancelled(){
		return false;
	}

	public String toString(){
		StringBuffer output = new StringBuffer(100);
		if (isTransactionCompleted()){
			output.append("Transaction completed: ");
			// Completed codes 0x03-0x1F get only the prefix. Reserved codes above 0x7F add no
			// status text at all.
			switch(statusValue){
			case SMS_RECEIVED_BY_RECIPIENT:		output.append("SMS received by recipient.");						break;
			case SMS_FORWARDED_TO_RECIPIENT:	output.append("SMS forwarded by the SC to the recipient.");			break;
			case SMS_REPLACED_BY_SC:			output.append("SMS relaced by the SC.");							break;
			}
		}
		else if (isPermanentError()){
			output.append("Permanent error, SC is not making any more transfer attempts. Status=" + statusValue);
		}
		else if (isTemporaryError()){
			output.append("Temporary error, ");
			if (stillTryingTransferMessage()){
				output.append("SC is trying to transfer message. ");
			}
			else{
				output.append("SC is not making any more transfer attempts. ");
			}
			output.append("Status=" + statusValue);
		}
		
		// The ", " separator is added even when no text precedes it.
		if (getDischargeTime() != null){
			output.append(", discharge-time:").append(getDischargeTime());
		}
		
		return output.toString();
	}
	
	public Date getDischargeTime(){
		return dischargeTime;
	}
	
	public boolean isDeleted(){
		return statusValue == SMS_DELETED_BY_ORIGINATOR || statusValue == SMS_DELETED_BY_SMSC_ADMIN;
	}
}

package com.dalvebex.msg;

/**
 * Provides a means to determine the number of acknowledgements currently missing.
 */
public interface WindowingService extends SmsService
{
	/**
	 * Sets the maximum number of unacknowledged messages allowed on
	 * the SMPP session.
	 *
	 * @param windowSize Maximum number of unacknowledged messages
	 * @throws IllegalAccessException If the window size cannot be set
	 */
	void setWindowSize(int windowSize)
		throws IllegalAccessException;

	/**
	 * Returns the maximum number of unacknowledged messages allowed on
	 * the SMPP session.
	 *
	 * @return Maximum number of unacknowledged messages
	 */
	int getWindowSize();

	/**
	 * Returns the number of unacknowledged messages awaiting a status report.
	 *
	 * @return number of unacknowledged messages
	 */
	int getNumberOfPendingMessages();
}

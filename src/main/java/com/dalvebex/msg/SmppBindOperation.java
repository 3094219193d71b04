package com.dalvebex.msg;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A bind transmitter/receiver/transceiver operation.
 */
class SmppBindOperation extends SmppPdu
{
	/** Logging category */
	private static final Log logger = LogService.getLogInstance(
		"com.dalvebex.msg.smpp.SMPPBindOperation");

	/** Bind as transmitter */
	public static int BIND_TRANSMITTER = BIND_TRANSMITTER_ID;

	/** Bind as receiver */
	public static int BIND_RECEIVER = BIND_RECEIVER_ID;

	/** Bind as transceiver */
	public static int BIND_TRANSCEIVER = BIND_TRANSCEIVER_ID;

	/**
	 * Creates a Bind Transmitter/Receiver/Transceiver Send Operation.
	 *
	 * @param cfg Service configuration.
	 * @param bindType The bind command ID.
	 */
	public SmppBindOperation(SmppSmsService cfg, int bindType)
	{
		// bindType is used as the command id unchanged. The BIND_* constants hold the expected
		// values.
		super(cfg);

		// Set Command ID on header
		header.setCommandId(bindType);
	}

	/**
	 * Returns the datagram corresponding to the bind operation.
	 *
	 * @return The datagram corresponding to the bind operation.
	 */
	public byte[] getBody()
	{
		// Byte array storing the bytes of the body
		ByteArrayOutputStream baData = new ByteArrayOutputStream(86);

		// The order must stay fixed: system id, password and system type as 0-terminated strings,
		// then three single bytes, then the address range string. write(int) keeps only the low 8
		// bits of each value.
		try
		{
			// Add system ID
			if (getSystemId() != null)
			{
				baData.write(getSystemId().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Add system password
			if (getPassword() != null)
			{
				baData.write(getPassword().getBytes());
			}
			// Terminate string with a null
			baData.write(0);

			// Add system type (raw!)
			if (getSystemType() != null)
			{
				baData.write(getSystemType().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Interface version, address TON and NPI
			baData.write(getInterfaceVersion());
			baData.write(getAddrTon());
			baData.write(getAddrNpi());

			// Addres range
			if (getAddressRangeText() != null)
			{
				baData.write(getAddressRangeText().getBytes());
			}

			// Terminate string with a null
			baData.write(0);

			// Flush
			baData.flush();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray below still works.
			baData.close();
		}
		catch (IOException e)
		{
			logger.warn("IOException while preparing Byte array", e);
		}

		// Build and return bytes
		return baData.toByteArray();
	}

	/**
	 * Returns the bind operation in a string format.
	 *
	 * @return The bind operation in a string format.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());

		sb.append("\nSystemID         : ").append(getSystemId());
		// The password goes through HexUtil.mask before it reaches the string form.
		sb.append("\nPassword         : ").append(HexUtil.mask(getPassword()));
		sb.append("\nSystem type      : ").append(getSystemType());
		sb.append("\nInterface version: ").append(Integer.toHexString(getInterfaceVersion()));
		sb.append("\nAddr TON         : ").append(Integer.toHexString(getAddrTon()));
		sb.append("\nAddr NPI         : ").append(Integer.toHexString(getAddrNpi()));
		sb.append("\nAddress Range    : ").append(getAddressRangeText());

		return (sb.toString());
	}
}

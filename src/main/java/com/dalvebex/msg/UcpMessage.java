package com.dalvebex.msg;

/**
 * A message handled by the UCP service itself, such as the list of message ids of a
 * {@link BatchMessage}.
 */
class UcpMessage extends Message
{
	/** Serial version UID */
	private static final long serialVersionUID = 4920136880775324519L;
}

package com.dalvebex.msg.ems;

import com.dalvebex.msg.GsmHelper;
import com.dalvebex.msg.util.SmsHeaderElement;

/**
 * An EMS data structure of a type not otherwise supported.<br>
 * Its data is preserved and transmitted 1:1.
 *
 *
 */
public class EMSUnsupportedElement extends EMSElement {

	private static final long serialVersionUID = 2160171439984806614L;

	/** The opaque data. */
	private byte[] data;

	/** The ID of the data chunk. */
	private int id;

	@SuppressWarnings("unused")
	private EMSUnsupportedElement() {
	}

	/**
	 * Keeps the caller's array itself. The id and bytes are re-emitted unchanged by
	 * toHeaderElement.
	 */
	EMSUnsupportedElement(int id, byte[] data) {
		this.data = data;
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	SmsHeaderElement toHeaderElement() {
		return new SmsHeaderElement(id, data);
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Unknown EMSElement, ID=").append(id);
		sb.append(", Data=").append(GsmHelper.encodeIA5(data));
		return sb.toString();
	}
}

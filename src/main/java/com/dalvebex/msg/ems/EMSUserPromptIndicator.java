package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains EMS Sounds or EMS Pictures, all of the same type.
 *
 *
 */
public class EMSUserPromptIndicator extends EMSElement {

	private static final long serialVersionUID = -3873210449062458314L;

	/** The enumeration of <tt>EMSElements</tt>, the UPI contains. */
	private Vector elements = new Vector();

	EMSUserPromptIndicator() {
	}

	/**
	 * Creates a UPI based on the given defining element.
	 * 
	 * @param elem the defining element of the UPI, may not be <code>null</code>.
	 * @throws IllegalArgumentException when the element is <code>null</code> or is neither an
	 *             <code>EMSSound</code> nor an <code>EMSPicture</code>
	 * @see #add(EMSElement)
	 */
	public EMSUserPromptIndicator(EMSElement elem) throws IllegalArgumentException {
		this();
		add(elem);
	}

	/**
	 * Adds an element to the UPI. Only <code>EMSSound</code> and <code>EMSPicture</code> objects
	 * can be added.
	 * 
	 * @param element the element, may not be <code>null</code>.
	 * @throws IllegalArgumentException when the element is <code>null</code>, is neither an
	 *             <code>EMSSound</code> nor an <code>EMSPicture</code>, or when its type differs
	 *             from the type of the first element
	 */
	public void add(EMSElement element) throws IllegalArgumentException {
		if (element == null) {
			throw new IllegalArgumentException(res.getString("ems.enn"));
		}
		if (!((element instanceof EMSSound) || (element instanceof EMSPicture))) {
			throw new IllegalArgumentException(res.getString("ems.upi.wrongtype"));
		}
		if (elements.size() > 0) {
			// UPI should contain elements of the same type
			if (!elements.get(0).getClass().isInstance(element)) {
				throw new IllegalArgumentException(res.getString("ems.upi.notsame"));
			}
		}
		elements.add(element);
	}

	SmsHeaderElement toHeaderElement() {
		byte[] data = new byte[1];
		// Only the element count is encoded, in one byte, so 256 elements would be sent as 0. An
		// indicator created empty sends 0.
		data[0] = (byte) (elements.size() & 0xFF);
		// user prompt indicator
		return new SmsHeaderElement(SmsHeaderElement.EMS_PROMPT_INDICATOR, data);
	}

	Enumeration getElements() {
		return elements.elements();
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("EMS User Prompt Indicator: ").append(elements.size()).append(" elements");
		for (int i = 0; i < elements.size(); i++)
			sb.append("\n  upi[").append(i).append("]: ").append(elements.get(i));
		return sb.toString();
	}
}

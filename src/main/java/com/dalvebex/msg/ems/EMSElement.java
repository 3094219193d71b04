package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;
import com.dalvebex.util.MessageResources;

import java.io.Serializable;

/**
 * Base element for enhanced messaging service message content. This is an abstract
 * base class. It is supposed to be extended by the concrete EMS elements and
 * offers basic functionality and capability data to all EMS classes and extension classes.
 */
public abstract class EMSElement implements Serializable {

    /**
     * Shared by all elements for the texts of their exceptions.
     */
    protected static MessageResources res = MessageResources.getHandler("/com/dalvebex/msg/resource.properties");

    /**
     * Writes the given byte to index 0 of the header element's data
     *
     * @param headerElement DataElement to write
     * @param b byte to write
     */
    static void setHeaderByte(SmsHeaderElement headerElement, int b) {
        // A null element, or null or empty data, is ignored.
        if (headerElement == null)
            return;

        byte[] data = headerElement.getData();
        // Only the low 8 bits are kept, e.g. 300 is written as 44.
        if (data != null && data.length > 0)
            data[0] = (byte)(b & 0xff);
    }

    /**
     * returns a SmsHeaderElement for this instance of EMSElement
     * @return SmsHeaderElement for this EMSElement
     */
    abstract SmsHeaderElement toHeaderElement();
}

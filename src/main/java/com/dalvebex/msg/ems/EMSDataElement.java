package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;
import com.dalvebex.util.HexUtil;

/**
 * EMS Elements of Data Type.
 * @see EMSElementType
 */
class EMSDataElement extends EMSElement {

    /** serial version UID of this class. */
    private static final long serialVersionUID = 3288872392166595620L;

    private byte[] data;

    /**
     * EMSDataElement Konstruktor
     * @param rawData EMS user data of extened object
     */
    EMSDataElement(byte[] rawData) {
        // The array is stored as given, not copied, so later changes by the caller show through
        // getData.
        data = rawData;
    }

    /**
     * Data-Array mit Daten
     * @return Data
     */
    byte[] getData() {
        return data;
    }

    /**
     * @see com.dalvebex.msg.ems.EMSElement#toHeaderElement()
     */
    SmsHeaderElement toHeaderElement() {
        // Raw data has no header element form; the null result is skipped by
        // EMSPartBuilder.addHeaderElement.
        return null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("EMS Data: '").append(data == null ? 0 : data.length).append(" bytes");

        if (data != null)
            sb.append("\n").append(HexUtil.hexDump(data));
        return sb.toString();
    }
}

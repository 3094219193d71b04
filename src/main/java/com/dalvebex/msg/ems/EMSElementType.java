package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;

/**
 * Element type constants for EMS elements. Produces no header element.
 * @see EMSDataElement
 */
class EMSElementType extends EMSElement {

    /** serial version UID */
    private static final long serialVersionUID = 6055664956828734431L;

    /** Element type 0 */
    public static final int TYPE_0 = 0x00;

    /** Element type 1 */
    public static final int TYPE_1 = 0x01;

    /** Element type 2 */
    public static final int TYPE_2 = 0x02;

    /** Element type 3 */
    public static final int TYPE_3 = 0x03;

    /** Element type 4 */
    public static final int TYPE_4 = 0x04;

    /** Element type 5 */
    public static final int TYPE_5 = 0x05;

    /** Element type 6 */
    public static final int TYPE_6 = 0x06;

    /**
     * EMSElementType Konstruktor
     */
    EMSElementType() {
    }

    /**
     * @see com.dalvebex.msg.ems.EMSElement#toHeaderElement()
     */
    SmsHeaderElement toHeaderElement() {
        // Type constants carry no payload, so this element yields no header element;
        // EMSPartBuilder.addHeaderElement ignores the null result.
        return null;
    }
}

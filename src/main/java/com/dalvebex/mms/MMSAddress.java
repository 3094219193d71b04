/*
 * Parses, validates and formats MMS addresses of the form value or value/TYPE=name. An address is
 * either given with an explicit /TYPE= suffix, or its type is guessed from the text in the order
 * phone number, e-mail, IPv4, IPv6, otherwise custom. Both constructors run validate, so a built
 * instance always has a type from 0 to TYPE_CUSTOM and a non-blank value. format rebuilds the
 * suffixed string, and equals and hashCode stay consistent because both depend only on type, value
 * and custom type.
 */
package com.dalvebex.mms;

import com.dalvebex.util.MessageResources;

import java.io.Serializable;
import java.util.StringTokenizer;

public class MMSAddress implements Serializable {

    private static final long serialVersionUID = -1689546064532795220L;

    /**
     * Matched case-insensitively: constructors search the upper-cased address for this upper-case
     * marker.
     */
    private static final String TYPE_SEPARATOR = "/TYPE=";

    public static final int TYPE_EMAIL = 0;
    public static final int TYPE_PLMN = 1;  // Phone number.
    public static final int TYPE_IPV4 = 2;
    public static final int TYPE_IPV6 = 3;

    public static final int TYPE_CUSTOM = 4;

    /**
     * Indexed by the TYPE_ constants; null entries mean that type has no suffix name, so /TYPE=
     * never parses to EMAIL and format writes no suffix for e-mail.
     */
    private static final String[] TYPE_NAMES = new String[] {
            null,   /* .. TYPE_EMAIL */
            "PLMN", /* .. TYPE_PLMN */
            "IPv4", /* .. TYPE_IPV4 */
            "IPv6", /* .. TYPE_IPV6 */
            null,   /* .. TYPE_CUSTOM */
    };

    private int type;
    private String value;

    /**
     * Suffix name of a custom type; it is null for the built-in types and for custom addresses
     * given without a suffix.
     */
    private String customType;

    /**
     * Example: "+4412345/TYPE=plmn" matches "PLMN" at index 1, giving type TYPE_PLMN and value
     * "+4412345"; "x/TYPE=X400" matches no name, so the type is custom with customType "X400". A
     * separator at index 0 is ignored and the type is guessed from the whole text. A null address
     * throws NullPointerException at the trim.
     */
    public MMSAddress(String address) throws IllegalArgumentException, NullPointerException {
        String addr = address.trim();
        int pos = addr.toUpperCase().indexOf(TYPE_SEPARATOR);
        if (pos >= 1) {
            String dom = addr.substring(pos + TYPE_SEPARATOR.length()).trim();
            this.type = TYPE_CUSTOM;
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (dom.equalsIgnoreCase(TYPE_NAMES[i])) {
                    this.type = i;
                    break;
                }
            }
            if (this.type == TYPE_CUSTOM) {
                this.customType = dom;
            }
            addr = addr.substring(0, pos);
        } else {
            this.type = detectType(addr);
        }
        this.value = addr;

        validate(this.type, this.value);
    }

    /**
     * Validates before splitting: only custom addresses have a /TYPE= suffix removed, and that
     * custom name is kept untrimmed; for other types the text is stored as given.
     */
    public MMSAddress(int type, String address) throws IllegalArgumentException {
        validate(type, address);

        if (type == TYPE_CUSTOM) {
            int pos = address.toUpperCase().indexOf(TYPE_SEPARATOR);
            if (pos > 0) {
                this.customType = address.substring(pos + TYPE_SEPARATOR.length());
                address = address.substring(0, pos);
            }
        }

        this.type = type;
        this.value = address;
    }


    public String getValue() {
        return this.value;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Example: a TYPE_PLMN value "+4412345" formats as "+4412345/TYPE=PLMN", while an e-mail
     * address or a custom one without a name formats as just its value.
     */
    String format() {
        StringBuffer buf = new StringBuffer(getValue());

        if ((getType() == TYPE_CUSTOM) && (this.customType != null)) {
            buf.append(TYPE_SEPARATOR).append(this.customType);
        } else {
            String dom = typeName(getType());
            if (dom != null) {
                buf.append(TYPE_SEPARATOR).append(dom);
            }
        }
        return buf.toString();
    }

    public String toString() {
        return format();
    }


    private static int detectType(String address) {
        if (address == null) {
            return TYPE_CUSTOM;
        }

        int type = TYPE_CUSTOM;
        if (isPlmn(address)) {
            type = TYPE_PLMN;
        } else if (isEmail(address)) {
            type = TYPE_EMAIL;
        } else if (isIpv4(address)) {
            type = TYPE_IPV4;
        } else if (isIpv6(address)) {
            type = TYPE_IPV6;
        }
        return type;
    }

    /**
     * An index outside TYPE_NAMES is caught and treated as having no name.
     */
    private String typeName(int type) {
        String tname = null;
        try {
            tname = TYPE_NAMES[type];
        } catch (Exception e) {
        }
        return tname;
    }


    private static boolean isIpv4(String address) {
        StringTokenizer stk = new StringTokenizer(address, ".");
        if (stk.countTokens() == 4) {
            try {
                while (stk.hasMoreTokens()) {
                    int val = Integer.parseInt(stk.nextToken());
                    if ((val < 0) || (val > 255)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Needs exactly eight colon-separated tokens, each read as hexadecimal via a "0x" prefix and
     * no larger than 65535; a shortened form such as "::1" gives one token and returns false.
     */
    private static boolean isIpv6(String address) {
        StringTokenizer stk = new StringTokenizer(address, ":");
        if (stk.countTokens() == 8) {
            try {
                while (stk.hasMoreTokens()) {
                    int val = Integer.decode("0x" + stk.nextToken()).intValue();
                    if ((val < 0) || (val > 65535)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts an optional leading "+" followed by digits and whitespace only, so "+44 123" passes
     * and "44-123" does not.
     */
    private static boolean isPlmn(String address) {
        boolean valid = true;
        String addr = address.trim();

        if (addr.startsWith("+")) {
            addr = addr.substring(1);
        }
        for (int i = 0; i < addr.length(); i++) {
            char c = addr.charAt(i);
            if (!Character.isDigit(c) && !Character.isWhitespace(c)) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    private static boolean isEmail(String address) {
        return address.indexOf('@') > 0;
    }


    /**
     * Throws IllegalArgumentException with a localized message for a type outside 0 to
     * TYPE_CUSTOM, a null or blank address, or text failing its type's check; custom addresses
     * skip the content check and are not trimmed.
     */
    private static void validate(int type, String address) {
        if ((type < 0) || (type > TYPE_CUSTOM)) {
            throw new IllegalArgumentException(type + MessageResources.getDefault().getString("mms.address.invalied"));
        }
        if ((address == null) || address.trim().equals("")) {
            throw new IllegalArgumentException(MessageResources.getDefault().getString("mms.address.null"));
        }

        if (type != TYPE_CUSTOM) {
            address = address.trim();
        }

        boolean ok = true;
        switch (type) {

            case TYPE_PLMN:
                ok = isPlmn(address);
                break;
            case TYPE_IPV4:
                ok = isIpv4(address);
                break;

            case TYPE_IPV6:
                ok = isIpv6(address);
                break;

            case TYPE_EMAIL:
                ok = isEmail(address);
                break;

            default:
                // Unrecognised.. Dont validate
                break;
        }
        if (!ok) {
            throw new IllegalArgumentException(address + MessageResources.getDefault().getString("mms.address.wrong"));
        }
    }


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        final MMSAddress addr = (MMSAddress) obj;
        return (this.type == addr.type) && ((this.value == addr.value) || ((this.value != null) && this.value.equals(addr.value))) &&
                ((this.customType == addr.customType) || ((this.customType != null) && this.customType.equals(addr.customType)));
    }


    public int hashCode() {
        String str = format();
        return (str == null) ? super.hashCode() : str.hashCode();
    }
}

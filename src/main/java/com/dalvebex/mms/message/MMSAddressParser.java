/*
 * Splits an address header value into MMSAddress objects, with static parsing only.
 */
package com.dalvebex.mms.message;

import com.dalvebex.mms.MMSAddress;
import com.dalvebex.mms.MMSHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Turns an address header value into its addresses.
 */
public final class MMSAddressParser {

    /**
     * Private, so the class is never instantiated.
     */
    private MMSAddressParser() {
    }

    /**
     * Splits a comma separated list of addresses; quotes around an address are removed. A null or
     * empty value gives no address.
     *
     * @param value The header value, e.g. "+41791234567/TYPE=PLMN, 'john@doe.example'".
     * @return An <code>Iterator</code> over the <code>MMSAddress</code>es.
     */
    public static Iterator parseAddresses(String value) {
        List addresses = new ArrayList();
        if (value != null) {
            StringTokenizer stk = new StringTokenizer(value, ",");
            while (stk.hasMoreTokens()) {
                // Example: the sample value yields two addresses; empty pieces, such as those from
                // ",,", are skipped.
                StringBuffer address = new StringBuffer(stk.nextToken().trim());
                if (address.length() > 0) {
                    // Double quotes are stripped before single quotes.
                    MMSHelper.stripDelimiter(address, '"');
                    MMSHelper.stripDelimiter(address, '\'');
                    addresses.add(new MMSAddress(address.toString()));
                }
            }
        }
        return addresses.iterator();
    }
}

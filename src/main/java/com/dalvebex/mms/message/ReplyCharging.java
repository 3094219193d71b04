/*
 * Fixed set of X-Mms-Reply-Charging modes as singleton constants; get maps a name back to its
 * constant and toString gives the name written into a send request.
 */
package com.dalvebex.mms.message;

/**
 * The reply charging modes of an MMS (X-Mms-Reply-Charging). The constructor is private, so these
 * four constants are the only instances and may be compared with ==.
 */
public final class ReplyCharging {

    private String name;

    private ReplyCharging(String name) {
        this.name = name;
    }

    public static final ReplyCharging REQUESTED = new ReplyCharging("REQUESTED");
    public static final ReplyCharging REQUESTED_TEXT_ONLY = new ReplyCharging("REQUESTED_TEXT_ONLY");
    public static final ReplyCharging ACCEPTED = new ReplyCharging("ACCEPTED");
    public static final ReplyCharging ACCEPTED_TEXT_ONLY = new ReplyCharging("ACCEPTED_TEXT_ONLY");

    /**
     * get searches only this array, so a new constant must be listed here too.
     */
    private static final ReplyCharging[] VALUES = {
        REQUESTED, REQUESTED_TEXT_ONLY, ACCEPTED, ACCEPTED_TEXT_ONLY
    };

    /**
     * The constant whose name matches, ignoring case; null for null or an unknown name.
     */
    public static ReplyCharging get(String name) {
        // Example: get("accepted") returns ACCEPTED; get(null) skips the loop and returns null.
        for (int i = 0; (name != null) && (i < VALUES.length); i++) {
            if (VALUES[i].name.equalsIgnoreCase(name)) {
                return VALUES[i];
            }
        }
        return null;
    }

    public String toString() {
        return this.name;
    }
}

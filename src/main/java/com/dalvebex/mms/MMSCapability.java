/*
 * Fixed set of named features an MMSService can report through hasCapability. The constructors are
 * private, so the five constants are the only instances, which can be compared by identity;
 * toString returns the name.
 */
package com.dalvebex.mms;

public final class MMSCapability {

    private String name;

    private MMSCapability() {
    }

    private MMSCapability(String name) {
        this.name = name;
    }

    public static final MMSCapability SEND = new MMSCapability("SEND");
    public static final MMSCapability FETCH = new MMSCapability("FETCH");
    public static final MMSCapability RECEIVE = new MMSCapability("RECEIVE");
    public static final MMSCapability CANCEL = new MMSCapability("CANCEL");
    public static final MMSCapability REPLACE = new MMSCapability("REPLACE");
 
    public String toString() {
        return this.name;
    }
}

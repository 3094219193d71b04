/*
 * Names the optional features a service reports through hasCapability; each constant carries only
 * its name, which toString returns.
 */
package com.dalvebex.msg;

/**
 * The constructor is private, so these constants are the only instances and may be compared
 * with ==.
 */
public final class Capability {
    private String name;

    private Capability(String name) {
        this.name = name;
    }

    public static final Capability RECEIVE = new Capability("RECEIVE");
    public static final Capability CANCEL = new Capability("CANCEL");
    public static final Capability REPLACE = new Capability("REPLACE");
    public static final Capability QUERY = new Capability("QUERY");

    public String toString() {
        return this.name;
    }
}

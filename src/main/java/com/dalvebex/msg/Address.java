/*
 * Holds one message party's address as a plain string, set at construction or by subclasses
 * through the protected field, and returned unchanged by toString.
 */
package com.dalvebex.msg;

import java.io.Serializable;

/**
 * A plain address (phone number or alphanumeric name) of a message's sender or recipient.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 4437710960124466262L;

    protected String address;

    public Address() {
    }

    public Address(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String toString() {
        return address;
    }
}

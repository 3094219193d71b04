/*
 * Pairs a mail recipient address with an int type; both are set at construction and never changed.
 */
package com.dalvebex.msg;

/**
 * One recipient address of a mail message with its type.
 */
class Recipient {
    private String address;
    private int type;

    Recipient(String address, int type) {
        this.address = address;
        this.type = type;
    }

    String getAddress() {
        return address;
    }

    int getType() {
        return type;
    }
}

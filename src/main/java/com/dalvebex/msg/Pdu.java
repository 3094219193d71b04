package com.dalvebex.msg;

/**
 * One protocol data unit exchanged with a gateway: a request, an answer or an incoming message.
 */
public interface Pdu {
    /**
     * @return the bytes of this unit as they go over the line.
     */
    byte[] getData();
}

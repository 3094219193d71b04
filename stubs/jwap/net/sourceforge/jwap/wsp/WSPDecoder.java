/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. Reads the WSP (WAP-230) encodings from an octet array; reading past its end
 * throws IndexOutOfBoundsException.
 */
package net.sourceforge.jwap.wsp;

import java.nio.charset.StandardCharsets;

public class WSPDecoder {

    private byte[] data;
    private int pos;

    public WSPDecoder(byte[] data) {
        this.data = data;
    }

    public byte getOctet() {
        return data[pos++];
    }

    public short getUint8() {
        return (short) (data[pos++] & 0xFF);
    }

    public long getUintVar() {
        long value = 0;
        int octet;
        do {
            octet = getUint8();
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    /** The text up to the next 0x00, which is read too. */
    public String getCString() {
        int start = pos;
        while (data[pos] != 0) {
            pos++;
        }
        pos++;
        return new String(data, start, pos - start - 1, StandardCharsets.ISO_8859_1);
    }

    /** A text-string: a 0x7F quote in front is dropped. */
    public String getTextString() {
        if (data[pos] == 0x7F) {
            pos++;
        }
        return getCString();
    }

    /** True when the next octet starts a text (32-127). */
    public boolean isString() {
        int octet = data[pos] & 0xFF;
        return (octet >= 32) && (octet <= 127);
    }

    /** Value-length: an octet of 0-30 is the length itself, 31 is followed by a uintvar. */
    public long getValueLength() {
        short octet = getUint8();
        return (octet == 31) ? getUintVar() : octet;
    }

    public short getShortInteger() {
        return (short) (getUint8() & 0x7F);
    }

    public long getLongInteger() {
        int n = getUint8();
        long value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | getUint8();
        }
        return value;
    }

    /** Integer-value: a short-integer (top bit set) or a long-integer. */
    public long getIntegerValue() {
        return ((data[pos] & 0x80) != 0) ? getShortInteger() : getLongInteger();
    }

    public byte[] getBytes(int count) {
        if ((count < 0) || (pos + count > data.length)) {
            throw new IndexOutOfBoundsException(count + " octets at " + pos + " of " + data.length);
        }
        byte[] res = new byte[count];
        System.arraycopy(data, pos, res, 0, count);
        pos += count;
        return res;
    }

    public int getRemainingOctets() {
        return data.length - pos;
    }

    /** Moves by rel octets and returns the new position. */
    public int seek(int rel) {
        pos(pos + rel);
        return pos;
    }

    public int pos() {
        return pos;
    }

    public void pos(int pos) {
        if ((pos < 0) || (pos > data.length)) {
            throw new IndexOutOfBoundsException(pos + " of " + data.length);
        }
        this.pos = pos;
    }
}

/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. The WSP (WAP-230) encodings of integers, lengths, texts and header fields.
 */
package net.sourceforge.jwap.wsp.header;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class Encoding {

    private Encoding() {
    }

    /** Short-integer: the value (0-127) with the top bit set. */
    public static byte[] shortInteger(short value) {
        return new byte[] {(byte) (value | 0x80)};
    }

    /** Long-integer: the octet count (1-30), then the value big-endian in as few octets as it takes. */
    public static byte[] longInteger(long value) {
        int n = 1;
        while ((n < 8) && ((value >>> (8 * n)) != 0)) {
            n++;
        }
        byte[] res = new byte[n + 1];
        res[0] = (byte) n;
        for (int i = 0; i < n; i++) {
            res[n - i] = (byte) (value >>> (8 * i));
        }
        return res;
    }

    /** Integer-value: a short-integer below 128, else a long-integer. */
    public static byte[] integerValue(long value) {
        return (value < 128) ? shortInteger((short) value) : longInteger(value);
    }

    /** Uintvar: 7 bits an octet, most significant first, the top bit set on all but the last. */
    public static byte[] uintVar(long value) {
        int n = 1;
        while ((n < 5) && ((value >>> (7 * n)) != 0)) {
            n++;
        }
        byte[] res = new byte[n];
        for (int i = 0; i < n; i++) {
            res[n - 1 - i] = (byte) (((value >>> (7 * i)) & 0x7F) | ((i == 0) ? 0 : 0x80));
        }
        return res;
    }

    /** Value-length: one octet below 31, else 31 and a uintvar. */
    public static byte[] valueLength(long length) {
        if (length < 31) {
            return new byte[] {(byte) length};
        }
        return concat(new byte[] {31}, uintVar(length));
    }

    /**
     * Text-string: the text (ISO-8859-1) ended by 0x00, quoted with 0x7F when its first octet is
     * 0x80 or above. Null gives the empty string.
     */
    public static byte[] textString(String text) {
        byte[] b = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
        boolean quote = (b.length > 0) && ((b[0] & 0x80) != 0);
        byte[] res = new byte[b.length + (quote ? 2 : 1)];
        if (quote) {
            res[0] = 0x7F;
        }
        System.arraycopy(b, 0, res, quote ? 1 : 0, b.length);
        return res;
    }

    /** A well-known header field: its code as short-integer, then the value. */
    public static byte[] encodeHeader(short code, byte[] value) {
        return concat(shortInteger(code), value);
    }

    /** An application header field: its name as text-string, then the value. */
    public static byte[] encodeHeader(String name, byte[] value) {
        return concat(textString(name), value);
    }

    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}

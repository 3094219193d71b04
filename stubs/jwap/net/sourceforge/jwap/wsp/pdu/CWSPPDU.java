/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. Reads a WSP content type (WAP-230 8.4.2.24).
 */
package net.sourceforge.jwap.wsp.pdu;

import net.sourceforge.jwap.util.TransTable;
import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.WAPCodePage;

public class CWSPPDU {

    /**
     * Reads a Content-type-value and moves past it.
     *
     * @return The content type as text, e.g. "text/plain; charset=utf-8".
     */
    public static String getContentType(WSPDecoder decoder) {
        if (decoder.isString()) {
            return decoder.getTextString();
        }
        if ((decoder.getUint8() & 0x80) != 0) {
            decoder.seek(-1);
            return mediaType(decoder.getShortInteger());
        }
        decoder.seek(-1);
        int end = (int) decoder.getValueLength();
        end += decoder.pos();
        StringBuffer res = new StringBuffer(decoder.isString() ? decoder.getTextString() : mediaType(decoder.getIntegerValue()));
        while (decoder.pos() < end) {
            String name;
            String value;
            if (decoder.isString()) {
                name = decoder.getTextString();
                value = decoder.isString() ? decoder.getTextString() : Long.toString(decoder.getIntegerValue());
            } else {
                int code = (int) decoder.getIntegerValue();
                name = (code < WAPCodePage.PARAMETERS.length) ? WAPCodePage.PARAMETERS[code] : "0x" + Integer.toHexString(code);
                if (decoder.isString()) {
                    value = decoder.getTextString();
                } else {
                    long v = decoder.getIntegerValue();
                    String text = null;
                    if ("charset".equals(name)) {
                        // 0x80, short-integer 0, is Any-charset.
                        text = (v == 0) ? "*" : TransTable.getTable("charsets").code2str((int) v);
                    } else if ("type".equals(name)) {
                        text = mediaType(v);
                    }
                    value = (text == null) ? Long.toString(v) : text;
                }
            }
            res.append("; ").append(name).append('=').append(value);
        }
        decoder.pos(end);
        return res.toString();
    }

    private static String mediaType(long code) {
        return (code < WAPCodePage.CONTENT_TYPES.length) ? WAPCodePage.CONTENT_TYPES[(int) code]
                : "application/x-unknown-0x" + Long.toHexString(code);
    }
}

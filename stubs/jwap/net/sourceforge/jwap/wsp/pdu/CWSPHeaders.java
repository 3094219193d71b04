/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. The header fields of a WSP PDU, each decoded by a code page; fields the code
 * page does not know are skipped.
 */
package net.sourceforge.jwap.wsp.pdu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.CodePage;
import net.sourceforge.jwap.wsp.header.Header;
import net.sourceforge.jwap.wsp.header.HeaderParseException;

public class CWSPHeaders {

    private List headers = new ArrayList();

    /**
     * Reads len octets of header fields and moves past them.
     */
    public CWSPHeaders(WSPDecoder decoder, int len, CodePage codePage) {
        int end = decoder.pos() + len;
        while (decoder.pos() < end) {
            int start = decoder.pos();
            if (decoder.isString()) {
                decoder.getCString();
                decoder.getCString();
            } else {
                decoder.getUint8();
                // The value: a short integer, a text, or a value length and that many octets.
                if (decoder.isString()) {
                    decoder.getCString();
                } else if (decoder.getUint8() < 0x80) {
                    decoder.seek(-1);
                    decoder.seek((int) decoder.getValueLength());
                }
            }
            int fieldEnd = decoder.pos();
            decoder.pos(start);
            try {
                Header header = codePage.decode(decoder.getBytes(fieldEnd - start));
                if (header != null) {
                    headers.add(header);
                }
            } catch (IOException e) {
                throw new HeaderParseException(e.toString(), e);
            }
        }
        decoder.pos(end);
    }

    /** The decoded header fields. */
    public List getHeaders() {
        return headers;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < headers.size(); i++) {
            buf.append(headers.get(i)).append('\n');
        }
        return buf.toString();
    }
}

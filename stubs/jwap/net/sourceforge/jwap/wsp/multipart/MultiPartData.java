/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. A WSP multipart body (WAP-230 8.5): the number of entries (uintvar), then each
 * entry.
 */
package net.sourceforge.jwap.wsp.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.Encoding;
import net.sourceforge.jwap.wsp.header.Header;
import net.sourceforge.jwap.wsp.header.WAPCodePage;
import net.sourceforge.jwap.wsp.pdu.CWSPHeaders;
import net.sourceforge.jwap.wsp.pdu.CWSPPDU;

public class MultiPartData {

    private List parts = new ArrayList();

    public MultiPartData() {
    }

    /**
     * Reads a multipart body.
     *
     * @exception IOException If the data ends inside an entry.
     */
    public MultiPartData(byte[] data) throws IOException {
        WSPDecoder decoder = new WSPDecoder(data);
        WAPCodePage codePage = WAPCodePage.getInstance(1, 4);
        try {
            long count = decoder.getUintVar();
            for (long i = 0; i < count; i++) {
                int headersLen = (int) decoder.getUintVar();
                int dataLen = (int) decoder.getUintVar();
                int start = decoder.pos();
                String contentType = CWSPPDU.getContentType(decoder);
                CWSPHeaders headers = new CWSPHeaders(decoder, start + headersLen - decoder.pos(), codePage);
                MultiPartEntry entry = new MultiPartEntry(contentType, codePage, decoder.getBytes(dataLen));
                for (Iterator iter = headers.getHeaders().iterator(); iter.hasNext();) {
                    Header header = (Header) iter.next();
                    entry.addHeader(header.getName(), (String) header.getValue());
                }
                parts.add(entry);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Multipart data ends inside an entry: " + e.getMessage());
        }
    }

    public void addPart(MultiPartEntry entry) {
        parts.add(entry);
    }

    /** The <code>MultiPartEntry</code>s. */
    public List getParts() {
        return parts;
    }

    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MultiPartEntry.write(out, Encoding.uintVar(parts.size()));
        for (int i = 0; i < parts.size(); i++) {
            MultiPartEntry.write(out, ((MultiPartEntry) parts.get(i)).getBytes());
        }
        return out.toByteArray();
    }
}

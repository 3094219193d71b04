/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. One entry of a WSP multipart: content type, header fields and data.
 */
package net.sourceforge.jwap.wsp.multipart;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import net.sourceforge.jwap.wsp.header.CodePage;
import net.sourceforge.jwap.wsp.header.Encoding;

public class MultiPartEntry {

    private String contentType;
    private CodePage codePage;
    private byte[] data;
    private byte[] contentTypeBytes;
    private ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
    private Hashtable headers = new Hashtable();

    public MultiPartEntry(String contentType, CodePage codePage, byte[] data) {
        this.contentType = contentType;
        this.codePage = codePage;
        this.data = data;
        byte[] header = codePage.encode("content-type", contentType);
        // The value alone, without the field code.
        contentTypeBytes = new byte[header.length - 1];
        System.arraycopy(header, 1, contentTypeBytes, 0, contentTypeBytes.length);
    }

    public void addHeader(String name, String value) {
        byte[] header = codePage.encode(name, value);
        headerBytes.write(header, 0, header.length);
        headers.put(name.toLowerCase(), value);
    }

    public String getContentType() {
        return contentType;
    }

    /** The value of a header field, by name ignoring case; null if absent. */
    public String getHeader(String name) {
        return (String) headers.get(name.toLowerCase());
    }

    public byte[] getContent() {
        return data;
    }

    /** HeadersLen and DataLen (uintvars), content type, header fields, data. */
    byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, Encoding.uintVar(contentTypeBytes.length + headerBytes.size()));
        write(out, Encoding.uintVar(data.length));
        write(out, contentTypeBytes);
        write(out, headerBytes.toByteArray());
        write(out, data);
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}

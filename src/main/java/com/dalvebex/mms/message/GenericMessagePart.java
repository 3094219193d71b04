/*
 * Keeps a body part's content as a byte array with its MIME type, charset and content location. A
 * part comes either from a file, read whole with its name as the location, or from a decoded
 * multipart entry whose content type is split into type and charset.
 */
package com.dalvebex.mms.message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A message part holding its content as bytes.
 */
public class GenericMessagePart implements MMSMessagePart, Serializable {

    private static final long serialVersionUID = 1L;

    private String mimeType;
    private String charset;
    private String contentLocation;
    private byte[] content;

    /**
     * Reads the whole file; its name becomes the content location.
     */
    public GenericMessagePart(String mimeType, File file) throws IOException {
        // The file is read in 4096-byte chunks until read signals the end, and the stream is
        // closed even when reading fails.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] b = new byte[4096];
            for (int n = in.read(b); n > 0; n = in.read(b)) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        this.mimeType = mimeType;
        this.contentLocation = file.getName();
        this.content = buf.toByteArray();
    }

    /**
     * A decoded part. The content type may carry parameters ("text/plain; charset=utf-8"): the
     * charset parameter becomes the charset, the others are dropped.
     */
    public GenericMessagePart(String contentType, byte[] content, String contentLocation) {
        // contentType must hold at least a type; null or empty text makes this constructor throw.
        StringTokenizer stk = new StringTokenizer(contentType, ";");
        this.mimeType = stk.nextToken().trim();
        while (stk.hasMoreTokens()) {
            String param = stk.nextToken().trim();
            if (param.toLowerCase().startsWith("charset=")) {
                // Example: "text/plain; charset=utf-8" gives text/plain and utf-8; the eight
                // characters of charset= are cut off whatever their case.
                this.charset = param.substring(8);
            }
        }
        this.content = content;
        this.contentLocation = contentLocation;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getCharset() {
        return this.charset;
    }

    public String getContentLocation() {
        return this.contentLocation;
    }

    public byte[] getContent() {
        return this.content;
    }

    /**
     * Example: "text/plain; charset=utf-8 (a.txt, 12 bytes)"; a null location prints as null.
     */
    public String toString() {
        return this.mimeType + ((this.charset == null) ? "" : "; charset=" + this.charset)
                + " (" + this.contentLocation + ", " + this.content.length + " bytes)";
    }
}

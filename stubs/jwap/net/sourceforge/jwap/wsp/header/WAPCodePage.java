/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. The WSP (WAP-230) header code page, for the fields an MMS and its parts use:
 * Content-Type (well-known media types and parameters), Content-Location, Content-ID, and
 * X-Wap-Application-Id when decoding; other names go as application headers (text).
 */
package net.sourceforge.jwap.wsp.header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import net.sourceforge.jwap.util.TransTable;
import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.pdu.CWSPPDU;

public class WAPCodePage extends CodePage {

    /** The well-known media types, indexed by their code (WAP-230 table 40). */
    public static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
        "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
        "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
        "multipart/alternative", "application/*", "application/java-vm",
        "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
        "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
        "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
        "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
        "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
        "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
        "application/xml", "text/xml", "application/vnd.wap.wbxml",
        "application/x-x968-cross-cert", "application/x-x968-ca-cert",
        "application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic",
        "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co", "application/vnd.wap.coc",
        "application/vnd.wap.multipart.related", "application/vnd.wap.sia",
        "text/vnd.wap.connectivity-xml", "application/vnd.wap.connectivity-wbxml",
        "application/pkcs7-mime", "application/vnd.wap.hashed-certificate",
        "application/vnd.wap.signed-certificate", "application/vnd.wap.cert-response",
        "application/xhtml+xml", "application/wml+xml", "text/css",
        "application/vnd.wap.mms-message"
    };

    /** The well-known parameters, indexed by their code (WAP-230 table 38, 1.1 to 1.4). */
    public static final String[] PARAMETERS = {
        "q", "charset", "level", "type", null, "name", "filename", "differences", "padding", "type",
        "start", "start-info", "comment", "domain", "max-age", "path", "secure", "sec", "mac",
        "creation-date", "modification-date", "read-date", "size", "name", "filename", "start",
        "start-info", "comment", "domain", "path"
    };

    /** The parameters written typed, and their codes (the encoding of WSP 1.3). */
    private static final String[] TYPED = {"charset", "name", "filename", "type", "start", "start-info"};
    private static final short[] TYPED_CODES = {0x01, 0x05, 0x06, 0x09, 0x0A, 0x0B};

    private static final short CONTENT_LOCATION = 0x0E;
    private static final short CONTENT_TYPE = 0x11;
    private static final short X_WAP_APPLICATION_ID = 0x2F;
    private static final short CONTENT_ID = 0x40;

    private WAPCodePage(int major, int minor) {
        super(1, true, "WSP " + major + "." + minor);
    }

    public static WAPCodePage getInstance(int major, int minor) {
        return new WAPCodePage(major, minor);
    }

    /** The code of a well-known media type, or -1. */
    public static int mediaCode(String type) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        return -1;
    }

    public byte[] encode(String name, String value) throws HeaderParseException {
        String lowerName = name.trim().toLowerCase();
        if (lowerName.equals("content-type")) {
            return Encoding.encodeHeader(CONTENT_TYPE, contentType(value));
        } else if (lowerName.equals("content-location")) {
            return Encoding.encodeHeader(CONTENT_LOCATION, Encoding.textString(value));
        } else if (lowerName.equals("content-id")) {
            // Quoted-string: '"' in front of the text.
            return Encoding.encodeHeader(CONTENT_ID, Encoding.textString("\"" + value));
        }
        return Encoding.encodeHeader(name, Encoding.textString(value));
    }

    public byte[] encode(String name, Date value) throws HeaderParseException {
        throw new HeaderParseException(name + ": date values are not encoded by this code page");
    }

    public byte[] encode(String name, long value) throws HeaderParseException {
        throw new HeaderParseException(name + ": date values are not encoded by this code page");
    }

    public Header decode(byte[] data) throws HeaderParseException, IOException {
        WSPDecoder decoder = new WSPDecoder(data);
        short code = decoder.getUint8();
        if ((code & 0x80) == 0) {
            decoder.seek(-1);
            return new Header(decoder.getCString(), decoder.getCString());
        }
        switch (code & 0x7F) {
            case CONTENT_TYPE:
                return new Header("Content-Type", CWSPPDU.getContentType(decoder));
            case CONTENT_LOCATION:
                return new Header("Content-Location", decoder.getTextString());
            case CONTENT_ID:
                String id = decoder.getTextString();
                return new Header("Content-ID", id.startsWith("\"") ? id.substring(1) : id);
            case X_WAP_APPLICATION_ID:
                return new Header("X-Wap-Application-Id",
                        decoder.isString() ? decoder.getTextString() : Long.toString(decoder.getIntegerValue()));
            default:
                return null;
        }
    }

    /**
     * Content-type-value of "type; param=value; ...": a well-known media type as short-integer,
     * another as text; with parameters, in the general form (value length, media, parameters).
     */
    private static byte[] contentType(String value) {
        StringTokenizer stk = new StringTokenizer(value, ";");
        String media = stk.nextToken().trim();
        int code = mediaCode(media);
        byte[] mediaBytes = (code >= 0) ? Encoding.shortInteger((short) code) : Encoding.textString(media);
        if (!stk.hasMoreTokens()) {
            return mediaBytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mediaBytes, 0, mediaBytes.length);
        while (stk.hasMoreTokens()) {
            String param = stk.nextToken().trim();
            int eq = param.indexOf('=');
            if (eq > 0) {
                byte[] b = parameter(param.substring(0, eq).trim().toLowerCase(), unquote(param.substring(eq + 1).trim()));
                out.write(b, 0, b.length);
            }
        }
        return Encoding.concat(Encoding.valueLength(out.size()), out.toByteArray());
    }

    private static byte[] parameter(String name, String value) {
        for (int i = 0; i < TYPED.length; i++) {
            if (TYPED[i].equals(name)) {
                byte[] typedValue;
                Integer charset = TransTable.getTable("charsets").str2code(value);
                if (name.equals("charset") && (charset != null)) {
                    typedValue = Encoding.integerValue(charset.intValue());
                } else if (name.equals("type") && (mediaCode(value) >= 0)) {
                    typedValue = Encoding.shortInteger((short) mediaCode(value));
                } else {
                    typedValue = Encoding.textString(value);
                }
                return Encoding.concat(Encoding.shortInteger(TYPED_CODES[i]), typedValue);
            }
        }
        return Encoding.concat(Encoding.textString(name), Encoding.textString(value));
    }

    private static String unquote(String value) {
        if ((value.length() > 1) && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}

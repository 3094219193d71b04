/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. Thrown when a header value cannot be encoded or decoded; unchecked.
 */
package net.sourceforge.jwap.wsp.header;

public class HeaderParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HeaderParseException(String message) {
        super(message);
    }

    public HeaderParseException(String message, Throwable cause) {
        super(message, cause);
    }
}

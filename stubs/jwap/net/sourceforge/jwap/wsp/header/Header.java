/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. A decoded header: its name and value.
 */
package net.sourceforge.jwap.wsp.header;

public class Header {

    private String name;
    private Object value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return name + ": " + value;
    }
}

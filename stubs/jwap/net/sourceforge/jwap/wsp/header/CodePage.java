/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. A header code page: encodes header fields and decodes them. A subclass can leave
 * each field to a method of its own, found by the field's name: "X-Mms-MMS-Version" is encoded by
 * encodeXMmsMmsVersion(OutputStream, short, String) and decoded by decodeXMmsMmsVersion(byte[]).
 */
package net.sourceforge.jwap.wsp.header;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public abstract class CodePage {

    protected int pageCode;
    protected boolean shortcut;
    protected String name;

    protected CodePage(int pageCode, boolean shortcut, String name) {
        this.pageCode = pageCode;
        this.shortcut = shortcut;
        this.name = name;
    }

    public abstract byte[] encode(String name, String value) throws HeaderParseException;

    public abstract byte[] encode(String name, Date value) throws HeaderParseException;

    public abstract byte[] encode(String name, long value) throws HeaderParseException;

    public abstract Header decode(byte[] data) throws HeaderParseException, IOException;

    /**
     * Calls encode&lt;Name&gt;(out, code, value) of the subclass.
     */
    protected void encodeHeader(String lowerName, OutputStream out, short code, String value)
        throws NoSuchMethodException, IOException
    {
        Method m = getClass().getMethod("encode" + methodName(lowerName), OutputStream.class, short.class, String.class);
        invoke(m, new Object[] {out, Short.valueOf(code), value});
    }

    /**
     * Calls decode&lt;Name&gt;(value) of the subclass and returns its result.
     */
    protected String decodeHeaderField(String name, byte[] value)
        throws NoSuchMethodException, IOException
    {
        Method m = getClass().getMethod("decode" + methodName(name), byte[].class);
        return (String) invoke(m, new Object[] {value});
    }

    /** "X-Mms-MMS-Version" gives "XMmsMmsVersion". */
    private static String methodName(String name) {
        StringBuffer buf = new StringBuffer();
        String[] pieces = name.trim().toLowerCase().split("-");
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].length() > 0) {
                buf.append(Character.toUpperCase(pieces[i].charAt(0))).append(pieces[i].substring(1));
            }
        }
        return buf.toString();
    }

    private Object invoke(Method m, Object[] args) throws IOException {
        try {
            return m.invoke(this, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new HeaderParseException(m.getName() + ": " + cause, cause);
        } catch (IllegalAccessException e) {
            throw new HeaderParseException(m.getName() + ": " + e, e);
        }
    }
}

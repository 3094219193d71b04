/*
 * Stand-in for jWAP (net.sourceforge.jwap), which cannot be had here: only the members this
 * project calls. A table of codes and names read from a resource: one "code name" pair a line,
 * the code decimal or 0x hex, '#' starts a comment. A name without a leading '/' is one of this
 * package's own tables (e.g. "charsets"). Names are looked up ignoring case.
 */
package net.sourceforge.jwap.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class TransTable {

    private static Hashtable tables = new Hashtable();

    private Hashtable codes = new Hashtable();
    private Hashtable names = new Hashtable();

    private TransTable(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if ((line.length() == 0) || line.startsWith("#")) {
                continue;
            }
            String[] pair = line.split("\\s+", 2);
            Integer code = Integer.decode(pair[0]);
            String name = pair[1].trim();
            if (!codes.containsKey(code)) {
                codes.put(code, name);
            }
            names.put(name.toLowerCase(), code);
        }
    }

    public static synchronized TransTable getTable(String name) {
        TransTable table = (TransTable) tables.get(name);
        if (table == null) {
            InputStream in = TransTable.class.getResourceAsStream(name);
            if (in == null) {
                throw new IllegalArgumentException("No table " + name);
            }
            try {
                try {
                    table = new TransTable(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to read table " + name + ": " + e);
            }
            tables.put(name, table);
        }
        return table;
    }

    /** The code of a name, or null if the table has none. */
    public Integer str2code(String name) {
        return (name == null) ? null : (Integer) names.get(name.toLowerCase());
    }

    /** The name of a code, or null if the table has none. */
    public String code2str(int code) {
        return (String) codes.get(Integer.valueOf(code));
    }
}

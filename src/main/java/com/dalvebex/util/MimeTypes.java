package com.dalvebex.util;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A simple utility class for getting MIME types.
 */
public class MimeTypes {
	private static final String MIME_TYPES_RESOURCE = "/com/dalvebex/util/mime.types";
	private static Log log = LogService.getLogInstance("com.dalvebex.util.L");
	private static Hashtable extensionToType = new Hashtable();
	private static Hashtable typeToExtension = new Hashtable();

	static {
		// If the resource is missing, the reader fails, and the exception is caught and logged
		// below. Both tables then stay empty and every lookup falls back.
		try (InputStream is = MimeTypes.class.getResourceAsStream(MIME_TYPES_RESOURCE);
				BufferedReader buffer = new BufferedReader(new InputStreamReader(is))) {
			String line = "";
			while (line != null) {
				line = buffer.readLine();
				if (line == null) {
					// end of input
					break;
				} else if (line.startsWith("#") || line.startsWith("//")) {
					// comment line
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens()) {
					// empty line
					continue;
				}
				// Each line lists the type first, then zero or more extensions separated by
				// whitespace.
				String type = st.nextToken();
				while (st.hasMoreTokens()) {
					String extension = st.nextToken();
					// If an extension appears on several lines, the last line wins. Lookups are
					// case-sensitive.
					extensionToType.put(extension, type);
					// The first extension listed for a type becomes its standard extension.
					if (!typeToExtension.containsKey(type)) {
						typeToExtension.put(type, extension);
					}
				}
			}
		} catch (Exception e) {
			log.warn("could not load mime.types", e);
		}
	}

	/**
	 * Get the MIME type for a specific file.
	 * If the type cannot be determined, "application/unknown" will be
	 * returned.
	 * @param extension Extension for a specific file
	 * @return The MIME type
	 */
	public static String getMimeType(String extension) {
		String type = (String) extensionToType.get(extension);
		return (type != null) ? type : "application/unknown";
	}

	/**
	 * Get the standard extension for a specific MIME type.
	 * @param type String with the file type
	 * @return Standard extension for this type (ex: txt), or null
	 * if the type is unknown.
	 */
	public static String getExtension(String type) {
		return (String) typeToExtension.get(type);
	}
}

/*
 * Decodes Base64 text into bytes, turning null or malformed input into an empty array.
 */
package com.dalvebex.util;

import java.util.Base64;

/**
 * Reads the bytes of a Base64 text value, such as a licence signature.
 */
public class ByteCodec {
	/**
	 * @return the decoded bytes; an empty array for null or text that is not Base64, never null.
	 */
	public static byte[] decode(String text) {
		if (text == null) {
			return new byte[0];
		}
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
			return Base64.getMimeDecoder().decode(text.trim());
		} catch (IllegalArgumentException x) {
			return new byte[0];
		}
	}
}

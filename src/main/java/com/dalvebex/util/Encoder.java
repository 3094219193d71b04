/*
 * Encodes bytes as Base64 text.
 */
package com.dalvebex.util;

import java.util.Base64;

/**
 * Text encodings of binary data.
 */
public class Encoder {
	/**
	 * Encodes the bytes as single-line Base64 text.
	 *
	 * @param data the bytes to encode
	 * @param bitsPerByte the width of the input units, 8 (octets)
	 */
	public static String encode(byte[] data, int bitsPerByte) {
		// The basic encoder uses the standard alphabet with '=' padding and inserts no line
		// breaks.
		return Base64.getEncoder().encodeToString(data);
	}
}

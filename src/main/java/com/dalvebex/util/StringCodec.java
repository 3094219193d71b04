/*
 * Turns an int array into a placeholder text that states only the array's length.
 */
package com.dalvebex.util;

/**
 * STAND-IN: the texts LicenseVerifier keeps hidden stay hidden. This does not decode them; it
 * gives each a placeholder naming only its length, so no licence key resource is ever found and
 * every licence is refused.
 */
public class StringCodec {
	public static String decode(int[] hidden) {
		// Five values give "[hidden text of 5 characters]"; a null array throws
		// NullPointerException.
		return "[hidden text of " + hidden.length + " characters]";
	}
}

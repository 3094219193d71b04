/*
 * Holds one template and fills it through String.format; the single-value overloads wrap their
 * argument into an array.
 */
package com.dalvebex.util;

/**
 * Fills the printf placeholders of a message template (%s, %d, %x, widths and flags as
 * java.util.Formatter knows them).
 */
public class PrintfFormatter {
	private String template;

	public PrintfFormatter(String template) {
		this.template = template;
	}

	public String sprintf(int value) {
		return sprintf(new Object[] { Integer.valueOf(value) });
	}

	public String sprintf(Object value) {
		return sprintf(new Object[] { value });
	}

	public String sprintf(Object[] values) {
		// Throws an IllegalFormatException when a placeholder has no matching or fitting argument;
		// arguments beyond the placeholders are ignored.
		return String.format(template, values);
	}
}

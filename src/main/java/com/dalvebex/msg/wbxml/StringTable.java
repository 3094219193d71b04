/*
 * Stores distinct strings packed into one character buffer, each followed by a NUL, and uses each
 * string's character offset as its reference. Strings can be loaded from NUL-separated bytes, read
 * back by offset, listed by offset, and turned back into bytes. Adding a string that is already
 * present returns its earlier offset instead of storing it again.
 */
package com.dalvebex.msg.wbxml;

import com.dalvebex.util.HexUtil;

import java.io.UnsupportedEncodingException;

public final class StringTable {
	private StringBuffer buffer;
	private int count = 0;

	public StringTable() {
		buffer = new StringBuffer();
	}

	/**
	 * Splits on NUL bytes using the platform default charset; bytes after the last NUL are not
	 * added, and equal pieces collapse into one entry through addString.
	 */
	public StringTable(byte[] data) {
		this();
		if (data != null) {
			int start = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i] == 0x00) {
					addString(new String(data, start, i - start));
					start = i + 1;
				}
			}
		}
	}

	public StringTable(byte[] data, String charset) throws UnsupportedEncodingException {
		this();
		if (data != null) {
			int start = 0;
			for (int i = 0; i < data.length; i++) {
				if (data[i] == 0x00) {
					addString(new String(data, start, i - start, charset));
					start = i + 1;
				}
			}
		}
	}

	/**
	 * Linear search over all stored strings before appending, so adding "ab", "c", then "ab"
	 * returns 0, 3, then 0 again, and count stays 2.
	 */
	public int addString(String s) {
		int[] offsets = getOffsets();
		for (int i = 0; i < offsets.length; i++) {
			if (getString(offsets[i]).equals(s)) {
				return offsets[i];
			}
		}
		int offset = buffer.length();
		buffer.append(s).append('\000');
		count++;
		return offset;
	}

	public String getString(int offset) {
		// offset must be the start of a stored string; the result runs to the next NUL, which
		// every append puts after its string.
		String remainderBuffer = buffer.substring(offset);
		return remainderBuffer.substring(0, remainderBuffer.indexOf(0));
	}

	public byte[] toBytes() {
		return buffer.toString().getBytes();
	}

	public byte[] toBytesInCharset(String charset) throws UnsupportedEncodingException {
		return buffer.toString().getBytes(charset);
	}

	public int getCount() {
		return count;
	}

	/**
	 * offsets[0] stays 0; each later entry starts one past a NUL. The final character is skipped so
	 * the last terminator adds no entry: "ab\0c\0" gives [0, 3].
	 */
	public int[] getOffsets() {
		char[] data = buffer.toString().toCharArray();
		// Sized by count, which rises once per appended string, so it matches the number of NULs
		// in the buffer.
		int[] offsets = new int[getCount()];
		for (int i = 0, n = 1; i < data.length - 1; i++) {
			if (data[i] == 0x00) {
				offsets[n++] = i + 1;
			}
		}
		return offsets;
	}

	public String toString() {
		byte[] bytes = toBytes();
		StringBuffer info = new StringBuffer();
		info.append("StringTable, number of strings: ").append(getCount());
		info.append(", octets (with current VM charset encoding): ").append(bytes.length).append(", content:\n");
		int[] offsets = getOffsets();
		for (int i = 0; i < offsets.length; i++) {
			String s = getString(offsets[i]);

			info.append("  ").append(offsets[i]).append(": '").append(HexUtil.escape(s));
			info.append("'\n");
		}
		return info.toString();
	}
}

package com.dalvebex.util;

import java.util.NoSuchElementException;

/** String tokenizer that allows tokens with zero length.
 *
 */
public class CharTokenizer {
	private int     length = 0;
	private int     position = 0;
	private char[]  chars;
	private char    delimiter;
	private String   text;

	/** Create new char tokenizer for the specific char delimiter.
	 * @param text Input string to tokenize.
	 * @param delimiter Delimiter used to split the input text into tokens.
	 */
	public CharTokenizer(String text, char delimiter) {
		this.delimiter = delimiter;
		this.chars = text.toCharArray();
		this.text = text;
		this.length = text.length();
	}

	/** Check if there are any more tokens.
	 * @return <b>true</b> if there are more tokens, <b>false</b> if no more tokens.
	 */
	public boolean hasMoreTokens() {
		return (countTokens() != 0);
	}

	/** How many tokens are left.
	 * @return Number of unused tokens.
	 */
	public int countTokens() {
		if (position > length) {
			return 0;
		} else {
			// The count is remaining delimiters plus one, so an empty string still holds one
			// token, which nextToken returns as null.
			int count = 1;
			for (int i=position; i<chars.length; i++) {
				if (chars[i] == delimiter) {
					count++;
				}
			}
			return count;
		}
	}

	/** Returns next token from the string. A token will include all characters
	 * from the previous delimiter to the next delimiter, excluding the end delimiter.
	 * @return Next token, or <B>null</B> if token length is zero.
	 */
	public String nextToken() throws NoSuchElementException {
		if (countTokens() == 0) {
			throw new NoSuchElementException();
		}
		int i = position;
		while ((i < length) && (chars[i] != delimiter)) {
			i++;
		}
		// A zero-length token comes back as null rather than "". For example, "a,,b" split on ','
		// gives "a", null, "b", and "a," gives "a", null.
		String ret = (i <= position) ? null : text.substring(position, i);
		// This steps past the delimiter. After the last token, position is length + 1, so
		// countTokens returns 0 and nextToken throws.
		position = i + 1;
		return ret;
	}
}

/*
 * SAX handler that turns parse events into binary XML body tokens in output, then buildDocument,
 * called after parsing, adds the header and string table. Each start tag is held in
 * pendingStartTag until the next event shows whether the element has content, so the content flag
 * can be set or an empty element left without an end token. Text is gathered in pendingText and
 * written before the next tag, end tag or processing instruction. Text containing '$' is split
 * into inline strings and variable references whose names go into the string table, and
 * resolveEntity sets the document type id for the header.
 */
package com.dalvebex.msg.wbxml;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class WbxmlContentHandler extends DefaultHandler {
	private static final String CONVERSION_UNESC = "unesc";
	private static final String CONVERSION_ESCAPE = "escape";
	private static Log LOG = LogService.getLogInstance("com.dalvebex.msg.A.B");
	private static final boolean DEBUG = false;
	private static final int CHARSET_UTF8 = 106;

	/**
	 * Closes an element that has content, an attribute list, and a processing instruction.
	 */
	private static final int END_TAG = 0x01;

	public static final int INLINE_STRING = 0x03;

	public static final int END_OF_STRING = 0x00;

	public static final int LITERAL = 0x04;
	/**
	 * ORed onto the first byte of a pending start tag when flushStartTag learns that the element
	 * has content.
	 */
	private static final int FLAG_CONTENT = 0x40;
	private static final int EXT_TOKEN_0 = 0x41;
	private static final int EXT_TOKEN_1 = 0x42;

	/**
	 * ORed onto the tag's first byte when attribute tokens follow, ended by END_TAG.
	 */
	private static final int FLAG_ATTRIBUTES = 0x80;
	private static final int EXT_TOKEN_2 = 0x81;

	private static final int EXT_TOKEN_3 = 0x82;

	public static final int PI_TOKEN = 0x43;

	/**
	 * Maps a public DTD identifier to the document type byte written in the header; the static
	 * block fills it once.
	 */
	private static Hashtable DOCTYPE_IDS = new Hashtable();

	private static final int DEFAULT_DOCTYPE_ID = 1;

	/**
	 * Holds body tokens only; buildDocument puts the header and string table in front of them.
	 */
	private ByteArrayOutputStream output;

	/**
	 * Text collected across characters calls, written as one unit at the next element, end or
	 * processing-instruction event.
	 */
	private StringBuffer pendingText;

	/**
	 * Passed to the token encoder and filled by variable references; its content is written ahead
	 * of the body in buildDocument.
	 */
	private StringTable stringTable;

	/**
	 * Encoded start tag, with any attributes, of the latest element whose content is not yet
	 * known; null once it has been written.
	 */
	private byte[] pendingStartTag;

	private TokenEncoder tokenDictionary;
	/**
	 * Kept when there is no DOCTYPE or its identifier is not in DOCTYPE_IDS.
	 */
	private byte doctypeId = DEFAULT_DOCTYPE_ID;// default DOCTYPE id

	static {
		DOCTYPE_IDS.put("-//WAPFORUM//DTD WML 1.0//EN", new Byte((byte) 0x02));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD WTA 1.0//EN", new Byte((byte) 0x03));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD WML 1.1//EN", new Byte((byte) 0x04));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD SI 1.0//EN", new Byte((byte) 0x05));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD SL 1.0//EN", new Byte((byte) 0x06));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD CO 1.0//EN", new Byte((byte) 0x07));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD CHANNEL 1.1//EN", new Byte((byte) 0x08));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD WML 1.2//EN", new Byte((byte) 0x09));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD WML 1.3//EN", new Byte((byte) 0x0a));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD PROV 1.0//EN", new Byte((byte) 0x0b));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD WTA-WML 1.2//EN", new Byte((byte) 0x0c));
		DOCTYPE_IDS.put("-//WAPFORUM//DTD EMN 1.0//EN", new Byte((byte) 0x0d));
		DOCTYPE_IDS.put("-//OMA//DTD DRMREL 1.0//EN", new Byte((byte) 0x0e));
		DOCTYPE_IDS.put("-//WIRELESSVILLAGE//DTD CSP 1.0//EN", new Byte((byte) 0x0f));
		DOCTYPE_IDS.put("-//WIRELESSVILLAGE//DTD CSP 1.1//EN", new Byte((byte) 0x10));
	}

	public WbxmlContentHandler(TokenEncoder dict) {
		tokenDictionary = dict;
		output = new ByteArrayOutputStream();
		stringTable = new StringTable();
		pendingText = new StringBuffer();
	}

	/**
	 * Header order is version, document type id, charset number, string table byte length as a
	 * multi-byte integer, the UTF-8 string table, then the body. doctypeId is final only after
	 * parsing, because resolveEntity sets it.
	 */
	public byte[] buildDocument(int version) throws IOException {
		ByteArrayOutputStream docData = new ByteArrayOutputStream();

		docData.write(version);
		docData.write(doctypeId);
		docData.write(CHARSET_UTF8);

		if (LOG.isDebugEnabled()) {
			LOG.debug(stringTable);
		}
		byte[] encodedStringTable = stringTable.toBytesInCharset(WbxmlEncoder.CHARSET);
		docData.write(WbxmlEncoder.encodeMbInt(encodedStringTable.length));
		docData.write(encodedStringTable);
		docData.write(output.toByteArray());

		LOG.info("wblData:\n" + HexUtil.hexDump(docData.toByteArray()));
		return docData.toByteArray();
	}

	/**
	 * Whitespace-only chunks are dropped; others, with their surrounding whitespace, are buffered,
	 * since a parser may deliver one text run in several calls.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		String chunk = new String(ch, start, length);
		if (chunk.trim().length() > 0) {
			appendText(chunk);
		}else{
			if (LOG.isDebugEnabled()) {
				LOG.debug("characters - ignore them since they are only white spaces: " + HexUtil.escape(chunk) );
			}			
		}

	}

	public void startElement(String nameSpace, String localName, String qName, Attributes attributes) throws SAXException {
		byte[] tagData;
		try {
			// Pending text belongs to the parent, so it goes out first; flushCharacters writes the
			// parent's start tag with the content flag ahead of it.
			flushCharacters();

			if (LOG.isDebugEnabled()) {
				LOG.debug("startElement[nameSpace=" + nameSpace + ", localName=" + localName + ", qName=" + qName + ", Attributes=" + attributes.getLength() + "]");
			}

			// check if startTag was set in last call to this method
			flushStartTag(false);

			// A previous start tag still pending has this child as content and has just been
			// written with the content flag; the new tag waits until its own content is known.
			ByteArrayOutputStream tmpTokens = new ByteArrayOutputStream();
			// Uses the qualified name; the first byte of the returned array is the tag token that
			// the flags modify.
			tagData = tokenDictionary.encodeTag(qName, stringTable);
			if (attributes.getLength() > 0) {
				tagData[0] |= FLAG_ATTRIBUTES;
				tmpTokens.write(tagData);

				for (int i = 0; i < attributes.getLength(); i++) {
					String attrName = attributes.getQName(i);
					String attrValue = attributes.getValue(i);

					LOG.debug("Attribute " + attrName + "=" + attrValue);

					byte[] attrData = tokenDictionary.encodeAttribute(attrName, attrValue, stringTable);
					// A null result stops the parse with a SAXException instead of writing a
					// partial tag.
					if (attrData == null) {
						LOG.error("getAttributeToken(" + attrName + ", " + attrValue + ") returned null!!");
						throw new SAXException("could not get AttributeToken for attribute: " + attrName + " with value:" + attrValue);
					} else {
						tmpTokens.write(attrData);
					}
				}

				// Tag, attributes and END_TAG are kept as one pending array, so flushStartTag can
				// still flag its first byte.
				tmpTokens.write(END_TAG);
				LOG.debug("remind element with attributes \n" + HexUtil.hexDump(tagData));
				setPendingStartTag(tmpTokens.toByteArray());
			} else {
				LOG.debug("remind element without attributes \n" + HexUtil.hexDump(tagData));
				setPendingStartTag(tagData);
			}
		} catch (Exception ex) {
			// Any failure, including an IOException from writing, is rethrown wrapped so the parse
			// stops; encode then reports it as BinaryXmlException.
			LOG.error("could not handle startElement event", ex);
			throw new SAXException(ex);
		}
	}

	/**
	 * For <a><b/></a>, a is pending; b's start writes a with the content flag; b's end finds b
	 * still pending and writes it plain with no end token; a's end finds nothing pending and
	 * writes END_TAG.
	 */
	public void endElement(String nameSpace, String localName, String qName) throws SAXException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("endElement[nameSpace=" + nameSpace + ", localName=" + localName + ", qName=" + qName + "]");
		}
		try {
			flushCharacters();
			// true means no content arrived, so a pending tag is written without the content flag
			// and needs no END_TAG; if the tag was already written, END_TAG closes it.
			flushStartTag(true);
		} catch (Exception ex) {
			LOG.error("could not handle endElement[namespaceURI=" + nameSpace + ", localName=" + localName + ", qName=" + qName + "]", ex);
			throw new SAXException(ex);
		}

	}

	public void processingInstruction(String target, String data) throws SAXException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("processingInstruction[target=" + target + ", data=" + data + "]");
		}
		try {
			flushCharacters();
			// A pending start tag gets the content flag and goes out before the PI.
			flushStartTag(false);
			// Target and data are encoded through the attribute encoder and framed by PI_TOKEN and
			// END_TAG.
			byte[] attrData = tokenDictionary.encodeAttribute(target, data, stringTable);
			if (LOG.isDebugEnabled()) {
				LOG.info("processingInstruction writeData: PI " + HexUtil.hexDump(attrData) + " END_OF_ATTRIBUTE_LIST");
			}
			output.write(PI_TOKEN);
			output.write(attrData);
			output.write(END_TAG);

		} catch (Exception ex) {
			LOG.error("could not handle processingInstruction[target=" + target + ", data=" + data + "]", ex);
			throw new SAXException(ex);
		}
	}

	/**
	 * Called for external entities such as the DOCTYPE's DTD. The public id, or the system id when
	 * the public id is null, selects doctypeId; unknown ids leave the default.
	 */
	public InputSource resolveEntity(String publicDTD, String systemId) throws SAXException {
		LOG.debug("resolveEntity: DTD:" + publicDTD + "  systemId" + systemId);
		if (publicDTD == null) {
			publicDTD = systemId;
		}
		if (publicDTD != null) {
			Byte v = (Byte) DOCTYPE_IDS.get(publicDTD);
			if (v != null) {
				doctypeId = v.byteValue();
			}
		}
		try {
			// return a minimal DTD instead of resolving the referenced one
			return new InputSource(new StringReader("<!ELEMENT name ANY>"));
		} catch (Exception ex) {
			if (ex instanceof SAXException) {
				throw (SAXException) ex;
			} else {
				throw new SAXException(ex);
			}
		}
	}

	/**
	 * Takes and clears the pending tag before writing, so each start tag is written at most once
	 * even when a later flush repeats.
	 */
	private void flushStartTag(boolean finalTag) throws IOException {
		byte[] pendingData = pendingStartTag;
		pendingStartTag = null;

		if (pendingData != null && pendingData.length != 0) {
			if (!finalTag) {
				pendingData[0] |= FLAG_CONTENT;
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("flushStartTag: " + (finalTag ? "without Content --> empty element" : "with Content") + "\n" + HexUtil.hexDump(pendingData));
			}
			output.write(pendingData);
		} else {
			// Nothing pending at an element end means its start tag already went out with the
			// content flag, so the element needs END_TAG.
			if (finalTag) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("flushStartTag: startTagData is null and it's the end of the element --> write end tag");

				}
				output.write(END_TAG);
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("flushStartTag: startTagData is null but it's not the end of the element --> ignore since parent tag will be closed later");
				}
			}

		}
	}

	private void setPendingStartTag(byte[] start) {
		pendingStartTag = start;
	}

	private void appendText(String s) {
		pendingText.append(s);
		if (LOG.isDebugEnabled()) {
			LOG.debug("append chunk [" + s + "] to buffer --> " + pendingText.toString());
		}
	}

	/**
	 * Writes nothing for an empty buffer, so it can run before every event.
	 */
	private void flushCharacters() throws UnsupportedEncodingException, IOException {
		if (pendingText.length() > 0) {
			String data = pendingText.toString();

			if (LOG.isDebugEnabled()) {
				LOG.info("flushCharacters: [data=" + HexUtil.escape(data) + ", length=" + data.length() + "]");
			}

			// A '$' marks possible variable references. Plain text becomes one NUL-terminated
			// UTF-8 inline string, written after the pending start tag goes out with the content
			// flag.
			if (data.indexOf('$') >= 0) {
				writeTextWithVariables(data);
			} else {
				flushStartTag(false);
				output.write(INLINE_STRING);
				output.write(data.getBytes("UTF-8"));
				output.write(END_OF_STRING);
			}

			// Reset only after writing, so the next element's text starts empty.
			pendingText = new StringBuffer();
		} else {
			LOG.debug("flushCharacters --> do nothing since buffer is empty ");
		}

	}

	/**
	 * Collects tokens in buf and writes them only after the whole text is processed, so a failure
	 * leaves no partial tokens in output.
	 */
	private void writeTextWithVariables(String data) throws IOException {
		int escapes = 0;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while (data != null && data.length() > 0) {
				int p = data.indexOf('$');
				int ep = data.indexOf('$', p + 1);
				if (LOG.isDebugEnabled()) {
					LOG.debug("loop with data:" + data + " $ at pos1:" + p + " pos2:" + ep);
				}

				// Two adjacent '$' form an escape. The text before them, plus the second '$' and
				// what follows up to the next '$', go out as one inline string, so "a$$b" gives
				// "a$b".
				if (p + 1 == ep) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("$ is escaped pos1:" + p + " pos2:" + ep);
					}
					int end = data.indexOf('$', ep + 1);
					if (end < 0) {
						end = data.length();
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("$ is escaped pos1:" + p + " pos2:" + ep + " end:" + end);
					}

					buf.write(INLINE_STRING);
					buf.write(data.substring(0, p).getBytes("UTF-8"));
					buf.write(data.substring(ep, end).getBytes("UTF-8"));
					buf.write(END_OF_STRING);
					// once the escape limit is reached the remaining text is dropped
					if (escapes++ > 10 || end >= data.length()) {
						// Taken on the twelfth escape, since escapes is compared before its increment,
						// or when the text is used up.
						break;
					}
					// Processing resumes at the next '$'.
					data = data.substring(end, data.length());
				} else if (p != -1) {
					// For a single '$', any text before it is written first, and data is cut so
					// the '$' sits at index 0.
					if (p > 0) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("write text prior var:" + data.substring(0, p));
						}
						buf.write(INLINE_STRING);
						if (p > 0) {
							buf.write(data.substring(0, p).getBytes("UTF-8"));
						}
						buf.write(END_OF_STRING);
						data = data.substring(p, data.length());
					}
					int pe = data.indexOf('(');
					int epe = data.indexOf(')');
					// $(expr) form: '(' right after '$' and the first ')' bound the expression,
					// which may carry a ':conversion' suffix.
					if (pe == 1 && epe >= pe) {
						writeVariable(data.substring(2, epe), buf);
						data = data.substring(epe + 1, data.length());
					} else {
						// Bare form: the name runs over letters, digits, '_' and ':' and stops at
						// the first other character, so "$user:escape x" gives expression
						// "user:escape" and leaves " x".
						char c = data.charAt(0);
						// find the end of the variable name:
						boolean found = false;
						for (int i = 1; i < data.length(); i++) {

							c = data.charAt(i);
							if (i == 0 && Character.isDigit(c)) {
								throw new IllegalArgumentException(data + " contains a illegal variableName.");

							}
							if (Character.isLetterOrDigit(c) || '_' == c || ':' == c) {
								// ok
							} else {
								found = true;
								ep = i;
								writeVariable(data.substring(1, i), buf);
								data = data.substring(i, data.length());
								break;
							}
						}
						// A name reaching the end of the text is a variable too; a lone '$' there
						// is written as literal text.
						if (!found) {
							LOG.debug("write rest of text:" + data);
							// end of string just write all variable till end.
							if (data.length() > 1) {
								writeVariable(data.substring(1), buf);
								break;
							}
							buf.write(INLINE_STRING);
							buf.write(data.getBytes("UTF-8"));
							buf.write(END_OF_STRING);
							break;

						}
					}
				} else {
					// No '$' is left, so the rest is literal text.
					if (LOG.isDebugEnabled()) {
						LOG.debug("write rest of text:" + data);
					}
					// end of string just write all variable till end.
					buf.write(INLINE_STRING);
					buf.write(data.getBytes("UTF-8"));
					buf.write(END_OF_STRING);
					break;
				}

			}
			// The pending parent tag goes out with the content flag before the collected tokens.
			flushStartTag(false);
			output.write(buf.toByteArray());
		} catch (Exception ex) {
			// Any failure, such as an empty variable name, drops buf and writes data, as it stands
			// at that point, as one inline string.
			LOG.warn(data + ": Exception while processing variable. Treating it as inline string.", ex);
			flushStartTag(false);
			output.write(INLINE_STRING);
			try {
				output.write(data.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				LOG.warn("System does not support UTF-8 using default character encoding", e);
				output.write(data.getBytes());
			}
			output.write(END_OF_STRING);
		}
	}

	/**
	 * Splits an optional suffix at the first ':' and compares it case-insensitively; "escape" and
	 * "unesc" pick their tokens, and anything else means no conversion. "user:ESCAPE" writes 0x80,
	 * then the string-table offset of "user" as a multi-byte integer.
	 */
	private void writeVariable(String varExp, ByteArrayOutputStream buf) throws IOException {
		// variable reference tokens: 0x80 escape, 0x81 unescape, 0x82 no conversion
		int conversionByte = -126;
		String varName = varExp;
		int cp = varExp.indexOf(':');
		if (cp != -1) {
			String conversion = varExp.substring(cp + 1, varExp.length()).toLowerCase();
			varName = varExp.substring(0, cp);
			if (CONVERSION_ESCAPE.equals(conversion)) {
				conversionByte = -128;
			} else if (CONVERSION_UNESC.equals(conversion)) {
				conversionByte = -127;
			} else {
				conversionByte = -126;
			}
			LOG.debug("conversation: [" + conversion + "] --> " + HexUtil.toHexByte(conversionByte));

		}
		LOG.debug("handle data " + varExp + "--> variableName " + varName + (cp != -1 ? " with conversion" : " without conversion"));
		// An empty name, as from "$()" or "$(:escape)", throws, and writeTextWithVariables then
		// writes the text inline.
		if (varName == null || varName.length() == 0) {
			throw new IllegalArgumentException("variable name must be at least one digit? " + varName);
		} else {
			// append variable
			buf.write(conversionByte);
			// Repeated names reuse one table entry, because addString returns the existing offset.
			buf.write(WbxmlEncoder.encodeMbInt(stringTable.addString(varName)));
		}
	}
}

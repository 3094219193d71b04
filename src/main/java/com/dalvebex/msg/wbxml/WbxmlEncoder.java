/*
 * Parses XML with a non-validating SAX parser and converts it through a new WbxmlContentHandler
 * for each call, using the given TokenEncoder for tags and attributes. The handler is both content
 * handler and entity resolver, so the DOCTYPE it sees sets the header's type byte; the
 * constructor's version becomes the first byte.
 */
package com.dalvebex.msg.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WbxmlEncoder {
	public static final String CHARSET = "UTF-8";
	private SAXParser parser;

	private int version;

	public WbxmlEncoder() throws BinaryXmlException {
		this(1);
	}

	public WbxmlEncoder(int version) throws BinaryXmlException {
		this.version = version;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			parser = spf.newSAXParser();

		} catch (Exception ex) {
			throw new BinaryXmlException("failed instaniating a WMLParser.", ex);
		}
	}

	public byte[] encode(String xml, TokenEncoder dict) throws BinaryXmlException {
		return encode(new InputSource(new StringReader(xml)), dict);
	}

	public byte[] encode(InputSource in, TokenEncoder dict) throws BinaryXmlException {
		try {
			WbxmlContentHandler defaultHandler = new WbxmlContentHandler(dict);

			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(defaultHandler);
			reader.setEntityResolver(defaultHandler);
			reader.parse(in);

			return defaultHandler.buildDocument(version);
		} catch (Exception ex) {
			throw new BinaryXmlException("failed transforming XML to WapBinaryXML", ex);
		}
	}

	/**
	 * Writes num in base-128 groups, most significant first, with the high bit on every byte but
	 * the last: 300 gives low group 0x2C, then 0x82, reversed to 0x82 0x2C; zero gives one 0x00.
	 */
	static byte[] encodeMbInt(int num) {
		ByteArrayOutputStream mbInt = new ByteArrayOutputStream(4);
		int b = num & 0x7f;
		num >>= 7;
		mbInt.write(b);
		while (num > 0) {
			b = (num & 0x7f) | 0x80;
			num >>= 7;
			mbInt.write(b);
		}

		byte[] intInOrder = mbInt.toByteArray();
		ByteArrayOutputStream encoded = new ByteArrayOutputStream(intInOrder.length);
		for (int i = intInOrder.length - 1; i >= 0; i--) {
			encoded.write(intInOrder[i]);
		}
		return encoded.toByteArray();
	}
}

package com.dalvebex.msg.wbxml;

import java.io.IOException;

/**
 * Interface for classes converting tags and attributes to their
 * WBXML representation
 */
public interface TokenEncoder {
    /**
     * Takes a tag name and returns its WBXML representation as
     * specified in the WAP WBXML DTD. Unknown tags are handled in the
     * StringTable.
     *
     * @param   tag         tag to encode
     * @param   stringTable The StringTable to which to add unknown tags
     * @return  byte[]      bytes encoding this tag
     * @throws IOException  if the bytes could not be written
     */
    public byte[] encodeTag(String tag, StringTable stringTable) throws IllegalTokenException, IOException;

    /**
     * Takes an attribute name and returns its WBXML representation as
     * specified in the WAP WBXML DTD.
     * First, the distinct set of attribute names is searched for the
     * current attribute. If found, the list of attributes with the
     * same name is searched for a matching prefix, if any, the prefix
     * is encoded as one byte and the rest of the value is handled by
     * encodeAttributeValue. Unknown attributes are handled in
     * the StringTable.
     *
     * @param attribute  attribute to encode
     * @param value      attribute value
     * @param stringTable The StringTable to which to add unknown attributes
     * @return  byte[] bytes encoding this tag
     * @throws  IllegalTokenException  if a token exists for the
     *                                attribute name but no prefix
     *                                token matched the value
     * @throws IOException  if the bytes could not be written
     */
    public byte[] encodeAttribute(String attribute, String value, StringTable stringTable)
    throws IllegalTokenException, IOException;
}

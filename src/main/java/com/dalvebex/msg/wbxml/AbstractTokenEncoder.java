/*
 * Turns tag names and attribute name/value pairs into WBXML bytes using three static lookup tables
 * that subclasses fill from their static initializers through the protected add methods. encodeTag
 * emits one predefined token byte or, for unknown names, a LITERAL byte plus the string-table
 * index. encodeAttribute picks the longest registered value prefix for the attribute name and
 * hands the remaining text to encodeAttributeValue, which replaces known substrings with single
 * token bytes and writes the text between them as inline UTF-8 strings. The tables are static
 * fields of this class, so entries from every loaded subclass land in the same tables.
 */
package com.dalvebex.msg.wbxml;

import com.dalvebex.util.HexUtil;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Abstract Superclass for WBXML Token Encoders
 */
public abstract class AbstractTokenEncoder implements TokenEncoder {

    protected static Log LOG = LogService.getLogInstance("com.dalvebex.msg.A.H");

    /**
     * Tag name to Token; a second addPredefinedToken for the same name replaces the earlier entry.
     */
    private static Hashtable  predefinedTokens = null;
    /**
     * Attribute name to a SortedSet of Tokens, one per registered value prefix, ordered longest
     * prefix first by Token.compareTo.
     */
    private static Hashtable  attributeTokens  = null;
    /**
     * Value-substitution tokens, stored with prefix equal to name, so the set is ordered longest
     * name first.
     */
    private static SortedSet  prefixTokens     = null;

    // All subclass need to add their predefined tokens and attribute tokens and
    // prefix tokens to the static hashes
    static {
        // Superclass static initialization completes before a subclass static block runs, so these
        // tables exist before subclasses call the add methods; LOG is declared above this block
        // and is therefore already set here.
        LOG.info("Clearing token tables");
        predefinedTokens = new Hashtable();
        attributeTokens = new Hashtable();
        prefixTokens = new TreeSet();
    }

    /**
     * A name found in predefinedTokens yields a one-byte array; otherwise the name is added to
     * stringTable and the result is LITERAL followed by the encodeMbInt bytes of the returned
     * index, so an index encoding to two bytes gives a three-byte array.
     */
    public byte[] encodeTag(String name, StringTable stringTable) throws IOException {

        Token token = (Token) predefinedTokens.get(name);

        if (token == null) {
            // no predefined token found for tag. Add it to StringTable
            if (LOG.isDebugEnabled()) {
                LOG.debug("no predefined token for " + name + ", adding StringTable entry");
            }

            byte[] intBytes = WbxmlEncoder.encodeMbInt(stringTable.addString(name));
            byte[] returnBytes = new byte[1 + intBytes.length];
            returnBytes[0] = WbxmlContentHandler.LITERAL;
            System.arraycopy(intBytes, 0, returnBytes, 1, intBytes.length);

            LOG.debug("returning new token " + HexUtil.hexDump(returnBytes));

            return returnBytes;
        }

        byte[] tokenArray = new byte[1];
        tokenArray[0] = token.getToken();
        return tokenArray;
    }

    /**
     * The int is narrowed to byte; codes above 0x7f become negative bytes but keep their low eight
     * bits, which is what ByteArrayOutputStream.write emits.
     */
    protected static void addPredefinedToken(String name, int token) {
        predefinedTokens.put(name, new Token(name, (byte) token));
    }

    /**
     * An empty prefix matches every value, since any String startsWith the empty string, so this
     * entry takes any value not claimed by a longer prefix under the same name.
     */
    protected static void addAttributeToken(String name, int token) {
        addAttributePrefixToken(name, "", token);
    }

    /**
     * Creates the per-name set on first use. Token.compareTo never returns 0 for two distinct
     * objects, so registering the same name and prefix twice keeps both entries.
     */
    protected static void addAttributePrefixToken(String name, String prefix, int token) {
        SortedSet attributeSet = (SortedSet) attributeTokens.get(name);
        if (attributeSet == null) {
            attributeSet = new TreeSet();
            attributeTokens.put(name, attributeSet);
        }
        attributeSet.add(new Token(name, prefix, (byte) token));
    }

    /**
     * Using the name as the prefix makes the TreeSet sort these tokens by name length, which
     * encodeAttributeValue relies on to prefer longer matches.
     */
    protected static void addPrefixToken(String name, int token) {
        prefixTokens.add(new Token(name, name, (byte) token));
    }

    public byte[] encodeAttribute(String name, String value, StringTable stringTable) throws IOException,
            IllegalTokenException {
        
        SortedSet attributeList = (SortedSet) attributeTokens.get(name);
        if (attributeList == null) {
            // no predefined attribute, add to StringTable
            return encodeUnlistedAttribute(name, value, stringTable);
        }

        // we have at least one attribute with the same name, now we need to find out
        // which prefix tag fits to the attribute value

        byte[] resultBytes;

        if (LOG.isDebugEnabled()) {
            LOG.debug("getAttributeToken name:" + name + ", value:" + value);
        }
        
        for (Iterator it = attributeList.iterator(); it.hasNext();) {
            Token t = (Token) it.next();
            if (value.startsWith(t.getPrefix())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("getAttributeToken: handle attribute value [" + value + "] with prefix " + t);
                }

                String currAttributeValue = value.substring(t.getPrefix().length());
                // A value equal to the prefix is carried by the token byte alone; otherwise the
                // token byte is followed by the encoded remainder.
                if (currAttributeValue.length() > 0) {
                    // attribute name and rest of attribute value
                    byte[] attributeValueBytes = encodeAttributeValue(name, currAttributeValue);
                    resultBytes = new byte[1 + attributeValueBytes.length];
                    resultBytes[0] = t.getToken();
                    System.arraycopy(attributeValueBytes, 0, resultBytes, 1, attributeValueBytes.length);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getAttributeToken: concatenated attribute and value:\n" +
                                  HexUtil.hexDump(resultBytes));
                    }
                }
                else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getAttributeToken: value equals prefix, represent attribute and value as a " +
                                  "single byte: " + t.getPrefix());
                    }
                    resultBytes = new byte[1];
                    resultBytes[0] = t.getToken();
                }
                return resultBytes;
            }
        }

        // Reached when the name is registered but none of its prefixes matches, which can only
        // happen for names that have no empty-prefix entry.
        throw new IllegalTokenException("Found token for AttributeName " + name + " but there was no prefix " +
                                        "matching the value: " + value);
    }

    protected byte[] encodeAttributeValue(String name, String val) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("getAttributeValueToken(" + name + "," + val + ")");
        }
        try {
            // Routes an empty string to the catch block, which returns just INLINE_STRING followed
            // by END_OF_STRING.
            if ((val == null) || (val.length() == 0)) {
                throw new IllegalArgumentException(val + ": Cannot replace anything in an empty String");
            }

            String originalValue = val;

            ByteArrayOutputStream attributeWriter = new ByteArrayOutputStream();
            
            Token matchingToken;
            // Tokens absent from the remaining text; since the text only shrinks to a suffix of
            // itself, an absent name cannot reappear, so later passes skip them.
            Set falseHits = new HashSet();

            // begin packing attribute
            do {
                int index = Integer.MAX_VALUE;
                matchingToken = null;
                int hitIndex;

                // Find the token which starts earliest, in case of tie find the longer token.
                // XXX This can probably be done much more efficient, possibly using a character trie or something like
                // that.
                for (Iterator it = prefixTokens.iterator(); it.hasNext();) {
                    Token t = (Token) it.next();
                    if (falseHits.contains(t)) {
                        continue; // this one has been tested unsuccessfully before
                    }

                    hitIndex = val.indexOf(t.getName());
                    if (hitIndex < 0) {
                        falseHits.add(t);
                        continue; // token does not occur in the remaining value
                    }
                    if (hitIndex < index) {
                        matchingToken = t;
                        index = hitIndex;
                    }
                }

                if (matchingToken != null) {
                    // write inline String up to position index
                    String strBefore = val.substring(0, index);
                    if (strBefore != null && strBefore.length() > 0) {
                        attributeWriter.write(WbxmlContentHandler.INLINE_STRING);
                        LOG.debug("Writing inline string: '" + strBefore + "'");
                        attributeWriter.write(strBefore.getBytes("UTF-8"));
                        attributeWriter.write(WbxmlContentHandler.END_OF_STRING);
                    }

                    // write token to attributeWriter
                    attributeWriter.write(matchingToken.getToken());

                    // Continues after the matched name, so matches never overlap.
                    val = val.substring(index + matchingToken.name.length());
                }
            } while (matchingToken != null);

            // none of the possible tokens any more in val, write rest inline and return array.
            LOG.debug("Writing inline string: '" + val + "'");
            // The leftover text is written inline even when it is empty.
            attributeWriter.write(WbxmlContentHandler.INLINE_STRING);
            attributeWriter.write(val.getBytes("UTF-8"));
            attributeWriter.write(WbxmlContentHandler.END_OF_STRING);
         
            if (LOG.isDebugEnabled()) {
                LOG.debug("packed AttributeValueToken: " + originalValue + " is now " +
                          HexUtil.hexDump(attributeWriter.toByteArray()));
            }
            return attributeWriter.toByteArray();
        }
        catch (Exception e) {
            // Fallback: the text in val is written as one inline string with no token
            // substitution, in UTF-8 when available.
            LOG.warn("could not pack suffix, keeping whole String (" + val + ")", e);

            byte[] attrValueBuffer = null;
            try {
                attrValueBuffer = val.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException  uee1) {
                LOG.warn("System does not support UTF-8. Using default character encoding instead", uee1);
                attrValueBuffer = val.getBytes();
            }
            byte[] outBytes = new byte[2 + attrValueBuffer.length];
            outBytes[0] = WbxmlContentHandler.INLINE_STRING;
            System.arraycopy(attrValueBuffer, 0, outBytes, 1, attrValueBuffer.length);
            outBytes[outBytes.length - 1] = WbxmlContentHandler.END_OF_STRING;
            return outBytes;
        }
    }

    /**
     * Writes LITERAL, the encodeMbInt bytes of the name's string-table index, then the encoded
     * value; no attribute prefix is looked up, but prefix tokens are still substituted inside the
     * value.
     */
    private byte[] encodeUnlistedAttribute(String name, String value, StringTable stringTable)
    throws IOException {
        // Not a known attribute, handled by StringTable
        // <attribute> ::= 0x04 idx:mb_u_int32 
        byte[] intBytes = WbxmlEncoder.encodeMbInt(stringTable.addString(name));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(WbxmlContentHandler.LITERAL);
        bytes.write(intBytes);
        bytes.write(encodeAttributeValue(name, value));
        
        if (LOG.isDebugEnabled()) {
            LOG.info("Token " + name+ " not in list of WBXML attributes," +
                     "handled in StringTable \n" + HexUtil.hexDump(bytes.toByteArray()));
        }
        return bytes.toByteArray();        
    }
    

    /**
     * Helper class for WBXML Token Mappings
     */
    private static class Token implements Comparable {

        private byte   token;
        private String name;
        /**
         * Null for tokens built with the two-argument constructor; compareTo counts null as length
         * zero.
         */
        private String prefix;

        public Token(String name, byte token) {
            this.name = name;
            this.token = token;
        }

        public Token(String name, String prefix, byte token) {
            this(name, token);
            this.prefix = prefix;
        }

        public byte getToken() {
            return token;
        }

        public String getName() {
            return name;
        }

        public String getPrefix() {
            return prefix;
        }

        /**
         * Longer prefixes sort first: a shorter other prefix gives a negative result. Equal
         * lengths return 0 only for the same object and -1 otherwise, so a TreeSet keeps every
         * distinct Token.
         */
        public int compareTo(Object o) {
            if (o instanceof  Token) {
                Token t = (Token) o;
                String compPrefix = t.getPrefix();
                int compLength = (compPrefix == null ? 0 : compPrefix.length());
                int thisLength = (prefix == null ? 0 : prefix.length());
                if (compLength == thisLength && !o.equals(this)) {
                    return -1;
                }
                return compLength - thisLength;
            }
            return 1; // Tokens are always bigger than other Objects
        }

        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("Token: name = [");
            str.append(name);
            str.append("], prefix = [");
            str.append(prefix);
            str.append("], token = [");
            // The byte is sign-extended, so a code such as 0x85 prints as ffffff85.
            str.append(Integer.toHexString(token));
            str.append("]");
            return str.toString();
        }
    }
}

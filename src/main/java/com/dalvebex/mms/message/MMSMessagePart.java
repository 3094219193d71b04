/*
 * The view of a body part that EncapsulatedMessage and MMSMessage work with: MIME type, charset,
 * content location and raw content.
 */
package com.dalvebex.mms.message;

/**
 * One part of the body of an MMS: an image, a text, a sound...
 */
public interface MMSMessagePart {

    /**
     * The MIME type without parameters, e.g. "image/jpeg".
     */
    public String getMimeType();

    /**
     * The charset of a text part, or null when none is known.
     */
    public String getCharset();

    /**
     * The name the part is referred to by, e.g. from a SMIL presentation; may be null.
     */
    public String getContentLocation();

    public byte[] getContent();
}

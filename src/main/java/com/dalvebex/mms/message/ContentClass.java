/*
 * Fixed set of X-Mms-Content-Class values as singleton constants, each carrying the name that
 * toString returns; EncapsulatedMessage writes that name as the header value when it builds a send
 * request.
 */
package com.dalvebex.mms.message;

/**
 * The content classes of an MMS (X-Mms-Content-Class). The constructor is private, so these eight
 * constants are the only instances and may be compared with ==.
 */
public final class ContentClass {

    private String name;

    private ContentClass(String name) {
        this.name = name;
    }

    public static final ContentClass TEXT = new ContentClass("TEXT");
    public static final ContentClass IMAGE_BASIC = new ContentClass("IMAGE_BASIC");
    public static final ContentClass IMAGE_RICH = new ContentClass("IMAGE_RICH");
    public static final ContentClass VIDEO_BASIC = new ContentClass("VIDEO_BASIC");
    public static final ContentClass VIDEO_RICH = new ContentClass("VIDEO_RICH");
    public static final ContentClass MEGAPIXEL = new ContentClass("MEGAPIXEL");
    public static final ContentClass CONTENT_BASIC = new ContentClass("CONTENT_BASIC");
    public static final ContentClass CONTENT_RICH = new ContentClass("CONTENT_RICH");

    /**
     * The name equals the constant's field name, e.g. IMAGE_BASIC gives "IMAGE_BASIC".
     */
    public String toString() {
        return this.name;
    }
}

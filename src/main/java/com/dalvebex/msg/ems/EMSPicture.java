/*
 * Turns black-and-white pixels, given as packed bytes or converted from an AWT Image, into an EMS
 * picture element and then into an SMS user data header element. Each constructor fills data,
 * width, height and pictureType once, and toHeaderElement only reads them. pictureType picks the
 * header element id and decides whether width and height go into the payload. getPictureSize tells
 * callers the fixed pixel byte count of the small and large types.
 */
package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.ImageTransformer;
import com.dalvebex.msg.util.SmsHeaderElement;

import java.awt.Image;

/**
 * EMS Element of type "Picture": a black and white bitmap, row by row, 8 pixels per byte with
 * the leftmost pixel in the highest bit, a set bit being black. A 16x16 picture is a small
 * picture, a 32x32 picture a large one, any other size a variable picture.
 * @see EMSAnimation
 */
public class EMSPicture extends EMSElement {

    /** serial version UID of this class. */
    private static final long serialVersionUID = -1824930215581127401L;

    /** Picture type of a small picture, 16x16 pixels */
    private static final int SMALL = 0;

    /** Picture type of a large picture, 32x32 pixels */
    private static final int LARGE = 1;

    /** Picture type of a variable picture */
    private static final int VARIABLE = 2;

    /**
     * Packed pixels, width / 8 bytes per row and height rows; the first two constructors keep the
     * array they are passed rather than a copy of it.
     */
    private byte[] data;
    private int width;
    private int height;
    /**
     * One of SMALL, LARGE or VARIABLE; it decides the header element id and whether
     * toHeaderElement writes the size bytes.
     */
    private int pictureType;

    /**
     * Creates a small (32 bytes, 16x16) or a large (128 bytes, 32x32) picture.
     * @param data the pixels
     * @throws IllegalArgumentException if data has another length
     */
    public EMSPicture(byte[] data) throws IllegalArgumentException {
        // Only the two fixed lengths pass: 32 bytes is 16 rows of 2 bytes, and 128 bytes is 32
        // rows of 4 bytes; null and every other length throw.
        if (data == null || (data.length != 32 && data.length != 128))
            throw new IllegalArgumentException(res.getFormatted("ems.anim.sdim", "16x16 or 32x32"));
        this.data = data;
        pictureType = (data.length == 32 ? SMALL : LARGE);
        // Width and height both follow from the length, so a 32-byte array is always 16x16, never
        // for example 32x8.
        width = height = (data.length == 32 ? 16 : 32);
    }

    /**
     * Creates a variable picture.
     * @param data the pixels, width / 8 bytes per row
     * @param width width in pixels, a multiple of 8
     * @param height height in pixels
     * @throws IllegalArgumentException if data does not hold width x height pixels
     */
    public EMSPicture(byte[] data, int width, int height) throws IllegalArgumentException {
        // A width that is zero, negative or not a multiple of 8 is refused before the length
        // check. For example, 24x10 needs exactly 3 * 10 = 30 bytes. A negative height makes the
        // product negative, so it never matches; height 0 with an empty array passes.
        if (data == null || width <= 0 || width % 8 != 0 || data.length != width / 8 * height)
            throw new IllegalArgumentException(res.getFormatted("ems.anim.sdim", width + "x" + height));
        this.data = data;
        this.width = width;
        this.height = height;
        // Always VARIABLE here, even for 16x16 or 32x32 data, so such a picture is sent with the
        // variable picture id and the size bytes.
        pictureType = VARIABLE;
    }

    /**
     * Creates a picture from an image; pixels darker than middle grey become black. The width is
     * rounded up to a multiple of 8 with white pixels.
     * @param image the image, loaded fully before it is converted
     * @throws IllegalArgumentException if the image cannot be converted
     */
    public EMSPicture(Image image) throws IllegalArgumentException {
        // A null result from the transformer is the only failure reported here; the bitmap holds
        // one int per pixel, row by row, with imageWidth values per row.
        int[] bitmap = new ImageTransformer().loadBitmap(image);
        if (bitmap == null)
            throw new IllegalArgumentException(res.getString("ems.enn"));
        int imageWidth = image.getWidth(null);
        // Rounds up to whole bytes: an image 20 pixels wide gives rowLength 3 and width 24. The
        // last 4 columns stay 0, that is white, because a new byte array starts zeroed.
        int rowLength = (imageWidth + 7) / 8;
        height = image.getHeight(null);
        width = rowLength * 8;
        data = new byte[rowLength * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < imageWidth; x++)
                if ((bitmap[y * imageWidth + x] & 0xFF) < 0x80)
                    data[y * rowLength + x / 8] |= (byte)(0x80 >> (x % 8));
        // Tested on the rounded width, so a 15x16 image becomes a SMALL picture with one white
        // column added.
        if (width == height && (width == 16 || width == 32))
            pictureType = (width == 16 ? SMALL : LARGE);
        else
            pictureType = VARIABLE;
    }

    /**
     * @return {@link #SMALL}, {@link #LARGE} or {@link #VARIABLE}
     */
    public int getPictureType() {
        return pictureType;
    }

    /**
     * @return the number of pixel bytes of a picture of the given type, 0 for a variable picture
     */
    public static int getPictureSize(int type) {
        // Any value other than SMALL or LARGE gives 0, not only VARIABLE.
        return (type == SMALL ? 32 : (type == LARGE ? 128 : 0));
    }

    /**
     * @return the position byte, for a variable picture width / 8 and height, then the pixels
     */
    SmsHeaderElement toHeaderElement() {
        // This method leaves byte 0, the position, at 0; the variable type needs two more bytes
        // for its size.
        int offset = (pictureType == VARIABLE ? 3 : 1);
        byte[] bytes = new byte[offset + data.length];
        if (pictureType == VARIABLE) {
            // Each is stored as a single byte, keeping only its low 8 bits. Example: a 24x10
            // variable picture yields 0, 3, 10 followed by its 30 pixel bytes, 33 bytes in all.
            bytes[1] = (byte)(width / 8);
            bytes[2] = (byte)height;
        }
        System.arraycopy(data, 0, bytes, offset, data.length);
        int id = (pictureType == SMALL ? SmsHeaderElement.EMS_SMALL_PICTURE
                  : (pictureType == LARGE ? SmsHeaderElement.EMS_LARGE_PICTURE : SmsHeaderElement.EMS_VARIABLE_PICTURE));
        return new SmsHeaderElement(id, bytes);
    }

    public String toString() {
        // Gives for example "EMS Picture: 16x16"; for a converted image the rounded width is
        // shown.
        return new StringBuffer("EMS Picture: ").append(width).append('x').append(height).toString();
    }
}

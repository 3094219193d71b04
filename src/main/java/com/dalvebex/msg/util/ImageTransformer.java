package com.dalvebex.msg.util;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

/**
 * Helper class to load an image and "tranform it"
 * into a bitmap of integers.
 */
public class ImageTransformer extends Component {
  /**
   * Fixed wait limit for loadBitmap; convertToBitmap waits without any limit.
   */
  private static final long serialVersionUID = -6609878487672362984L;
  private static final int LOAD_TIMEOUT_MS = 5000;
  private static Log log = LogService
      .getLogInstance("com.dalvebex.util.msg.ImageTransformer");

  /**
   * Load (preload) java.awt.Image Object, thus blocking.
   *
   * @param image
   *          (Mandatory) AWT-Image to be "transformed"
   *
   * @return internal integer bitmap or <b>null</b> if image cannot be fully
   *         processed.
   */
  public int[] loadBitmap(Image image) {
    if (image == null) {
      return null;
    }

    int[] ret = null;
    // The tracker needs a Component, so this class extends Component to serve as its own observer.
    MediaTracker tracker = new MediaTracker(this);

    tracker.addImage(image, 0);

    // A timeout throws IllegalArgumentException rather than returning null. Only an interrupt
    // makes this method return null, and the thread stays interrupted.
    try {
      // wait for the image to finish loading for 5sec
      if (tracker.waitForID(0, LOAD_TIMEOUT_MS)) {
        // Width and height are read only after loading, because getWidth/getHeight return -1 while
        // the size is still unknown.
        ret = convertToBitmap(image, image.getWidth(null), image
            .getHeight(null));
      } else {
        throw new IllegalArgumentException("Image did not completely load "
            + "within " + LOAD_TIMEOUT_MS + " milliseconds.");
      }
    } catch (InterruptedException ex) {
      log.warn("Could not transform image", ex);
      Thread.currentThread().interrupt();
    }

    return ret;
  }

  /**
   * Converts an AWT-Image to a grayscale bitmap, represented as an array of
   * integers. The pixels of the region given by width and height are grabbed.
   *
   * @param image
   *          (Mandatory) AWT-Image to be converted
   * @param width
   *          (Mandatory) width of the region to grab
   * @param height
   *          (Mandatory) height of the region to grab
   *
   * @return image data as an array of RGB integers (one per pixel), or
   *         <b>null</b> if the pixels could not be grabbed
   *
   * @exception IllegalArgumentException
   *              if width or height is negative
   */
  public int[] convertToBitmap(Image image, int width, int height) {
    if (image == null) {
      return null;
    }
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "image size must be greater then 0 (width:" + width + " height:"
              + height + ")");
    }
    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try {
      // No timeout here. An interrupt ends the wait and gives null; the thread stays interrupted.
      tracker.waitForID(0);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return null;
    }
    // Row-major with scansize width, so pixel (x, y) is at y * width + x. For example, in a 4x3
    // grab, (2, 1) is index 6.
    int[] bitmap = new int[width * height];
    RenderingHints hints = new RenderingHints(RenderingHints.KEY_DITHERING,
        RenderingHints.VALUE_DITHER_ENABLE);

    ColorConvertOp convertOp = new ColorConvertOp(ColorSpace
        .getInstance(ColorSpace.CS_GRAY), hints);

    // Both buffers cover the whole image, while the grab below takes only the top-left width x
    // height corner.
    BufferedImage bufimage = new BufferedImage(image.getWidth(null), image
        .getHeight(null), BufferedImage.TYPE_INT_RGB);
    BufferedImage mono = new BufferedImage(image.getWidth(null), image
        .getHeight(null), BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = bufimage.createGraphics();

    // The white background fills transparent pixels, since TYPE_INT_RGB has no alpha channel.
    graphics.drawImage(image, 0, 0, Color.white, null);
    graphics.dispose();
    // The destination keeps its RGB layout, so the grabbed ints are packed RGB values carrying
    // gray levels.
    convertOp.filter(bufimage, mono);

    PixelGrabber pg = new PixelGrabber(mono, 0, 0, width, height, bitmap, 0,
        width);

    try {
      pg.grabPixels();
      // Only the ABORT bit decides failure; any other status returns the bitmap.
      if ((pg.getStatus() & ImageObserver.ABORT) == 0) {
        return bitmap;
      }
      if (log.isDebugEnabled()) {
        log.debug("image fetch aborted");
      }
    } catch (Exception e) {
      log.warn("Failed transforming AWT-image to monochrome bitmap.", e);
    }

    return null;
  }
}

package com.dalvebex.msg.ems;

import com.dalvebex.msg.util.SmsHeaderElement;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

/**
 * EMS Element of type "Animation". This element combines four {@link EMSPicture}
 * objects to an animation. You can use a reference ID to a predefined animation
 * or you define a larger animation with large pictures (16x16) or use four small pictures 
 * (8x8).
 * @see EMSPicture
 */
public class EMSAnimation extends EMSElement {

    /** serial version UID of this class. */
    private static final long serialVersionUID = 2976596862465795459L;

    private static Log LOG = LogService.getLogInstance("com.dalvebex.msg.ems.EMSAnimation");

    /** Predefined animation "ironic" */
    public static final EMSAnimation IRONIC = new EMSAnimation(0);

    /** Predefined animation "glad" */
    public static final EMSAnimation GLAD = new EMSAnimation(1);

    /** Predefined animation "sceptical" */
    public static final EMSAnimation SCEPTIC = new EMSAnimation(2);

    /** Predefined animation "sad" */
    public static final EMSAnimation SAD = new EMSAnimation(3);

    /** Predefined animation "wow" */
    public static final EMSAnimation WOW = new EMSAnimation(4);

    /** Predefined animation "crying" */
    public static final EMSAnimation CRYING = new EMSAnimation(5);

    /** Predefined animation "winking" */
    public static final EMSAnimation WINKING = new EMSAnimation(6);

    /** Predefined animation "laughing" */
    public static final EMSAnimation LAUGHING = new EMSAnimation(7);

    /** Predefined animation "indifferent" */
    public static final EMSAnimation INDIFFERENT = new EMSAnimation(8);

    /** Predefined animation "in love" */
    public static final EMSAnimation LOVE = new EMSAnimation(9);

    /** Predefined animation "confused" */
    public static final EMSAnimation CONFUSED = new EMSAnimation(10);

    /** Predefined animation "tongue out" */
    public static final EMSAnimation TONGUE = new EMSAnimation(11);

    /** Predefined animation "angry" */
    public static final EMSAnimation ANGRY = new EMSAnimation(12);

    /** Predefined animation "with glasses" */
    public static final EMSAnimation GLASSES = new EMSAnimation(13);

    /** Predefined animation "devil" */
    public static final EMSAnimation DEVIL = new EMSAnimation(14);

    /**
     * Indexed by reference number, so entries must stay in the order 0 to 14 of the constants
     * above.
     */
    private static final String[] ANIMATION_NAMES = {
        "IRONIC", "GLAD", "SCEPTIC", "SAD", "WOW", "CRYING", "WINKING", "LAUGHING", "INDIFFERENT", "LOVE", "CONFUSED",
        "TONGUE", "ANGRY", "GLASSES", "DEVIL"
    };

    /**
     * Non-null marks a user-defined animation; predefinedType is then ignored.
     */
    private EMSPicture[] userPictures = null;
    /**
     * Picture type of all four frames: 0 is encoded as a large animation, any other type as a
     * small one.
     */
    private int animationType;
    private int predefinedType = 0;

    /**
     * Creates a user defined animation. The pictures are sorted in sequential order.
     * @param pictures an array of four pictures of the same type, which are
     *                 composing the image set. A picture set is a sequence which is
     *                 supposed to be played with a certain frequency.
     * @throws IllegalArgumentException if given {@link EMSPicture} array is invalid
     */
    public EMSAnimation(EMSPicture[] pictures) throws IllegalArgumentException {
        int imgType = 0;

        if (pictures == null)
            throw new IllegalArgumentException(res.getString("ems.anim.ann"));
        // Exactly four frames are required.
        if (pictures.length != 4)
            throw new IllegalArgumentException(res.getString("ems.anim.4pics"));

        for (int i = 0; i < 4; i++) {
            EMSPicture currentPict = pictures[i];

            if (currentPict == null)
                throw new IllegalArgumentException(res.getFormattedInt("ems.anim.aempt", i));
            // The first frame fixes the type for all others; type 1 is rejected.
            if (i == 0) {
                imgType = currentPict.getPictureType();
                if (imgType == 1)
                    throw new IllegalArgumentException(res.getString("ems.anim.nolarge"));
            } else if (imgType != currentPict.getPictureType()) {
                throw new IllegalArgumentException(res.getString("ems.anim.notsame"));
            }

            // Type 2 frames must be 8x8 with 8 bytes of pixel data.
            if (imgType == 2)
                validatePicture(currentPict);
        }

        animationType = imgType;

        // The caller's array is kept, not copied, and getUserDefinedAnimation returns it as is.
        userPictures = pictures;
    }

    /**
     * Creates a predefined animation from its reference ID.
     * @see #IRONIC
     * @see #GLAD
     * @see #SCEPTIC
     * @see #SAD
     * @see #WOW
     * @see #CRYING
     * @see #WINKING
     * @see #LAUGHING
     * @see #INDIFFERENT
     * @see #LOVE
     * @see #CONFUSED
     * @see #TONGUE
     * @see #ANGRY
     * @see #GLASSES
     * @see #DEVIL
     */
    public EMSAnimation(int reference) throws IllegalArgumentException {
        // Limited to 0 to 255 because it is written as a single byte; only 0 to 14 have names.
        if (reference < 0 || reference > 0x0ff)
            throw new IllegalArgumentException(res.getFormattedInt("ems.anim.badint", reference));
        predefinedType = reference;
    }

    /**
     * returns a SmsHeaderElement for this instance of EMSAnimation
     * @return SmsHeaderElement for this EMSElement
     */
    SmsHeaderElement toHeaderElement() {
        SmsHeaderElement header;

        if (userPictures != null) {

            int pictSize = animationType == 0 ? 32 : 8;
            int imgCount = userPictures.length;

            // One position byte plus four frames: 1 + 4 * 32 = 129 bytes large, 1 + 4 * 8 = 33
            // small.
            byte[] data = new byte[1 + pictSize * imgCount];

            // write animation information
            data[0] = 0x0;

            // copy data for the four pictures
            for (int i = 0; i < imgCount; i++) {
                int start = 1 + i * pictSize;

                // Large frame data starts after the picture's single position byte.
                if (animationType == 0)
                    System.arraycopy(userPictures[i].toHeaderElement().getData(), 1, data, start, pictSize);
                else {
                    // no position byte and no height/width byte
                    System.arraycopy(userPictures[i].toHeaderElement().getData(), 3, data, start, pictSize);
                }
            }

            if (animationType == 0) {
                if (LOG.isDebugEnabled())
                    LOG.debug(new StringBuffer().append("create a EMS_LARGE_ANIM, pictureSize is:").append(EMSPicture.getPictureSize(
                                                                                                                                 animationType)).toString());

                // IDs EMS_LARGE_ANIM, EMS_SMALL_ANIM and EMS_PREDEF_ANIM must match the ones
                // EMSConcatenator.createElement decodes.
                header = new SmsHeaderElement(SmsHeaderElement.EMS_LARGE_ANIM, data);
            } else {
                if (LOG.isDebugEnabled())
                    LOG.debug(new StringBuffer().append("create a EMS_SMALL_ANIM, pictureSize is:").append(EMSPicture.getPictureSize(
                                                                                                                                 animationType)).toString());

                header = new SmsHeaderElement(SmsHeaderElement.EMS_SMALL_ANIM, data);
            }
        } else {
            byte[] data = new byte[2];

            data[0] = 0;
            data[1] = (byte)(predefinedType & 0x0ff);
            header = new SmsHeaderElement(SmsHeaderElement.EMS_PREDEF_ANIM, data);
        }

        return header;
    }

    /**
     * Returns the reference ID to a predefined animation. If you have used your own
     * EMS animation you will get -1 here.
     * @return predefined animation ID
     */
    public int getPredefinedAnimation() {
        // -1 for user-defined animations, even though predefinedType keeps its default 0.
        return userPictures != null ? -1 : predefinedType;
    }

    /**
     * Returns the four pictures of a user-defined animation.
     * @return user-defined pictures, or null for a predefined animation.
     */
    public EMSPicture[] getUserDefinedAnimation() {
        return userPictures;
    }

    private void validatePicture(EMSPicture currentPict) {
        // Expects header data of position, width in units of 8, height, then pixels; an 8x8
        // picture gives 1 + 2 + 8 = 11 bytes.
        byte[] data = currentPict.toHeaderElement().getData();
        int dataWidth = data[1] * 8;
        int dataHeight = data[2];

        if (!(dataWidth == 8 && dataHeight == 8)) {
            StringBuffer whXh = new StringBuffer();

            whXh.append(dataWidth).append('x').append(dataHeight);
            throw new IllegalArgumentException(res.getFormatted("ems.anim.sdim", whXh.toString()));
        }
        if (data.length != 11)
            throw new IllegalArgumentException(res.getString("ems.anim.slen"));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        if (userPictures != null) {
            sb.append("user defined EMSAnimation : pictureSize = ");
            sb.append(EMSPicture.getPictureSize(animationType));
            sb.append(", animation type = ");
            sb.append((animationType == 0 ? "EMS_LARGE_ANIM" : "EMS_SMALL_ANIM"));
            sb.append(", no of pictures = ");
            sb.append(userPictures.length);
        } else {
            sb.append("predefined EMSAnimation type: ");
            // References without a name, 15 to 255, print as UNKNOWN.
            if (predefinedType < 0 || predefinedType >= ANIMATION_NAMES.length)
                sb.append("UNKNOWN");
            else
                sb.append(ANIMATION_NAMES[predefinedType]);
        }

        return sb.toString();

    }

}

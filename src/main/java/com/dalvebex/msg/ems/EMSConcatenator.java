package com.dalvebex.msg.ems;

import com.dalvebex.msg.SmsMessage;
import com.dalvebex.msg.util.ConcatHeaderElement;
import com.dalvebex.msg.util.SmsHeader;
import com.dalvebex.msg.util.SmsHeaderElement;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Concatenates a sequence of {@link SmsMessage} parts to a single
 * {@link EMSMessage} according to the standard for enhanced messages.
 */
public class EMSConcatenator {

    private static final Log LOG = LogService.getLogInstance("com.dalvebex.msg.ems.EMSConcatenator");

    /**
     * Concatenates an array of {@link SmsMessage} parts to an
     * {@link EMSMessage} appending objects according to the EMS-standard.
     * @return instance of {@link EMSMessage}
     * @param messageParts the array of {@link SmsMessage} parts which contains
     * objects, which can be added to the returned message
     */
    public SmsMessage concatenate(SmsMessage[] messageParts) {
        // Collects the elements of all parts that are not 8-bit, in order; buildMessage merges
        // them at the end.
        Vector elements = new Vector();
        // How many of the following elements still go into the current user prompt.
        int userPromptNo = 0;
        // Stays -1 until the first concatenation element; only that first reference is kept.
        int concatRef = -1;
        EMSUserPromptIndicator prompt = null;
        // Non-null once any part has alphabet DC_8BIT; the result then holds only these raw bytes and
        // all parsed elements are dropped.
        ByteArrayOutputStream output = null;

        for (int messageIndex = 0; messageIndex < messageParts.length; messageIndex++) {
            SmsMessage smsMessage = messageParts[messageIndex];

            // DC_8BIT is the 8-bit case: user data is appended raw and no header is parsed. A
            // null entry throws NullPointerException here, outside the per-part try.
            if (smsMessage.getAlphabet() == SmsMessage.DC_8BIT) {
                // Nachrichten-Contents schreiben (Alphabet 8BIT)
                if (output == null)
                    output = new ByteArrayOutputStream();
                try {
                    output.write(smsMessage.getUserData());
                } catch (IOException e) {
                    // A failed write is logged and this part skipped; later parts are still
                    // appended.
                    LOG.warn("Error while buiding DC_8BIT EMS message", e);
                }
            } else {
                try {
                    byte[] rawHeader = smsMessage.getUserDataHeader();
                    // Index into message up to which text has already been turned into elements.
                    int copyPos = 0;
                    String message = smsMessage.getMessage();
                    SmsHeader header = SmsHeader.parseHeader(rawHeader);

                    for (Enumeration headerElements = header.elements(); headerElements.hasMoreElements();) {
                        SmsHeaderElement headerElement = (SmsHeaderElement)headerElements.nextElement();
                        // Character position in this part's text where the element applies, or -1
                        // when it has none.
                        int single_pos = getFirstDataByte(headerElement);
                        byte[] elementData = headerElement.getData();
                        int elementId = headerElement.getID();

                        // Emits the plain text before the element's position; e.g. in "Hello
                        // world" with an element at 6 and copyPos 0, "Hello " becomes its own
                        // EMSText.
                        if (single_pos > copyPos && message != null) {
                            if (single_pos > message.length())
                                single_pos = message.length();
                            elements.add(new EMSText(message.substring(copyPos, single_pos)));
                            copyPos = single_pos;
                        }

                        EMSElement element = null;

                        // The formatted characters are taken from copyPos on, so copyPos advances
                        // by the same amount.
                        if (elementId == SmsHeaderElement.EMS_TEXT_FMT) {
                            EMSText emsText = createText(elementData, message, copyPos);
                            copyPos += emsText.getText().length();
                            element = emsText;
                        } else if (elementId == SmsHeaderElement.EMS_PROMPT_INDICATOR) { // User Objekt Prompt
                            // A new prompt replaces the previous one; it is added to the list
                            // itself and collects the following elements.
                            prompt = new EMSUserPromptIndicator();
                            // The first data byte says how many following elements belong to the
                            // prompt.
                            userPromptNo = getFirstByte(headerElement.getData());
                            elements.add(prompt);
                        } else if (elementId == SmsHeaderElement.CONCAT_SM_16BIT_REF || elementId == SmsHeaderElement.CONCAT_SM_8BIT_REF) { // concatenated message
                            if (concatRef < 0)
                                concatRef = getRefNumber(headerElement);
                        } else
                            element = createElement(elementId, elementData);

                        if (element != null) { // Ablegen Element
                            // Only elements reaching this point are counted; plain text before an
                            // element and the prompt itself are not.
                            if (userPromptNo > 0) { // element belongs to the preceding user prompt
                                prompt.add(element);
                                userPromptNo--;
                            } else
                                elements.add(element);
                        }
                    }

                    // Text after the last header element becomes a final plain EMSText.
                    if (message != null && message.length() > copyPos)
                        elements.add(new EMSText(message.substring(copyPos, message.length())));
                } catch (Exception e) {
                    LOG.warn(new StringBuffer().append("Could not add SmsMessagePart to EMSMessage.").append(smsMessage).toString(),
                             e);
                }
            }
        }

        EMSMessage concatinatedMessage = null;

        if (output == null)
            concatinatedMessage = buildMessage(elements);
        else {
            concatinatedMessage = new EMSMessage();
            concatinatedMessage.setUserData(output.toByteArray());
        }

        LOG.info(new StringBuffer().append("concatinated EMSMessage:\n").append(concatinatedMessage).toString());
        // The result keeps a reference to the original parts.
        concatinatedMessage.setOriginalParts(messageParts);
        return concatinatedMessage;
    }

    /**
     * Compares {@link EMSText}s and joins neighboured elements with equal formats, builds a new message.
     * @return {@link com.dalvebex.msg.ems.EMSMessage} with merged text elements
     * @param inputElements vector with elements for new message
     */
    private EMSMessage buildMessage(Vector inputElements) {
        // Adjacent EMSText elements with equal formats are merged into one; other elements keep
        // their place.
        Vector joinedElements = new Vector();

        EMSTextFormat lastFormat = null;
        String lastText = null;

        for (int i = 0; i < inputElements.size(); i++) {
            EMSElement element = (EMSElement)inputElements.elementAt(i);

            if (LOG.isDebugEnabled())
                LOG.debug(new StringBuffer().append("copy ").append(i).append(". element to Message\n").append(element).toString());
            if (element instanceof EMSText) {
                EMSText emsText = (EMSText)element;
                if (lastText != null) {
                    EMSTextFormat newFormat = emsText.getFormat();
                    // Two unformatted texts count as having equal formats.
                    boolean bothUnformatted = (newFormat == null && lastFormat == null);
                    boolean sameFormat = (newFormat != null && newFormat.equals(lastFormat));

                    // e.g. "Hel" and "lo" with equal formats become one EMSText "Hello".
                    if (bothUnformatted || sameFormat) {
                        if (LOG.isDebugEnabled())
                            LOG.debug(new StringBuffer().append("append text [").append(emsText.getText()).append("] to previous text [").append(lastText).append("]").toString());
                        lastText = lastText + emsText.getText();
                    } else {
                        // The format changed: flush the pending text before starting a new one.
                        joinedElements.add(new EMSText(lastText, lastFormat));
                        lastFormat = newFormat;
                        lastText = emsText.getText();
                    }
                } else {
                    lastFormat = emsText.getFormat();
                    lastText = emsText.getText();
                }
            } else {
                // Pending text is flushed first so the order between text and other elements is
                // kept.
                if (lastText != null) {
                    joinedElements.add(new EMSText(lastText, lastFormat));
                    lastFormat = null;
                    lastText = null;
                    joinedElements.add(element);
                } else {
                    joinedElements.add(element);
                }
            }
        }

        // Flushes text left over at the end of the list.
        if (lastText != null)
            joinedElements.add(new EMSText(lastText, lastFormat));

        EMSMessage newEMSMessage = new EMSMessage();

        for (int j = 0; j < joinedElements.size(); j++)
            newEMSMessage.add((EMSElement)joinedElements.get(j));

        return newEMSMessage;
    }

    /**
     * Reconstructs an {@link EMSElement} from raw element ID and user data portion
     * @return an instance of {@link EMSElement}, depending on the elementId
     * @param userData raw data bytes for the object
     * @param elementId ID of the element, these correlate with the ID defined in *-header-ID
     * @exception Exception if the userData can't be converted to an element
     */
    private EMSElement createElement(int elementId, byte[] userData) throws Exception {
        EMSElement element = null;

        switch (elementId) {
        // Concatenation elements yield no content element.
        case SmsHeaderElement.CONCAT_SM_16BIT_REF:
        case SmsHeaderElement.CONCAT_SM_8BIT_REF:
            break;
        case SmsHeaderElement.EMS_PREDEF_SOUND:
            element = createSound(userData);
            break;
        case SmsHeaderElement.EMS_USERDEF_SOUND:
            element = createStringSound(userData);
            break;
        case SmsHeaderElement.EMS_PREDEF_ANIM:
            element = createPredefinedAnimation(userData);
            break;
        case SmsHeaderElement.EMS_LARGE_ANIM:
            element = createAnimation(userData, false);
            break;
        case SmsHeaderElement.EMS_SMALL_ANIM:
            element = createAnimation(userData, true);
            break;
        case SmsHeaderElement.EMS_LARGE_PICTURE:
        case SmsHeaderElement.EMS_SMALL_PICTURE:
            element = createPicture(userData);
            break;
        case SmsHeaderElement.EMS_VARIABLE_PICTURE:
            element = createVariablePicture(userData);
            break;
        default: {
            // Unknown IDs are kept as EMSUnsupportedElement so their data survives.
            element = new EMSUnsupportedElement(elementId, userData);
        }
        break;
        }

        return element;
    }

    /**
     * creates an EMSPicture from the user data of a EMS message, which don't follow
     * the standard for simple (8x8 Pixel) pictures
     * @return EMSPicture with the coded picture
     * @param userData raw data portion from an EMS message
     */
    private EMSPicture createVariablePicture(byte[] userData) {
        // Needs the position, width and height bytes before the pixel data.
        if (userData.length < 3)
            throw new IllegalArgumentException("illegal length of UserData, can't create a Variable Picture.");

        // Width is given in units of 8 pixels, e.g. 2 means 16; bytes above 127 are sign-extended
        // and come out negative.
        int width = (userData[1] * 8);
        byte depth = userData[2];
        // Pixel data starts after the three leading bytes; byte 0, the position, is not kept.
        byte[] pictureData = new byte[userData.length - 3];

        System.arraycopy(userData, 3, pictureData, 0, pictureData.length);

        EMSPicture picture = new EMSPicture(pictureData, width, depth);

        if (LOG.isDebugEnabled())
            LOG.debug(new
                       StringBuffer().append("create variable EMSPicture Picture:").append(picture).toString());
        return picture;
    }

    /**
     * creates an EMSPicture of the user data of an EMS Message
     * @return EMSPicture with the coded picture
     * @param userData raw data portion from an EMS message
     */
    private EMSPicture createPicture(byte[] userData) {
        // Byte 0 is the position (only logged); the rest is passed on as picture data.
        int pictureSize = userData.length;

        if (pictureSize < 3)
            throw new IllegalArgumentException("illegal length of UserData, can't create a Picture.");

        byte[] pictureData = new byte[pictureSize - 1];

        System.arraycopy(userData, 1, pictureData, 0, pictureData.length);

        EMSPicture picture = new EMSPicture(pictureData);

        if (LOG.isDebugEnabled())
            LOG.debug(new StringBuffer().append("create EMSPicture on place").append(
                                                                                                  userData[0]).append(" Picture:").append(picture).toString());
        return picture;
    }

    /**
     * creates an {@link EMSAnimation} object from a standard-compatible animation.
     * @return {@link EMSAnimation} from the given data.
     */
    private EMSAnimation createAnimation(byte[] userData, boolean isSmall) {
        EMSPicture[] pictures = new EMSPicture[4];
        // Each large frame is 32 bytes, each small one 8 bytes.
        int pictureSize = 32;

        if (isSmall)
            pictureSize = 8;

        // Data shorter than 1 + 4 * pictureSize (129 large, 33 small) makes arraycopy throw
        // IndexOutOfBoundsException, which concatenate logs.
        if (userData.length < 3)
            throw new IllegalArgumentException("illegal length of UserData, can't create a Animation.");

        for (int i = 0; i < 4; i++) {
            byte[] pictureData = new byte[pictureSize];

            if (isSmall) {
                // Byte 0 is the position; small frame i starts at 1 + i * 8, i.e. 1, 9, 17, 25.
                System.arraycopy(userData, 1 + i * 8, pictureData, 0, pictureSize);
                pictures[i] = new EMSPicture(pictureData, 8, 8);
            } else {
                // Large frame i starts at 1 + i * 32, i.e. 1, 33, 65, 97.
                System.arraycopy(userData, 1 + i * 32, pictureData, 0, pictureData.length);
                pictures[i] = new EMSPicture(pictureData);
            }
        }
        return new EMSAnimation(pictures);
    }

    /**
     * creates an {@link EMSAnimation} object with a predefined animation reference ID.
     * @return {@link EMSAnimation} from the given reference ID.
     */
    private EMSAnimation createPredefinedAnimation(byte[] userData) {
        // Too short data gives null, which concatenate drops.
        if (userData.length < 2)
            return null;

        // Byte 1 is the reference; values 128 to 255 arrive negative and the EMSAnimation
        // constructor throws IllegalArgumentException.
        return new EMSAnimation(userData[1]);
    }

    /**
     * creates an EMSSound of the user data of an EMS Message, which uses predefined sounds
     * @return EMSSound ID of corresponding Sound
     * @param userData raw data portion from an EMS message
     */
    private EMSSound createSound(byte[] userData) {
        if (userData.length < 2)
            return null;

        return new EMSSound(userData[1]);
    }

    /**
     * creates an EMSText object from the user data of an EMS Message
     * @return EMSText
     * @param message message content to parse
     * @param userData raw data portion from an EMS message
     */
    private EMSText createText(byte[] userData, String message, int textPos) {
        EMSTextFormat format = new EMSTextFormat(userData);
        // Byte 1 is the number of characters the format covers; byte 0, the start position, was
        // handled by the caller. The byte is unsigned, so a format may cover up to 255 characters.
        int textLength = userData[1] & 0xFF;

        if (textPos + textLength > message.length())
            textLength = message.length() - textPos;
        if (textLength < 0)
            textLength = message.length() - textPos;

        String text = message.substring(textPos, textPos + textLength);

        return new EMSText(text, format);
    }

    /**
     * creates an EMSSound of the user data of an EMS Message (string composed sounds)
     * @return EMSSound
     * @param userData raw data portion from an EMS message
     */
    private EMSSound createStringSound(byte[] userData) {
        if (userData.length < 3)
            throw new IllegalArgumentException("illegal length of UserData, can't create a Sound.");
        // Skips the position byte and decodes the rest with the platform default charset.
        return new EMSSound(new String(userData, 1, userData.length - 1));
    }

    /**
     * returns the reference number of a ConcatElement or -1
     * @return reference number of the concat element or -1
     * @param headerElement to parse the ref number
     */
    private int getRefNumber(SmsHeaderElement headerElement) {
        // Any element that is not a ConcatHeaderElement, or whose getter throws, gives -1.
        try {
            if (headerElement instanceof ConcatHeaderElement)
                return ((ConcatHeaderElement)headerElement).getRefNumber();
            else
                return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * returns the first byte of userData file of the SmbsHeaderElements or -1
     * if the smsMessagePart hasn't any or a ConcatElement
     * @return byte first byte of the userData from dateElement or -1
     * @param headerElement header element to read
     */
    private int getFirstDataByte(SmsHeaderElement headerElement) {
        if (headerElement == null)
            return -1;

        // Concatenation elements carry no text position.
        if (headerElement.getID() == SmsHeaderElement.CONCAT_SM_16BIT_REF || headerElement.getID() == SmsHeaderElement.CONCAT_SM_8BIT_REF)
            return -1;

        byte[] data = headerElement.getData();

        // data[0] is unsigned, so positions 128 to 255 split the text like lower ones.
        if (data.length < 1)
            return -1;
        else
            return data[0] & 0xFF;
    }

    /**
     * returns the first byte of a userData file
     * @return byte first byte of the userData from dateElement or 0
     * @param data raw user data portion of an EMS header element
     */
    private int getFirstByte(byte[] data) {
        // Missing data counts as 0, so the prompt collects no elements.
        if (data == null || data.length < 1)
            return 0;
        else
            return data[0];
    }
}

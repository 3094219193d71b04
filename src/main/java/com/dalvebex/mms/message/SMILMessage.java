/*
 * An MMSMessage that also carries a SMIL document as text; EncapsulatedMessage gives it
 * multipart.related when no content type is set.
 */
package com.dalvebex.mms.message;

/**
 * An MMS whose parts are shown by a SMIL presentation. The presentation is sent as the first part
 * of the body, and the other parts are referred to in it by their content location.
 */
public class SMILMessage extends MMSMessage {

    private static final long serialVersionUID = 1L;

    private String smil;

    /**
     * @param smil The SMIL document.
     */
    public SMILMessage(String smil) {
        this.smil = smil;
    }

    public String getSmilAsString() {
        return this.smil;
    }
}

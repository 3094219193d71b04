package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSService;
import com.dalvebex.mms.message.MMSMessage;
import com.dalvebex.msg.ParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * An MMS service talking MM1, the interface between an MMS client and the MMSC.
 */
public interface MM1Service extends MMSService {

    /**
     * Decodes a message in the binary MMS encapsulation.
     */
    public MMSMessage parseMMSEncoding(byte[] data) throws ParseException;

    /**
     * Decodes a message in the binary MMS encapsulation read from the stream, which is closed.
     */
    public MMSMessage parseMMSEncoding(InputStream is) throws IOException, ParseException;
}

package com.dalvebex.mms.protocol;

import com.dalvebex.mms.MMSException;
import com.dalvebex.mms.MMSService;
import com.dalvebex.mms.message.MMSMessage;

/**
 * An {@link MMSService} on MM7, the interface between a value added service provider (VASP) and
 * the MMS relay/server. Beside cancel and replace it offers their extended forms.
 */
public interface MM7Service extends MMSService
{
    /**
     * Cancels a submitted message with the extended cancel request.
     */
    public void extendedCancel(MMSMessage message) throws MMSException, ProtocolException;

    /**
     * Replaces a submitted message with the extended replace request.
     */
    public void extendedReplace(MMSMessage original, MMSMessage replacement) throws MMSException, ProtocolException;
}

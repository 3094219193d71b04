package com.dalvebex.msg;

/**
 * A message that goes over the line as several SMS parts.
 */
public interface MultiPartMessage {
    /**
     * @return the parts, the same objects on every call, or null if not known.
     */
    SmsMessage[] getParts();
}

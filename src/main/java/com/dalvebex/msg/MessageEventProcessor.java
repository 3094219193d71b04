package com.dalvebex.msg;

/**
 * A listener that may consume an event before the plain listeners see it.
 */
public interface MessageEventProcessor extends MessageEventListener {
    /**
     * @return true if the event has been processed and is not to be passed on.
     */
    boolean processMessageEvent(MessageEvent event);
}

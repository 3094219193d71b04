/*
 * Callback through which EventBroadcaster.broadcast hands every event to each registered listener,
 * after the processors.
 */
package com.dalvebex.msg;

import java.util.EventListener;

/**
 * Receives the events of an SMS service.
 */
public interface MessageEventListener extends EventListener {
    void handleMessageEvent(MessageEvent event);
}

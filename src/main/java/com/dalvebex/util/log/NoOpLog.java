/*
 * Discards every message and reports every level as disabled, so callers that check a level first
 * skip building the message. LogService hands it out when the log4j classes cannot be loaded.
 */
package com.dalvebex.util.log;

final class NoOpLog implements Log {

    public NoOpLog() {
    }

    public boolean isInfoEnabled() {
        return false;
    }

    public boolean isDebugEnabled() {
        return false;
    }

    public boolean isWarningEnabled() {
        return false;
    }

    public void debug(Object message) {
    }

    public void fatal(Object message, Throwable t) {
    }

    public void error(Object message, Throwable t) {
    }

    public void debug(Object message, Throwable t) {
    }

    public void info(Object message, Throwable t) {
    }

    public void error(Object message) {
    }

    public void info(Object message) {
    }

    public void warn(Object message, Throwable t) {
    }

    public void fatal(Object message) {
    }

    /**
     * A false assertion produces no output here.
     */
    public void assertLog(boolean assertion, String assertMessage) {
    }

    public void warn(Object message) {
    }

    /**
     * No stack is kept, so an unbalanced push or pop causes no error.
     */
    public void ndcPop() {
    }

    public void ndcPush(String message) {
    }

    public void ndcRemove() {
    }
}

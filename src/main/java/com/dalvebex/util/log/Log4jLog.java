/*
 * Adapts Log to a log4j Logger that is looked up once by name in the constructor. Each method
 * forwards to that logger, except the context calls, which go to log4j's NDC. NDC is kept per
 * thread, not per logger, so a tag pushed through one instance shows up in every logger's output
 * on that thread.
 */
package com.dalvebex.util.log;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.Priority;

final class Log4jLog implements Log{
    private Logger logger;

    public Log4jLog(String name) {
        logger = Logger.getLogger(name);
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarningEnabled() {
        // A logger without its own level falls through to the catch and counts as enabled
        try {
            // Only the level set directly on this logger counts, unlike isInfoEnabled. A level of
            // INFO or DEBUG gives true, since WARN ranks at or above it, while ERROR or FATAL
            // gives false.
            return Priority.WARN.isGreaterOrEqual(logger.getLevel());
        } catch (Throwable thr) {
            return true;
        }
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void fatal(Object message, Throwable t) {
        logger.fatal(message, t);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void fatal(Object message) {
        logger.fatal(message);
    }

    public void assertLog(boolean assertion, String assertMessage) {
        logger.assertLog(assertion, assertMessage);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void ndcPop() {
        NDC.pop();
    }

    /**
     * The pushed tag is printed by the %x in the layout that LogService configures.
     */
    public void ndcPush(String message) {
        NDC.push(message);
    }

    public void ndcRemove() {
        NDC.remove();
    }
}

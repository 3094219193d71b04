/*
 * Defines the logging calls the rest of the code makes: level checks, messages at five levels with
 * or without a throwable, a conditional assertion message, and a stack of context tags. LogService
 * hands out either a log4j-backed or a silent implementation.
 */
package com.dalvebex.util.log;

/**
 * Simple abstraction for various low-level logging mechanisms
 */
public interface Log {
    public boolean isInfoEnabled();

    public boolean isWarningEnabled();

    public boolean isDebugEnabled();

    public void debug(Object message);

    public void fatal(Object message, Throwable t);

    public void error(Object message, Throwable t);

    public void debug(Object message, Throwable t);

    public void info(Object message, Throwable t);

    public void error(Object message);

    public void info(Object message);

    public void warn(Object message, Throwable t);

    public void fatal(Object message);

    public void assertLog(boolean assertion, String message);

    public void warn(Object message);

    /**
     * Context tags work as a stack: push adds one, ndcPop takes back the latest, and ndcRemove
     * drops the whole stack.
     */
    public void ndcPush(String message);

    public void ndcPop();

    public void ndcRemove();
}

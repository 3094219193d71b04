/*
 * Routes calls made through the org.mortbay Logger interface into the application's own Log
 * instance, held in a static field. The debug methods ask isDebugEnabled, which reads the
 * underlying log's level, before building any text, so nothing is formatted when debug is off. The
 * info and warn methods always forward. The two-argument calls go through formatMessage, which
 * joins the non-null parts with commas rather than filling placeholders into the message.
 */
package com.dalvebex.mms.protocol;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import org.mortbay.log.Logger;

/**
 * A simple logging adapter to redirect jetty logging to our own logging infrastructure.
 */
public class LogAdapter implements Logger
{
    /**
     * Every adapter shares this single log, and getLogger hands back the same adapter, so all
     * logger names end up writing here.
     */
    private static Log log = LogService.getLogInstance("org.mortbay.log.jSMSLogger");

    /**
     * @see org.mortbay.log.Logger#debug(java.lang.String,java.lang.Throwable)
     */
    public void debug(String msg, Throwable th)
    {
        if (isDebugEnabled())
            log.debug(msg, th);
    }

    /**
     * @see org.mortbay.log.Logger#debug(java.lang.String,java.lang.Object,java.lang.Object)
     */
    public void debug(String msg, Object arg0, Object arg1)
    {
        if (isDebugEnabled())
            log.debug(formatMessage(msg, arg0, arg1));
    }

    /**
     * @see org.mortbay.log.Logger#getLogger(java.lang.String)
     */
    public Logger getLogger(String name)
    {
        // The requested name is ignored; every caller gets this adapter and its single shared log.
        return this;
    }

    /**
     * @see org.mortbay.log.Logger#info(java.lang.String,java.lang.Object,java.lang.Object)
     */
    public void info(String msg, Object arg0, Object arg1)
    {
        log.info(formatMessage(msg, arg0, arg1));
    }

    /**
     * @see org.mortbay.log.Logger#isDebugEnabled()
     */
    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }

    /**
     * @see org.mortbay.log.Logger#setDebugEnabled(boolean)
     */
    public void setDebugEnabled(boolean enabled)
    {
    }

    /**
     * @see org.mortbay.log.Logger#warn(java.lang.String,java.lang.Throwable)
     */
    public void warn(String msg, Throwable th)
    {
        log.warn(msg, th);
    }

    /**
     * @see org.mortbay.log.Logger#warn(java.lang.String,java.lang.Object,java.lang.Object)
     */
    public void warn(String msg, Object arg0, Object arg1)
    {
        log.warn(formatMessage(msg, arg0, arg1));
    }

    // -- Helper -----------------------

    private static String formatMessage(String msg, Object arg0, Object arg1)
    {
        // Appends each non-null part followed by a comma, then drops the last comma; e.g.
        // ("start", null, 8080) gives "start,8080", and three nulls give "".
        StringBuffer buf = new StringBuffer();
        if (msg != null)
            buf.append(msg).append(",");
        if (arg0 != null)
            buf.append(arg0).append(",");
        if (arg1 != null)
            buf.append(arg1).append(",");
        int len = buf.length();
        // Guards deleteCharAt, which would throw on an empty buffer when every part is null.
        if (len > 0)
            buf.deleteCharAt(len-1);
        return buf.toString();
    }

}

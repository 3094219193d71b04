/*
 * Brings a Windows dial-up connection up and down by running rasdial with the configured entry and
 * credentials, watching its output for the success line and later running it again with
 * /DISCONNECT. init must run first, because it reads the entry, credentials, route and timeout and
 * turns the timeout into milliseconds. open and close are synchronized and share the connected
 * flag and the running ProcessMonitor. A failed open calls close, so no process is left running.
 */
package com.dalvebex.mms.transport;

import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Dial up through a RAS phonebook entry on a Windows system, using rasdial.
 */
public class RasDialup implements Transport {

    private static Log logger = LogService.getLogInstance("com.dalvebex.mms.transport.R");

    /**
     * Handed to the ResponseWaiter as the output line that counts as a completed dial.
     */
    private static final String ESTABLISHED_MESSAGE = "Command completed successfully";
    private static final String DAEMON = "rasdial";

    private String entry;
    private String phoneNumber;
    private String user;
    private String password;
    private String route;
    private String iface;
    private boolean useIfaceForRoute;
    /**
     * Set only after the success line arrives; close clears it before hanging up.
     */
    private boolean connected;
    private ProcessMonitor monitor;
    /**
     * Seconds in the configuration, milliseconds after init().
     */
    private long timeout = 20;

    /**
     * Runs rasdial for the entry and waits for its success line; then adds the route, if one is
     * configured.
     */
    public synchronized void open() throws IOException {
        // Calling open again while connected only logs a warning and returns.
        if (isConnected()) {
            logger.warn("connect: Still connected...");
            return;
        }

        Vector cmd = new Vector();
        cmd.add(DAEMON);
        cmd.add(entry);
        // rasdial takes its arguments by position, so the password is added only after a user.
        if (user != null) {
            cmd.add(user);
            if (password != null) {
                cmd.add(password);
            }
        }
        if (phoneNumber != null) {
            cmd.add("/PHONE:" + phoneNumber);
        }

        ProcessMonitor.ResponseWaiter w = new ProcessMonitor.ResponseWaiter(ESTABLISHED_MESSAGE);
        String line = null;
        monitor = new ProcessMonitor("RasDialup");
        try {
            // As in BsdPppDialup, the waiter's monitor is held so that an early line is not lost.
            synchronized(w) {
                monitor.start((String[]) cmd.toArray(new String[cmd.size()]), w);
                line = w.await(timeout);
            }
        } catch (IOException ioe) {
            close();
            throw ioe;
        } catch (InterruptedException ie) {
            logger.warn("Interrupted while waiting for rasdial", ie);
        }

        if (line == null) {
            close();
            throw new IOException(MessageResources.getDefault().getString("mms.transport.ppp.no.up"));
        }
        connected = true;

        if (route != null) {
            // The string is split on runs of spaces, so each token becomes its own argument; IF
            // and the interface are appended only when useIfaceForRoute is set.
            String[] routeCmd = ("route ADD " + route + (useIfaceForRoute ? " IF " + iface : "")).split(" +");
            try {
                // The route command's exit status is not checked; the connection counts as
                // established either way.
                Runtime.getRuntime().exec(routeCmd).waitFor();
            } catch (InterruptedException ie) {
                logger.warn("Interrupted while adding the route", ie);
            }
        }
        logger.info(entry + ": Connection established");
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Stops rasdial, if it still runs, and hangs the entry up.
     */
    public synchronized void close() throws IOException {
        // The finally clears monitor even if stop throws, so the next open starts a new one.
        if (monitor != null) {
            try {
                monitor.stop();
            } finally {
                monitor = null;
            }
        }
        if (connected) {
            // Cleared before the hang-up runs, so a failing rasdial /DISCONNECT still leaves the
            // transport marked disconnected.
            connected = false;
            try {
                Runtime.getRuntime().exec(new String[] {DAEMON, entry, "/DISCONNECT"}).waitFor();
            } catch (InterruptedException ie) {
                logger.warn("Interrupted while hanging up", ie);
            }
        }
    }

    public void init(Properties properties) throws TransportException {
        entry = properties.getProperty(PPPDialup.RAS_DIALUP_ENTRY);
        phoneNumber = properties.getProperty(PPPDialup.RAS_PHONE_NUMBER);
        user = properties.getProperty(PPPDialup.RAS_USER);
        password = properties.getProperty(PPPDialup.RAS_PASSWORD);
        route = properties.getProperty(PPPDialup.RAS_GATEWAY);
        iface = properties.getProperty(PPPDialup.RAS_INTERFACE);
        useIfaceForRoute = Boolean.valueOf(properties.getProperty(PPPDialup.RAS_USE_IFACE_FOR_ROUTE)).booleanValue();
        try {
            // A value that is not a number is logged and the previous value is kept; on the first
            // init that is 20, which becomes 20000 ms below.
            timeout = Integer.parseInt(properties.getProperty(PPPDialup.TIMEOUT, "20"));
        } catch (Exception e) {
            logger.warn(properties.getProperty(PPPDialup.TIMEOUT) + ": Illegal number");
        }
        timeout *= 1000;
        if (logger.isInfoEnabled()) {
            logger.info("RAS dialup entry      : " + entry);
            logger.info("dialup timeout        : " + (timeout / 1000) + " secs.");
        }
    }

    public String toString() {
        return "RasDialup: entry=" + entry + (isConnected() ? " is connected." : " not connected.");
    }
}

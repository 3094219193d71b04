/*
 * Chooses a BSD-daemon or RAS transport for the operating system and runs its blocking open() on a
 * daemon thread, so open() can give up after a timeout. The caller's open() and the thread's run()
 * meet on lock: run() either sets connected and notifies, or stores failure and notifies, while
 * open() waits at most timeoutMillis. While connected, run() keeps the link and polls every 100
 * ms. close() clears connected, which makes run() close the transport, then polls until it is
 * down. A license read in init() gates both init() and open().
 */
package com.dalvebex.mms.transport;

import com.dalvebex.license.License;
import com.dalvebex.license.LicenseVerifier;
import com.dalvebex.util.HexUtil;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.IOException;
import java.util.Properties;

/**
 * Utility class that knows how to create a ppp dialup for
 * different operating systems.
 */
public class PPPDialup implements Transport, Runnable {

    private static Log logger = LogService.getLogInstance("com.dalvebex.mms.transport.PPPDialup");

    /**
     * Timeout in seconds; BsdPppDialup reads the same key.
     */
    public static final String TIMEOUT  = "ppp.timeout";
    /**
     * Overrides the guess made from the file separator; init() matches it by substring after
     * upper-casing.
     */
    public static final String OPERATING_SYSTEM = "ppp.os";
    // Params for Unix
    public static final String BSD_PEER_FILE = "ppp.bsd.peerfile";
    /**
     * Read by BsdPppDialup.init(); a blank value falls back to /usr/sbin/pppd.
     */
    public static final String BSD_PPP_DEAMON = "ppp.bsd.daemon";
    public static final String BSD_PPP_CONNECTION_ESTABLISHED = "ppp.bsd.connection.established";
    // Params for Windows
    public static final String RAS_DIALUP_ENTRY = "ppp.ras.dialup.entry";
    public static final String RAS_INTERFACE = "ppp.ras.interface";
    public static final String RAS_PHONE_NUMBER = "ppp.ras.phonenumber";
    public static final String RAS_MODEM = "ppp.ras.modem";
    public static final String RAS_PASSWORD = "ppp.ras.password";
    public static final String RAS_USER = "ppp.ras.user";
    public static final String RAS_GATEWAY = "ppp.ras.addroute";
    public static final String RAS_USE_IFACE_FOR_ROUTE = "ppp.ras.use_iface_for_route";

    static final String PRODUCT_VERSION = "2.0";
    static final long DEFAULT_TIMEOUT_SECONDS = 20L;
    private Transport transport;
    private Object lock = new Object();
    /**
     * Written under lock by run() and close(); open() and run()'s keep-alive loop read it to
     * decide the link state.
     */
    private boolean connected;
    /**
     * Milliseconds; set only when init() finds a valid license.
     */
    private long timeoutMillis;
    private Properties properties;
    /**
     * Class-load time; a non-runtime license counts its one-day window from here.
     */
    private static final long startTime = System.currentTimeMillis();
    private License license;
    /**
     * Set by the dialing thread when transport.open() or transport.close() throws; open() wraps it
     * in its exception. Each open() clears it first.
     */
    private Exception failure;

    public void open() throws IOException, TransportException {
        // With an expired or missing license, open() returns without dialing and without throwing.
        if (isExpired(license)) {
            return;
        }

        // Cleared before the thread starts, so a failure from an earlier attempt is not reported
        // again.
        failure = null;
        Thread t = new Thread(this);
        // A daemon thread, so a link kept up by run() does not keep the JVM alive.
        t.setDaemon(true);
        t.setName("PPPDialup");
        t.start();

        synchronized(lock) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Waiting max " + timeoutMillis + " ms for modem connection to come up... Transport:" + transport);
                }
                // Woken by run() either after a successful open or from its failure handler, and
                // not waiting at all when run() got there first. A timeout or interrupt also falls
                // through to the connected check.
                if (!connected && failure == null) {
                    lock.wait(timeoutMillis);
                }
            } catch (InterruptedException ie) {
                logger.warn("wait until connection is up interrupted...", ie);
            }
        }

        // Not connected means a timeout, an interrupt or a failure in run(). In each case the
        // transport is closed if up, and kept for a later open().
        if (!connected) {
            try {
                logger.warn("Could not connect to MMS-Proxy-Relay, TransportLayer:" + transport.toString());
                // run() checks its interrupt flag after transport.open() returns, so a dial that
                // completes late is hung up rather than kept.
                t.interrupt();
            } catch (Exception e) {
                logger.warn("interrupting Transport thread failed.", e);
            } finally {
                if (transport.isConnected()) {
                    transport.close();
                }
            }
            // A stored failure takes precedence over the timeout message and is kept as the cause.
            if (failure != null) {
                throw new TransportException(MessageResources.getDefault().getString("mms.transport.open.failed"), failure);
            }
            throw new TransportException(MessageResources.getDefault().getString("mms.transport.open.timeout") + timeoutMillis);
        }
    }

    public void close() throws IOException {
        synchronized(lock) {
            // Clearing connected ends run()'s keep-alive loop, which then closes the transport.
            connected = false;
            lock.notifyAll();
        }
        // Polls every 200 ms until the transport reports down; with no transport chosen it returns
        // at once.
        while (transport!= null && transport.isConnected()) {
            try {
                Object pause = new Object();
                synchronized(pause) {
                    pause.wait(200);
                }
            } catch (InterruptedException ie) {
                logger.warn("got interrupted while waiting until connection is closed.", ie);
            }
        }
    }

    public void init(Properties props) throws TransportException {
        // The license is looked up for product "gsm", version 2.0, from the same properties.
        license = LicenseVerifier.readLicenseFor(getProductName(), PRODUCT_VERSION, props);
        if (license == null || isExpired(license)) {
            System.out.println("invalid license...");
        } else {
            // Seconds to milliseconds: a ppp.timeout of 30 gives 30000, and 20 is passed as the
            // fallback.
            timeoutMillis = HexUtil.getLongProperty(TIMEOUT, props, DEFAULT_TIMEOUT_SECONDS) * 1000L;
            this.properties = props;

            String sOs = props.getProperty(OPERATING_SYSTEM);
            if (sOs == null || sOs.equals("")) {
                // When no OS is configured, a "/" separator yields LINUX, which selects the BSD
                // transport below.
                sOs = detectOs();
            }
            sOs = sOs.toUpperCase();
            // Substring tests on the upper-cased name, in this order: "Linux" or "Mac OSX" picks
            // BsdPppDialup, and "Windows" picks RasDialup.
            if (sOs.indexOf("LINUX") >= 0 ||
                sOs.indexOf("UNIX") >= 0 ||
                sOs.indexOf("OSX") >= 0) {
                logger.debug("Using BSD PPP daemon for PPP connectivity.");
                transport = new BsdPppDialup();
            } else if (sOs.indexOf("WIN") >= 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Using RAS for PPP connectivity.");
                }
                transport = new RasDialup();
            } else {
                // Any other name, including UNKNOWN from detectOs(), fails init() with an
                // unchecked exception.
                throw new RuntimeException(MessageResources.getDefault().getString("mms.transport.os") + sOs);
            }

            // The chosen transport reads its own keys from the same properties.
            transport.init(properties);
        }
    }

    /**
     * Guesses the OS family from the system's file separator.
     */
    private String detectOs() {
        String sep = System.getProperty("file.separator");
        if ("/".equals(sep)) {
            return "LINUX";
        } else if ("\\".equals(sep)) {
            return "WINDOWS";
        } else {
            return "UNKNOWN";
        }
    }

    public boolean isConnected() {
        // Delegates to the transport chosen in init().
        return transport.isConnected();
    }

    public void run() {
        try {
            // Blocks until the underlying link is up or throws; for BsdPppDialup this is bounded
            // by its own timeout.
            transport.open();
            synchronized(lock) {
                // open() interrupts this thread once it has given up waiting; the link is not kept.
                connected = !Thread.currentThread().isInterrupted();
                lock.notifyAll();
            }
            if (!connected) { // we should not wait because we could not successfully dial-up
                logger.warn("connection could not be established...");
                transport.close();
                return;
            }
            // Keeps the link until close() clears connected; the 100 ms wait bounds how long that
            // change takes to be seen.
            while (connected) {
                synchronized(lock) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException ie) {
                        logger.warn("wait while keeping connection interrupted...", ie);
                    }
                }
            }
            if (transport != null) {
                transport.close();
            }
        } catch (Exception ioe) {
            // Stored for open(), which wraps it as the cause; the notify lets open() stop waiting
            // early.
            failure = ioe;
            logger.error("PPPDialup failed.", ioe);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    protected final boolean isExpired(License l) {
        // Expired when there is no license, when it is outside its validity, or when it is not a
        // runtime license and 86,404,711 ms (one day plus 4711 ms) have passed since class load.
        return l == null || l.isOutsideValidity() || !l.isRuntime() && getStartTime() + (24*60*60*1000) + 4711 <= currentTime();
    }

    private static final long currentTime() {
        return System.currentTimeMillis();
    }

    private static final long getStartTime() {
        return startTime;
    }

    private String getProductName() {
        return "gsm";
    }
}

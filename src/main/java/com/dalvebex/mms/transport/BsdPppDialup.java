/*
 * Brings up a PPP link on Unix-like systems by launching the PPP daemon through a shell under a
 * ProcessMonitor. The first daemon output line that starts with the configured established message
 * counts as proof the link is up. init() reads the daemon path, peer file name, timeout and that
 * message from properties, and must run before open(). isConnected() asks the monitored process
 * for its exit value, so a daemon that is still running means connected. close() stops the monitor
 * and drops it.
 */
package com.dalvebex.mms.transport;

import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Dial up through a PPP connection on a BSD system.
 */
public class BsdPppDialup implements Transport {
    private static Log logger = LogService.getLogInstance("com.dalvebex.mms.transport.B");

    private static final String DEFAULT_ESTABLISHED_MESSAGE = "remote IP address";
    private static final String DEFAULT_DAEMON_PATH = "/usr/sbin/pppd";
    
    /**
     * Last exit code, recorded by isConnected() once the daemon has ended, and appended to
     * open()'s failure message.
     */
    private int exitValue;
    private String peerFile = "jSMS";
    private String daemon;
    private String establishedMessage = DEFAULT_ESTABLISHED_MESSAGE;
    private ProcessMonitor monitor;
    /**
     * Seconds until init() runs, where it becomes milliseconds (20 becomes 20000); open() passes
     * it to await() as the wait limit.
     */
    private long timeout = 20;

    /**
     * Starts the PPP daemon and waits for the connection to come up.
     */
    public synchronized void open() throws IOException {
        if (isConnected()) {
            logger.warn("connect: Still connected...");
            return;
        }

        // Run the daemon through a shell
        String[] cmd = new String[3];
        cmd[0] = "/bin/sh";
        cmd[1] = "-c";
        // exec replaces the shell with the daemon, so the monitored process, and the one destroy()
        // stops, is the daemon itself; with defaults the command is "exec /usr/sbin/pppd call
        // jSMS".
        cmd[2] = "exec " + daemon + " call " + peerFile;

        ProcessMonitor.ResponseWaiter w = new ProcessMonitor.ResponseWaiter(establishedMessage);
        String address = null;
        monitor = new ProcessMonitor("BsdPppDialup");
        try {
            // Holding the waiter's lock across start and await makes a complete() from the reader
            // thread block until await() is actually waiting or has returned.
            synchronized(w) {
                monitor.start(cmd, w);
                // Returns the matching output line, or null on timeout or when the monitor was
                // stopped before a match.
                address = w.await(timeout);
            }
        } catch (IOException ioe) { 
            close();
            throw ioe;
        } catch (InterruptedException ie) {
            // An interrupt leaves address null, so the checks below either report a dead daemon or
            // hang up.
            logger.warn("Interrupted while waiting for Connect: string", ie);
        }

        // Checked before the address, so a daemon that already exited reports its exit code rather
        // than a missing address.
        if (!isConnected()) {
            monitor.stop();
            monitor = null;
            throw new IOException(MessageResources.getDefault().getString("mms.transport.ppp.died") + exitValue);
        }

        if (address == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No IP address received over PPP. Hanging up");
            }
            close();
            throw new IOException(MessageResources.getDefault().getString("mms.transport.ppp.no.up"));
        }

        if (logger.isDebugEnabled()) {
            logger.info(address + ": Connection established");
        }        
    }
    
    public boolean isConnected() {
        if (monitor != null && monitor.getProcess() != null) {
            try {
                // exitValue() throws while the process still runs, which is the connected case
                // caught below.
                exitValue = monitor.getProcess().exitValue();
                return false;
            } catch (Exception e) {
                /* since pppd is probably still running */
                return true;
            }
        }
        return false;
    }
    
    public synchronized void close() throws IOException {
        if (monitor != null) {
            try {
                // The finally drops the monitor even if stopping fails, so isConnected() reports
                // false and a later open() starts a fresh daemon.
                monitor.stop();
            } finally {
                monitor = null;
            }
        }
    }

    public void init(Properties properties) throws TransportException {
        daemon = properties.getProperty(PPPDialup.BSD_PPP_DEAMON);
        if (daemon == null || "".equals(daemon.trim())) {
            daemon = DEFAULT_DAEMON_PATH;
        }
        String peer = properties.getProperty(PPPDialup.BSD_PEER_FILE);
        if (peer != null) {
            peerFile = peer;
        }
        try {
            // A non-numeric value leaves the prior value (20 on a fresh instance) in place before
            // the conversion below.
            timeout = Integer.parseInt(properties.getProperty(PPPDialup.TIMEOUT, "20"));
        } catch (Exception e) {
            logger.warn(properties.getProperty(PPPDialup.TIMEOUT) + ": Illegal number");
        }
        // Seconds to milliseconds: a ppp.timeout of "30" gives 30000.
        timeout *= 1000;
        establishedMessage = properties.getProperty(PPPDialup.BSD_PPP_CONNECTION_ESTABLISHED, DEFAULT_ESTABLISHED_MESSAGE).trim();

        // The peer name is looked up under /etc/ppp/peers, the name passed to call; an unreadable
        // file fails init() before any dialing is tried.
        if (!new File("/etc/ppp/peers/" + peerFile).canRead()) {
            throw new TransportException(MessageResources.getDefault().getString("mms.transport.ppp.peer.no.read") + peerFile);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Path to the PPP daemon: " + daemon);
            logger.info("Name of the peers-file: " + peerFile);
            logger.info("dialup timeout        : " + (timeout / 1000) + " secs.");
            logger.info("Con. established msg. : '" + establishedMessage + "'");
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("BsdPppDialup: peerFile=").append(peerFile);
        // isConnected() may also record the daemon's exit value as a side effect.
        if (isConnected()) {
            sb.append(" is connected.");
        } else {
            sb.append(" not connected.");
        }
        return sb.toString();
    }
}

package com.dalvebex.mms.transport;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class arranges for monitoring an external process (/usr/sbin/pppd
 * for example.) It makes available stderr and stdout.
 */
public class ProcessMonitor implements Runnable {
    
    private static Log logger = LogService.getLogInstance("com.dalvebex.mms.transport.C");

    protected boolean running = true;
    protected BufferedReader stdout;
    protected BufferedReader stderr;
    private Object lock = new Object();
    private Process process;
    private StringBuffer stderrBuffer = new StringBuffer();
    private StringBuffer stdoutBuffer = new StringBuffer();

    private String name;
    private ResponseWaiter waiter;

    /**
     * Creates the ProcessMonitor but does <b>not</b> start the executable.
     */
    protected ProcessMonitor(String name) {
        this.name = name;
        running = true;
        // The reader thread starts here and idles on lock until start() supplies the readers.
        // Because it is a daemon thread, it does not keep the JVM alive.
        Thread t = new Thread(this, name + "-Monitor");
        t.setDaemon(true);
        t.start();
    }

    protected void start(String[] cmd) throws IOException {
        start(cmd, null);
    }

    /**
     * Only one waiter at a time. It is dropped after its first matching line or on stop().
     */
    protected void start(String cmd[], ResponseWaiter w) throws IOException {
        waiter = w;
        if (logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < cmd.length; i++) {
                sb.append(cmd[i]).append(" ");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("rt.exec: " + sb.toString());
            }
        }
        process = Runtime.getRuntime().exec(cmd);
        stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Wakes the reader thread so it starts reading without waiting out its one-second poll.
        synchronized(lock) {
            lock.notifyAll();
        }
    }

    /**
     * Destroys/stops the monitor. This routine sends a destroy() signal to the
     * process instance, waits for the process to die, and then tells the
     * monitor to stop watching the stdout and stderr. It also drops the
     * stdout and stderr readers.
     */
    protected void stop() {
        if (waiter != null) {
            // Completing with null releases any caller in await() at once, with no response.
            waiter.complete(null);
            waiter = null;
        }
        if (process != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Destroying process...");
            }
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException ie) {
                logger.warn("waiting for terminating of native process interrupted." + name, ie);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Notifying reader...");
            }
            synchronized(lock) {
                lock.notifyAll();
                try {
                    // The reader loop does not need lock to read, so this one-second pause lets it
                    // drain the process's last output before the readers are dropped.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    /* don't care */
                }
            }
            process = null;
        }
        // Cleared before the readers are nulled, so the reader loop ends after its current pass.
        running = false;
        synchronized(lock) {
            stderr = null;
            stdout = null;
            lock.notifyAll();
        }
    }

    /**
     * Returns the current process monitored. If stop() has been called,
     * or if the monitor has not been started, it will return null.
     */
    protected Process getProcess() {
        return process;
    }

    /**
     * Return the contents of the execs stderr. Note that we do not maintain
     * any pointer into the data received. Don't call this too often!
     * @return a <code>String</code> value containing stderr or <code>null</code>
     * if nothing has been received.
     */
    protected String getStderr() {
        if (stderrBuffer.length() == 0) {
            return null;
        }
        return stderrBuffer.toString();
    }

    /**
     * Return the contents of the execs stdout. Note that we do not maintain
     * any pointer into the data received. Don't call this too often!
     * @return a <code>String</code> value containing stdout or <code>null</code>
     * if nothing has been received.
     */
    protected String getStdout() {
        if (stdoutBuffer.length() == 0) {
            return null;
        }
        return stdoutBuffer.toString();
    }

    public void run() {
        while (running) {
            boolean weneedasleep = false;
            // Keeps reading as long as either stream had a line ready, and only sleeps after a
            // pass that read nothing.
            while (!weneedasleep) {
                weneedasleep = true;
                try {
                    if (running && stdout != null && stdout.ready()) {
                        String line = stdout.readLine();
                        weneedasleep = false;
                        if (logger.isDebugEnabled()) {
                            logger.debug("STDOUT> " + line);
                        }
                        stdoutBuffer.append(line).append("\n");
                        // Only the first line starting with the prefix completes the waiter; later
                        // matches are just buffered.
                        if (waiter != null && line.startsWith(waiter.prefix)) {
                            waiter.complete(line);
                            waiter = null;
                        }
                    }
                    if (running && stderr != null && stderr.ready()) {
                        String line = stderr.readLine();
                        weneedasleep = false;
                        logger.warn("STDERR> " + line);
                        stderrBuffer.append(line).append("\n");
                    }
                } catch (IOException ioe) {
                    logger.warn("I/O Error", ioe);
                } catch (NullPointerException npe) {
                    weneedasleep = false;
                }
            }
            synchronized(lock) {
                if (running) {
                    try {
                        // The timed wait makes the streams get polled at least once a second even
                        // without a notify.
                        lock.wait(1000);
                    } catch (InterruptedException ie) {
                        logger.warn("interrupted", ie);
                    }
                }
            }
        }
        logger.info(name + "-Observer stdin/err reader stopped");
    }

    /**
     * ResponseWaiter waits for a line of text starting with a given
     * prefix to show up and stores it.
     */
    static class ResponseWaiter {
        private String prefix;
        private String response;
        private boolean received;

        ResponseWaiter(String prefix) {
            this.prefix = prefix;
        }

        public void complete(String response) {
            synchronized(this) {
                this.response = response;
                received = true;
                notifyAll();
            }
        }

        /**
         * This is a single timed wait. It returns null if no matching line arrived within timeout
         * milliseconds, if stop() completed the waiter, or on a spurious wakeup.
         */
        String await(long timeout) throws InterruptedException {
            synchronized(this) {
                if (!received) {
                    wait(timeout);
                }
            }
            return response;
        }
    }
}

package com.dalvebex.util.log;

import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * This class initializes the Log4J logging system. Users should call init() as the 1st thing,
 * get a Log instance passing in the classname and then call the various logging methods of that instance.
 */
public final class LogService {

    public static final String PROPERTY_LOGFILE = "jsms.logfile";

    private static final String CONFIG_FILE_PROPERTY = "jsms.log.conf";
    private static final String DEFAULT_CONFIG_RESOURCE = "/jsms_log.properties";

    private Hashtable logCache = new Hashtable();
    private boolean initialized = false;
    private boolean log4jAvailable = false;

    private static LogService instance;

    /**
     * Probes for log4j by loading one of its classes. Without it every Log handed out is a NoOpLog
     * and no configuration is applied.
     */
    private LogService() {
        try {
            Class.forName("org.apache.log4j.PropertyConfigurator");
            log4jAvailable = true;
        } catch (Exception e) {
            log4jAvailable = false;
        }
    }

    /**
     * Helper method to get a Log instance
     *
     * @param clazz the class whose name identifies the Log, or null
     * @return the Log instance for that class
     */
    public static Log getLogInstance(Class clazz) {
        return getLogInstance(clazz == null ? "unknown" : clazz.getName());
    }

    /**
     * Helper method to get a Log instance
     *
     * @param name the name that identifies the Log
     * @return the Log instance for that name
     */
    public static Log getLogInstance(String name) {
        LogService instance = LogService.getInstance();
        // The flag is read without the lock, so two threads may both build a configuration. The
        // synchronized methods recheck it and only the first takes effect.
        if(!instance.initialized) {
            // jsms.logfile wins over jsms.log.conf. It takes System.out, System.err,
            // socket:[host:]port or a file path.
            String logFile = System.getProperty(PROPERTY_LOGFILE);
            if(logFile != null) {
                boolean socketConfigured = false;
                Properties properties = new Properties();
                if(logFile.startsWith("socket:")) {
                    // Log to socket, e.g. jsms.logfile=socket:host:port
                    try {
                        String address = logFile.substring("socket:".length());
                        String host = "localhost";

                        // socket:4560 gives localhost port 4560, and socket:h:4560 gives host h. A
                        // leading colon keeps localhost and leaves the colon in the port text,
                        // which then fails to parse.
                        int i = address.indexOf(':');
                        if(i > 0) {
                            host = address.substring(0, i);
                            address = address.substring(i + 1);
                        }

                        int port = Integer.parseInt(address);
                        properties.put("log4j.appender.dalvebex", "org.apache.log4j.net.SocketAppender");
                        properties.put("log4j.appender.dalvebex.RemoteHost", host);
                        properties.put("log4j.appender.dalvebex.Port", "" + port);
                        socketConfigured = true;
                    } catch(Exception e) {
                        System.err.println("WARNING: Illegal log port specified. Logging to System.err");
                        // Falls through to the console branch below.
                        logFile = "System.err";
                    }
                }
                if(!"System.out".equals(logFile) && !"System.err".equals(logFile)) {
                    // A socket appender is already set up, so this branch is skipped to avoid
                    // replacing it.
                    if(!socketConfigured) {
                        // Log to file
                        properties.put("log4j.appender.dalvebex", "org.apache.log4j.RollingFileAppender");
                        // Rolls over at 10MB and keeps two backups, so up to about 30MB on disk.
                        properties.put("log4j.appender.dalvebex.MaxFileSize", "10MB");
                        properties.put("log4j.appender.dalvebex.MaxBackupIndex", "2");
                        properties.put("log4j.appender.dalvebex.File", logFile);
                    }
                } else {
                    // Log to console System.out || System.err
                    properties.put("log4j.appender.dalvebex", "org.apache.log4j.ConsoleAppender");
                    properties.put("log4j.appender.dalvebex.Target", logFile);
                }

                properties.put("log4j.appender.dalvebex.layout", "org.apache.log4j.PatternLayout");
                properties.put("log4j.appender.dalvebex.layout.ConversionPattern", "%r [%t] %-5p %c{2} %x - %m %n");
                // The root stays at WARN while this library's packages log at DEBUG into the same
                // appender.
                properties.put("log4j.rootLogger", "WARN, dalvebex");
                properties.put("log4j.category.com.dalvebex", "DEBUG");
                properties.put("log4j.category.net.sourceforge.jwap", "DEBUG");

                instance.configureFromProperties(properties);
            } else {
                // Resolved with Class.getResource, so the default is looked up at the classpath
                // root.
                instance.init(System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_RESOURCE));
            }
        }
        return instance.getLog(name);
    }

    public synchronized static LogService getInstance() {
        if(instance == null) {
            instance = new LogService();
        }
        return instance;
    }

    /**
     * Rechecks the flag under the lock, so a second configuration is ignored.
     */
    private synchronized void configureFromProperties(Properties properties) {
        if(this.initialized)
            return;
        if(log4jAvailable) {
            PropertyConfigurator.configure(properties);
        }
        this.initialized = true;
    }

    /**
     * Marks the service initialized even when configFile is null, the resource is missing or log4j
     * is absent. Later calls never reconfigure.
     */
    public synchronized void init(String configFile) {
        if(initialized) {
            // Don't init if already initialized
            return;
        }

        // configure log4j
        if(configFile != null && log4jAvailable) {
            URL config = this.getClass().getResource(configFile);
            if(config != null) {
                PropertyConfigurator.configure(config);
            }
        }

        this.initialized = true;
    }

    /**
     * Returns initialized cached implementation of Log instance. The application should call init() before getLog().
     *
     * @param className the classname that will be associated with this Log when processed
     * @return the Log instance to enable logging for a particular class
     */
    public synchronized Log getLog(String className) {
        if(!isInitialized()) {
            throw new RuntimeException("Service not init()ialized!");
        }
        // There is one Log per name for the life of the service, and entries are never removed.
        Log log = (Log) this.logCache.get(className);
        if(log == null) {
            if(log4jAvailable) {
                log = new Log4jLog(className);
            } else {
                log = new NoOpLog();
            }
            this.logCache.put(className, log);
        }
        return log;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

}

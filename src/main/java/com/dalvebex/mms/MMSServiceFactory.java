package com.dalvebex.mms;

import com.dalvebex.mms.protocol.MM1Protocol;
import com.dalvebex.mms.protocol.MM1ServiceImpl;
import com.dalvebex.mms.protocol.MM7Protocol;
import com.dalvebex.mms.protocol.MM7ServiceImpl;
import com.dalvebex.mms.protocol.MMSProtocol;
import com.dalvebex.mms.protocol.ProtocolException;
import com.dalvebex.mms.transport.Transport;
import com.dalvebex.mms.transport.TransportException;
import com.dalvebex.util.MessageResources;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * An MMSServiceFactory is a class used to produce <code>MMSService</code>
 * objects. "Factory" is a very common design pattern used for this purpose. In
 * order to create an <code>MMSServiceFactory</code> you must pass it a
 * properties file or {@link Properties} object. an
 * <code>MMSServiceFactory</code> is capable of handling one or more uniquely
 * identified <code>MMSService</code> instances which can be accessed through
 * the {@link #getService(String)} method given their unique name. A default
 * service can be configured by leaving the name blank for any of the keys and
 * using the key "default.service" to name the default service to use. If you
 * don't need a unique identifier for your service, you can also use the
 * {@link #getDefaultService()} method to access the pre-configured (unnamed)
 * service.
 */
public class MMSServiceFactory {
    /**
     * A constant to identify an MM1 protocol provider.
     */
    private static final String mm1ProtocolClassName =
            "com.dalvebex.mms.protocol.MM1Protocol";

    /**
     * A constant to identify an MM7 protocol provider.
     */
    private static final String mm7ProtocolClassName =
            "com.dalvebex.mms.protocol.MM7Protocol";

    /**
     * MessageResources instance for common messages.
     */
    private static final MessageResources messages =
            MessageResources.getDefault();

    /**
     * The Log this class uses.
     */
    private static Log log = LogService.getLogInstance(
            "com.dalvebex.mms.MMSServiceFactory");

    /**
     * Constant used to identify the protocol.name configuration key.
     */
    private static final String protocolNameKey = "protocol.name";

    /**
     * Constant used to identify the MMS configuration key root.
     */
    private static final String configPrefix = "mms";

    /**
     * This {@link Properties} store the initial configuration store that this
     * factory module is initialized with.
     */
    private Properties properties;

    /**
     * The configuration entries whose keys contain "license.".
     */
    private Properties licenseProperties;

    /**
     * The name of the default MMS service instance (may be null).
     */
    private String defaultServiceName;

    /**
     * Services looked up by name.
     */
    private WeakHashMap serviceCache = new WeakHashMap();

    /**
     * Protected (hidden) default constructor.
     */
    protected MMSServiceFactory() {
    }

    /**
     * Creates an MMS Service Factory using the specified properties file as
     * configuration source.
     * 
     * @param file
     *            a {@link File} object pointing to the configuration file
     *            (properties).
     * @return A new instance of {@link MMSServiceFactory}
     * @throws IOException
     *             if an I/O error occurs while reading the configuration file.
     */
    public static MMSServiceFactory createFactory(File file) throws IOException {
        // The stream opened here is closed by the InputStream overload once loading ends,
        // including when loading throws.
        return createFactory(new FileInputStream(file));
    }

    /**
     * Creates an MMS Service Factory using the specified {@link InputStream} as
     * configuration source.
     * 
     * @param in
     *            an {@link InputStream} containing the configuration (should be
     *            in Java {@link Properties} format).
     * @return a new instance of {@link MMSServiceFactory}
     * @throws IOException
     *             if an exception occurs while trying to access the configured.
     */
    public static MMSServiceFactory createFactory(InputStream in)
            throws IOException {
        Properties props = new Properties();
        try {
            // Closing in finally releases the stream even when load fails. The IOException still
            // reaches the caller.
            props.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return createFactory(props);
    }

    /**
     * Create a factory using the Java Properties as its configuration.
     * 
     * @param props
     *            the configuration to use.
     * @return a new instance of {@link MMSServiceFactory} based on the
     *         specified configuration.
     */
    public static MMSServiceFactory createFactory(Properties props) {
        MMSServiceFactory factory = new MMSServiceFactory();
        // The caller's Properties object is kept by reference, so each later getService call sees
        // changes made to it. The license entries below are copied now and do not follow such
        // changes.
        factory.properties = props;

        // Get default service name.
        factory.defaultServiceName =
                props.getProperty(buildKey(null, "default.service"));

        // Build list of licence properties.
        factory.licenseProperties = new Properties();

        // Any key containing "license." anywhere, such as "mms.license.key" or "mms.a.license.id",
        // is copied with its full key. These entries are later added to every service, transport
        // and protocol property set.
        Enumeration keys = props.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();

            if (key.indexOf("license.") >= 0) {
                String value = props.getProperty(key);

                factory.licenseProperties.put(key, value);
            }
        }

        return factory;
    }

    /**
     * Gets the default <code>MMSService</code> instance that this factory has
     * been configured with.
     * 
     * @return the default <code>MMSService</code> instance for this factory.
     * @throws ConfigurationException
     *             if an error occurs while trying to access this service.
     */
    public MMSService getDefaultService() throws ConfigurationException {
        // defaultServiceName is null when "mms.default.service" is absent. getService then reads
        // only the shared "mms.*" keys.
        return getService(defaultServiceName);
    }

    /**
     * Gets an instance of {@link MMSService} based on the specified service
     * name (ID).
     * 
     * @param name
     *            a {@link String} containing the identifier (name) of the
     *            service to access (or <code>null</code> to access the
     *            default service).
     * @return an {@link MMSService} object.
     * @throws ConfigurationException
     *             if an error occurs while trying to access this service.
     */
    public MMSService getService(String name) throws ConfigurationException {
        // A null name resolves to the default name. A blank name is treated like null later, by
        // buildKey.
        if (name == null) {
            name = defaultServiceName;
        }

        // The first lookup is made without the lock. The map is only locked when nothing is found.
        MMSService svc = (MMSService)serviceCache.get(name);

        if (svc == null) {
            synchronized (serviceCache) {
                // This lookup is repeated under the lock because another thread may have changed
                // the map between the first lookup and acquiring the lock.
                svc = (MMSService)serviceCache.get(name);

                if (svc == null) {
                    if (log.isDebugEnabled()) {
                        if ((name == null) || name.trim().equals("")) {
                            log.debug("Creating default MMS Service");
                        } else {
                            log.debug("Creating named MMS Service '" + name
                                    + "'");
                        }
                    }

                    // Get the properties relevant for the service in question.
                    // The service.[local|base] options define the keys to
                    // check.
                    Properties svcProps =
                            getPrefixedProperties(buildKey(name, "service."),
                                    buildKey(null, "service."));
                    // For name "a", the keys "mms.transport.class=X" and "mms.a.transport.class=Y"
                    // yield class=Y. The shared "mms.transport." entries are read first and the
                    // named ones overwrite them. With no name, only the shared keys are read.
                    Properties transProps =
                            getPrefixedProperties(buildKey(name, "transport."),
                                    buildKey(null, "transport."));
                    Properties protProps =
                            getPrefixedProperties(buildKey(name, "protocol."),
                                    buildKey(null, "protocol."));

                    // Create the transport
                    String transClassName =
                            transProps.getProperty("class");

                    // Need to create the protocol
                    // Find out if the embedded protocol uses the new or old
                    // syntax.
                    String className =
                            protProps
                                    .getProperty("class");

                    // Using old style?
                    if (className == null) {
                        // This is reached only when no "class" key exists. "protocol.name" is
                        // matched case-insensitively against mm1 and mm7, and any other value
                        // fails at once. With neither key set, className stays null and the check
                        // below fails.
                        String protName = protProps.getProperty("name");

                        if (protName != null) {
                            if ("mm1".equalsIgnoreCase(protName)) {
                                className = mm1ProtocolClassName;
                            } else if ("mm7".equalsIgnoreCase(protName)) {
                                className = mm7ProtocolClassName;
                            } else {
                                throw new ConfigurationException(protName
                                        + ": Unknown protocol.");
                            }
                        }
                    }

                    if (className != null) {
                        // The name is trimmed so that the comparison with the built-in class names
                        // and the reflective load below see the bare name.
                        className = className.trim();
                    }

                    // The protocol configuration is checked before the transport, so a
                    // configuration missing both reports the protocol error.
                    if ((className == null) || className.equals("")) {
                        throw new ConfigurationException(
                                messages.getString("mms.protocol.no.config")
                                        + configPrefix + ".[service.]"
                                        + protocolNameKey);
                    }

                    // Verify presence of transport class name.
                    if ((transClassName == null)
                            || transClassName.trim().equals("")) {
                        throw new ConfigurationException(
                                messages.getString(
                                        "mms.transport.no.conf"));
                    }

                    Class tclass = null;
                    try {
                        tclass = Class.forName(transClassName.trim());
                    } catch (ClassNotFoundException e) {
                        throw new ConfigurationException(transClassName
                                + messages.getString("mms.transport.no.load"),
                                e);
                    }

                    Transport transport = null;
                    try {
                        // newInstance needs an accessible no-argument constructor. Any failure
                        // here, including a class that is not a Transport, becomes a
                        // ConfigurationException.
                        transport = (Transport)tclass.newInstance();
                    } catch (Exception e) {
                        throw new ConfigurationException(transClassName
                                + messages.getString("mms.transport.no.inst"),
                                e);
                    }

                    try {
                        // The transport is initialised before any protocol object exists, so a bad
                        // transport configuration fails before a protocol class is loaded.
                        transport.init(transProps);
                    } catch (TransportException e) {
                        throw new ConfigurationException(
                                messages.getString("mms.transport.no.init"), e);
                    } // end of try-catch

                    MMSProtocol protocol = null;

                    // The two built-in protocol class names get their matching service classes
                    // without reflection. Any other class is loaded reflectively and gets a
                    // DefaultMMSService below.
                    if (mm1ProtocolClassName.equals(className)) {
                        svc = new MM1ServiceImpl(name);
                        protocol = new MM1Protocol();
                    } else if (mm7ProtocolClassName.equals(className)) {
                        svc = new MM7ServiceImpl(name);
                        protocol = new MM7Protocol();
                    } else {
                        Class clazz = null;

                        try {
                            clazz = Class.forName(className);
                        } catch (ClassNotFoundException e) {
                            throw new ConfigurationException(className
                                    + messages.getString("mms.protocol.no.load"),
                                    e);
                        } // end of try-catch

                        try {
                            protocol = (MMSProtocol)clazz.newInstance();
                        } catch (Exception e) {
                            throw new ConfigurationException(className
                                    + messages.getString("mms.protocol.no.inst"),
                                    e);
                        } // end of try-catch

                    } // end of if-else

                    // The transport is attached before protocol.init, so init can already use it.
                    protocol.setTransport(transport);

                    try {
                        protocol.init(protProps);
                    } catch (ProtocolException e) {
                        throw new ConfigurationException(
                                messages.getString("mms.protocol.no.init"), e);
                    } // end of try-catch

                    // svc is still null here only after the reflective branch.
                    if (null == svc) {
                        svc = new DefaultMMSService(name);
                    }

                    // A service that is not a DefaultMMSService receives neither svcProps nor the
                    // protocol here.
                    if (svc instanceof DefaultMMSService) {
                        ((DefaultMMSService)svc).configure(svcProps);
                        ((DefaultMMSService)svc).setProtocol(protocol);
                    }

                    serviceCache.put(name, svc);
                }
            }
        }

        return svc;
    }

    /**
     * Given a prefix, this will return a properties object containing all the
     * properties starting with the given prefix but with prefix removed.
     * 
     * @param name
     *            prefix to match.
     * @param defaultName
     *            the fallback options.
     * @return the mapped properties.
     */
    private Properties getPrefixedProperties(String name, String defaultName) {
        // Callers receive null only when the factory holds no configuration.
        if (properties == null) {
            return null;
        }

        if (name == null) {
            // getService never takes this branch, because buildKey never returns null. The copy
            // keeps full, unstripped keys.
            return (Properties)properties.clone();
        }

        Properties newProps = new Properties();

        // When both prefixes are equal, for example when there is no service name, the fallback
        // pass is skipped because the second pass reads the same keys.
        if ((defaultName != null) && !name.equals(defaultName)) {
            int length = defaultName.length();
            Enumeration keys = properties.keys();

            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();

                if (key.startsWith(defaultName)) {
                    String value = properties.getProperty(key);
                    newProps.setProperty(key.substring(length), value);
                }
            } // end of while
        }

        // This pass runs last, so named entries override fallback entries that have the same
        // stripped key.
        int length = name.length();
        Enumeration keys = properties.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();

            if (key.startsWith(name)) {
                String value = properties.getProperty(key);
                newProps.setProperty(key.substring(length), value);
            }
        } // end of while

        // replace all the relative properties with their respective values
        expandReferences(newProps, properties);

        // include the license information
        newProps.putAll(licenseProperties);

        // Values are expanded against the full configuration, so references use full keys such as
        // ${mms.host}. License entries are added after expansion. They keep their full keys, are
        // not expanded, and replace any stripped key of the same name.
        return newProps;
    }

    /**
     * Builds up a key.
     * 
     * @param name
     *            a nested key.
     * @param key
     *            a key to be nested by name.
     * @return a string with all the keys concatenated.
     */
    private static String buildKey(String name, String key) {
        StringBuffer result = new StringBuffer(30);
        result.append(configPrefix);

        // A null or blank name gives the shared key. buildKey(null, "service.") is "mms.service.",
        // and buildKey(" a ", "service.") is "mms.a.service.".
        if ((name == null) || name.trim().equals("")) {
            // Default
        } else {
            result.append(".").append(name.trim());
        }

        result.append(".").append(key);

        return result.toString();
    }

    /**
     * This method will loop through all the keys in the Properties object and
     * expand all values that contain ${<property>} sub-strings. The value
     * replacing the ${..} construct is obtained from the <code>lookup</code>
     * Properties object.
     * 
     * @param props
     *            the Properties to expand.
     * @param lookup
     *            the lookup Properties object to get the values from for the
     *            replacement
     */
    private static void expandReferences(Properties props, Properties lookup) {
        Enumeration keys = props.keys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = props.getProperty(key);
            String newValue = substituteVariables(value, lookup);

            // Only changed values are logged and written back. A put on an existing key adds no
            // entry, so the running key enumeration still visits each key once.
            if (!value.equals(newValue)) {
                if (log.isDebugEnabled()) {
                    log.debug(key + " replace value " + value + " with "
                            + newValue);
                } // end of if

                props.put(key, newValue);
            } // end of if
        } // end of while
    }

    /**
     * Replaces every ${key} construct in the string with the value found for
     * the key in the lookup map; unknown keys are left as they are.
     * 
     * @param str
     *            the string to substitute.
     * @param lookup
     *            a properties object to look up the replacement value for $
     *            constructs.
     * @return the string with all $'s replaced with their lookup value.
     */
    private static String substituteVariables(String str, Map lookup) {
        int offset = 0;
        int matchStart = 0;
        StringBuffer newString = new StringBuffer();
        String key;
        String value;

        while (((matchStart = str.indexOf("${", offset)) > -1) && (str.indexOf("}", matchStart + 2) > -1)) {
            key = str.substring(matchStart + 2, str.indexOf("}", matchStart + 2));
            value = (String)lookup.get(key);
            newString.append(str.substring(offset, matchStart));

            if (value != null) {
                newString.append(value);
            } else {
                // An unknown key is written back literally, so the reference stays visible in the
                // result.
                newString.append("${" + key + "}");
            }

            // The scan skips "${", the key and "}", which is 2 + key.length() + 1 characters.
            // Scanning resumes in the original string, so inserted values are never searched for
            // further references.
            offset = matchStart + 3 + key.length();
        }

        newString.append(str.substring(offset));

        return newString.toString();
    }

} // end of MMSServiceFactory

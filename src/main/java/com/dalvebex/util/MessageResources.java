package com.dalvebex.util;

import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/** MessageRecources can be used for input and output actions. The message
 * text is stored in external resource files, and the text can be collected, formatted
 * and returned to the calling method.<br>
 * Strings are stored in property files, using the key as property name. The value
 * can be returned via the getString(key) method. If the value has placeholders
 * that should be substituted with values, use one of the following methods:<br>
 * 1. <b>getFormattedInt(key, value)</b> for numbers<br>
 * 2. <b>getFormatted(key, object)</b> for a single object<br>
 * 3. <b>getFormattedArgs(key, Object[])</b> for formatting an array of objects.<br>
 *
 */
public class MessageResources {
	private static final String DEFAULT_RESOURCE = "/com/dalvebex/msg/resource.properties";
	private static Log log = LogService.getLogInstance("com.dalvebex.util.K");

	/**
	 * handlers caches one instance per resource name. A resource that fails to load is cached as
	 * an empty instance, so it is never retried.
	 */
	// Multiple resource files can be handled if this is used
	private static Hashtable handlers = new Hashtable(); 

	private Properties properties;

	private MessageResources() {
		properties = new Properties();
	}

	/** Create new message-string-object and fill it with information retrieved
	 * from a resource file.
	 * @param  resourceFile Name of the resource file with message definitions
	 * @throws IOException IO Exception that prevents reading resources.
	 * @throws FileNotFoundException The resource file could not be located..
	 */    
	public MessageResources(String resourceFile) throws FileNotFoundException, IOException {
		// A name starting with '/' resolves from the classpath root. Without the '/', it resolves
		// relative to this class's package.
		InputStream is = this.getClass().getResourceAsStream(resourceFile);
		if (is == null) {
			String msg = "Resource not found: " + resourceFile;        
			log.warn(msg);
			throw new FileNotFoundException(msg);
		}
		properties = new Properties();
		try {
			properties.load(is);
		} finally {
			// The stream is closed even when load() throws.
			is.close();
		}
	}

	/**
	 * Get instance of the default resource.
	 * @return Properties mapped to the resource.
	 */
	public synchronized static MessageResources getDefault() {
		return getHandler(DEFAULT_RESOURCE);
	}


	/** Get the MessageStrings object representing a specific file. If the
	 * resource cannot be loaded an empty resource is returned.
	 * @return Message string object, or null if the resource name is null.
	 */
	public synchronized static MessageResources getHandler(String resourceName) {
		if (resourceName == null) {
			return null;
		}
		MessageResources mh = (MessageResources)handlers.get(resourceName);

		// If the resource has not been loaded before it will be now
		if (mh == null) {
			try {
				// Any load failure, including a missing file, produces an empty instance whose
				// lookups fall back to the key name.
				mh = new MessageResources(resourceName);
			} catch (Exception x) {
				log.warn("getHandler(): Unable to load Resources (" + resourceName + "). returning empty resource.");
				mh = new MessageResources();
			}
			handlers.put(resourceName, mh);
		}
		return mh;
	}

	/** Get the value of a specific message string key.
	 * @param name Name of the text property that should be returned.
	 * @return Message that describes the message.
	 */
	public String getString(String name) {
		// A missing key comes back as "[name]" so gaps stand out in output. getRawString returns
		// null instead.
		String retString = (String)properties.get(name);
		if (retString != null) {
			return retString;
		}
		StringBuffer sb = new StringBuffer(30);
		sb.append("[").append(name).append("]");
		return sb.toString();
	}

	/** Get the value of a specific message string key.
	 * @param name Name of the text property that should be returned.
	 * @return Message that describes the message.
	 */
	public String getRawString(String name) {
		return (String)properties.get(name);
	}        

	/** Get the value for a specific message, and do an
	 * format using the specified parameter value.
	 * @param name Name of the text property that should be returned.
	 * @param value Value to feed to the formatter running
	 * on the text string.
	 * @return The message documentation formatted with the
	 * specified parameter.
	 */
	public String getFormattedInt(String name, int value) {
		String textString = (String)properties.get(name);
		// unknown key: return the key itself
		if (textString == null) {
			// Unlike getString, an unknown key returns the bare name without brackets.
			return name;
		}
		PrintfFormatter formatter = new PrintfFormatter(textString);
		try {
			return formatter.sprintf(value);
		} catch (Exception x) {
			log.warn("sprintf() failed. " + x);
			// If formatting fails, the failure is logged and the unformatted template is returned.
			return textString;
		}
	}

	/** Get the value for a specific message, and do an
	 * format using the specified parameter values.
	 * @param name Name of the text property that should be returned.
	 * @param value The value that will be used to replace the %s
	 * place holder. If the value is null "null" will be used.
	 * @return The message documentation value with placeholders
	 * in their correct positions.
	 */
	public String getFormatted(String name, Object value) {
		String textString = (String)properties.get(name);
		// unknown key: return the key itself
		if (textString == null) {
			return name;
		}
		if (value == null) {
			// A null argument is formatted as the text "null".
			value = "null";
		}
		PrintfFormatter formatter = new PrintfFormatter(textString);
		try {
			return formatter.sprintf(value);
		} catch (Exception x) {
			log.warn("sprintf() failed. " + x);
			return textString;
		}
	}

	/** Get the value for a specified message, and do an
	 * format using the specified parameter values.
	 * @param name Name of the text property that should be returned.
	 * @param values Value array to feed to the formatter running
	 * on the text string.
	 * @return The message documentation formatted with the
	 * specified parameters.
	 */
	public String getFormattedArgs(String name, Object[] values) {
		String textString = (String)properties.get(name);
		// unknown key: return the key itself
		if (textString == null) {
			return name;
		}
		PrintfFormatter formatter = new PrintfFormatter(textString);
		try {
			return formatter.sprintf(values);
		} catch (Exception x) {
			log.warn("sprintf() failed. " + x);
			return textString;
		}
	}

}

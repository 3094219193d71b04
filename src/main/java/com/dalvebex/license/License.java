/*
 * Holds one license's fields and converts them to and from flat properties, where each key is a
 * module name (or "global.") followed by "license." and a short field name. The constructors route
 * each short key through applyProperty to a setter, and keep any unrecognised key in the
 * extra-properties table. toProperties rebuilds the keyed form using the prefix from getKeyPrefix.
 * computeDigest hashes that form, minus the signature, in sorted key order, and toString prints it
 * in a fixed field order. Times are held in memory as milliseconds but written as counts of
 * 15-minute periods, and modules must be non-null before toProperties, computeDigest or toString
 * runs.
 */
package com.dalvebex.license;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances are mutable and every setter overwrites its field, so the digest reflects whatever
 * state the license holds when computeDigest is called.
 */
public final class License {
  public static final String RUNTIME_TYPE = "RUNTIME LICENSE";
  public static final String DEVELOPMENT_TYPE = "DEVELOPMENT LICENSE";
  public static final String TRIAL_TYPE = "TRIAL LICENSE";
  /**
   * Every license key contains this text: what comes before it names the module or modules, and
   * what comes after it is the short field name matched in applyProperty.
   */
  public static final String PREFIX = "license.";
  public static final String USER_KEY = "user";
  public static final String COMPANY_KEY = "company";
  public static final String MODULES_KEY = "modules";
  public static final String SERIAL_NR_KEY = "serial-nr";
  public static final String VERSION_KEY = "version";
  public static final String TYPE_KEY = "type";
  public static final String NOT_BEFORE_KEY = "not-before";
  public static final String NOT_AFTER_KEY = "not-after";
  public static final String FEATURES_KEY = "features";
  public static final String COMMENTS_KEY = "comments";
  public static final String SIG_KEY = "sig";

  private String user;
  private String company;
  private String[] modules;
  /**
   * Never filled by the parsing constructors, because applyProperty has no serial-nr branch; a
   * parsed "serial-nr" entry lands in the extra properties as text.
   */
  private long serialNr;
  private String type;
  private String version;
  /**
   * Both bounds are milliseconds since the epoch, and a value of 0 means that side of the window
   * is unbounded.
   */
  private long notBefore;
  private long notAfter;
  private String[] features;
  private String comments;
  /**
   * Keys here are short keys without any prefix; toProperties puts the current prefix back in
   * front of them, so they count in the digest.
   */
  private Properties extraProperties = new Properties();
  private String signature;

  public License() {
  }

  /**
   * Scans every key for "license." anywhere in it and skips keys without it. For
   * "foo.license.user=Ann" the module becomes "foo" and the user becomes "Ann". A later
   * "license.modules" entry replaces the module through setModules, and a null map gives an empty
   * license.
   */
  public License(Properties rawLicense) {
    this();
    if (rawLicense == null) {
      return;
    }
    Enumeration keys = rawLicense.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String value = rawLicense.getProperty(key);
      int index = key.indexOf(PREFIX);
      if (index < 0) {
        continue;
      }
      // Only the first prefixed key seen sets the module, and Hashtable enumeration order is
      // unspecified. The "- 1" drops the dot that separates the module name from "license.".
      if (index > 0 && getModules() == null) {
        setModule(key.substring(0, index - 1));
      }
      String shortKey = key.substring(index + PREFIX.length());
      applyProperty(shortKey, value);
    }
  }

  /**
   * Takes the module from the argument rather than from the keys, and applies only keys that start
   * with keyPrefix, cutting that prefix off. If any argument is null, the result is an empty
   * license.
   */
  public License(String keyPrefix, String module, Properties rawLicense) {
    this();
    if (keyPrefix == null || rawLicense == null || module == null) {
      return;
    }
    setModule(module);
    int prefixIdx = keyPrefix.length();
    Enumeration keys = rawLicense.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if (!key.startsWith(keyPrefix)) {
        continue;
      }
      String value = rawLicense.getProperty(key);
      String shortKey = key.substring(prefixIdx);
      applyProperty(shortKey, value);
    }
  }

  /**
   * Matches short keys exactly and case-sensitively. Date values go through parseTime, so a
   * non-numeric not-before or not-after makes the constructor throw NumberFormatException.
   */
  private void applyProperty(String key, String value) {
    if (USER_KEY.equals(key)) {
      setUser(value);
    } else if (COMPANY_KEY.equals(key)) {
      setCompany(value);
    } else if (MODULES_KEY.equals(key)) {
      setModules(splitList(value));
    } else if (VERSION_KEY.equals(key)) {
      setVersion(value);
    } else if (TYPE_KEY.equals(key)) {
      setType(value);
    } else if (NOT_BEFORE_KEY.equals(key)) {
      setNotBefore(parseTime(value));
    } else if (NOT_AFTER_KEY.equals(key)) {
      setNotAfter(parseTime(value));
    } else if (FEATURES_KEY.equals(key)) {
      setFeatures(splitList(value));
    } else if (COMMENTS_KEY.equals(key)) {
      setComments(value);
    } else if (SIG_KEY.equals(key)) {
      setSignature(value);
    } else {
      putProperty(key, value);
    }
  }

  /**
   * A bound of 0 or less is ignored. A bound equal to the current time still counts as inside the
   * window.
   */
  public boolean isOutsideValidity() {
    long now = System.currentTimeMillis();
    if (notBefore > 0 && notBefore > now) {
      return true;
    }
    if (notAfter > 0 && notAfter < now) {
      return true;
    }
    return false;
  }

  /**
   * Blank text on either side counts as satisfied. Each dot-separated part is weighted by 1/1000
   * per position, so "2.10.3" becomes 2 + 0.010 + 0.000003. The requested version is read only for
   * as many parts as this license's version has: own "2.1" against requested "2.1.5" compares
   * 2.001 with 2.001 and returns true.
   */
  public boolean isVersionAtLeast(String version) {
    if (version == null || version.trim().equals("")) {
      return true;
    }
    if (this.version == null || this.version.trim().equals("")) {
      return true;
    }
    double myMajor = 0.0;
    double nMajor = 0.0;
    long factor = 1L;
    int numDigits = 0;
    StringTokenizer tok = new StringTokenizer(this.version, ".");
    while (tok.hasMoreTokens()) {
      String minorVersion = tok.nextToken();
      // A non-numeric part of this license's own version counts as 0.
      int minorVersionNr = 0;
      try {
        minorVersionNr = Integer.parseInt(minorVersion);
      } catch (Exception ex) {
        // pass
      }
      myMajor += (double) minorVersionNr / factor;
      factor *= 1000L;
      numDigits++;
    }
    tok = new StringTokenizer(version, ".");
    factor = 1L;
    while (numDigits > 0 && tok.hasMoreTokens()) {
      String minorVersion = tok.nextToken();
      // A non-numeric part of the requested version counts as 999, the highest value its place can
      // take before spilling over.
      int minorVersionNr = 999;
      try {
        minorVersionNr = Integer.parseInt(minorVersion);
      } catch (Exception ex) {
        // pass
      }
      nMajor += (double) minorVersionNr / factor;
      factor *= 1000L;
      numDigits--;
    }
    return myMajor >= nMajor;
  }

  public boolean isRuntime() {
    return RUNTIME_TYPE.equals(type);
  }

  public boolean isDevelopment() {
    return DEVELOPMENT_TYPE.equals(type);
  }

  public boolean isTrial() {
    return TRIAL_TYPE.equals(type);
  }

  /**
   * Omits blank strings and zero numbers. The module list is written only for two or more modules,
   * because a single module is already encoded in the prefix.
   */
  private Properties toProperties() {
    Properties p = new Properties();
    String prefix = getKeyPrefix();
    if (isNonBlank(user)) {
      p.put(prefix + USER_KEY, user);
    }
    if (isNonBlank(company)) {
      p.put(prefix + COMPANY_KEY, company);
    }
    if (modules.length > 1) {
      StringBuffer value = new StringBuffer();
      for (int idx = 0; idx < modules.length; idx++) {
        value.append(" ")
          .append(modules[idx].trim());
      }
      // Each name is appended after a space, so substring(1) drops the leading one: {"a","b"}
      // becomes " a b" and then "a b".
      p.put(prefix + MODULES_KEY, value.toString().substring(1));
    }
    if (serialNr > 0) {
      p.put(prefix + SERIAL_NR_KEY, Long.toString(serialNr));
    }
    if (isNonBlank(type)) {
      p.put(prefix + TYPE_KEY, type);
    }
    if (isNonBlank(version)) {
      p.put(prefix + VERSION_KEY, version);
    }
    // Writes the 15-minute count from formatTime, so any sub-period part of the stored time is not
    // part of this form or of the digest.
    if (notBefore > 0) {
      p.put(prefix + NOT_BEFORE_KEY, formatTime(notBefore));
    }
    if (notAfter > 0) {
      p.put(prefix + NOT_AFTER_KEY, formatTime(notAfter));
    }
    if (features != null) {
      StringBuffer value = new StringBuffer();
      for (int idx = 0; idx < features.length; idx++) {
        value.append(" ")
          .append(features[idx].trim());
      }
      p.put(prefix + FEATURES_KEY, value.toString().substring(1));
    }
    if (isNonBlank(comments)) {
      p.put(prefix + COMMENTS_KEY, comments);
    }
    // Extra keys get the same prefix as the named fields, so an extra key of "sig" would share the
    // signature's key, and the signature written below replaces it.
    if (extraProperties != null) {
      Enumeration keys = extraProperties.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        p.put(prefix + key, extraProperties.get(key));
      }
    }
    if (signature != null) {
      p.put(prefix + SIG_KEY, signature);
    }
    return p;
  }

  public String[] getFeatures() {
    return features;
  }

  /**
   * Compares case-insensitively by upper-casing both sides in the default locale, and skips null
   * entries.
   */
  public boolean hasFeature(String feature) {
    if (features == null || features.length < 1) {
      return false;
    }
    String upperCased = feature.toUpperCase();
    for (int idx = 0; idx < features.length; idx++) {
      if (features[idx] != null && features[idx].toUpperCase()
        .equals(upperCased)) {
        return true;
      }
    }
    return false;
  }

  public String[] getModules() {
    return modules;
  }

  /**
   * Unlike hasFeature, this comparison is exact and case-sensitive.
   */
  public boolean hasModule(String module) {
    if (modules == null) {
      return false;
    }
    for (int idx = 0; idx < modules.length; idx++) {
      if (modules[idx].equals(module)) {
        return true;
      }
    }
    return false;
  }

  public long getNotAfter() {
    return notAfter;
  }

  public long getNotBefore() {
    return notBefore;
  }

  /**
   * Returns the live table, so changes made through it alter toProperties and therefore the
   * digest.
   */
  public Properties getExtraProperties() {
    return extraProperties;
  }

  public String getType() {
    return type;
  }

  public long getSerialNr() {
    return serialNr;
  }

  public void setSerialNr(long serialNr) {
    this.serialNr = serialNr;
  }

  public String getUser() {
    return user;
  }

  public String getVersion() {
    return version;
  }

  public void setFeatures(String[] value) {
    features = value;
  }

  public void setModules(String[] value) {
    modules = value;
  }

  public void setModule(String value) {
    // Replaces any existing list with a one-element array holding the trimmed name.
    modules = value == null ? null : new String[] {trimOrNull(value)};
  }

  public void setNotAfter(long value) {
    notAfter = value;
  }

  public void setNotBefore(long value) {
    notBefore = value;
  }

  public void setType(String value) {
    this.type = trimOrNull(value);
  }

  public void setUser(String value) {
    this.user = trimOrNull(value);
  }

  public void setVersion(String value) {
    this.version = trimOrNull(value);
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String value) {
    signature = trimOrNull(value);
  }

  public String getComments() {
    return comments;
  }

  public String getCompany() {
    return company;
  }

  public void setComments(String value) {
    comments = trimOrNull(value);
  }

  public void setCompany(String value) {
    company = trimOrNull(value);
  }

  /**
   * Properties is a Hashtable, so a null key or value makes put throw NullPointerException.
   */
  public void putProperty(String key, String text) {
    extraProperties.put(trimOrNull(key), trimOrNull(text));
  }

  /**
   * Hashes the keyed form of the license without any key ending in ".sig". Each remaining pair is
   * appended as key=[value]; for example "foo.license.type=[TRIAL LICENSE]foo.license.user=[Ann]"
   * is hashed with MD5. LicenseVerifier compares the 16-byte result with the value recovered from
   * the signature.
   */
  public byte[] computeDigest() throws NoSuchAlgorithmException {
    Properties p = toProperties();
    Vector keys = new Vector();
    Enumeration enumeration = p.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      if (!key.endsWith("." + SIG_KEY)) {
        keys.add(key);
      }
    }
    // Sorting fixes the order of the pairs, so the digest does not depend on Hashtable enumeration
    // order.
    Collections.sort(keys);
    StringBuffer allProps = new StringBuffer();
    enumeration = keys.elements();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      allProps.append(key)
        .append("=[")
        .append(p.get(key))
        .append("]");
    }
    MessageDigest digest = MessageDigest.getInstance("MD5");
    // getBytes uses the platform default charset, so the bytes hashed for non-ASCII values depend
    // on that charset.
    return digest.digest(allProps.toString()
      .getBytes());
  }

  /**
   * Prints the named fields in a fixed order as "key=value" lines, removing each from the map as
   * it goes. The keys left over (the extras) follow in enumeration order, and the signature comes
   * last.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    Properties p = toProperties();
    String prefix = getKeyPrefix();
    String value;
    value = (String) p.remove(prefix + USER_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(USER_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + COMPANY_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(COMPANY_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + MODULES_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(MODULES_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + SERIAL_NR_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(SERIAL_NR_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + VERSION_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(VERSION_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + TYPE_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(TYPE_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + NOT_BEFORE_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(NOT_BEFORE_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + NOT_AFTER_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(NOT_AFTER_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + FEATURES_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(FEATURES_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    value = (String) p.remove(prefix + COMMENTS_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(COMMENTS_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    // At this point only extra keys and possibly the signature remain in the map; the signature is
    // skipped here so that it is printed last.
    Enumeration enumeration = p.keys();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      String actualValue = p.getProperty(key);
      if (!key.equals(prefix + SIG_KEY)) {
        buf.append(key)
          .append('=')
          .append(actualValue)
          .append('\n');
      }
    }
    value = (String) p.remove(prefix + SIG_KEY);
    if (value != null) {
      buf.append(prefix)
        .append(SIG_KEY)
        .append('=')
        .append(value)
        .append('\n');
    }
    return buf.toString();
  }

  /**
   * Gives "global.license." when there are no modules and "foo.license." for the single module
   * "foo". With two or more modules it gives bare "license.", which matches the unprefixed form
   * that lists modules under license.modules.
   */
  private String getKeyPrefix() {
    String prefix = PREFIX;
    // No module info yet?
    if (modules.length < 1) {
      prefix = "global." + prefix;
    } else if (modules.length < 2) {
      // Single module for License
      prefix = modules[0] + "." + prefix;
    }
    return prefix;
  }

  private static boolean isNonBlank(String value) {
    return value != null && value.trim()
      .length() > 0;
  }

  /**
   * Splits on spaces and commas and drops empty tokens, so "a, b,,c" gives {"a","b","c"}. An empty
   * string gives an empty array, and null gives null.
   */
  private static String[] splitList(String value) {
    if (value == null) {
      return null;
    }
    StringTokenizer tok = new StringTokenizer(value, " ,");
    String[] values = new String[tok.countTokens()];
    int idx = 0;
    while (tok.hasMoreTokens()) {
      values[idx++] = trimOrNull(tok.nextToken());
    }
    return values;
  }

  private static String formatTime(long l) {
    // Integer division by 900,000 ms truncates the value: 1,800,000 ms becomes "2", and 1,799,999
    // ms becomes "1".
    return Long.toString(l / 1000L / 60L / 15L); // in 15-minute cycles
  }

  private static long parseTime(String s) {
    // Multiplies by 900,000, so "2" becomes 1,800,000 ms. Null becomes 0, meaning no bound, and a
    // non-numeric value throws NumberFormatException.
    return s == null ? 0 : Long.parseLong(s) * 1000L * 60L * 15L;
  }

  private static String trimOrNull(String s) {
    return s == null ? null : s.trim();
  }
}

/*
 * Checks a license stored as properties. It picks the key prefix for the requested module and
 * builds a License from only the matching keys. It then recomputes that license's MD5 digest and
 * compares it with the value recovered from the signature, which is raised to a public exponent
 * modulo a modulus loaded once from a class resource. Finally it checks the validity window and
 * the optional minimum version. Any failure returns null after writing "module: reason" to
 * standard error and to the log.
 */
package com.dalvebex.license;

import com.dalvebex.msg.SmsService;
import com.dalvebex.util.ByteCodec;
import com.dalvebex.util.StringCodec;
import com.dalvebex.util.log.Log;
import com.dalvebex.util.log.LogService;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public final class LicenseVerifier {
  /**
   * Logs under the name "com.dalvebex.msg.U", shared by every call.
   */
  private static Log log = LogService.getLogInstance("com.dalvebex.msg.U");

  /**
   * These texts are decoded by StringCodec once, at class load. publicKeyResource names the key
   * resource, sigKey serves as the signature's short key, and defaultProduct stands in when no
   * module is given.
   */
  private static String publicKeyResource = StringCodec.decode(new int[] {143, 138, 157, 147, 150, 156, 209, 148, 154, 134});
  private static String errorPrefix = StringCodec.decode(new int[] {170, 145, 158, 157, 147, 154, 223, 139, 144, 223, 147, 144, 158, 155, 223, 143, 138, 157, 147, 150, 156, 223, 148, 154, 134, 209, 223});
  private static String defaultProduct = StringCodec.decode(new int[] {152, 147, 144, 157, 158, 147});
  private static String reasonNoProduct = StringCodec.decode(new int[] {177, 144, 223, 147, 150, 156, 154, 145, 140, 154, 223, 148, 154, 134, 223, 153, 144, 141, 223, 139, 151, 150, 140, 223, 146, 144, 155, 138, 147, 154, 222});
  private static String reasonNoSignature = StringCodec.decode(new int[] {172, 150, 152, 145, 158, 139, 138, 141, 154, 223, 145, 144, 139, 223, 143, 141, 154, 140, 154, 145, 139, 209});
  private static String sigKey = StringCodec.decode(new int[] {140, 150, 152});
  private static String reasonDigestFailed = StringCodec.decode(new int[] {170, 145, 158, 157, 147, 154, 223, 139, 144, 223, 156, 158, 147, 156, 138, 147, 158, 139, 154, 223, 178, 187, 202, 223, 183, 158, 140, 151, 197, 223, 177, 144, 223, 140, 138, 156, 151, 223, 158, 147, 152, 144, 141, 150, 139, 151, 146});
  private static String reasonSignatureInvalid = StringCodec.decode(new int[] {179, 150, 156, 154, 145, 140, 154, 223, 137, 154, 141, 150, 153, 150, 156, 158, 139, 150, 144, 145, 223, 153, 158, 150, 147, 154, 155, 209});
  private static String reasonNotValid = StringCodec.decode(new int[] {179, 150, 156, 154, 145, 140, 154, 223, 150, 140, 223, 154, 135, 143, 150, 141, 154, 155, 209});

  /**
   * Set only by the static initializer. If loading fails both are ONE, and any number raised
   * modulo one is zero, whose one-byte array never matches a 16-byte digest.
   */
  private static BigInteger modulus;
  private static BigInteger publicExponent;

  static {
    // Reads two serialized BigInteger objects in order, the modulus first and then the exponent,
    // from a resource looked up relative to SmsService. Any exception prints errorPrefix and its
    // message to standard error and sets the fallback values.
    ObjectInputStream in = null;
    InputStream is = null;
    try {
      is = SmsService.class.getResourceAsStream(publicKeyResource);
      in = new ObjectInputStream(is);
      modulus = (BigInteger) in.readObject();
      publicExponent = (BigInteger) in.readObject();
    } catch (Exception e) {
      String err = e.getMessage();
      System.err.println(errorPrefix + (err == null ? "" : err));
      modulus = publicExponent = BigInteger.ONE;
    } finally {
      // Exceptions from closing the streams are ignored.
      try {
        in.close();
        is.close();
      } catch (Exception ex) {
        // pass
      }
    }
  }

  /**
   * Applies no minimum-version check.
   */
  public static License readLicense(String module, Properties rawLicense) {
    return readLicenseFor(module, null, rawLicense);
  }

  public static License readLicenseFor(String module, String version, Properties rawLicense) {
    return readLicenseVerified(module, version, false, rawLicense);
  }

  /**
   * Checks run in order: prefix found, signature present, digest computed, signature matches, time
   * window, then version. Each failure sets errorMessage before returning, and the finally block
   * reports it. A null map returns null without any report.
   */
  public static License readLicenseVerified(String module, String version, boolean followEvaluation, Properties rawLicense) {
    String errorMessage = null;
    if (rawLicense == null) {
      return null;
    }
    try {
      if (module == null) {
        module = defaultProduct;
      }
      String keyPrefix = findProductPrefix(module, rawLicense);
      if (keyPrefix == null) {
        errorMessage = reasonNoProduct;
        return null;
      }
      // Copies only the keys under the chosen prefix, so other modules' entries in the same map
      // cannot enter the digest.
      Properties modLicense = new Properties();
      Enumeration en = rawLicense.keys();
      while (en.hasMoreElements()) {
        String key = (String) en.nextElement();
        if (!key.startsWith(keyPrefix)) {
          continue;
        }
        String value = rawLicense.getProperty(key);
        modLicense.setProperty(key, value);
      }
      // The signature text is read into the License through setSignature here, but computeDigest
      // leaves out every ".sig" key, so it never affects the hash.
      License license = new License(keyPrefix, module, modLicense);
      String encodedSignature = (String) modLicense.remove(keyPrefix + sigKey);
      if (encodedSignature == null) {
        errorMessage = reasonNoSignature;
        return null;
      }
      byte[] digest;
      try {
        digest = license.computeDigest();
      } catch (NoSuchAlgorithmException e) {
        errorMessage = reasonDigestFailed;
        return null;
      }
      // decryptSignature returns at most the last 16 bytes, the length of an MD5 digest, and the
      // comparison requires equal length and equal bytes.
      if (!bytesEqual(digest, decryptSignature(encodedSignature))) {
        errorMessage = reasonSignatureInvalid;
        return null;
      }
      if (license.isOutsideValidity()) {
        errorMessage = reasonNotValid;
        return null;
      }
      // Runs only when a version is requested, and reuses the same reason text as an expired
      // license.
      if (version != null && !license.isVersionAtLeast(version)) {
        errorMessage = reasonNotValid;
        return null;
      }
      return license;
    } finally {
      if (errorMessage != null) {
        String logMessage = module + ": " + errorMessage;
        System.err.println(logMessage);
        log.error(logMessage);
      }
    }
  }

  /**
   * Turns the text into bytes with ByteCodec and reads them as an unsigned big-endian number
   * (signum 1). It raises that number to the public exponent modulo the modulus. Results longer
   * than 16 bytes keep only their last 16 bytes, and shorter results are returned unchanged.
   */
  public static byte[] decryptSignature(String encodedSignature) {
    byte[] encodedBytes = ByteCodec.decode(encodedSignature);
    byte[] signatureBytes = new BigInteger(1, encodedBytes).modPow(publicExponent, modulus).toByteArray();
    if (signatureBytes.length > 16) {
       byte[] truncatedBytes = new byte[16];
       System.arraycopy(signatureBytes, signatureBytes.length - 16, truncatedBytes, 0, 16);
       signatureBytes = truncatedBytes;
    }
    return signatureBytes;
  }

  /**
   * Returns false whenever the signature is null, including when both arguments are null.
   */
  private static boolean bytesEqual(byte[] digest, byte[] signature) {
    if (digest == null && signature != null) {
      return false;
    }
    if (signature == null) {
      return false;
    }
    if (digest.length != signature.length) {
      return false;
    }
    for (int idx = 0; idx < digest.length; idx++) {
      if (digest[idx] != signature[idx]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Prefers a key starting with "module.license.", which gives that prefix. Otherwise it accepts
   * an unprefixed "license.modules" whose space- or comma-separated tokens include the module,
   * which gives "license.": module "foo" with "license.modules=bar, foo" matches. The first hit in
   * enumeration order wins, and token matching is exact against the untrimmed module.
   */
  private static String findProductPrefix(String module, Properties rawLicense) {
    String result = null;
    if (module != null) {
      // Look for prefix "module.license."
      String modulePrefix = module.trim() + "." + License.PREFIX;
      Enumeration en = rawLicense.keys();
      while (result == null && en.hasMoreElements()) {
        String key = (String) en.nextElement();
        // Does the key start with the prefix?
        if (key.startsWith(modulePrefix)) {
          result = modulePrefix;
          break;
        }
        // Does an unprefixed license list the modules?
        if (key.equals(License.PREFIX + License.MODULES_KEY)) {
          String modList = rawLicense.getProperty(key);
          StringTokenizer tok = new StringTokenizer(modList, " ,");
          while (tok.hasMoreTokens()) {
            // If the token equals the requested module, use prefix
            String token = tok.nextToken();
            if (token.equals(module)) {
              result = License.PREFIX;
              break;
            }
          }
        }
      }
    } else {
      // A null module gets the default product's prefix without the map being examined.
      result = defaultProduct + "." + License.PREFIX;
    }
    return result;
  }
}

/*
 * Checks that LicenseVerifier does not accept a licence supplied only through the mms.license
 * configuration properties.
 */
package com.dalvebex.license;

import static org.junit.Assert.assertNull;

import java.util.Properties;
import org.junit.Test;

public class LicenseVerifierTest {

    @Test
    public void licenceGivenInConfigurationIsRefused() {
        Properties config = new Properties();
        config.setProperty("mms.license.user", "Some User");
        config.setProperty("mms.license.company", "Some Company");
        config.setProperty("mms.license.modules", "mms");
        config.setProperty("mms.license.type", License.RUNTIME_TYPE);
        config.setProperty("mms.license.sig", "AQIDBAUGBwgJCgsMDQ4PEA==");
        // readLicenseVerified must answer null for this configuration; any licence object returned
        // fails the test.
        assertNull(LicenseVerifier.readLicenseVerified("mms", null, false, config));
    }
}

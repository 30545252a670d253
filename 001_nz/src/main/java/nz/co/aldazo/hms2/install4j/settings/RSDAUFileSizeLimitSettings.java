package nz.co.aldazo.hms2.install4j.settings;

import java.util.Properties;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.messaging.MessageSpecConstants;

/**
 * Adds the default file size limits of the RSD01AU message spec to a user profile, one
 * for each HL7 version the spec accepts.
 */
class RSDAUFileSizeLimitSettings {

    private static final String SETTING_PREFIX = "messagespec." + MessageSpecConstants.RSDAU_APPTYPE + ".";
    private static final String SETTING_SUFFIX = ".maxfilesize";

    private static final String HL7_2_3_1 = "2.3.1";
    private static final String HL7_2_4 = "2.4";

    /**
     * @param userProperties user profile settings to add the limits to
     */
    void add(Properties userProperties) {
        userProperties.setProperty(SETTING_PREFIX + HL7_2_3_1 + SETTING_SUFFIX, ApplicationDefaults.DEFAULT_RSDAU_HL7_2_3_1_SIZE);
        userProperties.setProperty(SETTING_PREFIX + HL7_2_4 + SETTING_SUFFIX, ApplicationDefaults.DEFAULT_RSDAU_HL7_2_4_SIZE);
    }
}

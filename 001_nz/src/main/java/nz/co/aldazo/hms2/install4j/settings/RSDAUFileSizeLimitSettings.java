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

    /**
     * @param userProperties user profile settings to add the limits to
     */
    void add(Properties userProperties) {
        // The limits are set unconditionally, replacing any limits the profile already held. Each
        // key is the prefix, then the HL7 version setting, then the size suffix.
        userProperties.setProperty(SETTING_PREFIX + MessageSpecConstants.HL7_2_3_1_SETTING
                + MessageSpecConstants.MAX_FILE_SIZE_ATTRIBUTE_SUFFIX, ApplicationDefaults.DEFAULT_RSDAU_HL7_2_3_1_SIZE);
        userProperties.setProperty(SETTING_PREFIX + MessageSpecConstants.HL7_2_4_SETTING
                + MessageSpecConstants.MAX_FILE_SIZE_ATTRIBUTE_SUFFIX, ApplicationDefaults.DEFAULT_RSDAU_HL7_2_4_SIZE);
    }
}

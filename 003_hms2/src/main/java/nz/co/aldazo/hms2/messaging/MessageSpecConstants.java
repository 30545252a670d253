package nz.co.aldazo.hms2.messaging;

/**
 * Holds setting names and application type identifiers shared by the messaging code.
 */
public final class MessageSpecConstants {
    public static final String RSDAU_APPTYPE = "RSD01AU";
    public static final String HL7_2_3_1_SETTING = "hl7-2-3-1";
    public static final String HL7_2_4_SETTING = "hl7-2-4";

    // Append this to a service category name if the service category has a process.maxFileSize setting.
    // e.g. GMS.process.maxFileSize
    public static final String MAX_FILE_SIZE_ATTRIBUTE_SUFFIX = ".process.maxFileSize";

}

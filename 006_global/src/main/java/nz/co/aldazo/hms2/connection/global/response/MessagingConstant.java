package nz.co.aldazo.hms2.connection.global.response;

/**
 * Values used in messaging capabilities.
 */
public final class MessagingConstant {

    /**
     * Private so that the class only holds the nested enums and is never instantiated.
     */
    private MessagingConstant() {
    }

    /** Transport a party receives messages over. */
    public enum MessagingType {
        JMS, HTTP
    }

    /** Encryption interface of a capability. */
    public enum EncryptionType {
        HMS, XSP
    }

    /** Where encryption or validation is done. */
    public enum Mode {
        CLIENT, SERVER
    }

    /** Which side of a message a looked-up address is. */
    public enum AddressType {
        SENDER, RECIPIENT
    }
}

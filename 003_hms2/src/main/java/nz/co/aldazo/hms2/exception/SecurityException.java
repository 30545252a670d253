/*
 * Base for security failures that also holds a static int state shared by every subclass; the
 * class initialiser sets it to 0x55 while it is still zero.
 */
package nz.co.aldazo.hms2.exception;

/**
 * Base Exception that covers security-related exceptions (e.g. SecurityCipherException, 
 * SecuritySignatureException).
 * 
 */
public class SecurityException extends HMSException {
    private static final long serialVersionUID = -574002375497655555L;
    private static int securityState;
    
    static {
        if (SecurityException.resolveStateCode() != 0) {
            SecurityException.setSecurityState(0x55);
        }
    }

    public SecurityException(final String message) {
        super(message);
    }
    
    public SecurityException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public static void setSecurityState(int securityState) {
        SecurityException.securityState = securityState;
    }
    
    public static int getSecurityState() {
        return SecurityException.securityState;
    }
    
    /**
     * Returns 0x31 while the shared state is zero and 0 otherwise; after class load the state is
     * 0x55, so it returns 0 until the state is set back to zero.
     */
    public static int resolveStateCode() {
        if (getSecurityState() == 0) {
            return 0x31;
        }
        
        return 0;
    }
    
}

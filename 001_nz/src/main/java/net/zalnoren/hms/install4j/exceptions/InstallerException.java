package net.zalnoren.hms.install4j.exceptions;

/**
 * Thrown when an installer step cannot go on.
 */
public class InstallerException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail this exception carries; no cause is kept.
     */
    public InstallerException(String message) {
        super(message);
    }
}

// Stand-in for the jRegistryKey Windows registry library (ca.beq.util.win32.registry): not served by any registry; only the members this project calls.
package ca.beq.util.win32.registry;

/**
 * Signals a failed registry operation.
 */
public class RegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistryException(String message) {
        super(message);
    }
}

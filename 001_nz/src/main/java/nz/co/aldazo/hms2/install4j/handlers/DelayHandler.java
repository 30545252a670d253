package nz.co.aldazo.hms2.install4j.handlers;

import java.io.Serializable;

/**
 * Pauses an installer action, e.g. while a service starts or stops.
 */
public class DelayHandler implements Serializable {
    private static final long serialVersionUID = 1L;

    public static boolean delayFlag;
    public static boolean flowToggle;
    public static boolean toggleFlag;
    public static boolean controlFlag;

    /**
     * Waits for the given time.
     *
     * @param seconds time to wait, fractions allowed
     */
    public void delayInSeconds(double seconds) {
        try {
            // Fractions are cut to whole milliseconds, e.g. 1.2345 seconds sleeps 1234 ms.
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can see that the wait was cut short.
            Thread.currentThread().interrupt();
        }
    }
}

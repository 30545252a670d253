package nz.co.aldazo.hms2;

import java.util.EventObject;

/**
 * The event passed to {@link ShutdownListener}s when the application shuts
 * down.
 */
public class ShutdownEvent extends EventObject {
  private static final long serialVersionUID = -2281704536271386014L;

  /**
   * The source is the running application, or SystemProfile.class when none has been set.
   */
  public ShutdownEvent(Object source) {
    super(source);
  }
}

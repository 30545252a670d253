package nz.co.aldazo.hms2;

import java.util.EventListener;

/**
 * Listens for the shutdown of the application. The listeners added by
 * {@link SystemProfile#addShutdownListener(ShutdownListener)} are told from a
 * JVM shutdown hook.
 */
public interface ShutdownListener extends EventListener {

  /**
   * The application is shutting down: release resources and stop threads.
   */
  public void onShutdown(ShutdownEvent event);
}

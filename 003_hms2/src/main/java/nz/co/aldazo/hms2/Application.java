/*
 * Lifecycle contract: only start may throw checked exceptions.
 */
package nz.co.aldazo.hms2;

public interface Application {
  public void start() throws Exception;
  public void stop();
  public void shutdown();
}

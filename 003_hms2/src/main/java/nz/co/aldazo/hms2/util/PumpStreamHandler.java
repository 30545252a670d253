/*
 * Copies a child process's standard output and error into given output streams on two daemon
 * threads, each running a StreamPumper. Both setProcessOutputStream and setProcessErrorStream must
 * be called before start, since start and stop use both threads. stop waits for both pumps to end
 * and then flushes the targets. The process input stream is accepted but ignored.
 */
package nz.co.aldazo.hms2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PumpStreamHandler {
  private Thread outputPump;
  private Thread errorPump;
  private OutputStream outputStream;
  private OutputStream errorStream;
  public PumpStreamHandler(OutputStream outputStream, OutputStream errorStream) {
    this.outputStream = outputStream;
    this.errorStream = errorStream;
  }
  public PumpStreamHandler(OutputStream outputStream) {
    // Both process streams then write into the same target.
    this(outputStream, outputStream);
  }
  public PumpStreamHandler() {
    // Defaults to the JVM's standard output and error streams.
    this(System.out, System.err);
  }
  public void setProcessOutputStream(InputStream is) {
    createProcessOutputPump(is, outputStream);
  }
  public void setProcessErrorStream(InputStream is) {
    createProcessErrorPump(is, errorStream);
  }
  public void setProcessInputStream(OutputStream os) {
  }
  /**
   * Throws NullPointerException if either setter was not called first; a second start throws
   * IllegalThreadStateException from Thread.
   */
  public void start() {
    outputPump.start();
    errorPump.start();
  }
  /**
   * Each join blocks until that pump's input ends; interruptions and flush failures are swallowed
   * so every step still runs.
   */
  public void stop() {
    try {
      outputPump.join();
    } catch (InterruptedException e) {
    }
    try {
      errorPump.join();
    } catch (InterruptedException e) {
    }
    try {
      errorStream.flush();
    } catch (IOException e) {
    }
    try {
      outputStream.flush();
    } catch (IOException e) {
    }
  }
  protected OutputStream getErr() {
    return errorStream;
  }
  protected OutputStream getOut() {
    return outputStream;
  }
  protected void createProcessOutputPump(InputStream is,OutputStream os) {
    outputPump = createPump(is, os);
  }
  protected void createProcessErrorPump(InputStream is,OutputStream os) {
    errorPump = createPump(is, os);
  }
  protected Thread createPump(InputStream is,OutputStream os) {
    final Thread result = new Thread(new StreamPumper(is, os));
    // Daemon threads do not keep the JVM alive if a process never closes its streams.
    result.setDaemon(true);
    return result;
  }
}

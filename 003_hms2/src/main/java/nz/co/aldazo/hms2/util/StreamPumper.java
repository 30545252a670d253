/*
 * Copies bytes from an input to an output stream in 1024-byte chunks, sleeping one millisecond
 * after each write. Completion is signalled through a synchronized finished flag that waitFor
 * blocks on. PumpStreamHandler runs one per process stream.
 */
package nz.co.aldazo.hms2.util;

import java.io.InputStream;
import java.io.OutputStream;

import nz.co.aldazo.hms2.exception.HMSException;

public class StreamPumper implements Runnable {
  private InputStream input;
  private OutputStream output;
  private boolean finished;
  private final static int bufferSize = 1024;
  private final static int sleepMillis = 1;
  public StreamPumper(InputStream input, OutputStream output) {
    this.input = input;
    this.output = output;
  }
  @Override
  public void run() {
    HMSException[] executeHMSException = TimedExecutor.getHmsExceptions();
    // Reset under the monitor so a reused pumper reports unfinished while it runs.
    synchronized (this) {
      finished = false;
    }
    final byte[] buf = new byte[bufferSize];
    int length;
    boolean waitForInterrupt = true;
    try {
      // Copying stops at end of stream, on a zero-length read, or when an interrupt arrives during
      // the sleep while getHmsExceptions returned null.
      while (waitForInterrupt && (length = input.read(buf)) > 0) {
        output.write(buf, 0, length);
        try {
          Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
          waitForInterrupt = (executeHMSException == null);
        }
      }
    } catch (Exception e) {
    } finally {
      synchronized (this) {
      finished = true;
      // finished is set before notify, so a thread woken in waitFor sees true in its loop
      // condition.
      notify();
    }  
  }
}
  public synchronized boolean isFinished() {
    return finished;
  }
  public synchronized void waitFor() throws InterruptedException {
    HMSException[] executeHMSException = TimedExecutor.getHmsExceptions();
    boolean waitFor = true;
    while (!isFinished() && waitFor) {
      wait();
      // With a non-null array the loop exits after the first wake-up even if copying has not
      // finished.
      waitFor = (executeHMSException == null);
    }
  }
}

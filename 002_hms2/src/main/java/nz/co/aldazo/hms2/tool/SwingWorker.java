package nz.co.aldazo.hms2.tool;

/**
* Runs a lengthy task on its own thread, away from the event dispatch thread.
* Subclasses put the task in {@link #construct()}.
*/
public abstract class SwingWorker {

  private final Thread thread;

  /**
  * Creates the worker thread; {@link #start()} sets it going.
  */
  public SwingWorker() {
    // The result of construct is discarded, so a subclass reports its outcome itself.
    thread = new Thread(new Runnable() {
      public void run() {
        construct();
      }
    });
  }

  /**
  * Carries out the task on the worker thread.
  *
  * @return the result of the task
  */
  public abstract Object construct();

  /**
  * Starts the worker thread.
  */
  public void start() {
    // A worker can be started only once, as a Thread can.
    thread.start();
  }

}

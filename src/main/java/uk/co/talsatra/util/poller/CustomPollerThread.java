/*
 * Calls the abstract poll() repeatedly on its own thread, sleeping the configured interval before
 * each call. shutdown() sets the stop flag, interrupts the sleep, calls
 * ThreadUtil.waitForThreadToDie on this thread, and only then runs shutdownCustom(), so subclass
 * cleanup follows the end of the polling loop.
 */
package uk.co.talsatra.util.poller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.util.ThreadUtil;

public abstract class CustomPollerThread extends Thread {
  private Thread currentThread;
  protected boolean isShutdown = false;
  private int pollIntervalInMillisecs;
  private static Logger log = LoggerFactory.getLogger(CustomPollerThread.class);


  public CustomPollerThread(String name, int pollIntervalInMillisecs) {
    super(name);

    this.pollIntervalInMillisecs = pollIntervalInMillisecs;
    // Kept so shutdown(), run from another thread, interrupts and waits on the poller itself
    // rather than on the caller.
    this.currentThread = this;
  }

  @Override
  public void run() {
    while (!isShutdown) {
      try {
        Thread.sleep(pollIntervalInMillisecs);
      } catch (InterruptedException e) {
        // An interrupt during the sleep ends run() at once, with no last poll(); shutdown() relies
        // on this.
        Thread.interrupted();

        log.debug("Shutting down " + Thread.currentThread().getName() + "...");
        return;
      }

      try {
        poll();
      } catch (Throwable e) {
        log.error(e.toString(), e);
      }
    } //end loop
  }


  public void shutdown() {
    try {
      isShutdown = true;
      log.debug("Shut down initiated for " + currentThread.getName() + "...");
      currentThread.interrupt();

      ThreadUtil.waitForThreadToDie(currentThread);
      shutdownCustom();

      log.debug("Shut down completed for " + currentThread.getName() + "...");
    } catch (Throwable e) {
      log.error("Exception while stopping " + currentThread.getName() + " CustomThread|" + e, e);
    }
  }

  public abstract void poll() throws Exception;

  protected abstract void shutdownCustom();
}

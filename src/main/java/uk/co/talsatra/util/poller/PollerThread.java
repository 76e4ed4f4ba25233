/*
 * Polls a supplied PollerInterface on a dedicated thread: each cycle sleeps the interval, then
 * calls poll(), logging and swallowing any Throwable. shutdown() sets the stop flag, interrupts
 * the sleep, waits via ThreadUtil.waitForThreadToDie, then calls the delegate's shutdownCustom(),
 * so cleanup runs after polling has stopped.
 */
package uk.co.talsatra.util.poller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.util.ThreadUtil;

public class PollerThread extends Thread {
  private Thread currentThread;
  private boolean isShutdown = false;
  private int pollIntervalInMillisecs;
  private PollerInterface pollerInterface;
  private static Logger log = LoggerFactory.getLogger(PollerThread.class);


  public PollerThread(String name, int pollIntervalInMillisecs, PollerInterface pollerInterface) {
    super(name);

    this.pollIntervalInMillisecs = pollIntervalInMillisecs;
    this.pollerInterface = pollerInterface;
    this.currentThread = this;
  }

  @Override
  public void run() {
    while (!isShutdown) {
      try {
        Thread.sleep(pollIntervalInMillisecs);
      } catch (InterruptedException e) {
        // An interrupt while sleeping ends run() immediately with no final poll; this is how
        // shutdown() stops the loop.
        Thread.interrupted();

        log.debug("Shutting down " + Thread.currentThread().getName() + "...");
        return;
      }

      try {
        pollerInterface.poll();
      } catch (Throwable e) {
        log.error(e.toString(), e);
      }
    }
  }


  public void shutdown() {
    try {
      isShutdown = true;
      log.debug("Shut down initiated for " + currentThread.getName() + "...");
      currentThread.interrupt();

      ThreadUtil.waitForThreadToDie(currentThread);
      pollerInterface.shutdownCustom();

      log.debug("Shut down completed for " + currentThread.getName() + "...");
    } catch (Throwable e) {
      // Failures while waiting or in the delegate's cleanup are logged here rather than thrown to
      // the caller of shutdown().
      log.error("Exception while stopping " + currentThread.getName() + " CustomThread|" + e, e);
    }
  }
}

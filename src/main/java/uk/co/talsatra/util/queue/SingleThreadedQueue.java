/*
 * Feeds entries from a LinkedBlockingQueue to a QueueProcessor one at a time on a single dedicated
 * thread. Start it with init(), which sets isStarted before start(); run() exits at once if that
 * flag is unset. put() enqueues from any thread; shutdown() sets the flag and interrupts the
 * blocking take(), after which run() ends, leaving any still-queued entries unprocessed.
 */
package uk.co.talsatra.util.queue;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleThreadedQueue<T> extends Thread {
  private Logger log = LoggerFactory.getLogger(SingleThreadedQueue.class);
  private boolean shutdown = false;
  private LinkedBlockingQueue<T> queue;
  private boolean isStarted;
  private String threadName;
  private QueueProcessor<T> queueProcessor;


  public SingleThreadedQueue(final String threadName, final QueueProcessor<T> queueProcessor) {
    this.threadName = threadName;
    this.queueProcessor = queueProcessor;
    this.queue = new LinkedBlockingQueue<T>();
  }


  public void init() {
    isStarted = true;
    start();

    log.info("Queue processor '{}' has been started. "
        + "Make sure that shutdown() is called whenever the thread needs to be stopped.",
        threadName);
  }


  @Override
  public void run() {
    if (!isStarted) {
      log.error("Please start queue processor '{}' using the init() method instead of calling "
          + "start() or run() directly...", threadName);

      return;
    }

    while (!shutdown) {
      try {
        // Blocks until an entry arrives or the thread is interrupted.
        T queueEntry = queue.take();

        queueProcessor.processEntry(queueEntry);
      } catch (InterruptedException e) {
        // Clears the interrupt status; the loop then ends if shutdown() set the flag, otherwise it
        // returns to take().
        Thread.interrupted();
      } catch (Throwable e) {
        log.error(e.toString(), e);

        // A failing entry is logged and followed by a 2-second pause before the next take(), so
        // repeated failures do not spin the loop.
        sleepThread(2000);
      }
    }

    log.info("Queue processor '{}' has been stopped.", threadName);
  }


  private void sleepThread(int intervalInMillies) {
    try {
      Thread.sleep(intervalInMillies);
    } catch (InterruptedException e) {
      log.error(e.toString(), e);
    }
  }


  public void put(T entry) throws InterruptedException {
    // Only a warning: the entry is still queued and waits until init() starts the thread.
    if (!isStarted) {
      log.warn("Queue processor '{}' has not been started yet. "
          + "Please call init() to start the thread...", threadName);
    }

    if (shutdown) {
      throw new IllegalStateException("Shutdown process has been initiated for '" + threadName
          + "'. Entry will not be processed: " + entry);
    }

    // Null is dropped here because LinkedBlockingQueue.put throws NullPointerException on null.
    if (entry == null) {
      log.warn("NULL entry passed to {}. It will not be processed", threadName);
      return;
    }

    // The queue has no set capacity, so this blocks only at Integer.MAX_VALUE entries.
    queue.put(entry);
  }


  public void shutdown() {
    shutdown = true;
    // Wakes the worker from take() so it sees the flag.
    interrupt();
  }


  public boolean isShutdown() {
    return shutdown;
  }


  public LinkedBlockingQueue<T> getQueue() {
    return queue;
  }


  public boolean isStarted() {
    return isStarted;
  }


  public String getThreadName() {
    return threadName;
  }


  public QueueProcessor<T> getQueueProcessor() {
    return queueProcessor;
  }
}

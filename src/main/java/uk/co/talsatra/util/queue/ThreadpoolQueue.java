package uk.co.talsatra.util.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Work queue and rejection handler for a ThreadPoolExecutor.
 */
public class ThreadpoolQueue extends LinkedBlockingQueue<Runnable>
    implements RejectedExecutionHandler {

  private static final long serialVersionUID = -7285552314045542633L;
  private int initialCapacity;

  
  public ThreadpoolQueue(final int initialCapacity) {
    this.initialCapacity = initialCapacity;
  }


  @Override
  public boolean offer(Runnable o) {
    // Reporting full at initialCapacity makes the executor add threads up to its maximum before
    // queueing more.
    if (size() >= initialCapacity) {
      return false;
    }

    return super.offer(o);
  }


  // enqueues without the capacity check done in offer()
  @Override
  public boolean add(Runnable o) {
    if (super.offer(o)) {
      return true;
    }

    throw new IllegalStateException("Queue full");
  }


  public int getInitialCapacity() {
    return initialCapacity;
  }


  public void setInitialCapacity(int initialCapacity) {
    this.initialCapacity = initialCapacity;
  }


  @Override
  public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
    // Once the pool is at its maximum, rejected tasks are queued anyway, past initialCapacity;
    // after shutdown they are refused.
    if (executor.isShutdown()) {
      throw new RejectedExecutionException("Executor has been shut down");
    }
    add(r);
  }
}

/*
 * SingleThreadedQueue hands each dequeued entry here, one at a time.
 */
package uk.co.talsatra.util.queue;

public interface QueueProcessor<T> {
  public void processEntry(T entry);
}

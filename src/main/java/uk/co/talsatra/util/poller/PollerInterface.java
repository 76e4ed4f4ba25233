/*
 * PollerThread calls poll() each cycle and shutdownCustom() during shutdown().
 */
package uk.co.talsatra.util.poller;

public interface PollerInterface {
  public void poll() throws Exception;

  public void shutdownCustom();
}

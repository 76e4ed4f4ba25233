/*
 * Checked exception for a throughput count that went past its limit. Each constructor writes the
 * pair into the message as count/limit and keeps both values for the getters.
 */
package uk.co.talsatra.util.exception;

public class ThroughputCounterExceedExceptiion extends Exception {
  
  private static final long serialVersionUID = 7943289517356823538L;
  
  int count;
  int limit;

  public ThroughputCounterExceedExceptiion(int count, int limit) {
    super("Throughput Per Second Exceeded (Count/Limit) :" + count + "/" + limit);
    this.count = count;
    this.limit = limit;
  }

  /**
   * A caller message is placed before the formatted pair, separated by a blank line. For example,
   * count 12 and limit 10 give a message ending in ":12/10".
   */
  public ThroughputCounterExceedExceptiion(int count, int limit, String message) {
    super(message + "\n\nException:Throughput Per Second Exceeded (Count/Limit) :" + count + "/" + limit);
    this.count = count;
    this.limit = limit;
  }

  public ThroughputCounterExceedExceptiion(int count, int limit, String message, Throwable cause) {
    super(message + "\n\nException:Throughput Per Second Exceeded (Count/Limit) :" + count + "/" + limit, cause);
    this.count = count;
    this.limit = limit;
  }

  public int getCount() {
    return count;
  }

  public int getLimit() {
    return limit;
  }
}

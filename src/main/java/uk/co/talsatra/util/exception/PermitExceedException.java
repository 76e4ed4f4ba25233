/*
 * Checked exception for going over a permit maximum. Each constructor builds its message from the
 * maximum, optionally after a caller message and with a cause, and keeps the maximum for
 * getMaxPermits().
 */
package uk.co.talsatra.util.exception;

public class PermitExceedException extends Exception {
 
  private static final long serialVersionUID = 7943289517356823538L;

  int maxPermits;

  public PermitExceedException(int maxPermits) {
    super("Permit amount Exceeded (Maximum Permits) :" + maxPermits);
    this.maxPermits = maxPermits;
  }

  public PermitExceedException(int maxPermits, String message) {
    // The caller's message comes first, then a blank line, then the maximum.
    super(message + "\n\nException:Permits acquired Exceeded (Maximum Permits) :" + maxPermits);
    this.maxPermits = maxPermits;
  }

  public PermitExceedException(int maxPermits, String message, Throwable cause) {
    super(message + "\n\nException:Maximum Allowed permits per Session Exceeded (Maximum Permits) :" + maxPermits, cause);
    this.maxPermits = maxPermits;
  }

  public int getMaxPermits() {
    return maxPermits;
  }
}

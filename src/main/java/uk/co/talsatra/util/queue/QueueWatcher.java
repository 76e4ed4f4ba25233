/*
 * Logs queue-size alarms against two thresholds: sizes above warningLimit warn, and sizes above a
 * rising error bar log an error and raise the bar by errorLimit, so a growing queue logs one error
 * per step. The bar resets once the size drops below warningLimit. isTimeToLog() is a separate
 * throttle.
 */
package uk.co.talsatra.util.queue;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class QueueWatcher {
  private int logBreakIntervalInSecs = 30;
  private Logger logger;
  private String logMessage;
  private int warningLimit;
  private int errorLimit;
  /**
   * The current error bar; starts at errorLimit and climbs in errorLimit steps.
   */
  private int nextErrorLimit;
  private DateTime lastLoggedTimestamp;


  public QueueWatcher(final Logger logger, final String logMessage,
      final int warningLimit, final int errorLimit) {
    this.logger = logger;
    this.logMessage = logMessage;
    this.warningLimit = warningLimit;
    this.errorLimit = errorLimit;
    this.nextErrorLimit = errorLimit;
  }


  /**
   * With warningLimit 100 and errorLimit 500: size 600 logs an error and moves the bar to 1000;
   * size 700 then only warns; size 50 resets the bar to 500. A size equal to warningLimit changes
   * nothing.
   */
  public synchronized void check(final int queueSize) {
    if (queueSize > nextErrorLimit) {
      // logMessage is an SLF4J pattern; queueSize fills its placeholder.
      logger.error(logMessage, queueSize);

      nextErrorLimit += errorLimit;
    } else if (queueSize > warningLimit) {
      logger.warn(logMessage, queueSize);
    }
    else if (queueSize < warningLimit) {
      nextErrorLimit = errorLimit;
    }
  }


  /**
   * Returns true on the first call and then at most once per logBreakIntervalInSecs, recording the
   * time it answered true.
   */
  public synchronized boolean isTimeToLog() {
    if ((lastLoggedTimestamp == null) || lastLoggedTimestamp.isBefore(
        DateTime.now().minusSeconds(logBreakIntervalInSecs))) {
      lastLoggedTimestamp = DateTime.now();
      
      return true;
    }

    return false;
  }


  public Logger getLogger() {
    return logger;
  }


  public void setLogger(Logger logger) {
    this.logger = logger;
  }


  public int getWarningLimit() {
    return warningLimit;
  }


  public void setWarningLimit(int warningLimit) {
    this.warningLimit = warningLimit;
  }


  public int getErrorLimit() {
    return errorLimit;
  }


  public void setErrorLimit(int errorLimit) {
    this.errorLimit = errorLimit;
  }


  public String getLogMessage() {
    return logMessage;
  }


  public void setLogMessage(String logMessage) {
    this.logMessage = logMessage;
  }


  public int getLogBreakIntervalInSecs() {
    return logBreakIntervalInSecs;
  }


  public void setLogBreakIntervalInSecs(int logBreakIntervalInSecs) {
    this.logBreakIntervalInSecs = logBreakIntervalInSecs;
  }
}

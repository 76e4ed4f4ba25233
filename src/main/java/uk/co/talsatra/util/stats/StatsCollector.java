/*
 * Accumulates named integer counters in memory and flushes them through subclass hooks on each
 * poll interval and once more at shutdown. persistStats() calls createCurrentDateEntry(), builds a
 * "name=name + delta" list, substitutes it for #fields_list# in the subclass's update query, runs
 * it and clears the map. Counter access and the flush are synchronized on this object, so
 * increments and a flush never interleave.
 */
package uk.co.talsatra.util.stats;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.poller.CustomPollerThread;

public abstract class StatsCollector extends CustomPollerThread {
  private HashMap<String, Integer> stats = new HashMap<String, Integer>();
  private Logger log = LoggerFactory.getLogger(StatsCollector.class);


  public StatsCollector(int pollIntervalInMillies) {
    super("StatsCollector", pollIntervalInMillies);
  }


  public synchronized void incrementStats(String fieldName) {
    incrementStats(fieldName, 1);
  }


  public synchronized void incrementStats(String fieldName, int value) {
    Integer currentValue;
    currentValue = stats.get(fieldName);

    if (currentValue == null) {
      // This zero is overwritten just below, so a new name simply starts at the increment.
      stats.put(fieldName, 0);
      currentValue = 0;
    }

    stats.put(fieldName, currentValue + value);
  }


  public synchronized void persistStats() {
    try {
      createCurrentDateEntry();

      // createCurrentDateEntry() has already run, even when there is nothing to flush.
      if (stats.isEmpty()) {
        return;
      }

      StringBuilder str = new StringBuilder();
      boolean firstEntry = true;

      for (Map.Entry<String, Integer> entry : stats.entrySet()) {
        String fieldName = entry.getKey();
        Integer statsIncrement = entry.getValue();

        if (firstEntry) {
          firstEntry = false;
        } else {
          str.append(",");
        }

        // For {hits=3, misses=1} this yields "hits=hits + 3,misses=misses + 1"; HashMap order is
        // unspecified, so field order varies.
        str.append(fieldName).append("=").append(fieldName).append(" + ").append(statsIncrement);
      }


      String query = StringUtil.replaceAll(getUpdateQuery(), "#fields_list#", str.toString());

      log.info("Updating stats | {}", stats.toString());
      executeUpdateQuery(query);
      // Cleared only after executeUpdateQuery returns; if any step throws, the counts stay and are
      // sent again, plus new increments, on the next flush.
      stats.clear();
    } catch (Exception e) {
      // Failures, including SQLException from createCurrentDateEntry, are logged and not rethrown,
      // so polling and shutdown continue.
      log.error(e.toString(), e);
    }
  }


  @Override
  public void poll() throws Exception {
    persistStats();
  }


  @Override
  protected void shutdownCustom() {
    persistStats();
  }


  /** Method to persist data into underlying storage */
  protected abstract void executeUpdateQuery(String updateQuery);

  /**
   * Must contain #fields_list#, which persistStats replaces with the counter list.
   */
  protected abstract String getUpdateQuery();

  /** Method to create a new entry if not already created for today */
  protected abstract void createCurrentDateEntry() throws SQLException;
}

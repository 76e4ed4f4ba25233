package uk.co.talsatra.session;

/**
 * JMX view of a BerkeleyDatabaseDPL: its location, operation counts and average times in ms.
 */
public interface BerkeleyDatabaseDPLMBean<T> {

	public void syncRecords();

	public void purge();

	public String getDbPath();

	public String getDbName();

	public int getAutoSyncIntervalInSecs();

	public long getAddCount();

	public long getFetchCount();

	public long getDeleteCount();

	public long getUpdateCount();

	public long getExpiredRecordsCount();

	public long getSyncCount();

	public float getAddTime();

	public float getFetchTime();

	public float getDeleteTime();

	public float getUpdateTime();

	public float getExpiredRecordsTime();

	public float getSyncTime();

	public long getSize();
}

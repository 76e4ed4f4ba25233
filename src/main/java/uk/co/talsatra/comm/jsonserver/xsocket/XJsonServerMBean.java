/*
 * Read-only JMX view of an XJsonServer's port, shutdown state, request counters, timing,
 * throughput and thread pool figures.
 */
package uk.co.talsatra.comm.jsonserver.xsocket;

public interface XJsonServerMBean<T> {

	public int getPort();

	public boolean isShutdown();

	public long getCurrentlyRunningRequests();

	public long getTotalRequests();

	public long getTotalErrors();

	public float getRequestProcessingTime();

	public String getRequestThroughput();

	public int getActiveThreadsCount();

	public int getMaxThreadsCount();

	public int getQueueSize();
}

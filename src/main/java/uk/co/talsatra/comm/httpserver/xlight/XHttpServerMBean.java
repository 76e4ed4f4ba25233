/*
 * JMX management interface exposing XHttpServer's port, context, request counters, timing, and the
 * queue sizes and activity of its two thread pools. XHttpServer registers itself under it, and
 * pool figures read -1 when a pool was not created.
 */
package uk.co.talsatra.comm.httpserver.xlight;

public interface XHttpServerMBean {

	public int getPort();

	public String getContext();

	public long getCurrentlyRunningRequests();

	public long getTotalRequests();

	public long getTotalErrors();

	public float getRequestProcessingTime();

	public String getRequestThroughput();

	public long getServerThreadpoolQueueSize();

	public long getExecutorThreadpoolQueueSize();

	public int getServerThreadpoolActiveCount();

	public long getServerThreadpoolMaxThreadsCount();

	public int getExecutorThreadpoolActiveCount();

	public long getExecutorThreadpoolMaxThreadsCount();

}

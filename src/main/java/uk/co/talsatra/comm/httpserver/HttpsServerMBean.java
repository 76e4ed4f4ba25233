/*
 * JMX management interface that HttpsServer implements and registers, exposing its port, context,
 * mode, request counters, timing and worker pool state.
 */
package uk.co.talsatra.comm.httpserver;

public interface HttpsServerMBean {

	public int getPort();
	public String getContext();
	public boolean isCloseConnectionBeforeHandler();

	public long getCurrentlyRunningRequests();
	public long getTotalRequests();
	public long getTotalErrors();
	public float getRequestProcessingTime();
	public String getRequestThroughput();

	//////////////////// Thread pool information ///////////////////////
	public int getActiveThreadsCount();
	public int getMaxThreadsCount();
	public int getQueueSize();
}

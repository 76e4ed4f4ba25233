package uk.co.talsatra.comm.httpclient;

/**
 * HttpClientMBean.java
 * <p>
 * Contains getters for different statistics of {@link HttpClient}
 * <p>
 */
public interface HttpClientMBean {
	
	/**
	 * Returns total requests since server startup which are either transmitted to target via
	 * {@link HttpClient#sendRequestInBackground(String, java.util.HashMap)}, {@link HttpClient#sendRequestNow(String, java.util.HashMap, boolean)}
	 * or inserted into retry database
	 * 
	 * @return total requests which are either transmitted to destination or retried
	 */
	public long getTotalRquests();
	
	/**
	 * Returns total requests which are transmitted to target since server start up
	 * @return total requests which are transmitted to target
	 */
	public long getSentRequests();
	
	/**
	 * Returns total requests which are transmitted to target but failed
	 * @return total requests which are transmitted to target but failed
	 */
	public long getFailedRequests();
	
	/**
	 * Returns total time spent in SENDING requests
	 * @return total time spent in SENDING requests
	 */
	public float getSentTime();
	
	/**
	 * Returns throughput of {@link HttpClient}
	 * @return throughput of {@link HttpClient}
	 */
	public String getSentThroughput();
	
	/**
	 * Returns approximate queue size
	 * @return approximate queue size
	 */
	public long getThreadPoolQueueSize();
	
	/**
	 * Returns total number of requests inserted into HTTP retry queue
	 * @return total number of requests inserted into HTTP retry queue
	 */
	public String getRetryQueueSize();
	
	/**
	 * Return MAX number of HTTP requests which can be sent to destination in parallel
	 * @return MAX number of HTTP requests which can be sent to destination in parallel
	 */
	public int getMaxConnectionsPerRoute();
	
	/**
	 * Set MAX number of HTTP requests which can be sent to one destination in parallel
	 * @param maxConnectionsPerRoute value as MAX number of HTTP requests which can be sent to destination in parallel
	 */
	public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute);
	
	/**
	 * Return MAX number of HTTP requests which can be sent to destinations in parallel
	 * @return MAX number of HTTP requests which can be sent to destinations in parallel
	 */
	public int getMaxTotalConnections();
	
	/**
	 * Set MAX number of HTTP requests which can be sent to destinations in parallel
	 * @param maxTotalConnections value as MAX number of HTTP requests which can be sent to destinations in parallel
	 */
	public void setMaxTotalConnections(int maxTotalConnections);
	
	/**
	 * Return number of available connections
	 * @return number of available connections
	 */
	public int getAvailableConnections();
	
	/**
	 * Return number of leased connections
	 * @return number of leased connections
	 */
	public int getLeasedConnections();
	
	/**
	 * Return number of active threads in the thread pool
	 * @return number of active threads in the thread pool
	 */
	public int getActiveThreadPoolSize();
	
	/**
	 * Return largest number of threads in pool since server started
	 * @return largest number of threads in pool since server started
	 */
	public int getMaxThreadPoolSize();
	
	/**
	 * Return invalid requests received for sending to client via {@link HttpClient#sendRequestInBackground(String, java.util.HashMap)}
	 * @return invalid requests received for sending to client via {@link HttpClient#sendRequestInBackground(String, java.util.HashMap)}
	 */
	public long getInvalidRequests();

}

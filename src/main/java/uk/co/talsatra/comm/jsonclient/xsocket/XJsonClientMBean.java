/*
 * Management interface through which XJsonClient registers itself with JMX. It exposes read-only
 * request counters, timing, queue and pool figures, plus setters that change connection-pool
 * limits at runtime.
 */
package uk.co.talsatra.comm.jsonclient.xsocket;

public interface XJsonClientMBean {

	public boolean isAsynchronous();

	public boolean isShutdown();

	public long getTotalRquests();

	public long getSentRequests();

	public long getFailedRequests();

	public float getSentTime();

	public String getSentThroughput();

	public int getQueueSize();

    public void setMaxActiveConnections(int maxActive) ;

    public void setMaxActiveConnectionsPerServer(int maxActivePerServer);
    	
	public void setMaxIdleConnections(int maxIdle) ;
    
    public void setConnectionIdleTimeMillis(int pooledMaxIdleTimeMillis) ;

	public int getMaxActiveConnections() ;

	public int getMaxActiveConnectionsPerServer() ;
    	
	public int getMaxIdleConnections() ;
	    
    public int getConnectionIdleTimeMillis() ;

	public int getCurrentlyActiveConnections() ;
	
	/**
	 * Returned as a string so it can carry the "(Global)" suffix and the -1 or -100 markers.
	 */
	public String getRetryQueueSize();
}

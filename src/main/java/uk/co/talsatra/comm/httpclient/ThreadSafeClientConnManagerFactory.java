/*
 * Implements Apache HttpClient's ClientConnectionManagerFactory hook by building a
 * ThreadSafeClientConnManager, a pooled connection manager that several threads can use at once,
 * from the given parameters and scheme registry.
 */
package uk.co.talsatra.comm.httpclient;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Instantiates {@link ThreadSafeClientConnManager} with the given parameters
 * <p>
 */
public class ThreadSafeClientConnManagerFactory implements ClientConnectionManagerFactory {
	
	/**
	 * 
	 * @see ClientConnectionManagerFactory#newInstance(HttpParams,
	 *      SchemeRegistry)
	 */
	public ClientConnectionManager newInstance(HttpParams params, SchemeRegistry registry) {
		// Each call makes a new manager, so each caller gets its own connection pool.
		return new ThreadSafeClientConnManager(params, registry);
	}

}

/*
 * Callback given each request already decoded into an object of type T.
 */
package uk.co.talsatra.comm.jsonserver.xsocket;

public interface XJsonRequestHandler<T> {
	public void processRequest(T request);
}

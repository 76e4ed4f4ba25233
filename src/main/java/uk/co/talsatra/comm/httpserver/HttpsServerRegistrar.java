/*
 * Chooses the handler for a request's parameters, using a single lazily created shared instance.
 * getHandler tries the custom hook first, then handlers registered for an exact parameter name and
 * value, then the global handler, which stays null if none was registered.
 */
package uk.co.talsatra.comm.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HttpsServerRegistrar {
	private static HttpsServerRegistrar instance;
	private HttpsServerRequestHandler globalHandler;
	private ArrayList<ParameterCondition> handlers = new ArrayList<ParameterCondition>();
	private CustomHttpsHandler customHandler;
	
	private HttpsServerRegistrar() {
		
	}
	
	public static HttpsServerRegistrar getInstance() {
		if (null == instance) {
			instance = new HttpsServerRegistrar();
		}
		return instance;
	}
	
	/**
	 * Conditions are compared by name and value only, so the same pair cannot be registered twice,
	 * even with a different handler.
	 */
	public void registerHandler(String parameterName, String parameterValue, HttpsServerRequestHandler handler) {
		if (parameterName == null) {
			throw new IllegalArgumentException("Parameter name cannot be NULL");
		}
		if (parameterValue == null) {
			throw new IllegalArgumentException("Parameter value cannot be NULL");
		}
		if (handler == null) {
			throw new IllegalArgumentException("Request handler cannot be NULL");
		}
		
		ParameterCondition condition = new ParameterCondition(parameterName, parameterValue, handler);
		
		if (handlers.contains(condition)) {
			throw new IllegalArgumentException("Handler already registered. Name: "+parameterName+", Value: "+parameterValue);
		}
		
		handlers.add(condition);
	}
	
	public void registerGlobalHandler(HttpsServerRequestHandler handler) {
		if (handler == null) {
			throw new IllegalArgumentException("Global request handler cannot be NULL");
		}
		globalHandler = handler;
	}
	
	public void setCustomHandler(CustomHttpsHandler customHandler) {
		this.customHandler = customHandler;
	}
	
	public HttpsServerRequestHandler getHandler(HttpExchange t, HashMap<String, String> parameters) {

		if (customHandler != null) {
			HttpsServerRequestHandler tmpHandler = customHandler.getCustomHandler(t, parameters);
			if (tmpHandler != null) {
				return tmpHandler;
			}
		}
		
		// When several parameters each match a registered condition, HashMap iteration order
		// decides the winner, not registration order.
		for(Map.Entry<String, String> entry : parameters.entrySet()) {
			// The probe has no handler; indexOf finds the registered entry by case-sensitive name
			// and value equality.
			ParameterCondition tmp = new ParameterCondition(entry.getKey(), entry.getValue(), null);
			
			int index = -1;
			if ((index = handlers.indexOf(tmp)) != -1) {
				return handlers.get(index).getHandler();
			}
		}
		
		return globalHandler;
	}
}

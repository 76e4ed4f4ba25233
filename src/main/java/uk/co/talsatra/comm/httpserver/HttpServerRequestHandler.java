package uk.co.talsatra.comm.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;

/**
 * Interface for handling the HTTP requests. 
 */
public interface HttpServerRequestHandler 
{
    public String handleRequest(HttpExchange exchange, HashMap<String,String> parameters);
}

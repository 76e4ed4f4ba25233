package uk.co.talsatra.comm.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.constants.HttpServerConstants;
import uk.co.talsatra.util.DefaultThreadFactory;
import uk.co.talsatra.util.SmsUtil;
import uk.co.talsatra.util.ThreadUtil;

/**
 * This class handles the external Http GET and POST request and responds with
 * the body returned by the requestHandler. A requestHandler is passed
 * from an implementing class. The requestHandler deals with the
 * request and returns the response body that is sent back to the external application.
 */
@Deprecated
public class HttpServer implements HttpHandler 
{
	
	// Instance Variables
	private com.sun.net.httpserver.HttpServer server = null;
	private int port;
	private String context;
    private ThreadPoolExecutor threadPoolExecuter;
    // Flag to close the HTTP connection before passing the request to an implementing class for processing. 
    private boolean closeConnectionBeforeHandler = true;  

    // Logger
    private static Logger log =  LoggerFactory.getLogger(HttpServer.class);
    
    private HttpServerRequestHandler requestHandler;

    /**
     * Constructor
     *  
     * @param port
     * @param context
     * @param threadPoolSize
     * @param requestHandler
     * @param closeConnectionBeforeHandler
     * @throws Exception
     */
    public HttpServer(int port, 
                      String context, 
                      int threadPoolSize, 
                      HttpServerRequestHandler requestHandler,
                      boolean closeConnectionBeforeHandler) throws Exception {
        this.port = port;
        this.context = context;
        this.requestHandler = requestHandler;
        this.closeConnectionBeforeHandler = closeConnectionBeforeHandler;
        
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(port), HttpServerConstants.get().HTTP_SERVER_BACKLOG);
        server.createContext(context, this);    

        threadPoolExecuter = new ThreadPoolExecutor(
                threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS, 
                new LinkedBlockingQueue<Runnable>(), 
                new DefaultThreadFactory("HttpServerThreadPool"));
        
        server.setExecutor(threadPoolExecuter);
        
        log.info("Starting HTTP server on Port: " + port + " Context: " + context);
        server.start();
        log.info("HTTP server started on Port: " + port + " Context: " + context);
    }

    public int getPort() {
        return this.port;
    }
    
    public String getContext() {
        return this.context;
    }

    /**
     * Shuts down the HTTP Server.
     */
    public void shutdown() {
    	if (server != null) {
    		log.info("Stopping HTTP server on Port: " + port + " Context: " + context);
            // Wait for 1 second
            server.stop(1);
            ThreadUtil.stopThreadPool(threadPoolExecuter);
            log.info("HTTP server stopped on Port: " + port + " Context: " + context);
    	}
    }

    /**
     * Handles the request from external system.
     * It parses the request received, passes it the request Handler and returns 
     * a message back to the external system. It also closes all the streams used.
     */
    @Override
	public void handle(HttpExchange exchange) throws IOException {


        InputStream is = null;
        OutputStream os = null;
        String responseBody = null;
        
        try {
            String request = null;
            StringBuilder buf = new StringBuilder();
            is = exchange.getRequestBody();
            os = exchange.getResponseBody();

            int b;
            
            // Read the request body
            while ((b = is.read()) != -1) {
                buf.append((char) b);
            }

            // GET and POST request string received from external system
            // e.g. GET /?text=hello&msisdn=+920000000000
            if (exchange.getRequestMethod().equals("POST")) {
                if (buf.length() > 0) {
                    request = buf.toString();
                }
            } 
            else if (exchange.getRequestMethod().equals("GET")) {
                request = exchange.getRequestURI().getRawQuery();
            } 
            else {
                log.warn("Invalid request received. Ignoring|{}", exchange.toString());
            }

            // Close connection
            if (closeConnectionBeforeHandler) {
                sendResponse(exchange, is, os, responseBody);
            }

            try {
                // Parses the request e.g. GET /?text=hello&msisdn=+920000000000 into a hash map 
                // Key=text, Value=hello
                // Key=msisdn, Value=920000000000
                HashMap<String, String> parameters = parseParameters(request);
                log.info("HTTP-RECIEVED|{}", parameters);

                // Process the request
                responseBody = requestHandler.handleRequest(exchange, parameters);
            }
            catch (Throwable e) {
                log.error("Error processing request HTTP request", e);
            }

            // Respond to the external system
            if (!closeConnectionBeforeHandler) {
                sendResponse(exchange, is, os, responseBody);
            }
            else if (responseBody != null && !responseBody.equals("")) {
                log.warn("Ignoring response body. The AUTO_CLOSED_HTTP_CONNECTION flag in http_server.properties is set to true. ResponseBody: {}", responseBody); 
            }
        } 
        catch (Throwable e) {
        	log.error(e.toString(),e);
        } 
        finally {
        	if (exchange != null) {
        		exchange.close();
        	}
            if (is != null){
                is.close();
            }
            if (os != null){
                os.close();
            }
        }
    }
   
    /**
     * Send a HTTP response body back to the external application
     * 
     * @param exchange
     * @param is
     * @param os
     * @param responseBody
     * @return
     * @throws IOException
     */
    private OutputStream sendResponse(HttpExchange exchange, InputStream is, OutputStream os, String responseBody) throws IOException {
        try {
            if (responseBody == null) {
                responseBody = "";
            }
            // Send a Http response with status code 200 to the external system
            byte[] responseBytes = responseBody.getBytes();
            exchange.sendResponseHeaders(200, responseBytes.length);
            os.write(responseBytes);
            os.flush();
        }
        finally {
	        if (exchange != null) {
	            exchange.close();
			}
	        if (is != null) {
			    is.close();
			    is = null;
			}
		    if (os != null) {
			    os.close();
			    os = null;
		    }
        }
		    
        return os;
    }

   
    /**
     * Parses the GET/POST request received from the external system and creates a 
     * hash map with key and value e.g. text=hello will be parsed as 
     * key=text and value=hello
     * 
     * @param queryString
     * @return
     */
    private HashMap<String, String> parseParameters(String queryString) throws Exception {
    	// A hash map containing the parsed request parameters
        HashMap<String, String> retVal = new HashMap<String, String>();

        if ((queryString == null) || (queryString.equals(""))) {
            return retVal;
        }
        
        boolean isUrduMessage = false;
        if(queryString.indexOf(HttpServerConstants.get().CHARSET_FOR_URDU) != -1 && queryString.indexOf(HttpServerConstants.get().CODING_FOR_URDU) != -1) {
        	// The message is Urdu message
    			isUrduMessage = true;
        }
        
        // Parse a http request e.g. ?text=hello&msisdn=+920000000000 into key=value pairs
        // with & as the delimiter
        StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");

        while (queryTokenizer.hasMoreTokens()) {
            String token = queryTokenizer.nextToken();
            // token could be text=hello
            // token could be msisdn=+920000000000
			if ((token != null) && !token.equals("")) {
	            // = will be the delimiter for each token
				StringTokenizer parameterTokenizer = new StringTokenizer(token, "=");

				if (parameterTokenizer.countTokens() >= 2) {
	                // Name will be text or msisdn
					String name = parameterTokenizer.nextToken();
	                // The value will be hello or +920000000000
					String originalValue = parameterTokenizer.nextToken("").substring(1);
	                // URL-decode the value
					String decodedValue = URLDecoder.decode(originalValue,"UTF-8");
					
					// If the value is an Urdu message
					if(name.equals(HttpServerConstants.get().TEXT_PARAMETER_NAME) && isUrduMessage) {
			    		decodedValue = SmsUtil.convertToUrdu(originalValue);
					}
					// Remove the leading + from the MSISDN number e.g. +920000000000 will become 920000000000.
					// A raw + has been decoded to a space, which goes the same way.
					if(name.equals(HttpServerConstants.get().MSISDN_PARAMETER_NAME) && (decodedValue.startsWith("+") || originalValue.startsWith("+"))) {
						decodedValue = decodedValue.substring(1);
					}
					// This will become text=hello or msisdn=920000000000
		            retVal.put(name,decodedValue);
				}
	            else if (parameterTokenizer.countTokens() == 1) {
	            	retVal.put(parameterTokenizer.nextToken(),"");
	            }
			}
        }

        return retVal;
    }

}

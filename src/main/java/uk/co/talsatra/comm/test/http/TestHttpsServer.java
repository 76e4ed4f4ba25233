/*
 * Serves HTTPS on localhost port 9966, logging parsed request parameters and replying 200 with
 * body "OK". main loads a JKS keystore from pb.keystore for both key and trust managers and hands
 * the resulting TLS context to the server. Per-connection parameters come from the JVM's default
 * SSL context. handle reads the body or query string and passes it to parseParameters, which
 * splits it, URL-decodes values and applies the Urdu and MSISDN rules. sendResponse then writes
 * the reply and closes the exchange.
 */
package uk.co.talsatra.comm.test.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.comm.constants.HttpServerConstants;
import uk.co.talsatra.util.SmsUtil;

public class TestHttpsServer implements HttpHandler {
    private static Logger log = LoggerFactory.getLogger(TestHttpsServer.class);

    public static void main(String[] args) {
        try {            
            // Binding to "localhost" accepts only loopback connections; a backlog of 0 lets the
            // system choose the queue length.
            InetSocketAddress address = new InetSocketAddress("localhost", 9966);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // initialise the keystore
            char[] password = "KEYSTORE_PASSWORD".toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            // try-with-resources closes the stream even if load fails. A missing file or wrong
            // password throws into the outer catch, and the server never starts.
            try (FileInputStream fis = new FileInputStream("pb.keystore")) {
                ks.load(fis, password);
            }
            // setup the key manager factory
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, password);
            // setup the trust manager factory
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            // Trust anchors come from the same keystore that holds the server key.
            tmf.init(ks);
            
            // setup the HTTPS context and parameters
        	sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // The keystore-backed context passed here is the one the server uses for handshakes;
            // configure only adjusts per-connection parameters.
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                public void configure (HttpsParameters params) {
                    try {
                        // use the default SSL context
                        SSLContext c = SSLContext.getDefault();
                        SSLEngine engine = c.createSSLEngine();
                        params.setNeedClientAuth(false);
                        params.setCipherSuites(engine.getEnabledCipherSuites());
                        params.setProtocols(engine.getEnabledProtocols());

                        // get the default parameters
                        SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
                        params.setSSLParameters(defaultSSLParameters);
                    }  catch (Exception ex) {
                        log.error(ex.toString(), ex);
                        log.error("Failed to create HTTPS port");
                    }
                }
            });
            
            // Every path under "/" goes to a new instance of this class.
            httpsServer.createContext("/", new TestHttpsServer());
            httpsServer.start();
        } catch (  Throwable exception) {
            log.error(exception.toString(), exception);
            log.error("Failed to create HTTPS server on port 9966 of localhost");
        }
    }

    @Override
    public void handle(HttpExchange t) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            String request = null;
            StringBuilder buf = new StringBuilder();
            is = t.getRequestBody();
            os = t.getResponseBody();
            int b;
            // Each byte is appended as one char, so a multi-byte UTF-8 sequence becomes several
            // separate characters.
            while ((b = is.read()) != -1) {
                buf.append((char) b);
            }

            // Only POST bodies and GET query strings are parsed. An empty POST body or any other
            // method leaves request null, which parseParameters turns into an empty map.
            if(t.getRequestMethod().equals("POST")) {
                if(buf.length() > 0) {
                    request = buf.toString();
                }
            } else if(t.getRequestMethod().equals("GET")) {
                request = t.getRequestURI().getRawQuery();
            } else {
                log.warn("Invalid request received. Ignoring|{}", t.toString());
            }

            // Parse errors are caught here so the "OK" reply is still sent.
            try {
                //parse parameters
                HashMap<String, String> parameters = parseParameters(request);
                log.info("HTTP-RECIEVED|{}", parameters);
            }catch (Throwable e) {
                log.error("Error processing request HTTP request", e);
            }
            sendResponse(t, is, os, "OK");
        }catch(Throwable e) {
            log.error(e.toString(), e);
        }finally {
            if (t != null) {
                t.close();
            }

            if (is != null) {
                is.close();
            }

            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Sends a 200 reply, then closes the exchange and both streams even if writing fails. A null
     * body becomes empty. The declared length is the body's char count, which for ASCII text such
     * as "OK" is 2 bytes.
     */
    private OutputStream sendResponse(HttpExchange t, InputStream is, OutputStream os, String responseBody) throws IOException {
        try {
            if(responseBody == null) {
                responseBody = "";
            }
            t.sendResponseHeaders(200, responseBody.length());
            os.write(responseBody.getBytes());
            os.flush();
        } finally {
            if (t != null) {
                t.close();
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

    private HashMap<String, String> parseParameters(String queryString) throws Exception {
        String decodedValue;
        String name;

        HashMap<String, String> retVal = new HashMap<String, String>();
        // Null or empty input yields an empty map rather than an error.
        if(queryString == null || queryString.equals("")) {
            return retVal;
        }
        boolean isUrduMessage = false;
        // Urdu mode is switched on when both the charset and coding markers appear anywhere in the
        // raw query, not only in one parameter.
        if(queryString.indexOf(HttpServerConstants.get().CHARSET_FOR_URDU) != -1 && queryString.indexOf(HttpServerConstants.get().CODING_FOR_URDU) != -1) {
            isUrduMessage = true;
        }
        StringTokenizer queryTokenizer = new StringTokenizer(queryString, "&");
        while(queryTokenizer.hasMoreTokens() == true) {
            String token = queryTokenizer.nextToken();
            if(token != null && !token.equals("")) {
                StringTokenizer parameterTokenizer = new StringTokenizer(token, "=");
                // StringTokenizer skips empty pieces, so "name=" gives one token, stored with an
                // empty value, and "=value" stores "value" as a name with an empty value.
                if(parameterTokenizer.countTokens() >= 2) {
                    name = parameterTokenizer.nextToken();
                    // nextToken("") switches to no delimiters and returns the rest of the token,
                    // leading "=" included, which substring(1) drops: "text=a=b" gives name "text"
                    // and value "a=b".
                    String originalValue = parameterTokenizer.nextToken("").substring(1);
                    // URLDecoder turns "+" into a space, so a literal plus arrives as %2B, or as
                    // the space that a raw leading "+" of the msisdn becomes.
                    decodedValue = URLDecoder.decode(originalValue, "UTF-8");
                    if(name.equals(HttpServerConstants.get().TEXT_PARAMETER_NAME) && isUrduMessage == true) {
                        // Urdu text is converted from the raw, undecoded value, and the result
                        // replaces the URL-decoded one.
                        decodedValue = SmsUtil.convertToUrdu(originalValue);
                    }
                    if(name.equals(HttpServerConstants.get().MSISDN_PARAMETER_NAME)) {
                        // Only one leading "+" (or the space a raw one was decoded to) is removed.
                        if(decodedValue.startsWith("+") || originalValue.startsWith("+")) {
                            decodedValue = decodedValue.substring(1);
                        }
                    }
                    // A repeated name keeps only its last value.
                    retVal.put(name, decodedValue);
                } else if(parameterTokenizer.countTokens() == 1) {
                    name = parameterTokenizer.nextToken();
                    retVal.put(name, "");
                }
            }
        }
        return retVal;
    }
}

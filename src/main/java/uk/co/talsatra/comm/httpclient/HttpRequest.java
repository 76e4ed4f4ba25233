package uk.co.talsatra.comm.httpclient;

import com.sleepycat.persist.model.Persistent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import uk.co.talsatra.session.retry.RetryHandlerInterface;

/**
 * HttpRequest.java
 * <p>
 * Used for storing parameters and the URL. This class also parses the URL into
 * parameters
 * <p>
 */
@Persistent
public class HttpRequest implements Serializable {
	/**
	 * Changing this stops instances serialized under the current value from deserializing.
	 */
	private static final long serialVersionUID = -2902122958708351563L;
	/**
	 * The URL and query-string fields below are built once and cached. Nothing in this class
	 * resets them, so changing the parameter map after the first getter call leaves them stale.
	 */
	private String rawUrl;
	private String queryString;
	private String unencodedQueryString;
	private String unencodedUrl;
	private String url;
	private HashMap<String, Parameter> parameters;
	private RetryHandlerInterface<HttpRequest> retryHandler;

	/**
	 * 
	 * No-argument constructor is required for Berkeley DB JE
	 * 
	 */
	public HttpRequest() {
	}

	/**
	 * Takes a full fledged URL (with query string) as parameter and parses the
	 * query string into parameters and their respective values
	 * 
	 * @param fullURL
	 *            full fledged URL (with query string) to parse
	 * @throws UnsupportedEncodingException
	 *             if fields could not be decoded
	 */
	public HttpRequest(String fullURL) throws UnsupportedEncodingException {
		if ((fullURL != null) && (!fullURL.equals("")) && (fullURL.trim().startsWith("http://") || fullURL.trim().startsWith("https://"))) {
			fullURL = fullURL.trim();
			// assign to raw URL
			rawUrl = fullURL;
			// initialise parameters
			parameters = new HashMap<String, Parameter>();
			// parse query parameters
			if (fullURL.indexOf("?") != -1) {
				// first part of the URL
				StringTokenizer fullUrlTokenizer = new StringTokenizer(fullURL, "?");
				// http://host.example/path/to/service
				url = fullUrlTokenizer.nextToken();
				// parameters if any part of the URL
				if (fullUrlTokenizer.hasMoreTokens()) {
					String queryString = fullUrlTokenizer.nextToken();
					// The original, still-encoded query string is cached, so getQueryString
					// returns it as received rather than rebuilding it from the decoded
					// parameters.
					this.queryString = queryString;
					// parse each parameter
					StringTokenizer queryStringTokenizer = new StringTokenizer(queryString, "&");
					while (queryStringTokenizer.hasMoreTokens()) {
						// parameter name value pair
						String parameterNameWithValue = queryStringTokenizer.nextToken();
						/* for empty parameters */
						// token will be "field=" if field with null value is
						// provided
						// token will be "field" if no parameter is provided
						StringTokenizer parameterTokenizer = new StringTokenizer(
								parameterNameWithValue, "=");
						// nextToken("") returns the rest of the token with its leading '=', which
						// substring(1) removes. For example "a=b=c" gives name "a" and value
						// "b=c". A repeated name keeps its last value: "a=1&a=2" stores "2".
						if (parameterTokenizer.countTokens() >= 2) {
							String name = parameterTokenizer.nextToken();
							String value = URLDecoder.decode(parameterTokenizer.nextToken("")
									.substring(1), "UTF-8");
							// add to parameter map
							parameters.put(name, new Parameter(value, false));
						} else if (parameterTokenizer.countTokens() == 1) {
							// Both "field" and "field=" give a single token, so each is stored
							// with an empty value.
							parameters.put(parameterTokenizer.nextToken(), new Parameter("", false));
						}
					}
				}
			} else {
				url = fullURL;
			}
		} else {
			// Thrown for null, empty or input that is neither http nor https. This is unchecked, not
			// the declared UnsupportedEncodingException.
			throw new IllegalArgumentException("Invalid value of callback URL: " + fullURL);
		}
	}

	/**
	 * Parameter based HttpRequest object constructor
	 * 
	 * @param url
	 *            a url to connect to
	 * @param parameters
	 *            parameters to send with the request
	 */
	public HttpRequest(String url, HashMap<String, Parameter> parameters) {
		// The map is kept as given. Changes the caller makes to it later show up in this request
		// until the query string is cached.
		super();
		this.url = url;
		this.parameters = parameters;
	}

	/**
	 * Returns the url associated with this httprequest
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns all the parameters in the form of a map associated with this
	 * httprequest
	 * 
	 * @return the parameter map
	 */
	public HashMap<String, Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Returns the raw url associated with this Httprequest
	 * 
	 * @return the raw url
	 */
	public String getRawUrl() throws UnsupportedEncodingException {
		// check to see if raw URL is created already
		if (rawUrl != null)
			return rawUrl;
		else
			// create raw URL
			rawUrl = url + "?" + getQueryString();
		if (getQueryString().equals("")) // if there is no query string then
			// just return the url
			rawUrl = rawUrl.substring(0, rawUrl.length() - 1);

		return rawUrl;
	}

	/**
	 * Returns query string of this http request
	 * <p>
	 * Uses UTF-8 as encoding type
	 * <p>
	 * 
	 * @return query string of this http request
	 * @throws UnsupportedEncodingException
	 */
	public String getQueryString() throws UnsupportedEncodingException {
		// check to see if query string is created already
		if (queryString == null) {
			// Set to "" before the null check so that a request without a parameter map caches the
			// empty string.
			queryString = "";
			if (parameters == null)
				return queryString;
			for (Map.Entry<String, Parameter> entry : parameters.entrySet()) {
				// Keys are trimmed but not encoded. Values are UTF-8 encoded unless flagged as
				// already encoded, so "a b" is sent as "a+b". The order follows HashMap iteration,
				// not insertion order.
				queryString += entry.getKey().trim() + "=";
				if (entry.getValue().isUrlEncoded())
					queryString += entry.getValue().getValue();
				else
					queryString += URLEncoder.encode(entry.getValue().getValue(), "UTF-8");
				queryString += "&";
			}
			// remove & from the queryString
			if (!queryString.equals(""))
				queryString = queryString.substring(0, queryString.length() - 1);
		}
		return queryString;
	}

	/**
	 * Returns the query string associated with the http request but not encoded
	 * 
	 * @return the query string associated with the http request but not encoded
	 * @throws UnsupportedEncodingException
	 */
	public String getUnencodedQueryString() throws UnsupportedEncodingException {
		// check to see if unencoded query string is created already
		if (unencodedQueryString == null) {
			if (parameters == null)
				return "";
			unencodedQueryString = "";
			// Unlike getQueryString, keys are not trimmed here, and values flagged as encoded are
			// decoded first.
			for (Map.Entry<String, Parameter> param : parameters.entrySet()) {
				if (!unencodedQueryString.equals(""))
					unencodedQueryString += "&";
				unencodedQueryString += getNameValuePair(param.getKey(), param.getValue());
			}
		}
		return unencodedQueryString;
	}

	/**
	 * Returns the unencoded url associated with the httprequest object
	 * 
	 * @return the unencoded url associated with the httprequest object
	 * @throws UnsupportedEncodingException
	 */
	public String getUnencodedUrl() throws UnsupportedEncodingException {
		// check to see if unencoded raw URL is created already
		if (unencodedUrl == null) {
			unencodedUrl = url;
			String qs = getUnencodedQueryString();
			if ((qs != null) && (!qs.equals("")))
				unencodedUrl += "?" + qs;
		}
		return unencodedUrl;
	}

	/**
	 * Returns the name and value of the parameter as a single string
	 * 
	 * @param name
	 *            the name of the parameter
	 * @param param
	 *            the parameter to get string for
	 * @return the name and the unencoded value of the parameter as "name=value"
	 * @throws UnsupportedEncodingException
	 */
	private String getNameValuePair(String name, Parameter param)
			throws UnsupportedEncodingException {
		String value = param.getValue();
		// Already-encoded values are decoded so the readable form shows plain text; "a+b" becomes
		// "a b".
		if (param.isUrlEncoded())
			value = URLDecoder.decode(param.getValue(), "UTF-8"); // decode in
		// order to
		// send
		// unencoded
		// URL
		return name + "=" + value;
	}

	/**
	 * Returns the retry handler associated with this http request
	 * 
	 * @return the retry handler associated with this http request
	 */
	public RetryHandlerInterface<HttpRequest> getRetryHandler() {
		return retryHandler;
	}

	/**
	 * Sets the retry handler for this http request
	 * 
	 * @param retryHandler
	 *            the retry handler to set
	 */
	public void setRetryHandler(RetryHandlerInterface<HttpRequest> retryHandler) {
		this.retryHandler = retryHandler;
	}

	/**
	 * Returns string containing the unencoded url
	 * <p>
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Logs and retry messages show the unencoded URL. If decoding fails this returns "" rather
		// than throwing.
		try {
			return getUnencodedUrl();
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

}

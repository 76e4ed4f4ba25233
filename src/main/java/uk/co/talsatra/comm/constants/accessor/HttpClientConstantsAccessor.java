/*
 * Reads string settings by key from the http_client properties bundle through static lookups only;
 * a missing key is logged and yields null.
 */
package uk.co.talsatra.comm.constants.accessor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This file contains the constants that are read from http_client.properties file.
 * </p>
 * 
 */
public class HttpClientConstantsAccessor {
	private static Logger log = LoggerFactory.getLogger(HttpClientConstantsAccessor.class);

    private static final String BUNDLE_NAME = "http_client"; //$NON-NLS-1$

    /**
     * Loaded once at class initialisation; if the bundle cannot be found, the first use of this
     * class fails instead of a later lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private HttpClientConstantsAccessor() {
    }

    public static String getString(String key) {
        try 
        {
            return RESOURCE_BUNDLE.getString(key);
        } 
        catch (MissingResourceException e) 
        {
            log.error("Missing key [" + key + "] in " + HttpClientConstantsAccessor.BUNDLE_NAME + ".properties file", e);
            // Callers must treat null as an absent key.
            return null;
        }
    }
}

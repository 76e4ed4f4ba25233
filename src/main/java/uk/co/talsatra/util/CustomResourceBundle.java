package uk.co.talsatra.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains generic methods to read different type of 
 * values from properties files. 
 * Specific type of values can be added/defined in SubClass.
 */
public abstract class CustomResourceBundle {
	private static Logger log = LoggerFactory.getLogger(CustomResourceBundle.class);
	
	private final String filename;
	private File file;
     private long fileModifiedTimestamp;
     /**
      * Shared by every instance and created only by the first constructor call, so every file gets
      * the same bundle cache time-to-live.
      */
     private static ResourceBundle.Control control;
     private Integer propertiesUpdateInterval;
     private DateTime loadedTimestamp;
     /**
      * Used when the key is absent. Both values are in seconds.
      */
     private int DEFAULT_UPDATE_INTERVAL=300; //secs
     private int MIN_UPDATE_INTERVAL=5;//secs
     
     
    
     /**
      * Loads bundles as UTF-8. On reload it reads the file past URL caching, so edits show up
      * after the time-to-live runs out.
      */
     class CustomControl extends ResourceBundle.Control {
    	 private final int refreshIntervalInSecs;

			@Override
			public ResourceBundle newBundle(String baseName, Locale locale,
					String format, ClassLoader loader, boolean reload)
					throws IllegalAccessException, InstantiationException,
					IOException {
				final String bundleName = toBundleName(baseName, locale);
				final String resourceName = toResourceName(bundleName, "properties");

				ResourceBundle bundle = null;
				InputStream stream = null;
				// ResourceBundle passes reload as true once a cached bundle has expired and
				// needsReload reports a change. Turning off URL caches keeps a stale copy from
				// being read again.
				if (reload) {
					final URL url = loader.getResource(resourceName);
					if (url != null) {
						final URLConnection connection = url.openConnection();
						if (connection != null) {
							connection.setUseCaches(false);
							stream = connection.getInputStream();
						}
					}
				} else {
					stream = loader.getResourceAsStream(resourceName);
				}
				if (stream != null) {
					try {
						// Wrapping the stream in a UTF-8 reader fixes the charset, rather than
						// leaving it to PropertyResourceBundle's InputStream handling.
						bundle = new PropertyResourceBundle(new InputStreamReader(stream,"UTF-8"));
					} finally {
						stream.close();
					}
				}
				// A null return tells ResourceBundle that no resource exists for this candidate.
				// If no candidate is found, the lookup ends in MissingResourceException.
				return bundle;
			}

			/**
			 * newBundle reads properties files alone, so the bundle must be cached under that
			 * format: needsReload then checks the .properties file for changes.
			 */
			@Override
			public List<String> getFormats(String baseName) {
				return FORMAT_PROPERTIES;
			}

			public CustomControl(int refreshIntervalInSecs) {
				this.refreshIntervalInSecs = refreshIntervalInSecs;
			}

			@Override
			public long getTimeToLive(String baseName, Locale locale) {
				// ResourceBundle expects milliseconds. The shared control uses 4 s, giving 4000.
				return refreshIntervalInSecs * 1000;
			}

			public int getRefreshIntervalInSecs() {
				return refreshIntervalInSecs;
			}
    	 
     }
	
	/**
	 * sets the name of the properties and
	 * checks new properties files exist on classpath
	 * simulates static load
	 * 
	 * @param filename
	 */
	public CustomResourceBundle(final String filename) {	
		this.filename = filename;
		if(control==null){
			// One second below the minimum (5 - 1 = 4 s), so the bundle cache refreshes more often
			// than any allowed PROPERTIES_UPDATE_INTERVAL_IN_SECS.
			control = new CustomControl(MIN_UPDATE_INTERVAL-1);	
		}
        // Must follow the assignments of filename and control, because getValue reads both.
        propertiesUpdateInterval = getNullableInteger("PROPERTIES_UPDATE_INTERVAL_IN_SECS");
        if(propertiesUpdateInterval == null){
        	log.info("PROPERTIES_UPDATE_INTERVAL_IN_SECS not found in {}.properties. Going to use a default refresh interval of {}secs.",this.filename,DEFAULT_UPDATE_INTERVAL);
        	propertiesUpdateInterval=DEFAULT_UPDATE_INTERVAL;
        }
        // Values under 5 are raised to 5. A missing key has already become 300 at this point.
        if(propertiesUpdateInterval < MIN_UPDATE_INTERVAL){
        	log.warn("Invalid value of PROPERTIES_UPDATE_INTERVAL_IN_SECS in {}.properties. Value cannot be less then {}. Going to use a minimum refresh interval of {}secs.",new Object[]{this.filename,MIN_UPDATE_INTERVAL,MIN_UPDATE_INTERVAL});
        	propertiesUpdateInterval=MIN_UPDATE_INTERVAL;
        }

        String fullName = filename + ".properties";
        // The system class loader is tried first, then the loader of the concrete subclass.
        URL resource = ClassLoader.getSystemResource(fullName);

        if (resource == null) {
                resource = this.getClass().getClassLoader().getResource(fullName);
                if (resource != null) {
                        log.debug("{} loaded using this.getClass().getClassLoader().getResource...", fullName);
                }
        } else {
                log.debug("{} loaded using ClassLoader.getSystemResource...", fullName);
        }

        // Requires the file to be found by one of the two loaders above. Its modification time is
        // the baseline that reloadProperties compares against.
        file= FileUtil.toFile(resource);
        fileModifiedTimestamp = file.lastModified();
        loadedTimestamp = DateTime.now();
        
        log.info("Successfully (re)loaded {}.properties...",this.filename);
	}

	
	/**
	 * A missing bundle and a missing key both raise MissingResourceException, so both map to null
	 * here.
	 */
	private String getValue(final String key){
		try {
			return ResourceBundle.getBundle(filename,control).getString(key);
		}catch(MissingResourceException e){
			return null;
		}
	}
	
	/**
	 * gets non null String value matching the key parameter from properties file
	 * 
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return String value
	 */
	public String getString(final String key){
		// Returns null, after logging, when the key is missing.
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		return value;
	}
	
	/**
	 * 
	 * gets non null list of Strings matching the key parameter from properties file
	 * 
	 * default delimiter is comma
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getStringArrayList(final String key){
		return getStringArrayList(key, ",");
	}
	
	
	/**
	 * 
	 * gets non null list of Strings matching the key parameter from properties file
	 * 
	 * @param key
	 * @return ArrayList<String>
	 */
	public ArrayList<String> getStringArrayList(final String key, final String delim){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		
		ArrayList<String> retVal = new ArrayList<String>();
		// StringTokenizer drops empty tokens and each token is trimmed, so "a,,b" and "a, b" both
		// give [a, b]. delim is a set of characters, so ";," splits on either one. A missing key
		// gives an empty list.
		StringTokenizer st = new StringTokenizer(value == null ? "" : value, delim);
		while (st.hasMoreTokens()) {
			retVal.add(st.nextToken().trim());
		}
        
        return retVal;
	}
	
	/**
	 * gets Nullable value matching the key parameter from properties file
	 *  
	 * No exception will be thrown nor error will be logged if not found
	 * 
	 * @param key
	 * @return String value
	 */
	public String getNullableString(final String key){
		return this.getString(key, null);
	}
	
	/**
	 * gets non null String value matching the key parameter from properties file
	 *  
	 * If it not found then defaultValue will be returned
	 * 
	 * @param key
	 * @param defaultValue
	 * @return String
	 */
	public String getString(final String key, final String defaultValue){
		String value = getValue(key);
		if(value==null) return defaultValue;
		return value;
	}
	
	/**
	 * gets non null Integer value matching the key parameter from properties file
	 * 
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return Integer
	 */
	public Integer getInteger(final String key){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		// Integer.valueOf does not trim, and properties files keep trailing spaces, so "5 " fails
		// and gives null. A missing key arrives here as null, also throws NumberFormatException,
		// and is logged a second time.
		try {
			return Integer.valueOf(value);
		}catch (NumberFormatException e) {
			printError("Value not convertable to Integer: '"+value+"'", key);
			return null;
		}
	}
	
	/**
	 * 
	 * gets non null list of Integer matching the key parameter from properties file
	 * 
	 * default delimiter is comma
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return ArrayList<Integer>
	 */
	public ArrayList<Integer> getIntegerArrayList(final String key){
		return getIntegerArrayList(key, ",");
	}
	
	
	/**
	 * 
	 * gets non null list of Integer matching the key parameter from properties file
	 * 
	 * @param key
	 * @return ArrayList<Integer>
	 */
	public ArrayList<Integer> getIntegerArrayList(final String key, final String delim){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		
		ArrayList<Integer> retVal = new ArrayList<Integer>();
		StringTokenizer st = new StringTokenizer(value == null ? "" : value, delim);
		try {
			while (st.hasMoreTokens()) {
				// The first bad token stops the loop: "1,2,x,4" returns [1, 2].
				retVal.add(Integer.valueOf(st.nextToken().trim()));
			}
		}catch(NumberFormatException e){
			printError("Invalid value for integer array (cannot convert to integer): " + value, key);
		}
        
        return retVal;
	}
	
	/**
	 * gets Nullable Integer value matching the key parameter from properties file 
	 * Returns null if the value is not found 
	 * No exception will be thrown nor error will be logged if not found
	 * 
	 * @param key
	 * @return Integer
	 */
	public Integer getNullableInteger(final String key){
		return this.getInteger(key, null);
	}
	
	/**
	 * gets non null Integer value matching the key parameter from properties file
	 * 
	 * If it not found then defaultValue will be returned
	 * 
	 * @param key
	 * @param defaultValue
	 * @return Integer
	 */
	public Integer getInteger(final String key, final Integer defaultValue){
		String value = getValue(key);
		if(value==null) return defaultValue;
		try {
			return Integer.valueOf(value);
		}catch (NumberFormatException e) {
			printError("Value not convertable to Integer: '"+value+"'", key);
			return defaultValue;
		}
	}
	
	/**
	 * gets non null Boolean value matching the key parameter from properties file
	 * 
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return Boolean
	 */
	public Boolean getBoolean(final String key){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		// Boolean.valueOf never throws. Only "true" in any case gives true; anything else gives
		// false, including null from a missing key.
		try {
			return Boolean.valueOf(value);
		}catch (Exception e) {
			printError("Value not convertable to boolean: '"+value+"'", key);
			return null;
		}
	}
	
	/**
	 * gets non null list of Boolean matching the key parameter from properties file
	 * 
	 * default delimiter is comma
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return ArrayList<Boolean>
	 */
	public ArrayList<Boolean> getBooleanArrayList(final String key){
		return getBooleanArrayList(key, ",");
	}
	
	
	/**
	 * 
	 * gets non null list of Boolean matching the key parameter from properties file
	 * 
	 * @param key
	 * @return ArrayList<Boolean>
	 */
	public ArrayList<Boolean> getBooleanArrayList(final String key, final String delim){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		
		ArrayList<Boolean> retVal = new ArrayList<Boolean>();
		StringTokenizer st = new StringTokenizer(value == null ? "" : value, delim);
		try {
			while (st.hasMoreTokens()) {
				// Unrecognised tokens such as "yes" become false and never reach the catch.
				retVal.add(Boolean.valueOf(st.nextToken().trim()));
			}
		}catch(NumberFormatException e){
			printError("Invalid value for boolean array (cannot convert to boolean): " + value, key);
		}
        
        return retVal;
	}
	
	/**
	 * gets Nullable Boolean value matching the key parameter from properties file 
	 * Returns null if the value is not found 
	 * No exception will be thrown nor error will be logged if not found
	 * 
	 * @param key
	 * @return Boolean
	 */
	public Boolean getNullableBoolean(final String key){
		return this.getBoolean(key, null);
	}
	
	/**
	 * gets non null Boolean value matching the key parameter from properties file
	 * 
	 * If it not found then defaultValue will be returned
	 * 
	 * @param key
	 * @param defaultValue
	 * @return Boolean
	 */
	public Boolean getBoolean(final String key, final Boolean defaultValue){
		String value = getValue(key);
		if(value==null) return defaultValue;
		// A value that is present but unrecognised gives false, not defaultValue.
		try {
			return Boolean.valueOf(value);
		}catch (Exception e) {
			printError("Value not convertable to boolean: '"+value+"'", key);
			return defaultValue;
		}
	}
	
	/**
	 * gets non null Float value matching the key parameter from properties file
	 * 
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return Float 
	 */
	public Float getFloat(final String key){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		// Float.valueOf trims surrounding whitespace and accepts forms like "1e3" and "NaN". A
		// missing key throws here and is logged a second time.
		try {
			return Float.valueOf(value);
		}catch (Exception e) {
			printError("Value not convertable to Float: '"+value+"'", key);
			return null;
		}
	}
	
	/**
	 * gets non null list of Float matching the key parameter from properties file
	 * 
	 * default delimiter is comma
	 * MUST be found else error is logged
	 * 
	 * @param key
	 * @return ArrayList<Float>
	 */
	public ArrayList<Float> getFloatArrayList(final String key){
		return getFloatArrayList(key, ",");
	}
	
	
	/**
	 * 
	 * gets non null list of Float matching the key parameter from properties file
	 * 
	 * @param key
	 * @return ArrayList<Float>
	 */
	public ArrayList<Float> getFloatArrayList(final String key, final String delim){
		String value = getValue(key);
		if(value==null) printError("Missing key", key);
		
		ArrayList<Float> retVal = new ArrayList<Float>();
		StringTokenizer st = new StringTokenizer(value == null ? "" : value, delim);
		try {
			while (st.hasMoreTokens()) {
				retVal.add(Float.valueOf(st.nextToken().trim()));
			}
		}catch(NumberFormatException e){
			printError("Invalid value for Float array (cannot convert to Float): " + value, key);
		}
        
        return retVal;
	}
	
	/**
	 * gets Nullable Float value matching the key parameter from properties file 
	 * Returns null if the value is not found 
	 * No exception will be thrown nor error will be logged if not found
	 * 
	 * @param key
	 * @return Float
	 */
	public Float getNullableFloat(final String key){
		return this.getFloat(key, null);
	}
	
	/**
	 * gets non null Float value matching the key parameter from properties file
	 * 
	 * If it not found then defaultValue will be returned
	 * 
	 * @param key
	 * @param defaultValue
	 * @return Float
	 */
	public Float getFloat(final String key, final Float defaultValue){
		String value = getValue(key);
		if(value==null) return defaultValue;
		try {
			return Float.valueOf(value);
		}catch (Exception e) {
			printError("Value not convertable to Float: '"+value+"'", key);
			return defaultValue;
		}
	}
	
        /**
         * Checks whether the properties file should be reloaded.
         * Returns true only if the propertiesUpdateInterval has been exceeded
         * AND the file has been modified since the last load
         *
         * @return boolean flag if the file should be reloaded
         */
        protected boolean reloadProperties() {
                
        	if(propertiesUpdateInterval != null && loadedTimestamp != null ){
	        	// True once the interval has passed since the last load or check.
	        	boolean reloadFile = loadedTimestamp.plusSeconds(propertiesUpdateInterval).isBeforeNow();
	        	// The interval has passed but the file is unchanged, so the interval restarts and
	        	// the file is not checked again until it ends.
	        	if( reloadFile && fileModifiedTimestamp == file.lastModified()){
	        		loadedTimestamp = DateTime.now();
	        		return false;
	        	}
	        	// Reaching here, the result is true only when the interval has passed and the file
	        	// has changed.
	        	return reloadFile;
            }
            return false;
	}

	private void printError(String message, String key){
		log.error("{}|key={}|file={}.properties\n{}", new Object[]{message, key , filename, SystemUtil.parseStackTrace(Thread.currentThread().getStackTrace())});
	}
}

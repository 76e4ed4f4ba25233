/*
 * Exposes the "rest_server" bundle's settings as public fields through a synchronized singleton,
 * which is rebuilt whenever reloadProperties() returns true.
 */
package uk.co.talsatra.rest.constants;

import uk.co.talsatra.util.CustomResourceBundle;

public class RestServerConstants extends CustomResourceBundle
{
	static private RestServerConstants instance = null;

	static public synchronized RestServerConstants get()
	{
		if ((instance == null) || (instance.reloadProperties()))
		{
			instance = new RestServerConstants();
		}
		return instance;
	}

	public RestServerConstants()
	{
		super("rest_server");
	}

    /**
     * Field initializers run after super("rest_server") returns, so each read below sees the
     * loaded bundle.
     */
    public boolean IS_SECURE = this.getBoolean("IS_SECURE", false);
    public String KEYSTORE_NAME = this.getString("KEYSTORE_NAME");
    public String KEYSTORE_PASSWORD = this.getString("KEYSTORE_PASSWORD");
    public String REST_SERVER_IP_ADDRESS = this.getString("REST_SERVER_IP_ADDRESS", "localhost");
    public String REST_SERVER_ROOT_CONTEXT = this.getString("REST_SERVER_ROOT_CONTEXT", "/");
    /**
     * Unlike the fields above, the port has no fallback value.
     */
    public int REST_SERVER_PORT = this.getInteger("REST_SERVER_PORT");
}

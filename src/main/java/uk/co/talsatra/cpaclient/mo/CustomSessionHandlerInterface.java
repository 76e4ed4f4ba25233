/*
 * Plug-in hook consulted with the sender's stored session map; returning null means no match.
 */
package uk.co.talsatra.cpaclient.mo;

import java.util.HashMap;

public interface CustomSessionHandlerInterface {
	public MoHandler getSessionMoHandler(String msisdn, String shortcode, HashMap<String, Object> sessionParams);
}

/*
 * Plug-in hook consulted first for each incoming message; returning null defers to other handlers.
 */
package uk.co.talsatra.cpaclient.mo;

public interface CustomHandlerInterface {
	public MoHandler getMoHandler(String msisdn, String shortcode, String messageText, String keyword);
}

package uk.co.talsatra.util;

/**
 * Encodes text the way Kannel takes it in a URL with a coding other than 7-bit.
 */
public class KannelUtil {

	/**
	 * The bytes of text in the given coding, each as '%' and two hex digits. "UCS-2" is
	 * big-endian UTF-16.
	 */
	public static String convertTextForUTFEncodingURLEncoded(String text, String coding) throws Exception {
		String charset = coding.equalsIgnoreCase("UCS-2") ? "UTF-16BE" : coding;
		StringBuilder encoded = new StringBuilder();
		for (byte b : text.getBytes(charset)) {
			encoded.append(String.format("%%%02X", b & 0xFF));
		}
		return encoded.toString();
	}
}

package uk.co.talsatra.util;

import java.io.File;

/**
 * String helpers shared by the SMS, date, file and BDB utilities.
 */
public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}

	public static boolean hasValue(String text) {
		return !isEmpty(text);
	}

	/**
	 * Returns the path ending with one separator, e.g. "/tmp/bdb" gives "/tmp/bdb/".
	 */
	public static String normalizePath(String path) {
		if (path.endsWith("/") || path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}

	/**
	 * True for a non-empty text made of digits alone.
	 */
	public static boolean isNumber(String text) {
		if (isEmpty(text)) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces every occurrence of find literally; find is not a regular expression.
	 */
	public static String replaceAll(String text, String find, String replacement) {
		return text.replace(find, replacement);
	}

	public static String removeStart(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/**
	 * Each char as '%' and two upper-case hex digits: "ab" gives "%61%62".
	 */
	public static String stringToHex(String text) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			hex.append(String.format("%%%02X", (int) text.charAt(i)));
		}
		return hex.toString();
	}

	/**
	 * Each group of digitsPerChar hex digits becomes one char: "06330644" with 4 gives two chars.
	 */
	public static String hexToString(String hex, int digitsPerChar) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + digitsPerChar <= hex.length(); i += digitsPerChar) {
			text.append((char) Integer.parseInt(hex.substring(i, i + digitsPerChar), 16));
		}
		return text.toString();
	}

	/**
	 * Puts prefix in front of hex unless hex already starts with it.
	 */
	public static String appendPrefix(String hex, String prefix) {
		if (hex.startsWith(prefix)) {
			return hex;
		}
		return prefix + hex;
	}
}

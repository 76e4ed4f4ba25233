/*
 * Tests the SMS helpers: Urdu text to and from %-escaped UTF-16 bytes, the WAP push byte string,
 * msisdn checks and format conversions, keyword extraction, GSM and Unicode length rules, and how
 * many messages a text needs. The counts follow the single-message limits of 160 GSM septets or 70
 * UCS-2 characters. Once a text is split, each part holds 153 septets or 67 characters.
 */
package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import uk.co.talsatra.TestSupport;

public class SmsUtilTest {

	private static final String URDU = "\u0633\u0644";

	@Test
	public void urduTextIsReadFromEscapedAndUnescapedBytes() throws Exception {
		// Each character becomes the two escaped bytes of its UTF-16 code unit, and printable
		// bytes may also appear as plain characters, as the next line shows.
		assertEquals(URDU, SmsUtil.convertToUrdu("%06%33%06%44"));
		assertEquals(URDU, SmsUtil.convertToUrdu("%063%06D"));
		assertEquals("%06%33%06%44", SmsUtil.toEncodedUrdu(URDU));
		assertEquals(URDU, SmsUtil.convertToUrdu(SmsUtil.toEncodedUrdu(URDU)));
	}

	@Test
	public void wapPushCarriesLinkAndSubjectAsHexBytes() {
		String push = SmsUtil.toWapPushString("http://ab", "c");
		// Checks the exact hex byte sequence that the method builds for this link and subject.
		assertTrue(push, push.contains("%05%6A%00%45%C6%0C%03%61%62%00%08%01%03%63%00%01%01"));
	}

	@Test
	public void msisdnRules() {
		assertTrue(SmsUtil.isValidMsisdn("923001234567"));
		assertFalse(SmsUtil.isValidMsisdn("92300123456x"));
		assertTrue(SmsUtil.isValidRecipient("8080"));
		assertFalse(SmsUtil.isValidRecipient(""));
		// A leading "+" or "00" is stripped and a leading "0" becomes "92", while the 3xx format
		// drops the country code as well.
		assertEquals("923001234567", SmsUtil.convertMsisdnTo92Format("+923001234567"));
		assertEquals("923001234567", SmsUtil.convertMsisdnTo92Format("00923001234567"));
		assertEquals("a\nb\n", SmsUtil.replaceInvalidCharacters("a\r\nb\r\n"));
		assertEquals("3001234567", SmsUtil.convertMsisdnTo3xxFormat("+923001234567"));
		assertEquals("3001234567", SmsUtil.convertMsisdnTo3xxFormat("03001234567"));
		assertEquals("3001234567", SmsUtil.convertMsisdnTo3xxFormat("00923001234567"));
		assertEquals("923001234567", SmsUtil.convertMsisdnTo92Format("03001234567"));
		// The keyword is the first word, and a blank text gives an empty keyword.
		assertEquals("SUB", SmsUtil.extractKeywordFromSms("SUB news today"));
		assertEquals("SUB", SmsUtil.extractKeywordFromSms("SUB"));
		assertEquals("", SmsUtil.extractKeywordFromSms("  "));
	}

	private static String repeat(String text, int times) {
		return new String(new char[times]).replace("\0", text);
	}

	@Test
	public void lengthsAndMessageCountsAtTheGsmAndUnicodeLimits() {
		// '{' counts as two septets, so three characters give 4, and any character outside the GSM
		// set gives -1.
		assertEquals(4, SmsUtil.getLengthOfSmsIfNotUnicode("a{b"));
		assertEquals(-1, SmsUtil.getLengthOfSmsIfNotUnicode("a" + URDU));
		assertFalse(SmsUtil.isUnicode("Hello [world] @ \u00a3"));
		assertTrue(SmsUtil.isUnicode(URDU));

		assertEquals(1, SmsUtil.getMessagesCount(repeat("a", 160)));
		// 161 characters need splitting into parts of 153 each: 306 = 2 × 153 fits in two, and 307
		// needs three.
		assertEquals(2, SmsUtil.getMessagesCount(repeat("a", 161)));
		assertEquals(2, SmsUtil.getMessagesCount(repeat("a", 306)));
		assertEquals(3, SmsUtil.getMessagesCount(repeat("a", 307)));
		// each '{' takes two septets
		assertEquals(2, SmsUtil.getMessagesCount(repeat("{", 81)));
		// 35 copies of two characters make 70, which fits one Unicode message; 71 need two, and
		// 135 need three because 2 × 67 = 134.
		assertEquals(1, SmsUtil.getMessagesCount(repeat(URDU, 35)));
		assertEquals(2, SmsUtil.getMessagesCount(repeat("\u0633", 71)));
		assertEquals(3, SmsUtil.getMessagesCount(repeat("\u0633", 135)));

		// With the coding given, the 160 braces count as 160 characters and fit in one message,
		// while the 81 braces above count as 162 septets and need two.
		assertEquals(1, SmsUtil.getCodingBasedMessagesCount(repeat("{", 160), "0"));
		// Under UCS-2 coding even plain letters use the 70-character limit, so 71 need two
		// messages.
		assertEquals(2, SmsUtil.getCodingBasedMessagesCount(repeat("a", 71), SmsUtil.CODING_UCS2));
		assertEquals(1, SmsUtil.getCodingBasedMessagesCount(repeat("a", 70), "2"));
	}

	@Test
	public void mainPrintsOnlyTrueForItsChecks() {
		int checks = 0;
		for (String line : TestSupport.printedBy(() -> SmsUtil.main(new String[0])).split("\n")) {
			if (line.contains("Count = ") || line.startsWith("Length = ")) {
				assertTrue(line, line.endsWith("? true"));
				checks++;
			}
		}
		// main() prints five checks, and each must end in "? true".
		assertEquals(5, checks);
	}
}

package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsUtilTest {

	private static final String URDU = "\u0633\u0644";

	@Test
	public void urduTextIsReadFromEscapedAndUnescapedBytes() throws Exception {
		assertEquals(URDU, SmsUtil.convertToUrdu("%06%33%06%44"));
		assertEquals(URDU, SmsUtil.convertToUrdu("%063%06D"));
		assertEquals("%06%33%06%44", SmsUtil.toEncodedUrdu(URDU));
		assertEquals(URDU, SmsUtil.convertToUrdu(SmsUtil.toEncodedUrdu(URDU)));
	}

	@Test
	public void wapPushCarriesLinkAndSubjectAsHexBytes() {
		String push = SmsUtil.toWapPushString("http://ab", "c");
		assertTrue(push, push.contains("%05%6A%00%45%C6%0C%03%61%62%00%08%01%03%63%00%01%01"));
	}

	@Test
	public void msisdnRules() {
		assertTrue(SmsUtil.isValidMsisdn("923001234567"));
		assertFalse(SmsUtil.isValidMsisdn("92300123456x"));
		assertTrue(SmsUtil.isValidRecipient("8080"));
		assertFalse(SmsUtil.isValidRecipient(""));
		assertEquals("923001234567", SmsUtil.convertMsisdnTo92Format("+923001234567"));
		assertEquals("923001234567", SmsUtil.convertMsisdnTo92Format("00923001234567"));
		assertEquals("a\nb\n", SmsUtil.replaceInvalidCharacters("a\r\nb\r\n"));
	}
}

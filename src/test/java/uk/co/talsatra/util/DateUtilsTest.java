/*
 * Tests the date helpers: parsing and formatting in the fixed patterns, and null results for text
 * that does not fit. It also covers the static VERIFY_STRING_LENGTH switch, which makes parsing
 * reject trailing text, times placed on today's date, and the lines printed by main().
 */
package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import uk.co.talsatra.TestSupport;

public class DateUtilsTest {

	@Test
	public void parsesAndFormatsWithTheLengthCheckWhenAskedFor() {
		// Spaces around the text are ignored when parsing.
		assertEquals("2018-09-25 22:10:11", DateUtils.toStringDateTimeSecond(DateUtils.parseDateFromyyyyMMddHHmmss(" 2018-09-25 22:10:11 ")));
		assertEquals("2018-09-25 22:10", DateUtils.toStringDateTime(DateUtils.getDate("2018-09-25 22:10", DateUtils.FORMAT_TYPE_DATETIME)));
		assertNull(DateUtils.parseDateFromyyyyMMdd("25/09/2018"));
		assertNull(DateUtils.parseDateFromyyyyMMdd(""));
		assertNull(DateUtils.toStringDate(null));
		try {
			// An empty pattern throws NullPointerException rather than returning null.
			DateUtils.getDate("2018-09-25", "");
			fail("parsed without a pattern");
		} catch (NullPointerException expected) {
		}

		// the rest of a longer text is ignored, unless the length is checked
		assertEquals("2018-09-25", DateUtils.toStringDate(DateUtils.parseDateFromyyyyMMdd("2018-09-25 22:10")));
		// The flag is static and shared by all callers, so the finally block sets it back for
		// other tests.
		DateUtils.VERIFY_STRING_LENGTH = true;
		try {
			assertNull(DateUtils.parseDateFromyyyyMMdd("2018-09-25 22:10"));
			assertEquals("2018-09-25", DateUtils.toStringDate(DateUtils.parseDateFromyyyyMMdd("2018-09-25")));
		} finally {
			DateUtils.VERIFY_STRING_LENGTH = false;
		}
	}

	@Test
	public void timeIsPlacedOnToday() {
		// Only the time is given; the date part comes from today, as the expected text built from
		// new Date() shows.
		Date time = DateUtils.getFromatNowHHmmss("23:59:58");
		assertEquals(DateUtils.toStringDate(new Date()) + " 23:59:58", DateUtils.toStringDateTimeSecond(time));
		assertEquals(DateUtils.toStringDate(new Date()) + " 07:05", DateUtils.toStringDateTime(DateUtils.getFromatNowHHmm("07:05")));
		// An hour of 25 gives null, as does null input.
		assertNull(DateUtils.getFromatNowHHmm("25:00"));
		assertNull(DateUtils.getFromatNowHHmm(null));
	}

	@Test
	public void mainPrintsEachConversion() {
		String text = TestSupport.printedBy(() -> DateUtils.main(new String[0]));
		assertTrue(text, text.contains("Input:2018-09-25 22:10:11 \tReturn:" + DateUtils.parseDateFromyyyyMMddHHmmss("2018-09-25 22:10:11")));
		assertTrue(text, text.contains("<- toStringDateTimeSecond()"));
		// Each conversion in main() must succeed, so no printed line reports a null return.
		assertFalse(text, text.contains("Return:null"));
	}
}

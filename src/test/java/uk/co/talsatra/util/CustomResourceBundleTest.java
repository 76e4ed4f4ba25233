/*
 * Tests the properties-backed settings read through a constants class built on
 * CustomResourceBundle. It checks typed values, defaults, missing keys and lists from
 * bundle_test.properties, and shows that a changed file is picked up only through a new instance.
 * The shared instance is replaced when reloadProperties() reports a reload. The three accessors
 * each read a value from their own settings file.
 */
package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

import uk.co.talsatra.TestSupport;
import uk.co.talsatra.comm.constants.accessor.HttpClientConstantsAccessor;
import uk.co.talsatra.comm.constants.accessor.HttpServerConstantsAccessor;
import uk.co.talsatra.comm.constants.accessor.JsonClientConstantsAccessor;

/**
 * Settings read through a *Constants class as the project writes them (bundle_test.properties,
 * reloaded after 5 s), and through the three accessors.
 */
public class CustomResourceBundleTest {

	/**
	 * Each instance reads its values once, at construction, so callers get fresh values only by
	 * calling get() again.
	 */
	static class BundleTestConstants extends CustomResourceBundle {
		private static BundleTestConstants instance;

		private BundleTestConstants() {
			super("bundle_test");
		}

		static synchronized BundleTestConstants get() {
			// A new instance replaces the cached one when none exists yet or when
			// reloadProperties() returns true, and the old instance keeps its old values.
			if (instance == null || instance.reloadProperties()) {
				instance = new BundleTestConstants();
			}
			return instance;
		}

		/**
		 * Field initialisers run after the super constructor has loaded "bundle_test", so these
		 * reads see the file.
		 */
		final String NAME = getString("NAME");
		final Integer LIMIT = getInteger("LIMIT", 30);
	}

	@Test
	public void valuesDefaultsAndLists() {
		BundleTestConstants constants = BundleTestConstants.get();
		assertEquals(Integer.valueOf(30), constants.LIMIT);
		// Missing keys give null, or the supplied default, instead of throwing.
		assertNull(constants.getString("MISSING"));
		assertNull(constants.getNullableInteger("MISSING"));
		assertEquals(Boolean.TRUE, constants.getBoolean("MISSING", true));
		// A value that does not parse as a number gives null.
		assertNull(constants.getInteger("BAD_NUMBER"));
		assertEquals(Float.valueOf(2.5f), constants.getFloat("RATE"));
		assertEquals(Arrays.asList("1", "2", "3"), constants.getStringArrayList("NUMBERS"));
		assertEquals(Arrays.asList(1, 2, 3), constants.getIntegerArrayList("NUMBERS"));
		assertEquals(Arrays.asList(true, false, false), constants.getBooleanArrayList("FLAGS", ";"));
		// A missing key gives an empty list of each type, never null.
		assertTrue(constants.getStringArrayList("MISSING").isEmpty());
		assertTrue(constants.getIntegerArrayList("MISSING").isEmpty());
		assertTrue(constants.getBooleanArrayList("MISSING").isEmpty());
		assertTrue(constants.getFloatArrayList("MISSING").isEmpty());
	}

	@Test
	public void changedFileIsReadAgainAfterTheUpdateInterval() throws Exception {
		// The file is edited where the class path finds it, so later reads see the change, and the
		// finally block restores its text.
		Path file = Paths.get(ClassLoader.getSystemResource("bundle_test.properties").toURI());
		String original = new String(Files.readAllBytes(file));
		BundleTestConstants first = BundleTestConstants.get();
		try {
			Files.write(file, original.replace("NAME=first", "NAME=second").getBytes());
			Thread.sleep(1000);
			// One second is within the update interval, so get() still returns the same instance
			// with the old value.
			assertSame(first, BundleTestConstants.get());
			assertEquals("first", first.NAME);
			TestSupport.waitFor("reloaded", () -> BundleTestConstants.get().NAME.equals("second"));
		} finally {
			Files.write(file, original.getBytes());
		}
	}

	@Test
	public void accessorsReadTheirFiles() {
		assertEquals("2000", HttpClientConstantsAccessor.getString("TIMEOUT"));
		assertEquals("msisdn", HttpServerConstantsAccessor.getString("MSISDN_PARAMETER_NAME"));
		assertEquals("json_retry", JsonClientConstantsAccessor.getString("RETRY_BDB_NAME"));
		assertNull(JsonClientConstantsAccessor.getString("MISSING"));
	}
}

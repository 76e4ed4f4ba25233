/*
 * Tests the unzip and folder-listing helpers. A zip holding two files and one entry named
 * "../evil.txt" is unpacked from a path or a stream, with and without an extension filter. Each
 * call returns the paths it wrote, and nothing lands outside the output folder. Folder listing is
 * tried on a class path folder, on a plain path, and on a folder found through a separate class
 * loader whose path contains a space.
 */
package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	/**
	 * Loaded by a class loader of a folder whose path has a space in it.
	 */
	public static class Marker {
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File zip() throws IOException {
		File zip = folder.newFile("files.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The third name climbs out of the output folder, and the tests check that it is never
			// written there or returned.
			for (String name : new String[] { "a.txt", "b.xml", "../evil.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(("content of " + name).getBytes());
				out.closeEntry();
			}
		}
		return zip;
	}

	/**
	 * The exception class must match exactly, not a subclass. The AssertionError from fail is an
	 * Error, so it is not caught here and ends the test.
	 */
	private static void assertThrows(Class<? extends Exception> expected, Callable<?> call) {
		try {
			call.call();
			fail("no " + expected.getSimpleName());
		} catch (Exception e) {
			assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void unzipsFilesAndStreamsInsideTheOutputFolderOnly() throws Exception {
		File zip = zip();
		File out = folder.newFolder("out");
		String outPath = out.getPath();

		// Only the two inner entries are written and listed, in entry order, and the climbing
		// entry is skipped.
		assertEquals(Arrays.asList(outPath + File.separator + "a.txt", outPath + File.separator + "b.xml"),
				FileUtil.unzipFile(zip.getPath(), outPath));
		assertEquals("content of a.txt", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());

		File xmlOnly = folder.newFolder("xml");
		// The ".xml" filter keeps only b.xml, and a trailing slash on the output folder does not
		// change the returned path.
		assertEquals(Arrays.asList(new File(xmlOnly, "b.xml").getPath()), FileUtil.unzipFile(zip.getPath(), ".xml", xmlOnly.getPath() + "/"));
		assertEquals(2, FileUtil.unzipFileFromInputStream(new FileInputStream(zip), folder.newFolder("stream").getPath()).size());
		// With ".txt" only a.txt counts: evil.txt also ends in .txt but is still skipped, so the
		// count is 1.
		assertEquals(1, FileUtil.unzipFileFromInputStream(new FileInputStream(zip), ".txt", folder.newFolder("txt").getPath()).size());

		File nested = folder.newFile("nested.zip");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(nested))) {
			// A directory entry produces no file in the result, while the file below it is written
			// with its missing parent folders created.
			zout.putNextEntry(new ZipEntry("sub/"));
			zout.closeEntry();
			zout.putNextEntry(new ZipEntry("sub/deeper/c.txt"));
			zout.write("c".getBytes());
			zout.closeEntry();
		}
		File nestedOut = folder.newFolder("nested");
		assertEquals(Arrays.asList(new File(nestedOut, "sub/deeper/c.txt").getPath()), FileUtil.unzipFile(nested.getPath(), nestedOut.getPath()));

		// A blank path, a file ending in .rar and a missing file each give IOException, while a
		// null stream or a null output folder gives IllegalArgumentException.
		assertThrows(IOException.class, () -> FileUtil.unzipFile(" ", outPath));
		assertThrows(IOException.class, () -> FileUtil.unzipFile(folder.newFile("files.rar").getPath(), outPath));
		assertThrows(IOException.class, () -> FileUtil.unzipFile(new File(folder.getRoot(), "none.zip").getPath(), outPath));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.unzipFileFromInputStream(null, outPath));
		assertThrows(IllegalArgumentException.class, () -> FileUtil.unzipFileFromInputStream(new FileInputStream(zip), null));
	}

	@Test
	public void listsAFolderFromTheClasspathOrAPath() throws Exception {
		boolean classes = false;
		// With an object given, the name is looked up on that object's class path, so this test's
		// package folder is found and its listing includes compiled classes.
		for (String name : FileUtil.getListOfDirectoryFiles("uk/co/talsatra/util/mail", this))
			classes |= name.endsWith(".class");
		assertTrue(classes);

		File file = folder.newFile("one.txt");
		// With a null object, the name is used as a plain folder path.
		assertEquals(Arrays.asList(file.getPath()), FileUtil.getListOfDirectoryFiles(folder.getRoot().getPath(), null));
		// A path that names a file instead of a folder gives NullPointerException.
		assertThrows(NullPointerException.class, () -> FileUtil.getListOfDirectoryFiles(file.getPath(), null));

		File spaced = folder.newFolder("with space", "listed");
		File listed = new File(spaced, "two.txt");
		assertTrue(listed.createNewFile());
		URL[] urls = { spaced.getParentFile().toURI().toURL(), new File("target/test-classes").toURI().toURL() };
		// A null parent makes this loader load Marker itself from target/test-classes. The listing
		// then resolves "listed" under the first URL, whose path contains a space.
		try (URLClassLoader loader = new URLClassLoader(urls, null)) {
			Object marker = loader.loadClass(Marker.class.getName()).getDeclaredConstructor().newInstance();
			assertEquals(Arrays.asList(listed.getPath()), FileUtil.getListOfDirectoryFiles("listed", marker));
		}
	}
}

/*
 * Gives tests an unused port, an emptied target/test-data directory, the output of code run with
 * System.out redirected, and a wait that polls a condition.
 */
package uk.co.talsatra;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Helpers shared by the tests.
 */
public class TestSupport {

	public static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port. The socket is closed before return, so the port is
		// free but not held for the caller.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Removes the retry stores that earlier runs left under the test settings' RETRY_BDB_PATH.
	 */
	public static void deleteTestStores() throws Exception {
		Path stores = Paths.get("target/test-data");
		if (Files.exists(stores)) {
			try (Stream<Path> paths = Files.walk(stores)) {
				// Reverse order puts each file before its directory, so every directory is already
				// empty when it is deleted.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/**
	 * What the given code prints on standard output.
	 */
	public static String printedBy(Runnable code) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			code.run();
		} finally {
			// Restored in finally, so a run that throws still leaves System.out as it was.
			System.setOut(out);
		}
		return printed.toString();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms and fails once about 10 s have passed.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for: " + what);
			Thread.sleep(100);
		}
	}
}

/*
 * Runs a small program in a separate JVM that sends through an XJsonClient and a DefaultHttpClient
 * to localhost port 1, shuts the client down and calls Stopper.stop. The test passes only if the
 * process ends by itself within a minute, exits with code 0, and prints that the HTTP client is
 * shut down. Any thread left running after Stopper.stop fails it.
 */
package uk.co.talsatra.comm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import uk.co.talsatra.comm.httpclient.DefaultHttpClient;
import uk.co.talsatra.comm.httpclient.Parameter;
import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.test.json.Account;

/**
 * A program whose clients have opened their retry stores ends once it calls Stopper.stop().
 */
public class StopperTest {

	public static class Program {
		public static void main(String[] args) throws Exception {
			XJsonClient client = new XJsonClient(false, 0);
			// Both calls go to port 1, where a test machine normally has no listener, so the
			// clients are in use with their stores open before Stopper.stop runs.
			client.sendObject("localhost", 1, new Account("a1name", "a1address"));
			DefaultHttpClient.getInstance().sendRequestNow("http://localhost:1/", new HashMap<String, Parameter>(), true);
			client.shutdown();
			Stopper.stop();
			System.out.println("STOPPED " + DefaultHttpClient.getInstance().isShutdown());
		}
	}

	@Test
	public void programEndsAfterStop() throws Exception {
		File output = File.createTempFile("stopper", ".out");
		// its own working folder, so its retry stores stay apart from those of the other tests
		File folder = java.nio.file.Files.createTempDirectory("stopper").toFile();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Program.class.getName())
				.directory(folder).redirectErrorStream(true).redirectOutput(output).start();
		// waitFor returns false on timeout instead of throwing. destroyForcibly then kills a hung
		// process so it does not outlive the test. The ended check comes before exitValue, which
		// throws for a process that has not ended.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		String printed = new String(java.nio.file.Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertTrue("The program did not end:\n" + printed, ended);
		assertEquals(0, process.exitValue());
		assertTrue(printed, printed.contains("STOPPED true"));
	}
}

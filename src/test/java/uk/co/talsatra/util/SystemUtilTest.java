/*
 * Tests the system helpers. It covers running shell commands, turning a non-zero exit into an
 * exception, the process id and open-file count, and picking a local address for a subnet. It also
 * checks a PermitManager that SystemUtil registers with JMX.
 */
package uk.co.talsatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import uk.co.talsatra.util.exception.PermitExceedException;

public class SystemUtilTest {

	/**
	 * The timeout ends the test if a command never returns.
	 */
	@Test(timeout = 30000)
	public void runsCommandsAndReportsANonZeroExit() throws Exception {
		// Output comes back without its trailing newline.
		assertEquals("hello", SystemUtil.runCommand("echo hello"));
		// A megabyte written to standard error must not stop the command from finishing, and only
		// standard output is returned.
		assertEquals("done", SystemUtil.runCommand(new String[] { "bash", "-c", "head -c 1000000 /dev/zero >&2; echo done" }));
		assertEquals("", SystemUtil.runCommand(new String[0]));
		try {
			SystemUtil.runCommand(new String[] { "bash", "-c", "echo out; exit 3" });
			fail("a failed command gave no error");
		} catch (RuntimeException e) {
			// The message gives the exit value first and the command's output last.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Exit value of the process is non-zero: 3"));
			assertTrue(e.getMessage(), e.getMessage().endsWith("Output: out"));
		}
		assertEquals(String.valueOf(ProcessHandle.current().pid()), SystemUtil.getPid());
		assertTrue(SystemUtil.getApproximateOpenFilesCount() > 10);
	}

	@Test
	public void ipAddressOfASubnet() throws Exception {
		// A non-numeric name is returned unchanged.
		assertEquals("localhost", SystemUtil.getIpAddress("localhost"));
		// no address of this machine is on a documentation subnet
		assertEquals("127.0.0.1", SystemUtil.getIpAddress("203.0.113.10"));
		try {
			SystemUtil.getIpAddress("10.0.1");
			fail("accepted a subnet of three parts");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void permitManagerCountsPermitsAndIsSeenThroughJmx() throws Exception {
		PermitManager permits = new PermitManager(3);
		String name = "uk.co.talsatra.util:type=PermitManager-test";
		SystemUtil.registerJmxBean(name, permits);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Acquire returns the number of permits now held, from 1 to 3, and a fourth call throws
		// with the maximum of 3.
		assertEquals(1, permits.acquirePermit());
		assertEquals(2, permits.acquirePermit());
		assertEquals(3, permits.acquirePermit());
		try {
			permits.acquirePermit();
			fail("a fourth of three permits was given");
		} catch (PermitExceedException e) {
			assertEquals(3, e.getMaxPermits());
		}
		// Release returns the number still held: 3 becomes 2, so JMX reports 3 − 2 = 1 available.
		assertEquals(2, permits.releasePermit());
		assertEquals(1, server.getAttribute(new ObjectName(name), "AvailablePermits"));
		permits.releasePermit();
		permits.releasePermit();
		// Releasing with none held stays at 0 instead of going negative.
		assertEquals(0, permits.releasePermit());
		SystemUtil.unregisterJmxBean(name);
		assertFalse(server.isRegistered(new ObjectName(name)));
	}
}

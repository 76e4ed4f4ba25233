package uk.co.talsatra.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.LoggerFactory;

public class SystemUtil {

    /**
     * This function will return an IP Address of the specified subnet.
     * 
     * @param subnetIP
     *            an ip address on the required subnet e.g. 192.168.0.10
     * @return the IP address from the same subnet. In case no IP address is
     *         found from the same subnet, first loopback address (127.0.0.1) is
     *         returned.
     * @throws NullPointerException
     *             when subnetIP is null.
     * @throws SocketException
     *             if the network interfaces cannot be read.
     * @throws IllegalArgumentException
     *             when an invalid subnet IP address is specified.
     **/
    public static String getIpAddress(String subnetIP) throws SocketException {
        if (subnetIP == null) {
            throw new NullPointerException("SubnetIP cannot be NULL");
        } else if (subnetIP.equalsIgnoreCase("localhost")) {
            return "localhost";
        } else if (new StringTokenizer(subnetIP, ".").countTokens() != 4) {
            throw new IllegalArgumentException("Invalid subnet IP: "
                    + subnetIP
                    + " (A valid IP address must be passed e.g. 192.168.0.10");
        }

        String subnetAddress = subnetIP
                .substring(0, subnetIP.lastIndexOf('.'));
        InetAddress ip = null;
        Enumeration<NetworkInterface> netInterfaces = NetworkInterface
                .getNetworkInterfaces();

        while (netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();
            Enumeration<InetAddress> e = ni.getInetAddresses();
            while (e.hasMoreElements()) {
                ip = e.nextElement();

                // Only site-local IPv4 addresses are considered; anything containing ':' is IPv6
                // and skipped. The first match in interface enumeration order wins.
                if (!ip.isLoopbackAddress() && ip.isSiteLocalAddress()
                        && ip.getHostAddress().indexOf(":") <= -1) {
                    String IP = ip.getHostAddress();
                    // The dot keeps 10.0.1 from matching 10.0.10.x or 10.0.100.x
                    if (IP.startsWith(subnetAddress + ".")) {
                        return IP;
                    }
                }
            }
        }

        return "127.0.0.1";
    }

    public static String extractIpFromUrl(String url)
            throws MalformedURLException {
        URL aURL = new URL(url);
        return aURL.getHost();
    }

    /**
     * @param command
     *            has to be system specific
     * @return output of the command
     * @throws IOException
     *             when the command encounters an error.
     * @throws InterruptedException
     **/
    public static String runCommand(String command[]) throws IOException,
            InterruptedException {
        if (command == null || command.length == 0) {
            return "";
        }

        InputStream inputStream = null;
        InputStream errorStream = null;
        OutputStream outputStream = null;
        Process p = null;

        try {
            // A single element goes through exec(String), which splits it on whitespace. An array
            // is passed with its arguments as given.
            if (command.length > 1) {
                p = Runtime.getRuntime().exec(command);
            } else {
                p = Runtime.getRuntime().exec(command[0]);
            }

            inputStream = p.getInputStream();
            errorStream = p.getErrorStream();
            outputStream = p.getOutputStream();

            // Standard error is drained on its own thread, so a command that writes much to it
            // cannot block on a full pipe while standard output is read below
            final InputStream errors = errorStream;
            Thread errorDrainer = new Thread(() -> {
                try {
                    errors.transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    // the stream is closed in finally
                }
            });
            errorDrainer.setDaemon(true);
            errorDrainer.start();

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    inputStream));
            String output = "";
            String line = null;

            while ((line = in.readLine()) != null) {
                output += line + "\n";
            }

            // Wait only after the output is drained so a full output pipe cannot block the process
            int exitValue = p.waitFor();

            // The check prevents substring(0, -1) when the command printed nothing.
            if (!output.equals("")) {
                // Remove last \n
                output = output.substring(0, output.length() - 1);
            }

            // If there is an error in the execution of the command
            if (exitValue != 0) {
                // Standard error is discarded, so the exception carries only standard output.
                throw new RuntimeException("Exit value of the process is non-zero: "
                        + exitValue
                        + "\nCommand: "
                        + Arrays.toString(command)
                        + "\nOutput: " + output);
            }

            return output;
        } finally {
            // Streams are closed and the process destroyed on every path, including success and
            // the non-zero-exit exception.
            if (inputStream != null) {
                inputStream.close();
            }
            if (errorStream != null) {
                errorStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (p != null) {
                p.destroy();
            }
        }
    }

    public static String runCommand(String command) throws IOException,
            InterruptedException {
        String array[] = { command };
        return runCommand(array);
    }

    public static String getPid() throws IOException, InterruptedException {
        // Inside "bash -c", $PPID is the parent of that shell, which is this JVM. This needs bash
        // on the path.
        return runCommand(new String[] { "bash", "-c", "echo $PPID" });
    }

    public static int getApproximateOpenFilesCount() throws IOException,
            InterruptedException {
        // The 1 removed is the header line printed by lsof.
        return runCommand(new String[] { "lsof", "-p", getPid() }).split("\n").length - 1;
    }

    public static String parseStackTrace(StackTraceElement[] stackTrace) {
        if (stackTrace == null || stackTrace.length < 1) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        // Every element, the last included, ends with "\n". Null or empty input gives "".
        for (StackTraceElement e : stackTrace) {
            builder.append(e.toString()).append("\n");
        }

        return builder.toString();
    }

    public static void registerJmxBean(String objectName, Object bean) {

        try {
            // Get the Platform MBean Server
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            // Construct the ObjectName for the MBean we will register
            ObjectName mxbeanName = new ObjectName(objectName);

            // Register the MBean
            mbs.registerMBean(bean, mxbeanName);
        } catch (Exception e) {
            // Failures such as a malformed name, a duplicate registration or a non-compliant bean
            // are only logged, so callers cannot tell that registration failed.
            LoggerFactory.getLogger(SystemUtil.class).error(e.toString(), e);
        }
    }

    public static void unregisterJmxBean(String objectName) {
        try {
            // Get the Platform MBean Server
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            // Construct the ObjectName for the MBean we will unregister
            ObjectName mxbeanName = new ObjectName(objectName);

            // Unregister the MBean
            mbs.unregisterMBean(mxbeanName);
        } catch (Exception e) {
            // An unknown or malformed name is only logged, never thrown.
            LoggerFactory.getLogger(SystemUtil.class).error(e.toString(), e);
        }
    }

}

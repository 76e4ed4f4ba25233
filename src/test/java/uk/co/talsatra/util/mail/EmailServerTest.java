package uk.co.talsatra.util.mail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The background sender delivers a queued email over SMTP, trying again after a failure.
 */
public class EmailServerTest {

	/**
	 * Answers one SMTP session on the given socket and returns what the client sent.
	 */
	private static String smtpSession(Socket socket) throws Exception {
		StringBuilder transcript = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		out.print("220 localhost\r\n");
		out.flush();
		String line;
		boolean data = false;
		while ((line = in.readLine()) != null) {
			transcript.append(line).append('\n');
			if (data) {
				if (line.equals(".")) {
					data = false;
					out.print("250 OK\r\n");
				}
			} else if (line.startsWith("DATA")) {
				data = true;
				out.print("354 End data with .\r\n");
			} else if (line.startsWith("QUIT")) {
				out.print("221 Bye\r\n");
				out.flush();
				break;
			} else {
				out.print("250 OK\r\n");
			}
			out.flush();
		}
		socket.close();
		return transcript.toString();
	}

	@Test
	public void queuedEmailIsDeliveredOnceTheSmtpServerListens() throws Exception {
		EmailServer.getInstance().startEmailSendingThread();
		EmailServer.getInstance().sendEmail("from@mailer.example", "to@mailer.example", null, null, "Greeting", "Hello there", null);
		// the first attempts find no SMTP server
		Thread.sleep(500);

		final BlockingQueue<String> sessions = new LinkedBlockingQueue<String>();
		try (ServerSocket smtp = new ServerSocket(EmailConstants.get().SMTP_PORT)) {
			new Thread(() -> {
				try {
					sessions.add(smtpSession(smtp.accept()));
				} catch (Exception e) {
					sessions.add(e.toString());
				}
			}).start();
			String transcript = sessions.poll(15, TimeUnit.SECONDS);
			assertNotNull("The email was not sent again", transcript);
			assertTrue(transcript, transcript.contains("RCPT TO:<to@mailer.example>"));
			assertTrue(transcript, transcript.contains("Subject: Greeting"));
			assertTrue(transcript, transcript.contains("Hello there"));
		} finally {
			EmailServer.getInstance().stopEmailSendingThread();
		}
	}
}

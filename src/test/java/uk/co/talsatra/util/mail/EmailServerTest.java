/*
 * Tests the background email sender against a GreenMail SMTP server on the port from
 * EmailConstants. sendEmail queues a message, and the sending thread delivers it, retrying while
 * no server listens; the thread is started once for the class and stopped after it. One test
 * checks delivery to To, Cc and Bcc after a late server start. The other sends an attachment and
 * checks that emails without recipients or without a body are dropped.
 */
package uk.co.talsatra.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.talsatra.TestSupport;

/**
 * The background sender delivers queued emails to the SMTP server of the test mail.properties
 * (GreenMail on localhost:2525).
 */
public class EmailServerTest {

	@BeforeClass
	public static void start() {
		EmailServer.getInstance().startEmailSendingThread();
	}

	@AfterClass
	public static void stop() {
		EmailServer.getInstance().stopEmailSendingThread();
	}

	private static GreenMail smtp() {
		GreenMail smtp = new GreenMail(new ServerSetup(EmailConstants.get().SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		return smtp;
	}

	@Test
	public void emailIsSentAgainOnceTheSmtpServerListensToToCcAndBcc() throws Exception {
		EmailServer.getInstance().sendEmail("from@mailer.example", "to@mailer.example", "cc@mailer.example",
				"bcc@mailer.example", "Greeting", "Hello there", null);
		// the first attempts find no SMTP server
		Thread.sleep(500);
		// The server starts only after the sender has had time to fail, so a delivery shows a
		// retry.
		GreenMail smtp = smtp();
		try {
			// one copy for each recipient
			TestSupport.waitFor("sent again", () -> smtp.getReceivedMessages().length == 3);
			MimeMessage message = smtp.getReceivedMessages()[0];
			assertEquals("Greeting", message.getSubject());
			assertEquals("Hello there", GreenMailUtil.getBody(message));
			assertEquals("to@mailer.example", message.getHeader("To", ","));
			assertEquals("cc@mailer.example", message.getHeader("Cc", ","));
			// Bcc recipients get the message, but the Bcc header is not in it.
			assertNull(message.getHeader("Bcc"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void attachmentIsSentAndEmailsWithoutRecipientOrBodyAreDropped() throws Exception {
		File file = File.createTempFile("report", ".txt");
		Files.write(file.toPath(), "report lines".getBytes());
		GreenMail smtp = smtp();
		try {
			// This email has no To, Cc or Bcc address and the next has an empty body, so neither
			// is delivered.
			EmailServer.getInstance().sendEmail("from@mailer.example", "", null, "", "No one", "Body", null);
			EmailServer.getInstance().sendEmail("from@mailer.example", "to@mailer.example", null, null, "Empty", "", null);
			EmailServer.getInstance().sendEmail("from@mailer.example", "to@mailer.example", null, null, "Report", "See the file", file);
			TestSupport.waitFor("sent", () -> smtp.getReceivedMessages().length > 0);
			MimeMessage[] received = smtp.getReceivedMessages();
			// Exactly one message arrives, the one with the attachment.
			assertEquals(1, received.length);
			assertEquals("Report", received[0].getSubject());
			// With an attachment the message is multipart, holding the text first and then the
			// file under its own name.
			MimeMultipart parts = (MimeMultipart) received[0].getContent();
			assertEquals("See the file", parts.getBodyPart(0).getContent());
			assertEquals(file.getName(), parts.getBodyPart(1).getFileName());
			assertEquals("report lines", GreenMailUtil.getBody(parts.getBodyPart(1)));
		} finally {
			smtp.stop();
			file.delete();
		}
	}
}

/*
 * Queues outgoing emails and sends them over SMTP from one background thread. Callers get the
 * singleton with getInstance(), call startEmailSendingThread() once, then pass messages to the
 * public sendEmail, which checks them and puts them on the queue. run() takes each email and
 * builds a JavaMail session and message from EmailConstants settings. On failure it requeues the
 * email until the attempt limit, pausing after each error. stopEmailSendingThread() sets the
 * shutdown flag and interrupts the thread so that a blocked take() returns.
 */
package uk.co.talsatra.util.mail;

import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPAddressSucceededException;
import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailServer extends Thread {

  /**
   * Created lazily by the synchronized getInstance(). The field is public, so callers can also
   * read it directly.
   */
  public static EmailServer instance = null;

  private Logger log = LoggerFactory.getLogger(EmailServer.class);

  /**
   * Set by stopEmailSendingThread(). Once it is true, run() exits at its next loop check and the
   * public sendEmail rejects new emails.
   */
  private boolean shutdown = false;
  private LinkedBlockingQueue<Email> queue = new LinkedBlockingQueue<Email>();
  /**
   * Used only to warn callers who queue emails before the thread starts; those emails are still
   * queued.
   */
  private boolean isStarted;

  public static synchronized EmailServer getInstance() {
    if (instance == null) {
      instance = new EmailServer();
    }
    return instance;
  }

  private EmailServer() {

  }

  /**
   * Thread.start() may run only once per thread, so a second call throws
   * IllegalThreadStateException and the singleton cannot be restarted after a stop.
   */
  public void startEmailSendingThread() {
    isStarted = true;
    start();
    log.info("Email sending thread has been started. Make sure that stopEmailServerThread() is called whenever the thread needs to be stopped.");
  }

  @Override
  public void run() {
    while (!shutdown) {
      try {
        // LinkedBlockingQueue.take() method waits if necessary until an email becomes available
        Email email = queue.take();
        boolean sent = sendEmail(email);
        if (!sent) {
          // Attempts are counted on the Email itself. A failed email goes back to the tail of the
          // queue behind other pending emails. Once its count reaches SEND_EMAIL_MAX_ATTEMPTS, it
          // is logged and dropped.
          if (email.getSendingAttempts() < EmailConstants.get().SEND_EMAIL_MAX_ATTEMPTS) {
            email.incrementSendingAttempts();
            queue.put(email);
          } else {
            log.error("Unable to send email even after {} retries | EMAIL = {}", email.getSendingAttempts(), email);
          }
          // The pause follows every failed send, whether the email was requeued or dropped, and it
          // holds up the whole queue, not just this email.
          Thread.sleep(EmailConstants.get().SLEEP_MILLIS_AFTER_ERROR);
        }
      } catch (InterruptedException e) {
        // interrupted on shutdown; the loop condition decides whether to stop
      }
    }
    log.info("Email sending thread has been stopped.");
  }

  /**
   * Checks and enqueues an email but does not send it. The method returns once the email is
   * queued, so delivery failures are only logged by the sender thread. At least one of to, cc or
   * bcc must be non-empty, and the body must be non-empty; otherwise the email is logged and
   * discarded.
   */
  public void sendEmail(String from, String to, String cc, String bcc, String subject, String body, File fileAttachment)
      throws InterruptedException {
    if (!isStarted) {
      log.warn("Email sending thread has not been started. Emails will not be sent. To start the thread call startEmailSendingThread()");
    }
    if (shutdown) {
      throw new IllegalStateException("Shutdown process has been initiated. Email cannot be sent");
    }
    if ((to == null || to.equals("")) && (cc == null || cc.equals(""))
        && (bcc == null || bcc.equals(""))) {
      log.warn("No recipients specified. Ignoring email|{}|{}", subject, body);
      return;
    } else if (body == null || body.equals("")) {
      log.warn("Body of the email is empty or NULL. Ignoring email|{}|{}|{}|{}", to, cc, bcc, subject);
      return;
    }
    Email email = new Email(from, to, cc, bcc, subject, body, fileAttachment);
    // The queue has no capacity argument, so put waits only if Integer.MAX_VALUE emails are
    // already pending.
    queue.put(email);
  }

  /**
   * The flag is set before the interrupt, so a thread woken from take() or sleep() sees shutdown
   * at its loop check and exits. Emails still queued at that point are not sent.
   */
  public void stopEmailSendingThread() {
    shutdown = true;
    interrupt();
  }

  /**
   * Builds and sends one message with a new Session. It returns true on success and false for any
   * Throwable after logging details, which leaves the retry decision to run().
   */
  private boolean sendEmail(Email email) {
    String prot = "smtp";
    String mailer = "smtpsend";
    try {
      Properties props = getPropertiesForSmtp();

      // getAuthenticator() returns null when authentication is off, so the session then has no
      // authenticator.
      Session session = Session.getInstance(props, getAuthenticator());
      if (log.isDebugEnabled()) {
        session.setDebug(true);
      }

      // create a message
      Message msg = new MimeMessage(session);

      // set the from and to address
      if (email.getFrom() != null && !email.getFrom().equals("")) {
        msg.setFrom(new InternetAddress(email.getFrom()));
      } else {
        // With no from address, JavaMail derives a local address from the session.
        msg.setFrom();
      }
      if (email.getTo() != null && !email.getTo().equals("")) {
        // Parsing with strict set to false accepts a comma-separated list, so "a@x,b@y" gives two
        // recipients.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo(), false));
      }
      if (email.getCc() != null && !email.getCc().equals("")) {
        msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(email.getCc(), false));
      }
      if (email.getBcc() != null && !email.getBcc().equals("")) {
        msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(email.getBcc(), false));
      }
      msg.setSubject(email.getSubject());
      String text = email.getBody();
      // With an attachment, the message becomes a two-part multipart: the text part first, then
      // the file.
      if (email.getFileAttachment() != null) {
        // set the message content here
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setText(text);
        MimeBodyPart mbp2 = new MimeBodyPart();
        mbp2.attachFile(email.getFileAttachment());
        // create the Multipart and add its parts to it
        MimeMultipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);
        mp.addBodyPart(mbp2);
        msg.setContent(mp);
      } else {
        msg.setText(text);
      }

      msg.setHeader("X-Mailer", mailer);
      msg.setSentDate(new Date());

      // send the thing off
      SMTPTransport t = (SMTPTransport) session.getTransport(prot);
      try {
        if (EmailConstants.get().AUTHENTICATION_REQUIRED) {
          // When authenticating, the host and credentials are passed explicitly; otherwise
          // connect() takes the host and port from the session properties.
          t.connect(EmailConstants.get().SMTP_SERVER, EmailConstants.get().USERNAME, EmailConstants.get().PASSWORD);
        } else {
          t.connect();
        }
        t.sendMessage(msg, msg.getAllRecipients());
      } finally {
        // The finally block runs whether connect or send failed, so the last server response is
        // logged and the transport is closed in both cases.
        log.debug("Response: {}", t.getLastServerResponse());
        t.close();
      }
      log.info("MAIL-SENT|" + email.getTo() + "|" + email.getCc() + "|" + email.getBcc() + "|" + email.getSubject()
          + "|" + email.getBody());
      return true;
    } catch (Throwable e) {

      // A SendFailedException carries a chain of per-address exceptions through
      // getNextException(). The loop walks that chain, logs each address's outcome, and stops at
      // the first entry that is not a MessagingException.
      if (e instanceof SendFailedException) {
        MessagingException sfe = (MessagingException) e;

        if (sfe instanceof SMTPSendFailedException) {
          SMTPSendFailedException ssfe = (SMTPSendFailedException) sfe;
          log.error("SMTP SEND FAILED: {}", ssfe.toString());
          log.error("  Command: {}", ssfe.getCommand());
          log.error("  RetCode: {}", ssfe.getReturnCode());
          log.error("  Response: {}", ssfe.getMessage());
        } else {
          log.error("Send failed: {}", sfe.toString());
        }
        while ((e = sfe.getNextException()) != null && e instanceof MessagingException) {
          sfe = (MessagingException) e;
          if (sfe instanceof SMTPAddressFailedException) {
            SMTPAddressFailedException ssfe = (SMTPAddressFailedException) sfe;
            log.error("ADDRESS FAILED: {}", ssfe.toString());
            log.error("  Address: {}", ssfe.getAddress());
            log.error("  Command: {}", ssfe.getCommand());
            log.error("  RetCode: {}", ssfe.getReturnCode());
            log.error("  Response: {}", ssfe.getMessage());
          } else if (sfe instanceof SMTPAddressSucceededException) {
            SMTPAddressSucceededException ssfe = (SMTPAddressSucceededException) sfe;
            log.error("ADDRESS SUCCEEDED: {}", ssfe.toString());
            log.error("  Address: " + ssfe.getAddress());
            log.error("  Command: " + ssfe.getCommand());
            log.error("  RetCode: " + ssfe.getReturnCode());
            log.error("  Response: " + ssfe.getMessage());
          }
        }
      } else {
        log.error("Got Exception: " + e, e);
      }
      return false;
    }
  }

  /**
   * Builds fresh properties for each send, so values reloaded in EmailConstants take effect. A
   * port of 0 counts as unset and selects 25; for example, SMTP_PORT 465 sets both port keys to
   * 465.
   */
  private Properties getPropertiesForSmtp() {
    Properties props = new Properties();
    props.setProperty("mail.transport.protocol", "smtp");
    props.setProperty("mail.host", EmailConstants.get().SMTP_SERVER);
    props.setProperty("mail.smtp.connectiontimeout", EmailConstants.get().TIMEOUT_MILLIS.toString());
    props.setProperty("mail.smtp.timeout", EmailConstants.get().TIMEOUT_MILLIS.toString());
    if (EmailConstants.get().AUTHENTICATION_REQUIRED) {
      props.setProperty("mail.smtp.auth", "true");
    } else {
      props.setProperty("mail.smtp.auth", "false");
    }
    if (EmailConstants.get().SMTP_PORT != 0) {
      props.setProperty("mail.smtp.port", String.valueOf(EmailConstants.get().SMTP_PORT));
      props.setProperty("mail.smtp.socketFactory.port", String.valueOf(EmailConstants.get().SMTP_PORT));
    } else {
      props.setProperty("mail.smtp.port", "25");
      props.setProperty("mail.smtp.socketFactory.port", "25");
    }
    // Secured mode forces SSL sockets and disables falling back to a plain socket.
    if (EmailConstants.get().SMTP_PORT_SECURED) {
      props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      props.setProperty("mail.smtp.socketFactory.fallback", "false");
    } else {
      if (props.getProperty("mail.smtp.socketFactory.class") != null) {
        props.remove("mail.smtp.socketFactory.class");
      }
      props.setProperty("mail.smtp.socketFactory.fallback", "true");
    }
    // With quitwait set to false, closing the transport does not wait for the server's reply to
    // QUIT.
    props.setProperty("mail.smtp.quitwait", "false");
    return props;
  }

  /**
   * The credentials are read when this is called, once per send, and captured by the anonymous
   * Authenticator.
   */
  private Authenticator getAuthenticator() {
    if (!EmailConstants.get().AUTHENTICATION_REQUIRED) {
      return null;
    }
    final String username = EmailConstants.get().USERNAME;
    final String password = EmailConstants.get().PASSWORD;
    return new Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password);
      }
    };
  }
  
  /**
   * Sends one test email. The empty to and null cc still pass the checks because bcc is set. Stop
   * is requested after 500 ms whether or not the send has finished.
   */
  public static void main(String[] args) {
    try {
      getInstance().startEmailSendingThread();
      getInstance().sendEmail("support@mailer.example", "", null, "user1@mailer.example,user2@mailer.example", "JavaMail Test", "Hello\n\nThis is a test\n\nBye.", null);
      Thread.sleep(500);
      getInstance().stopEmailSendingThread();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

}

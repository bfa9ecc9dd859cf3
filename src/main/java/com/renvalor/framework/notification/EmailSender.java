/*
 * Builds one MimeMessage per call from the sender, recipient, subject and HTML body, plus an
 * optional reply-to, cc and bcc, and hands it to Transport.send. buildEmailSignature gives a
 * closing to append to a body.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.FileUtil;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends HTML mail through the SMTP server set in email.properties (mail.smtp.host, mail.smtp.port).
 */
public class EmailSender {
    public static final String TEAM_EMAIL = "team@academy.example";

    public static String buildEmailSignature(String name) {
        return "Thanks,<br/>" + name;
    }

    /**
     * Addresses may be written "Name<address>". A null replyTo, cc or bcc is left out.
     */
    public static void send(String from, String to, String subject, String htmlBody, String replyTo, String cc,
                            String bcc) throws IOException, MessagingException {
        // email.properties is loaded again on every send, so a changed host or port takes effect
        // with the next mail.
        MimeMessage message = new MimeMessage(Session.getInstance(FileUtil.loadProperties("email.properties")));
        message.setFrom(new InternetAddress(from));
        // With a String argument, setRecipients parses a comma-separated address list, so to may
        // name several recipients.
        message.setRecipients(Message.RecipientType.TO, to);
        if (replyTo != null) message.setReplyTo(InternetAddress.parse(replyTo));
        if (cc != null) message.setRecipients(Message.RecipientType.CC, cc);
        if (bcc != null) message.setRecipients(Message.RecipientType.BCC, bcc);
        message.setSubject(subject);
        message.setContent(htmlBody, "text/html; charset=UTF-8");
        Transport.send(message);
    }
}

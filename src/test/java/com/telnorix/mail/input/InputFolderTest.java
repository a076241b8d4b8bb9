/*
 * Exercises InputStore's read-only folder over mbox text given as a stream: how it splits and
 * numbers messages, falls back between address headers, reports bad addresses and refuses writes.
 * The helper open wraps a string in a stream, takes the default folder and opens it read-only
 * before any message is asked for. readAll pulls a message's raw body for comparison.
 */
package com.telnorix.mail.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class InputFolderTest {
    static Folder open(String mbox) throws MessagingException {
        Folder folder = new InputStore(Session.getInstance(new Properties()),
                new ByteArrayInputStream(mbox.getBytes())).getDefaultFolder();
        folder.open(Folder.READ_ONLY);
        return folder;
    }

    @Test
    public void splitsAtFromLinesWithAnAddressPastTheFirstLines() throws Exception {
        Folder folder = open("From a@x.org Mon Jan  1 10:00:00 2024\nSubject: one\n\n"
                + "From b@x.org early, no separator\nsecond\nthird\nfourth\n"
                + "From the desk of nobody\n"
                + "From c@x.org Mon Jan  1 11:00:00 2024\nSubject: two\n\nbody two\n");
        Message[] messages = folder.getMessages();
        assertEquals(2, messages.length);
        assertEquals("one", messages[0].getSubject());
        assertEquals("two", messages[1].getSubject());
        // The raw stream of message 2 holds just its body, without the From line or headers.
        assertEquals("body two\n", new String(readAll((MimeMessage) messages[1])));
        assertEquals(2, folder.getMessage(2).getMessageNumber());
        assertEquals(2, folder.getMessageCount());
    }

    @Test
    public void givesAMessageAskedForBeforeTheList() throws Exception {
        Folder folder = open("From a@x.org Mon Jan  1 10:00:00 2024\nSubject: one\n\nbody\n");
        assertEquals("one", folder.getMessage(1).getSubject());
    }

    @Test
    public void fallsBackToSenderAndFrom() throws Exception {
        // Message 1 has only Sender and Newsgroups headers. Message 2 has From, Reply-To and To,
        // so each of its own values must win over any fallback.
        Message[] messages = open("From a@x.org Mon Jan  1 10:00:00 2024\n"
                + "Sender: sender@x.org\nNewsgroups: comp.mail, comp.lang\n\nbody\nmore\n"
                + "From b@x.org Mon Jan  1 10:00:00 2024\nFrom: from@x.org\n"
                + "Reply-To: reply@x.org\nTo: to@x.org\n\nbody\n").getMessages();
        assertEquals("sender@x.org", InternetAddress.toString(messages[0].getFrom()));
        assertEquals("sender@x.org", InternetAddress.toString(messages[0].getReplyTo()));
        assertEquals(2, messages[0].getRecipients(MimeMessage.RecipientType.NEWSGROUPS).length);
        // With no To header the result is null, not an empty array.
        assertEquals(null, messages[0].getRecipients(Message.RecipientType.TO));
        assertEquals("reply@x.org", InternetAddress.toString(messages[1].getReplyTo()));
        assertEquals("to@x.org", InternetAddress.toString(
                messages[1].getRecipients(Message.RecipientType.TO)));
    }

    @Test
    public void badAddressesReachTheCaller() throws Exception {
        Message message = open("From a@x.org Mon Jan  1 10:00:00 2024\nFrom: a@\n\nbody\n")
                .getMessages()[0];
        try {
            message.getFrom();
            fail("a@ parsed");
        } catch (AddressException expected) {
        }
        try {
            ((InputMessage) message).parseAddress("Joe Bloggs", "localhost");
            fail("Joe Bloggs@localhost parsed");
        } catch (AddressException expected) {
        }
    }

    @Test
    public void refusesChanges() throws Exception {
        Message message = open("From a@x.org Mon Jan  1 10:00:00 2024\nSubject: s\n\nbody\n")
                .getMessages()[0];
        try {
            message.setSubject("changed");
            fail("subject changed");
        } catch (IllegalWriteException expected) {
        }
        try {
            message.setFrom(new InternetAddress("b@x.org"));
            fail("from changed");
        } catch (IllegalWriteException expected) {
        }
        // The catch accepts any MessagingException, IllegalWriteException included, since that is
        // its subclass.
        try {
            new InputStore(Session.getInstance(new Properties()), System.in).getDefaultFolder()
                    .open(Folder.READ_WRITE);
            fail("opened read-write");
        } catch (MessagingException expected) {
        }
    }

    /**
     * Sizes the array from available() and fills it with one read, so the result is whole only
     * when the stream reports its full remaining length, as the 9 bytes of "body two\n" do in the
     * first test.
     */
    static byte[] readAll(MimeMessage message) throws Exception {
        java.io.InputStream in = message.getRawInputStream();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }
}

package com.telnorix.mail.icep.tools;

import com.telnorix.mail.input.InputStore;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;

/**
 * The filter tools' loop: the messages of an mbox stream, one line each with the message's
 * number, its verdict and its subject.
 */
public abstract class FilterClient {
    protected abstract String judge(Message message) throws Exception;

    public void filter(InputStream in, PrintStream out) throws Exception {
        Folder folder = new InputStore(Session.getInstance(new Properties()), in)
                .getDefaultFolder();
        folder.open(Folder.READ_ONLY);
        Message[] messages = folder.getMessages();
        for (int i = 0; i < messages.length; i++) {
            out.println((i + 1) + " " + judge(messages[i]) + ": " + messages[i].getSubject());
        }
        out.flush();
        folder.close(false);
    }
}

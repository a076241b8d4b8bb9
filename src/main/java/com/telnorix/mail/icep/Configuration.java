/*
 * Loads the settings file found on the class path into this Properties object and remembers that
 * file so save() can overwrite it. It offers typed reads of the keys the program uses, plus
 * message formatting from a resource bundle.
 */
package com.telnorix.mail.icep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * The settings file, mailicep.properties, found on the class path (the launchers put the data
 * folder there) and saved back to the same file.
 */
public class Configuration extends Properties {
    public static final String NAME = "mailicep.properties";
    private File file;
    private ResourceBundle messages = ResourceBundle.getBundle("com.telnorix.mail.icep.messages");

    Configuration() throws Exception {
        URL url = getClass().getClassLoader().getResource(NAME);
        // File(URI) accepts only file: URIs, so the settings must lie in a folder on the class
        // path rather than inside a jar.
        file = new File(url.toURI());
        InputStream in = url.openStream();
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    /**
     * 101 runs the plain client, 102 also runs the proxies.
     */
    public int getExecMode() {
        // A missing or non-numeric execMode throws NumberFormatException.
        return Integer.parseInt(getProperty("execMode"));
    }

    public void setExecMode(int execMode) {
        setProperty("execMode", String.valueOf(execMode));
    }

    public boolean isDebug() {
        return "true".equals(getProperty("debug"));
    }

    public String getSentFolder() {
        return getProperty("sentFolder");
    }

    public String getDraftsFolder() {
        return getProperty("draftsFolder");
    }

    public String[] getMessageHeadersColumns() {
        // No trimming is done: "Subject,From,Date" gives three columns, but "Subject, From" gives
        // " From", which matches none of the names the table handles.
        return getProperty("messageHeadersColumns").split(",");
    }

    public String getMessageID(Message message) throws MessagingException {
        String[] ids = message.getHeader("Message-ID");
        // Only the first Message-ID header is returned, and null when the message has none.
        return ids == null ? null : ids[0];
    }

    public String messageFormatWithKey(String key, Object[] args) {
        return MessageFormat.format(messages.getString(key), args);
    }

    public synchronized void save() throws IOException {
        // Writes every property, not only the changed ones, over the file the settings were loaded
        // from.
        OutputStream out = new FileOutputStream(file);
        try {
            store(out, "mailicep settings");
        } finally {
            out.close();
        }
    }
}

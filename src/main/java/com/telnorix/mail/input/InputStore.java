package com.telnorix.mail.input;

import java.io.InputStream;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * A store whose one folder is the InputFolder over the stream it was given.
 */
public class InputStore extends Store {
    private InputFolder folder;

    public InputStore(Session session, InputStream in) {
        super(session, null);
        folder = new InputFolder(this, in);
    }

    public Folder getDefaultFolder() {
        return folder;
    }

    public Folder getFolder(String name) {
        return folder;
    }

    public Folder getFolder(URLName url) {
        return folder;
    }
}

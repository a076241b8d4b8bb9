package com.telnorix.mail.input;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;

/**
 * <p>
 * <strong>WARNING:</strong>
 * This is currently an unstable, prototype-state implementation.
 * </p><p>
 * This folder implementation is intended to always use the InputStream given to
 * it as a source of messages.
 * <p>
 * Note this read-only folder, also does on-the-fly message parsing.
 *
 */
public class InputFolder extends Folder {
    /**
     * Null until the first open. It holds only messages already loaded from _in.
     */
    protected ArrayList _messages;
    protected boolean _open;
    protected InputStream _in;

    /**
     * Create an Folder bound to the specified store with provided input stream.
     */
    protected InputFolder(Store store, InputStream in) {
        super(store);

        _in = in;
        _open = false;
        // make sure we close the folder if it is still open on shutdown
        try {
            // Closes the folder at JVM exit if it is still open; errors at that point are ignored.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        if (_open) {
                            close(true);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Throwable t) {
            // failures to register the hook are ignored
        }
    }

    /**
     * Return this foldername.
     */
    public synchronized String getName() {
        return "InputStream";
    }

    /**
     * Return this folder name.
     */
    public synchronized String getFullName() {
        return "InputStream";
    }

    /**
     * Return this parent.
     */
    public synchronized Folder getParent() throws MessagingException {
        return null;
    }

    /**
     * Does this folder exist.
     */
    public synchronized boolean exists() throws MessagingException {
        return true;
    }

    /**
     * List folders matching pattern.
     */
    public Folder[] list(String pattern) throws MessagingException {
        return new Folder[0];
    }

    /**
     * Return this separator.
     */
    public char getSeparator() throws MessagingException {
        return File.separatorChar;
    }

    /**
     * Return type ... Folder or Messages.
     */
    public synchronized int getType() throws MessagingException {

        return HOLDS_MESSAGES;
    }

    /**
     * Create folder ...
     */
    public synchronized boolean create(int type) throws MessagingException {
        switch (type) {
        case HOLDS_FOLDERS:
            throw new MessagingException("type  of HOLDS_FOLDERS not supported!");
        case HOLDS_MESSAGES:
        default:
            break;
        }
        return true;
    }

    /**
     * Has new message ...
     */
    public boolean hasNewMessages() throws MessagingException {
        try {
            // "New messages" means the stream still reports unread bytes. An I/O error counts as
            // none.
            return (_in.available() > 0);
        } catch (IOException io) {
            return false;
        }
    }

    /**
     * Get Folder ...
     */
    public Folder getFolder(String name) throws MessagingException  {
        return store.getFolder(name);
    }

    /**
     * Delete ...
     */
    public synchronized boolean delete(boolean recurse)
        throws MessagingException {
        throw new MessagingException("delete not supported!");
    }

    /**
     * Rename ...
     */
    public synchronized boolean renameTo(Folder newName)
        throws MessagingException {
        throw new MessagingException("renameTo is not supported");
    }

    /**
     * Open ...
     */
    public synchronized void open(int mode) throws MessagingException {
        if (_open) {
            throw new IllegalStateException("Folder " + this
                    + " is already opened");
        }
        // READ_WRITE is refused. Any mode other than READ_ONLY and READ_WRITE is accepted as well.
        switch (mode) {
        case READ_ONLY:
            break;
        case READ_WRITE:
            throw new MessagingException("Folder is read-only" );
        }
        // Opening starts with an empty list. The stream is read only by getMessage and
        // getMessages.
        _messages = new ArrayList();
        _open = true;
        notifyConnectionListeners(ConnectionEvent.OPENED);
    }

    /**
     * Close ...
     */
    public synchronized void close(boolean expunge) throws MessagingException {
        if (!_open) {
            throw new IllegalStateException("Folder is not open");
        }
        try {
            // The folder is marked closed before the list is cleared and listeners are told.
            _open = false;
            _messages.clear();
            notifyConnectionListeners(ConnectionEvent.CLOSED);
        } catch (RuntimeException rex) {
            throw rex;
        } catch (Exception ex) {
            throw new MessagingException("Unable to close folder", ex);
        }
    }

    /**
     * Is folder open ?
     */
    public synchronized boolean isOpen() {
        return _open;
    }

    /**
     * Get Permanent Flags ...
     */
    public Flags getPermanentFlags() {
        return new Flags();
    }

    /**
     * get number of messages.
     */
    public synchronized int getMessageCount() throws MessagingException {
        if (!_open) {
            // Returns -1 when closed. When open, it counts only messages loaded so far, which is 0
            // until getMessage or getMessages has run.
            return -1;
        }
        return _messages.size();
    }

    /**
     * get message with passed key.
     */
    public synchronized Message getMessage(int msgnum)
        throws MessagingException {
        if (!_open) {
            throw new IllegalStateException("Folder  is not open");
        }
        loadMessages();
        if (msgnum < 1 || msgnum > _messages.size()) {
            throw new IndexOutOfBoundsException(
                "Message with specified number " + msgnum
                + " does not exist");
        }
        InputMessage out_msg = (InputMessage)_messages.get(msgnum - 1);
        // Messages are created with their 1-based position, which msgnum also is.
        if (out_msg != null && out_msg.getMessageNumber() != msgnum) {
            out_msg.setMessageNumber(msgnum);
        }
        return out_msg;
    }

    /**
     * get message array.
     */
    public synchronized Message[] getMessages() throws MessagingException {
        if (!_open) {
            throw new IllegalStateException("Folder is not open");
        }
        loadMessages();
        // A fresh array, so callers cannot change the folder's list through it.
        Message[] out = new Message[_messages.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (Message)_messages.get(i);
        }
        return out;
    }

    /**
     * append messages to this array.
     */
    public synchronized void appendMessages(Message[] msgs)
        throws MessagingException {
        throw new MessagingException("appendMessages() is not supported");
    }

    /**
     * Expunge ...
     */
    public synchronized Message[] expunge() throws MessagingException {
        // Forgets all loaded messages and reports none as removed.
        _messages.clear();
        return new Message[0];
    }

    //should be called from getMessage and getMessages
    protected synchronized void loadMessages() throws MessagingException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    _in));
            String line;
            int lineNo = 0;
            StringBuffer msg = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                // each message starts with a "From " line containing an address,
                // such a line within the first lines of a message is not a separator
                if (lineNo > 5 && line.startsWith("From ")
                        && line.indexOf('@') != -1 && msg.length() > 0) {
                    InputMessage message = new InputMessage(this,
                            new ByteArrayInputStream(msg.toString().getBytes()),
                            _messages.size() + 1);
                    _messages.add(message);
                    System.out.println("Loaded #" + _messages.size()
                            + " at " + new Date() + ": " + "message with subject "
                            + message.getSubject());
                    // The separator line itself is appended below and becomes the first line of
                    // the next message.
                    lineNo = 0;
                    msg.setLength(0);
                }
                msg.append(line).append('\n');
                lineNo++;
            }
            // The last message has no following separator, so it is flushed at end of input.
            if (msg.length() > 0) {
                InputMessage message = new InputMessage(this,
                        new ByteArrayInputStream(msg.toString().getBytes()),
                        _messages.size() + 1);
                _messages.add(message);
                System.out.println("Loaded #" + _messages.size()
                        + " at " + new Date() + ": " + "message with subject "
                        + message.getSubject());
            }
        } catch (IOException ex) {
            throw new MessagingException("Unable to load message", ex);
        }
    }
}

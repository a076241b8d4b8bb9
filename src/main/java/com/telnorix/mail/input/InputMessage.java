/*
 * Presents one message read from an input stream as a read-only MimeMessage. The constructor
 * parses the header block with InternetHeaders and passes the rest of the stream to
 * IOHelper.loadUntilFrom for the content bytes. The address getters go through getAddressHeader,
 * which parses strictly. When the parser complains about "@domain", it retries through
 * parseAddress with localhost as the domain. getFrom falls back to Sender and getReplyTo falls
 * back to getFrom. Setters reject writes, while setMessageNumber is public so a folder can
 * renumber the message.
 */
package com.telnorix.mail.input;

import com.telnorix.util.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.IllegalWriteException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.NewsAddress;

/**
 * <p>
 * <strong>WARNING:</strong>
 * This is currently an unstable, prototype-state implementation.
 * </p><p>
 * This read-only class implements a MIME message that reads its headers
 * and content from an input stream.
 * </p>
 *
 */
public class InputMessage extends MimeMessage {
    /**
     * Constructor.
     */
    protected InputMessage(Folder f, InputStream in, int messageNumber)
        throws MessagingException {
        // MimeMessage keeps the folder and the 1-based number; getMessageNumber later reads that
        // number back, including in the setters' error text.
        super(f, messageNumber);
        // InternetHeaders reads header lines up to the blank separator line, leaving the stream at
        // the body. It must therefore run before content is loaded.
        headers = new InternetHeaders(in);
        try {
            // content is MimeMessage's raw byte field, and it is filled from whatever remains of
            // the stream after the headers.
            content = IOHelper.loadUntilFrom(in);
        } catch (IOException ex) {
            throw new MessagingException("I/O error", ex);
        }
    }

    /**
     * From routine.
     */
    public Address[] getFrom() throws MessagingException {
        // getAddressHeader returns null for an absent header, which selects Sender; with neither
        // header present the result is null.
        Address[] fh = getAddressHeader("From");
        if (fh == null) {
            fh = getAddressHeader("Sender");
        }
        return fh;
    }

    /**
     * Get Recipient ...
     */
    public Address[] getRecipients(RecipientType type)
        throws MessagingException {
        if (type == RecipientType.NEWSGROUPS) {
            // getHeader joins repeated Newsgroups headers with commas, so NewsAddress.parse
            // receives one list.
            String ns = getHeader("Newsgroups", ",");
            if (ns == null) {
                return null;
            } else {
                return NewsAddress.parse(ns);
            }
        } else {
            // Types other than TO, CC and BCC make getHeaderKey throw MessagingException.
            return getAddressHeader(getHeaderKey(type));
        }
    }

    /**
     * Get Reply To ...
     */
    public Address[] getReplyTo() throws MessagingException {
        Address[] out = getAddressHeader("Reply-To");
        if (out == null) {
            // This gives the chain Reply-To, then From, then Sender, ending in null when none is
            // present.
            out = getFrom();
        }
        return out;
    }

    /**
     * address header routine.
     */
    protected Address[] getAddressHeader(String keyName)
        throws MessagingException {
        // Repeated headers of the same name are joined with "," into one string for parsing.
        String raw = getHeader(keyName, ",");
        if (raw == null) {
            return null;
        }

        try {
            return InternetAddress.parse(raw);
        } catch (AddressException aex) {
            String msg = aex.getMessage();
            // Only a failure whose message mentions "@domain" is retried, and any other parse
            // error is rethrown as is. If the retry also fails, the MessagingException keeps the
            // first parse error as its cause.
            if (msg != null && msg.indexOf("@domain") > -1) {
                try {
                    return parseAddress(raw, "localhost");
                } catch (AddressException e) {
                    throw new MessagingException("Invalid address: " + raw, aex);
                }
            }
            throw aex;
        }
    }

    /**
     * parse Address.
     */
    protected Address[] parseAddress(String raw, String defaultDomain)
        throws AddressException {
        String trimed;
        Vector addrs = new Vector();
        //comma delimeted...
        StringTokenizer tok = new StringTokenizer(raw, ",");
        while (tok.hasMoreTokens()) {
            trimed = tok.nextToken().trim();
            try {
                // Pieces that parse are kept unchanged; only a piece that fails is rewritten with
                // the default domain.
                addrs.addElement(new InternetAddress(trimed));
            } catch (AddressException aex) {
                //if we arrive here, it means the address is malformed in some way;
                //it could lack a domain, so the default domain is added
                int atloc = -1;
                // Here atloc holds the position of '>', and the domain goes just before it: "John
                // <jdoe>" becomes "John <jdoe@localhost>".
                if ((atloc = trimed.indexOf('>')) > -1) {
                    StringBuffer addr = new StringBuffer();
                    addr.append(trimed.substring(0, atloc));
                    addr.append('@');
                    addr.append(defaultDomain);
                    addr.append(trimed.substring(atloc));

                    addrs.addElement(new InternetAddress(addr.toString()));
                } else if ((atloc = trimed.indexOf(" (")) > -1) {
                    StringBuffer addr = new StringBuffer();
                    addr.append(trimed.substring(0, atloc));
                    addr.append('@');
                    addr.append(defaultDomain);
                    addr.append(trimed.substring(atloc));

                    addrs.addElement(new InternetAddress(addr.toString()));
                } else {
                    //otherwise append the default domain to the whole address
                    StringBuffer addr = new StringBuffer();
                    // A bare piece gets the domain appended: "jdoe" becomes "jdoe@localhost".
                    addr.append(trimed).append("@").append(defaultDomain);

                    // If a rewritten address still fails, the AddressException leaves parseAddress
                    // and getAddressHeader reports it as a MessagingException.
                    addrs.addElement(new InternetAddress(addr.toString()));
                }
            }
        }
        // The returned addresses keep the order of the pieces in the header.
        Address[] out = new Address[addrs.size()];
        addrs.copyInto(out);
        return out;
    }

    /**
     * Get Header Key routine.
     */
    protected String getHeaderKey(RecipientType type)
        throws MessagingException {
        if (type == RecipientType.TO) {
            return "To";
        } else if (type == RecipientType.CC) {
            return "Cc";
        } else if (type == RecipientType.BCC) {
            return "Bcc";
        } else if (type == RecipientType.NEWSGROUPS) {
            return "Newsgroups";
        }

        // Any recipient type other than the four above is rejected.
        throw new MessagingException("Invalid recipient type: " + type);
    }

    //--------------------------------
    // Setter routines not supported
    //--------------------------------

    /**
     * Set From routine.
     */
    public void setFrom(Address address) throws MessagingException {
        // The setters from here down throw IllegalWriteException naming the message number, so the
        // parsed headers and content cannot be changed through them.
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Add from routine.
     */
    public void addFrom(Address[] addresses) throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set recipients routine.
     */
    public void setRecipients(Message.RecipientType type, Address[] addresses)
        throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Add Reipients routine.
     */
    public void addRecipients(Message.RecipientType type, Address[] addresses)
        throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set Reply To routine.
     */
    public void setReplyTo(Address[] addresses) throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set Subject routine.
     */
    public void setSubject(String subject, String charset)
        throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set Date routine.
     */
    public void setSentDate(Date d) throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set Disposition routine.
     */
    public void setDisposition(String s) throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set Content ID.
     */
    public void setContentID(String cid) throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set ContentMD5 routine.
     */
    public void setContentMD5(String md5) throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set description routine.
     */
    public void setDescription(String description, String charset)
        throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set Data routine.
     */
    public void setDataHandler(DataHandler data)
        throws MessagingException {
        throw new IllegalWriteException("InputMessage["
                + getMessageNumber() + "] is read-only");
    }

    /**
     * Set message no.
     */
    public void setMessageNumber(int msgnum) {
        // Public so that InputFolder can set the message's 1-based position.
        super.setMessageNumber(msgnum);
    }
}

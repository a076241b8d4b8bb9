package com.telnorix.mail.icep.util;

import com.telnorix.mail.nntp.Newsgroup;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

public class MessageUtils {
    public static boolean isNntp(Folder folder) {
        return folder instanceof Newsgroup;
    }

    /**
     * Returns the folder open, opening it read-only when it is not open yet.
     */
    public static Folder open(Folder folder) throws MessagingException {
        if (!folder.isOpen()) {
            folder.open(Folder.READ_ONLY);
        }
        return folder;
    }

    /**
     * Returns the given messages (all of the folder's when null) that match the term (all when
     * null) and that another client has not expunged, with the asked-for items fetched in one go (over the profile's when it is given),
     * in the given order (the folder's when null).
     */
    public static Message[] fetch(Folder folder, Message[] messages, SearchTerm term,
            boolean contentInfo, FetchProfile profile, boolean flags, boolean envelope,
            Comparator order) throws MessagingException {
        Message[] out = messages != null ? messages : folder.getMessages();
        if (term != null) {
            out = folder.search(term, out);
        }
        Vector present = new Vector();
        for (int i = 0; i < out.length; i++) {
            if (!out[i].isExpunged()) {
                present.addElement(out[i]);
            }
        }
        out = new Message[present.size()];
        present.copyInto(out);
        FetchProfile items = profile != null ? profile : new FetchProfile();
        if (contentInfo) {
            items.add(FetchProfile.Item.CONTENT_INFO);
        }
        if (flags) {
            items.add(FetchProfile.Item.FLAGS);
        }
        if (envelope) {
            items.add(FetchProfile.Item.ENVELOPE);
        }
        folder.fetch(out, items);
        if (order != null) {
            Arrays.sort(out, order);
        }
        return out;
    }
}

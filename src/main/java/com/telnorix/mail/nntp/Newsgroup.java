package com.telnorix.mail.nntp;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * A folder of an NNTP newsgroup.
 */
public abstract class Newsgroup extends Folder {
    protected Newsgroup(Store store) {
        super(store);
    }
}

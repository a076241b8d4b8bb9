package com.telnorix.mail.icep.util;

import com.telnorix.mail.icep.Server;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * A folder reached through an account's proxy.
 */
public abstract class ProxyFolder extends Folder {
    protected ProxyFolder(Store store) {
        super(store);
    }

    public abstract Server getAccount();
}

package com.telnorix.mail.icep.event;

import java.util.EventObject;

/**
 * An account was added (101), changed (102) or removed (103).
 */
public class AccountChangeEvent extends EventObject {
    public int type;

    public AccountChangeEvent(Object source, int type) {
        super(source);
        this.type = type;
    }
}

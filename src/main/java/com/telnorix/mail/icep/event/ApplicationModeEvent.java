package com.telnorix.mail.icep.event;

import java.util.EventObject;

/**
 * The run mode (the settings' exec mode) changed.
 */
public class ApplicationModeEvent extends EventObject {
    public ApplicationModeEvent(Object source) {
        super(source);
    }
}

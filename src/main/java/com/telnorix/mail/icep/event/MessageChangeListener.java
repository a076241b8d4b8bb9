/*
 * Called by DispatcherSupport or a MessageSelector for each MessageChangeEvent they fire.
 */
package com.telnorix.mail.icep.event;

import java.util.EventListener;

public interface MessageChangeListener extends EventListener {
    void messageChanged(MessageChangeEvent e);
}

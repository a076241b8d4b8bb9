/*
 * Called by DispatcherSupport for each fired AccountChangeEvent, in registration order.
 */
package com.telnorix.mail.icep.event;

import java.util.EventListener;

public interface AccountChangeListener extends EventListener {
    void accountChanged(AccountChangeEvent e);
}

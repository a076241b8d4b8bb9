/*
 * Called by DispatcherSupport for each fired ApplicationModeEvent, in registration order.
 */
package com.telnorix.mail.icep.event;

import java.util.EventListener;

public interface ApplicationModeListener extends EventListener {
    void applicationModeChanged(ApplicationModeEvent e);
}

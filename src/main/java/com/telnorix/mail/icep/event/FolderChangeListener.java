/*
 * Called by DispatcherSupport for every FolderChangeEvent, including those wrapped from javax.mail
 * callbacks.
 */
package com.telnorix.mail.icep.event;

import java.util.EventListener;

public interface FolderChangeListener extends EventListener {
    void folderChanged(FolderChangeEvent e);
}

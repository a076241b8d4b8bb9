/*
 * One shared dispatcher keeps a listener list for each kind of event and delivers each fired event
 * to a snapshot of the matching list. Selecting a folder (401) or unselecting it (402) moves this
 * object's javax.mail registration from the old folder and its store to the new ones. The
 * resulting message-count and folder callbacks are wrapped as FolderChangeEvents of types 301,
 * 302, 202 and 204 and go back through fireFolderChangeEvent to the folder listeners.
 */
package com.telnorix.mail.icep.event;

import java.util.EventObject;
import java.util.Vector;

import javax.mail.Folder;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;

/**
 * Hands the program's events to their listeners. It follows the selected folder, and hands
 * javax.mail's events on it and its store on as FolderChangeEvents.
 */
public class DispatcherSupport implements MessageCountListener, FolderListener {
    private static DispatcherSupport instance = new DispatcherSupport();
    private Vector accountListeners = new Vector();
    private Vector modeListeners = new Vector();
    private Vector folderListeners = new Vector();
    private Vector messageListeners = new Vector();
    /**
     * Written only inside the synchronized block of fireFolderChangeEvent, and null while nothing
     * is selected.
     */
    private Folder selectedFolder;

    public static DispatcherSupport getInstance() {
        return instance;
    }

    public void addAccountChangeListener(AccountChangeListener l) {
        accountListeners.addElement(l);
    }

    public void addApplicationModeListener(ApplicationModeListener l) {
        modeListeners.addElement(l);
    }

    public void addFolderChangeListener(FolderChangeListener l) {
        folderListeners.addElement(l);
    }

    public void addMessageChangeListener(MessageChangeListener l) {
        messageListeners.addElement(l);
    }

    public void removeMessageChangeListener(MessageChangeListener l) {
        messageListeners.removeElement(l);
    }

    public void removeFolderChangeListener(FolderChangeListener l) {
        folderListeners.removeElement(l);
    }

    public Folder getSelectedFolder() {
        return selectedFolder;
    }

    public void fireAccountChangeEvent(AccountChangeEvent e) {
        fire(accountListeners, e);
    }

    public void fireApplicationModeEvent(ApplicationModeEvent e) {
        fire(modeListeners, e);
    }

    public void fireFolderChangeEvent(FolderChangeEvent e) {
        if (e.getType() == 401 || e.getType() == 402) {
            synchronized (this) {
                // Detaching first means that selecting the same folder twice leaves one
                // registration, not two, so each javax.mail event is forwarded once.
                if (selectedFolder != null) {
                    selectedFolder.removeMessageCountListener(this);
                    selectedFolder.getStore().removeFolderListener(this);
                }
                // 402 clears the selection, whatever folder the event carries.
                selectedFolder = e.getType() == 401 ? e.getFolder() : null;
                if (selectedFolder != null) {
                    selectedFolder.addMessageCountListener(this);
                    selectedFolder.getStore().addFolderListener(this);
                }
            }
        }
        // Every type reaches the folder listeners after the selection is updated, so on 401 they
        // already see the new folder in getSelectedFolder().
        fire(folderListeners, e);
    }

    public void fireMessageChangeEvent(MessageChangeEvent e) {
        fire(messageListeners, e);
    }

    /**
     * Shows the text on the main window's status line (a MessageChangeEvent of type 301).
     */
    public void fireMessageStatusEvent(String text) {
        fire(messageListeners, new MessageChangeEvent(this, 301, text));
    }

    public void messagesAdded(MessageCountEvent e) {
        // A MessageCountEvent's source is the folder it came from, and keeping the event is what
        // lets listeners call FolderChangeEvent.getMessages().
        fireFolderChangeEvent(new FolderChangeEvent(this, 301, (Folder) e.getSource(), e));
    }

    public void messagesRemoved(MessageCountEvent e) {
        fireFolderChangeEvent(new FolderChangeEvent(this, 302, (Folder) e.getSource(), e));
    }

    /**
     * Folder creation is not forwarded; no FolderChangeEvent type exists for it.
     */
    public void folderCreated(FolderEvent e) {
    }

    public void folderDeleted(FolderEvent e) {
        fireFolderChangeEvent(new FolderChangeEvent(this, 202, e.getFolder(), e));
    }

    public void folderRenamed(FolderEvent e) {
        fireFolderChangeEvent(new FolderChangeEvent(this, 204, e.getFolder(), e));
    }

    private void fire(Vector listeners, EventObject e) {
        // Copying the list first lets a listener add or remove listeners during delivery without
        // disturbing this loop.
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            // The add methods are typed, so each list holds only its matching interface. Any event
            // that is none of the first three kinds is cast to MessageChangeEvent.
            if (e instanceof AccountChangeEvent) {
                ((AccountChangeListener) targets[i]).accountChanged((AccountChangeEvent) e);
            } else if (e instanceof ApplicationModeEvent) {
                ((ApplicationModeListener) targets[i]).applicationModeChanged((ApplicationModeEvent) e);
            } else if (e instanceof FolderChangeEvent) {
                ((FolderChangeListener) targets[i]).folderChanged((FolderChangeEvent) e);
            } else {
                ((MessageChangeListener) targets[i]).messageChanged((MessageChangeEvent) e);
            }
        }
    }
}

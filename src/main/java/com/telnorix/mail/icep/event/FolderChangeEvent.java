package com.telnorix.mail.icep.event;

import java.util.EventObject;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.event.MessageCountEvent;

/**
 * A folder was deleted (202), renamed (204), selected (401) or unselected (402), or messages were
 * added to (301) or removed from (302) it. folderEvent is the javax.mail event behind it, if any.
 */
public class FolderChangeEvent extends EventObject {
    private int type;
    private Folder folder;
    private EventObject folderEvent;

    public FolderChangeEvent(Object source, int type, Folder folder, EventObject folderEvent) {
        super(source);
        this.type = type;
        this.folder = folder;
        this.folderEvent = folderEvent;
    }

    public int getType() {
        return type;
    }

    public Folder getFolder() {
        return folder;
    }

    public Object getFolderEvent() {
        return folderEvent;
    }

    public Folder getMessagesFolder() {
        return folder;
    }

    public Message[] getMessages() {
        return ((MessageCountEvent) folderEvent).getMessages();
    }
}

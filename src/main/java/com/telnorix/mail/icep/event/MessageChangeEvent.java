package com.telnorix.mail.icep.event;

import java.util.EventObject;

/**
 * Messages were selected (201, data: the list of them), a refresh is asked for (101), or a status
 * text is shown (301, data: the text).
 */
public class MessageChangeEvent extends EventObject {
    private int type;
    private Object data;

    public MessageChangeEvent(Object source, int type, Object data) {
        super(source);
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}

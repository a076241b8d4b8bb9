package com.telnorix.mail.icep.filters;

import com.telnorix.util.holder.BooleanHolder;

import javax.mail.Message;

/**
 * A plug-in filter that judges messages.
 */
public interface FilterI {
    String getName();

    void setActive(boolean active);

    boolean isActive();

    /**
     * Whether the filter accepts the message; readPropRequired is set along with the verdict.
     */
    boolean accept(Message message, BooleanHolder readPropRequired);
}

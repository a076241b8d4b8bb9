/*
 * Times nested sections separately on each thread. push stores a label with the current time on
 * that thread's stack. pop removes the newest entry and logs its label with the elapsed
 * milliseconds through the application's debug log.
 */
package com.telnorix.util;

import com.telnorix.mail.icep.ApplicationModel;

import java.util.Stack;

/**
 * A stack of labelled start times per thread; pop reports the label and the time since its push.
 */
public class DebugTimer {
    private static DebugTimer instance = new DebugTimer();

    /**
     * Each thread gets its own Stack on first use, so a thread only ever pops its own pushes.
     */
    private ThreadLocal stacks = new ThreadLocal() {
        protected Object initialValue() {
            return new Stack();
        }
    };

    public static DebugTimer getInstance() {
        return instance;
    }

    public void push(String label) {
        ((Stack) stacks.get()).push(new Object[] { label, new Long(System.currentTimeMillis()) });
    }

    public void pop() {
        Stack stack = (Stack) stacks.get();
        // A pop without a matching push is ignored rather than failing.
        if (stack.isEmpty()) {
            return;
        }
        Object[] entry = (Object[]) stack.pop();
        long elapsed = System.currentTimeMillis() - ((Long) entry[1]).longValue();
        ApplicationModel.getInstance().debug(entry[0] + " took " + elapsed + " ms");
    }
}

package com.telnorix.util.holder;

/**
 * A boolean that a callee can set for its caller.
 */
public class BooleanHolder {
    private boolean value;

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}

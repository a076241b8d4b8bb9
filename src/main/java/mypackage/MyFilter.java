/*
 * A mail filter that rejects everything until setActive(true), then accepts only messages whose
 * subject contains a fixed phrase, setting readPropRequired true on acceptance.
 */
package mypackage;

import com.telnorix.mail.icep.filters.FilterI;
import com.telnorix.util.holder.BooleanHolder;

import javax.mail.Message;

public class MyFilter implements FilterI {
    private String name = "mailicep.myfilter";
    /**
     * Starts false, so accept returns false for every message until activated.
     */
    private boolean active = false;
    private FilterI filter;
    public MyFilter() {
    }
    /**
     * get plugin/filter name
     */
    public String getName() {
        return name;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public boolean isActive() {
        return active;
    }
    public boolean accept(Message message, BooleanHolder readPropRequired) {
        if (!active) {
            return false;
        }
        try {
            // Cleared first, so the holder ends true only for an accepted message.
            readPropRequired.setValue(false);
            // for example we would accept message with subject containing 'ok - infringe'
            if (message.getSubject().indexOf("ok - infringe") != -1) {
                readPropRequired.setValue(true);
                return true;
            }
        } catch (Exception ex) {
            // A null subject or a failing getSubject ends here; the message is rejected.
            System.out.println(getClass().getName() + ".accept(): " + ex);
        }
        return false;
    }
}

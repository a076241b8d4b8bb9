package com.telnorix.mail.icep.tools;

import com.telnorix.mail.icep.filters.FilterI;
import com.telnorix.util.holder.BooleanHolder;

import java.util.Vector;

import javax.mail.Message;

/**
 * Judges the messages of an mbox on standard input with the plug-in filters named by the
 * arguments: accepted by the first filter that accepts it, else rejected.
 */
public class MboxFilterClient extends FilterClient {
    protected Vector filters = new Vector();

    /**
     * Loads and activates the FilterI classes named from args[first] on.
     */
    public MboxFilterClient(String[] args, int first) throws Exception {
        for (int i = first; i < args.length; i++) {
            FilterI filter = (FilterI) Class.forName(args[i]).newInstance();
            filter.setActive(true);
            filters.addElement(filter);
        }
    }

    protected String judge(Message message) {
        BooleanHolder readPropRequired = new BooleanHolder();
        for (int i = 0; i < filters.size(); i++) {
            FilterI filter = (FilterI) filters.elementAt(i);
            if (filter.accept(message, readPropRequired)) {
                return "accepted by " + filter.getName();
            }
        }
        return "rejected";
    }

    public static void main(String[] args) throws Exception {
        new MboxFilterClient(args, 0).filter(System.in, System.out);
    }
}

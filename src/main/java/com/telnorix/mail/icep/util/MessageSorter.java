/*
 * Supplies one shared comparator that sorts Message arrays by sent date, breaking ties by message
 * number.
 */
package com.telnorix.mail.icep.util;

import java.util.Comparator;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessageSorter {
    /**
     * Orders messages by sent date (those without one first), then by message number.
     */
    public static final Comparator MESSAGE_CMP = new Comparator() {
        public int compare(Object o1, Object o2) {
            Message m1 = (Message) o1;
            Message m2 = (Message) o2;
            long d1 = time(m1);
            long d2 = time(m2);
            if (d1 != d2) {
                // The dates are compared rather than subtracted, because the difference between
                // Long.MIN_VALUE and a real time does not fit an int.
                return d1 < d2 ? -1 : 1;
            }
            // Equal times, such as two undated messages, fall back to message number, so message 3
            // sorts before message 7.
            return m1.getMessageNumber() - m2.getMessageNumber();
        }

        private long time(Message message) {
            try {
                Date date = message.getSentDate();
                return date == null ? Long.MIN_VALUE : date.getTime();
            } catch (MessagingException e) {
                // A date that cannot be read is treated like a missing one and sorts first.
                return Long.MIN_VALUE;
            }
        }
    };
}

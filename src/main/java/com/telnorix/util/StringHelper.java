package com.telnorix.util;

/**
 * String helpers.
 */
public class StringHelper {
    /**
     * Returns the text with its HTML tags removed; entities stay as they are.
     */
    public static String html2text(String html) {
        return html.replaceAll("<[^>]*>", "");
    }
}

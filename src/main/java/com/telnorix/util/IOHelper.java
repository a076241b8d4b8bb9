package com.telnorix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOHelper {
    /**
     * Reads up to the next line that starts with "From " (the mbox separator) or the end of the
     * stream, and returns the bytes before that line.
     */
    public static byte[] loadUntilFrom(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = 0;
        while (c != -1) {
            c = in.read();
            if (c != -1 && c != '\n') {
                line.write(c);
                continue;
            }
            if (line.toString("ISO-8859-1").startsWith("From ")) {
                break;
            }
            line.writeTo(out);
            if (c == '\n') {
                out.write(c);
            }
            line.reset();
        }
        return out.toByteArray();
    }
}

package com.telnorix.mail.icep.util;

import java.io.CharArrayReader;

/**
 * TextReader reads from an array of characters. It exposes the memory buffer,
 * its size and the current position of java.io.CharArrayReader directly.
 *
 */
public class TextReader extends CharArrayReader {
	/**
	 * Constructs TextReader
	 * @param str  for creating reader.
	 */
	public TextReader(final String str) {
		super(str.toCharArray());
	}

	/**
	 * @return current internal buffer
	 */
	public char[] getBuffer() {
		// Returns the reader's own array, not a copy, so writing to it changes the characters read
		// next.
		return buf;
	}

	/**
	 * @return current size of the buffer
	 */
	public int getSize() {
		return count;
	}

	/**
	 * @return current position
	 */
	public int getPosition() {
		return pos;
	}
}

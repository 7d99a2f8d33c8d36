/*
 * Stand-in for the outside help-viewer library's Out, which no registry serves (see README):
 * only the members the project calls.
 */
package net.sourceforge.fenlelix.util;

/**
 * Reports help-viewer messages on the console.
 */
public class Out {

	public static final int FAILED = 1;

	public static void msg(String text, int status) {
		System.err.println((status == FAILED ? "FAILED: " : "") + text);
	}
}

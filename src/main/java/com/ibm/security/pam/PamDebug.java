package com.ibm.security.pam;

/** Debug output to System.err. */
public class PamDebug {

	/** Set the debug level; above 0 prints the messages. */
	public static void setDebug(int level) {
		_level = level;
	}

	/** Print a message when the level is above 0. */
	public static void debug(String msg) {
		if (_level > 0) {
			System.err.println(msg);
		}
	}

	private static int _level = 0;
}

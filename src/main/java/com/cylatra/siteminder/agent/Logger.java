/*
 * Prints debug messages to standard output only once the process-wide static level is set to
 * DEBUG, in any letter case; while the level is null, nothing prints.
 */
package com.cylatra.siteminder.agent;

public class Logger {

	private static final String DEBUG = "DEBUG";

	private static String logLevel = null;

	public static void setLogLevel(String level) {
		logLevel = level;
	}

	public static void debug(String message) {
		if (DEBUG.equalsIgnoreCase(logLevel)) {
			System.out.println(message);
		}
	}
}

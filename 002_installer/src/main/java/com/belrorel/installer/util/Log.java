package com.belrorel.installer.util;

/**
 * The plug-ins' log: one line per message on the standard output, next to the installer's own
 * output.
 */
public class Log {

	public static void info(String message, Throwable t) {
		print("INFO", message, t);
	}

	public static void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	private static void print(String level, String message, Throwable t) {
		System.out.println(level + " " + message + (t != null ? " (" + t + ")" : ""));
	}
}

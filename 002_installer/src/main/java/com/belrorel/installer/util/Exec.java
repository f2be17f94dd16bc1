package com.belrorel.installer.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Runs external commands, their output going to the installer's output.
 */
public class Exec {

	/**
	 * Runs the command (split at blanks) with the given environment (null keeps the installer's)
	 * in the given folder (null for the current one), waiting up to timeout seconds.
	 * 
	 * @throws Exception if the command cannot start, times out or exits with a code other than 0
	 */
	public static void exec(String command, String[] env, File dir, int timeout) throws Exception {
		List<String> cmd = new ArrayList<String>();
		StringTokenizer tokens = new StringTokenizer(command);
		while (tokens.hasMoreTokens())
			cmd.add(tokens.nextToken());

		ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).inheritIO();
		if (env != null) {
			builder.environment().clear();
			for (String entry : env) {
				int eq = entry.indexOf('=');
				builder.environment().put(entry.substring(0, eq), entry.substring(eq + 1));
			}
		}

		Process process = builder.start();
		if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new Exception("Timeout after " + timeout + "s: " + command);
		}
		if (process.exitValue() != 0)
			throw new Exception("Exit code " + process.exitValue() + ": " + command);
	}

	/**
	 * Runs the command given as a list of arguments and waits for its end.
	 * 
	 * @throws Exception if the command cannot start or exits with a code other than 0
	 */
	public static void exec(List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		int code = process.waitFor();
		if (code != 0)
			throw new Exception("Exit code " + code + ": " + String.join(" ", command));
	}
}

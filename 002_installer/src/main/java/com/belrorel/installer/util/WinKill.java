package com.belrorel.installer.util;

import java.util.Arrays;

public class WinKill {

	/**
	 * Kills any Tomcat process still running, with its child processes. Failures (for instance no
	 * such process) are only logged.
	 */
	public static void killTomcatProcess() {
		try {
			Exec.exec(Arrays.asList("taskkill", "/F", "/T", "/IM", "tomcat*"));
		} catch (Exception e) {
			Log.error("Cannot kill the Tomcat process", e);
		}
	}
}

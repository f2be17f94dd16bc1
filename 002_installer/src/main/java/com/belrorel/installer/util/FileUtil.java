/*
 * Compares os.name, in lower case, with the prefix "windows".
 */
package com.belrorel.installer.util;

public class FileUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}

package com.belrorel.installer.update;

import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.Log;

import java.util.Arrays;

public class WindowsRegistry {

	/**
	 * Deletes the key with all its values and sub-keys, without prompting. A failure (for instance
	 * a missing key) is only logged.
	 */
	public static void removeKey(String key) {
		Log.info("Removing registry key " + key, null);
		try {
			Exec.exec(Arrays.asList("reg", "delete", key, "/f"));
		} catch (Exception e) {
			Log.error("Cannot remove registry key " + key, e);
		}
	}
}

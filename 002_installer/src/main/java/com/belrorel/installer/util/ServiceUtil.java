package com.belrorel.installer.util;

public class ServiceUtil {

	/**
	 * Gives the first of base, base2, base3, ... that names no Windows service yet: a name is
	 * taken when "sc query name" succeeds.
	 */
	public static String findSuitableName(String base) {
		for (int i = 1; i <= 100; i++) {
			String name = i == 1 ? base : base + i;
			try {
				Exec.exec("sc query " + name, null, null, 60);
				Log.info("The service " + name + " already exists", null);
			} catch (Exception e) {
				return name;
			}
		}
		return base;
	}
}

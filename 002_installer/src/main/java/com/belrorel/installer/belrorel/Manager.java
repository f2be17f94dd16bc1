package com.belrorel.installer.belrorel;

import java.io.IOException;

/**
 * Launches the given command, or manager.bat by default, through cmd.exe
 */
public class Manager {

	public static void main(String[] args) throws IOException {
		// Only the first argument is used. It is wrapped in quotes so a path with spaces stays a
		// single command for cmd.exe.
		if (args != null && args.length > 0)
			Runtime.getRuntime().exec("cmd.exe /c \"" + args[0] + "\"");
		else
			Runtime.getRuntime().exec("cmd.exe /c manager.bat");
	}
}

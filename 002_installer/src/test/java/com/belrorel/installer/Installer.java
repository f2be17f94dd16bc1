package com.belrorel.installer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the installer runner of stubs/ in a JVM of its own, as the README does, with the Windows
 * command stand-ins first on PATH.
 */
final class Installer {

	static final String WINDOWS = "Windows 10";

	/**
	 * Runs "InstallerRunner args..." with the given os.name (null for the host's) and extra
	 * environment; gives all it printed.
	 */
	static String run(String osName, Map<String, String> env, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		if (osName != null)
			command.add("-Dos.name=" + osName);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "stubs.installer.InstallerRunner"));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", Path.of("../stubs/windows").toAbsolutePath().normalize() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().putAll(env);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return output;
	}

	private Installer() {
	}
}

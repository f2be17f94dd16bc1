package com.belrorel.installer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.installer.DocumentServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the plug-ins as the README runs it: the installer built from src/main/izpack (an
 * automated install, or the console for a field validator), the uninstaller it writes, and Manager,
 * each in a JVM of its own with the Windows command stand-ins first on PATH.
 */
class JobsIT {

	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	static final String SETUP = "target/installer-1.0-SNAPSHOT-setup.jar";

	static final List<String> BELROREL_KEYS = List.of(
			"reg delete HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel /f",
			"reg delete HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel /f",
			"reg delete HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel /f",
			"reg delete HKEY_LOCAL_MACHINE\\SYSTEM\\Setup\\FirstBoot\\Services\\BelroRel /f");

	static final List<String> WEBSTART_KEYS = List.of(
			"reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel Webstart\" /f",
			"reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel Webstart\" /f",
			"reg delete \"HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel Webstart\" /f",
			"reg delete \"HKEY_CLASSES_ROOT\\ldwebstart\" /f");

	@TempDir
	static Path dir;

	static HttpServer server;

	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		Path data = Files.createDirectories(dir.resolve("docs"));
		Files.writeString(data.resolve("apikeys"), "key-1\n");
		Files.writeString(data.resolve("folders"), "4 /Default\n12 /Default/Invoices\n");
		server = DocumentServer.start(0, data);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs java with the arguments, the input on its standard input and the environment added; gives
	 * all it printed.
	 */
	static String java(String input, Map<String, String> env, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", Path.of("../stubs/windows").toAbsolutePath().normalize() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().putAll(env);
		Process process = builder.start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(input.getBytes(UTF_8));
		}
		String output = new String(process.getInputStream().readAllBytes(), UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return output;
	}

	/**
	 * Runs the static method CALL[1] of the class CALL[0] from the jar with the other arguments, in a
	 * JVM whose os.name names Windows (see Windows).
	 */
	static String windows(Map<String, String> env, String jar, String... call) throws Exception {
		List<String> args = new ArrayList<>(List.of("-Dos.name=Windows 10", "-cp", "target/test-classes" + File.pathSeparator + jar,
				Windows.class.getName()));
		args.addAll(List.of(call));
		return java("", env, args.toArray(new String[0]));
	}

	/**
	 * An auto-install file holding the panels.
	 */
	static String auto(String... panels) throws Exception {
		Path file = Files.createTempFile(dir, "auto", ".xml");
		Files.writeString(file, "<AutomatedInstallation langpack=\"eng\">" + String.join("", panels) + "</AutomatedInstallation>");
		return file.toString();
	}

	/**
	 * A user input panel of an auto-install file, with the entries NAME=VALUE.
	 */
	static String panel(String id, String... entries) {
		String xml = "<com.izforge.izpack.panels.userinput.UserInputPanel id=\"" + id + "\">";
		for (String entry : entries)
			xml += "<entry key=\"" + entry.replaceFirst("=", "\" value=\"") + "\"/>";
		return xml + "</com.izforge.izpack.panels.userinput.UserInputPanel>";
	}

	/**
	 * The target panel with the install path, then the install panel, of an auto-install file.
	 */
	static String install(Path path) {
		return "<com.izforge.izpack.panels.target.TargetPanel id=\"target\"><installpath>" + path
				+ "</installpath></com.izforge.izpack.panels.target.TargetPanel><com.izforge.izpack.panels.install.InstallPanel id=\"install\"/>";
	}

	@Test
	void databaseValidatorAcceptsExecutableCommands() throws Exception {
		String out = java("", Map.of(), "-jar", SETUP, auto(panel("database", "dbbackupcommand=" + JAVA, "dbrestorecommand=" + JAVA)));
		assertTrue(out.contains("INFO Checking " + JAVA + "\n"), out);
		assertTrue(out.contains("[ Automated installation done ]"), out);
	}

	@Test
	void backupValidatorEndsAtTheLicenseCheck() throws Exception {
		Path home = Files.createDirectories(dir.resolve("home/conf"));
		Files.createFile(home.resolve("context.properties"));
		String out = java("", Map.of(), "-jar", SETUP,
				auto(panel("backup", "logicaldochome=" + home.getParent(), "backuptarget=" + dir.resolve("backup"))));
		assertTrue(out.contains("[ ERROR: The license is missing or not valid ]"), out);
		assertTrue(out.contains("[ Automated installation FAILED! ]"), out);
	}

	@Test
	void connectionValidatorEndsAtTheLicenseCheck() throws Exception {
		String out = java("", Map.of(), "-jar", SETUP, auto(panel("hotfolder", "url=" + url, "apikey=key-1")));
		assertTrue(out.contains("INFO URL " + url + " not valid\n"), out);
		assertTrue(out.contains("[ ERROR: Invalid credentials or feature not enabled in the license ]"), out);
	}

	@Test
	void parametersValidatorStoresTheFolderId() throws Exception {
		String out = java("", Map.of(), "-jar", SETUP, "-debug",
				auto(panel("exportfolder", "url=" + url, "apikey=key-1", "remotefolder=/Default/Invoices")));
		assertTrue(out.contains("INFO Retrieved folder /Default/Invoices (id 12)\n"), out);
		assertTrue(out.contains("Dynamic variable 'remotefolderId' set to '12'\n"), out);
		assertTrue(out.contains("[ Automated installation done ]"), out);
	}

	@Test
	void urlFieldIsRefusedAtTheLicenseCheck() throws Exception {
		// The console shows the first panel, hotfolder's; 2 quits after the refusal.
		String out = java(url + "\n2\n", Map.of(), "-jar", SETUP, "-console");
		assertTrue(out.contains("INFO Validate URL: " + url + "\nERROR Feature not enabled in the license\n"), out);
		assertTrue(out.contains("Error:\nInvalid URL\n"), out);
	}

	@Test
	void installerFillsTheLauncherAndUninstallerDeletesTheFiles() throws Exception {
		// The listener joins Windows paths with "\\": here those are file names beside the install folder.
		Path install = dir.resolve("linux");
		Path bat = Path.of(install + "\\webstart.bat");
		Path reg = Path.of(install + "\\resources\\webstart.reg");
		Files.writeString(bat, "\"JREHOME\\bin\\javaws.exe\" %1\r\n");
		Files.writeString(reg, "@=\"INSTALL_PATH\\\\webstart.bat\"\r\n");
		Path log = dir.resolve("linux.log");
		String out = java("", Map.of("STANDIN_LOG", log.toString()), "-jar", SETUP, auto(install(install)));
		assertTrue(out.contains("[ Automated installation done ]"), out);
		assertEquals("\"" + System.getProperty("java.home") + "\\bin\\javaws.exe\" %1\n", Files.readString(bat));
		assertEquals("@=\"" + install.toString().replace("/", "\\\\") + "\\\\webstart.bat\"\n", Files.readString(reg));
		assertEquals(List.of("reg IMPORT \"" + reg + "\""), Files.readAllLines(log));

		Files.delete(log);
		out = java("", Map.of("STANDIN_LOG", log.toString()), "-Djava.io.tmpdir=" + dir, "-jar",
				install + "/Uninstaller/uninstaller.jar", "-c", "-f");
		// The uninstaller goes on in JVMs of its own, which log to the file it names.
		Path progress = Path.of(out.replaceAll("(?s).*log file: (\\S+).*", "$1"));
		for (int i = 0; i < 300 && !Files.readString(progress).contains("Phase 3 return value"); i++)
			Thread.sleep(100);
		assertTrue(Files.readString(progress).contains("Phase 3 return value = 0"));
		assertFalse(Files.exists(install));
		List<String> keys = new ArrayList<>(BELROREL_KEYS);
		keys.addAll(WEBSTART_KEYS);
		assertEquals(keys, Files.readAllLines(log));
	}

	@Test
	void windowsBranchesRunEachStepOnce() throws Exception {
		Path install = dir.resolve("windows");
		Path log = dir.resolve("windows.log");
		Map<String, String> env = Map.of("STANDIN_LOG", log.toString(), "STANDIN_SERVICES",
				"BelroRel BelroRel-Update BelroRelDB BelroRel-HotFolder BelroRel-HotFolder-Update BelroRel-Export BelroRel-Kofax");
		String out = windows(env, SETUP, "com.izforge.izpack.installer.bootstrap.Installer", "main", "-debug", auto(install(install)));
		for (String variable : List.of("servicename' set to 'BelroRel2", "convert' set to '" + install + "\\imagemagick\\convert.exe",
				"openoffice' set to '" + install + "\\LibreOffice", "keytool' set to '" + System.getProperty("java.home") + "\\bin\\keytool.exe"))
			assertTrue(out.contains("Dynamic variable '" + variable + "'\n"), variable + " in " + out);
		assertTrue(out.contains("[ Automated installation done ]"), out);

		Files.createDirectories(install.resolve("conf"));
		Files.createDirectories(install.resolve("mariadb"));
		Files.writeString(install.resolve("conf/build.properties"), "tomcat.service=BelroRel\ndb.service=BelroRelDB\n");
		Files.createFile(install.resolve("mariadb/mariadb.msi"));
		Files.delete(log);
		windows(env, install + "/Uninstaller/uninstaller.jar", "com.izforge.izpack.uninstaller.Uninstaller", "consoleUninstall", "-f");
		assertFalse(Files.exists(install));
		List<String> lines = Files.readAllLines(log);
		assertTrue(lines.get(0).startsWith("taskkill /IM "), lines.get(0));
		List<String> steps = new ArrayList<>(List.of("sc stop BelroRel", "sc stop BelroRel", "taskkill /F /T /IM tomcat*",
				"sc delete BelroRel", "sc stop BelroRel-Update", "sc stop BelroRel-Update", "sc delete BelroRel-Update",
				"sc stop BelroRelDB", "msiexec /i " + install + "/mariadb/mariadb.msi REMOVE=ALL /qn"));
		steps.addAll(BELROREL_KEYS);
		steps.addAll(List.of("sc stop BelroRel-HotFolder", "sc stop BelroRel-HotFolder", "taskkill /F /T /IM tomcat*",
				"sc delete BelroRel-HotFolder", "sc stop BelroRel-HotFolder-Update", "sc stop BelroRel-HotFolder-Update",
				"sc delete BelroRel-HotFolder-Update"));
		steps.addAll(WEBSTART_KEYS);
		steps.addAll(List.of("sc stop BelroRel-Export", "sc delete BelroRel-Export", "sc stop BelroRel-Kofax", "sc delete BelroRel-Kofax"));
		assertEquals(steps, lines.subList(1, lines.size()));
	}

	@Test
	void managerRunsTheCommandThroughCmd() throws Exception {
		Path log = dir.resolve("manager.log");
		String jar = "target/installer-1.0-SNAPSHOT.jar";
		java("", Map.of("STANDIN_LOG", log.toString()), "-cp", jar, "com.belrorel.installer.belrorel.Manager");
		java("", Map.of("STANDIN_LOG", log.toString()), "-cp", jar, "com.belrorel.installer.belrorel.Manager", "C:\\BelroRel\\bin\\stop.bat");
		// Manager does not wait for cmd.exe.
		for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() < 2); i++)
			Thread.sleep(100);
		assertEquals(Set.of("cmd.exe /c manager.bat", "cmd.exe /c \"C:\\BelroRel\\bin\\stop.bat\""), Set.copyOf(Files.readAllLines(log)));
	}

	/**
	 * Main of a JVM whose os.name names Windows, where IzPack can't start by itself on another host:
	 * the JDK's process launcher takes its platform from os.name when first used and knows only the
	 * host's, so it is loaded under the host's name first. Then calls the static method args[1] of the
	 * class args[0] (IzPack's own entry points) with the other arguments.
	 */
	public static class Windows {

		public static void main(String[] args) throws Exception {
			String os = System.getProperty("os.name");
			System.setProperty("os.name", "Linux");
			Class.forName("java.lang.ProcessImpl", true, null);
			System.setProperty("os.name", os);
			Class.forName(args[0]).getMethod(args[1], String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		}
	}
}

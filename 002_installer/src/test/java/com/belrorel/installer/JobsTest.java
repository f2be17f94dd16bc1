package com.belrorel.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.installer.DocumentServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each job of the installer plug-ins, run through the installer runner as the README does.
 */
class JobsTest {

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

	@Test
	void backupValidatorWithoutLicenseIsRefused() throws Exception {
		Path home = Files.createDirectories(dir.resolve("home1/conf"));
		Files.writeString(home.resolve("context.properties"), "jdbc.url=jdbc:postgresql://127.0.0.1:5432/db\n");
		String out = Installer.run(null, Map.of(), "data", "com.belrorel.installer.backup.BackupValidator",
				"logicaldochome=" + home.getParent(), "backuptarget=" + dir.resolve("backup1"));
		assertTrue(out.contains("runner: status ERROR\nrunner: error message id: The license is missing or not valid\n"), out);
	}

	@Test
	void databaseValidatorAcceptsExistingCommands() throws Exception {
		Path dump = Files.createFile(dir.resolve("pg_dump"));
		Path restore = Files.createFile(dir.resolve("pg_restore"));
		dump.toFile().setExecutable(true);
		restore.toFile().setExecutable(true);
		String out = Installer.run(null, Map.of(), "data", "com.belrorel.installer.backup.DatabaseValidator",
				"dbbackupcommand=" + dump, "dbrestorecommand=" + restore);
		assertTrue(out.contains("runner: status OK\n"), out);
	}

	@Test
	void registrationValidatorProposesWindowsValues() throws Exception {
		String out = Installer.run(Installer.WINDOWS, Map.of("STANDIN_SERVICES", "BelroRel"), "data",
				"com.belrorel.installer.belrorel.RegistrationValidator", "INSTALL_PATH=C:\\BelroRel");
		for (String variable : List.of("servicename=BelroRel2", "convert=C:\\BelroRel\\imagemagick\\convert.exe",
				"ghostscript=C:\\BelroRel\\ghostscript\\bin\\gs.exe", "openoffice=C:\\BelroRel\\LibreOffice",
				"keytool=" + System.getProperty("java.home") + "\\bin\\keytool.exe", "architecture=64bit"))
			assertTrue(out.contains("\n  " + variable + "\n"), variable + " in " + out);
		assertTrue(out.matches("(?s).*\n  maxmemory=\\d{3,}\n.*"), out);
	}

	@Test
	void urlValidatorIsRefusedAtTheLicenseCheck() throws Exception {
		String out = Installer.run(null, Map.of(), "field", "com.belrorel.installer.hotfolder.UrlValidator", " " + url + " ");
		assertTrue(out.startsWith("INFO Validate URL: " + url + "\nERROR Feature not enabled in the license\nrunner: valid false\n"), out);
	}

	@Test
	void parametersValidatorStoresTheFolderId() throws Exception {
		String out = Installer.run(null, Map.of(), "data", "com.belrorel.installer.export.ParametersValidator",
				"url=" + url, "apikey=key-1", "remotefolder=/Default/Invoices");
		assertTrue(out.contains("INFO Retrieved folder /Default/Invoices (id 12)\nrunner: status OK\n"), out);
		assertTrue(out.contains("\n  remotefolderId=12\n"), out);
	}

	@Test
	void uninstallerRemovesServicesDatabaseAndKeysOnWindows() throws Exception {
		Path install = UninstallRulesTest.installation(dir.resolve("inst6"));
		Path log = dir.resolve("commands6.log");
		Installer.run(Installer.WINDOWS, Map.of("STANDIN_LOG", log.toString(), "STANDIN_SERVICES", "BelroRel BelroRel-Update BelroRelDB"),
				"uninstall", "com.belrorel.installer.belrorel.Uninstall", "INSTALL_PATH=" + install);
		List<String> lines = Files.readAllLines(log);
		assertTrue(lines.get(0).startsWith("taskkill /IM "), lines.get(0));
		assertEquals(UninstallRulesTest.belrorelWindowsSteps(install), lines.subList(1, lines.size()));
	}

	@Test
	void afterPacksFillsTheLauncherAndImportsTheRegistryFile() throws Exception {
		// The listener joins Windows paths with "\\": here those are file names beside the folder.
		Path install = Files.createDirectories(dir.resolve("ws"));
		Path bat = Path.of(install + "\\webstart.bat");
		Path reg = Path.of(install + "\\resources\\webstart.reg");
		Files.writeString(bat, "\"JREHOME\\bin\\javaws.exe\" %1\r\n");
		Files.writeString(reg, "@=\"INSTALL_PATH\\\\webstart.bat\"\r\n");
		Path log = dir.resolve("commands7.log");
		String out = Installer.run(null, Map.of("STANDIN_LOG", log.toString()), "afterpacks",
				"com.belrorel.installer.webstart.LDRegistryInstallerListener", "INSTALL_PATH=" + install, "APP_NAME=BelroRel Webstart");
		assertTrue(out.startsWith("runner: uninstall name BelroRel Webstart\n"), out);
		assertEquals("\"" + System.getProperty("java.home") + "\\bin\\javaws.exe\" %1\n", Files.readString(bat));
		assertEquals("@=\"" + install.toString().replace("/", "\\\\") + "\\\\webstart.bat\"\n",
				Files.readString(reg));
		assertEquals(List.of("reg IMPORT \"" + reg + "\""), Files.readAllLines(log));
	}

	@Test
	void managerRunsTheCommandThroughCmd() throws Exception {
		Path log = dir.resolve("commands8.log");
		Installer.run(null, Map.of("STANDIN_LOG", log.toString()), "main", "com.belrorel.installer.belrorel.Manager");
		Installer.run(null, Map.of("STANDIN_LOG", log.toString()), "main", "com.belrorel.installer.belrorel.Manager", "C:\\BelroRel\\bin\\stop.bat");
		// Manager does not wait for cmd.exe.
		for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() < 2); i++)
			Thread.sleep(100);
		assertEquals(Set.of("cmd.exe /c manager.bat", "cmd.exe /c \"C:\\BelroRel\\bin\\stop.bat\""), Set.copyOf(Files.readAllLines(log)));
	}
}

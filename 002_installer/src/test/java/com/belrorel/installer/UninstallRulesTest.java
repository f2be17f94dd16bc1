package com.belrorel.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The uninstaller listeners' branches: what runs on Linux, and each Windows step running once
 * however many delete callbacks come.
 */
class UninstallRulesTest {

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

	static final String SERVICES = "BelroRel BelroRel-Update BelroRelDB BelroRel-HotFolder BelroRel-HotFolder-Update"
			+ " BelroRel-Export BelroRel-Kofax";

	@TempDir
	Path dir;

	/**
	 * An installation with build.properties naming the services, the bundled database's msi and
	 * the uninstaller jar.
	 */
	static Path installation(Path install) throws Exception {
		Files.createDirectories(install.resolve("conf"));
		Files.createDirectories(install.resolve("mariadb"));
		Files.createDirectories(install.resolve("Uninstaller"));
		Files.writeString(install.resolve("conf/build.properties"), "tomcat.service=BelroRel\ndb.service=BelroRelDB\n");
		Files.createFile(install.resolve("mariadb/mariadb.msi"));
		Files.createFile(install.resolve("Uninstaller/uninstaller.jar"));
		return install;
	}

	/**
	 * The Windows commands of belrorel.Uninstall after the manager's taskkill, in the code's order.
	 */
	static List<String> belrorelWindowsSteps(Path install) {
		List<String> steps = new ArrayList<>(List.of("sc stop BelroRel", "sc stop BelroRel", "taskkill /F /T /IM tomcat*",
				"sc delete BelroRel", "sc stop BelroRel-Update", "sc stop BelroRel-Update", "sc delete BelroRel-Update",
				"sc stop BelroRelDB", "msiexec /i " + install + "/mariadb/mariadb.msi REMOVE=ALL /qn"));
		steps.addAll(BELROREL_KEYS);
		return steps;
	}

	private List<String> uninstall(String osName, String listener, Path install) throws Exception {
		Path log = dir.resolve(listener + ".log");
		Files.writeString(log, "");
		Installer.run(osName, Map.of("STANDIN_LOG", log.toString(), "STANDIN_SERVICES", SERVICES), "uninstall",
				"com.belrorel.installer." + listener + ".Uninstall", "INSTALL_PATH=" + install);
		return Files.readAllLines(log);
	}

	@Test
	void onLinuxOnlyTheRegistryCleanupRuns() throws Exception {
		Path install = installation(dir.resolve("inst"));
		assertEquals(BELROREL_KEYS, uninstall("Linux", "belrorel", install));
		assertEquals(WEBSTART_KEYS, uninstall("Linux", "webstart", install));
		for (String listener : List.of("export", "hotfolder", "kofax"))
			assertEquals(List.of(), uninstall("Linux", listener, install), listener);
	}

	@Test
	void eachWindowsStepRunsOnceForAllDeleteCallbacks() throws Exception {
		Path install = installation(dir.resolve("inst"));
		List<String> belrorel = uninstall(Installer.WINDOWS, "belrorel", install);
		assertEquals(belrorelWindowsSteps(install), belrorel.subList(1, belrorel.size()));
		assertEquals(List.of("sc stop BelroRel-HotFolder", "sc stop BelroRel-HotFolder", "taskkill /F /T /IM tomcat*",
				"sc delete BelroRel-HotFolder", "sc stop BelroRel-HotFolder-Update", "sc stop BelroRel-HotFolder-Update",
				"sc delete BelroRel-HotFolder-Update"), uninstall(Installer.WINDOWS, "hotfolder", install));
		assertEquals(List.of("sc stop BelroRel-Export", "sc delete BelroRel-Export"), uninstall(Installer.WINDOWS, "export", install));
		assertEquals(List.of("sc stop BelroRel-Kofax", "sc delete BelroRel-Kofax"), uninstall(Installer.WINDOWS, "kofax", install));
		assertEquals(WEBSTART_KEYS, uninstall(Installer.WINDOWS, "webstart", install));
	}
}

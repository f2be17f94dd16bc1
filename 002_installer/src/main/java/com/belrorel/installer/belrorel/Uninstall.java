/*
 * Removes the Windows installation during uninstall: it kills the manager process, stops and
 * deletes the application and update services, removes the bundled database with its installer,
 * and deletes registry keys. Every delete callback except the single-file afterDelete runs the
 * same cleanup. Static flags skip a step once it has succeeded, and a step whose flag is still
 * false is tried again on the next callback. Service names come from conf/build.properties under
 * the install path, which is the first line of the install.log resource.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.uninstaller.gui.UninstallerFrame;
import com.belrorel.installer.update.WindowsRegistry;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.WinKill;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class implements routines that must be invoked on the uninstallation
 * phases
 */
public class Uninstall implements UninstallerListener {

	/**
	 * Each flag is static, so it is shared by all instances of this listener for the life of the
	 * JVM.
	 */
	private static boolean managerStopped = false;

	private static boolean tomcatServiceDeleted = false;

	private static boolean updateServiceDeleted = false;

	private static boolean databaseUninstalled = false;

	private static boolean registryCleanedup = false;

	@Override
	public void afterDelete(File file) {

	}

	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		cleanup();
	}

	@Override
	public void beforeDelete(List<File> files) {
		cleanup();
	}

	private void cleanup() {
		// The manager is killed before the services are stopped and deleted, and the database and
		// registry steps come last.
		stopManager();
		deleteTomcatService();
		deleteUpdateService();
		uninstallDatabase();
		cleanRegistry();
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		cleanup();
	}

	@Override
	public void beforeDelete(File file) {
		cleanup();
	}

	@Override
	public void initialise() {
		// Nothing to do
	}

	@Override
	public boolean isFileListener() {
		return true;
	}

	private void deleteUpdateService() {
		if (!FileUtil.isWindows() || updateServiceDeleted)
			return;

		String baseName = getApplicationServiceName();
		try {
			// sc stop is sent twice, and failures are ignored so that deletion is still attempted.
			Exec.exec("sc stop " + baseName + "-Update", null, null, 120);
		} catch (Exception e) {
		}
		try {
			Exec.exec("sc stop " + baseName + "-Update", null, null, 120);
		} catch (Exception e) {
		}
		try {
			Exec.exec("sc delete " + baseName + "-Update", null, null, 120);
			// Only a throw from sc delete leaves the flag false, so the next callback retries the
			// whole step.
			updateServiceDeleted = true;
		} catch (Exception e) {
		}
	}

	private void stopManager() {
		if (!FileUtil.isWindows() || managerStopped)
			return;

		try {
			// /F forces the named image to end; if the call throws, the flag stays false and the
			// kill is retried.
			Exec.exec("taskkill /IM LogicalDOCw.exe /F", null, null, 120);
			managerStopped = true;
		} catch (Exception e) {
		}
	}

	private void deleteTomcatService() {
		if (!FileUtil.isWindows() || tomcatServiceDeleted)
			return;

		String baseName = getApplicationServiceName();
		try {
			Exec.exec("sc stop " + baseName, null, null, 120);
		} catch (Exception e) {
		}
		try {
			Exec.exec("sc stop " + baseName, null, null, 120);
		} catch (Exception e) {
		}

		if (FileUtil.isWindows())
			WinKill.killTomcatProcess();

		try {
			Exec.exec("sc delete " + baseName, null, null, 120);
			tomcatServiceDeleted = true;
		} catch (Exception e) {
		}
	}

	private String getInstallPath() throws Exception {
		// If the resource is missing, reading fails with an exception that each caller swallows.
		InputStream in = UninstallerFrame.class.getResourceAsStream("/install.log");
		InputStreamReader inReader = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(inReader);
		String installPath = reader.readLine();
		reader.close();
		Log.info("install path: " + installPath, null);
		return installPath;
	}

	private String getDatabaseServiceName() {
		String serviceName = null;
		try {
			// Mixing separators works because java.io.File on Windows turns C:\App/conf into
			// C:\App\conf.
			File build = new File(getInstallPath() + "/conf/build.properties");
			if (build.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(build)) {
					prop.load(in);
				}
				serviceName = prop.getProperty("db.service");
				if (serviceName != null)
					serviceName = serviceName.trim();
			}
		} catch (Exception e) {
		}
		// Null means there is no file, no db.service key, or a read error.
		return serviceName;
	}

	private String getApplicationServiceName() {
		// The name defaults to BelroRel when build.properties is absent or cannot be read.
		String serviceName = "BelroRel";
		try {
			File build = new File(getInstallPath() + "/conf/build.properties");
			if (build.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(build)) {
					prop.load(in);
				}
				// A missing key makes trim throw before the assignment, so the default name is
				// kept.
				serviceName = prop.getProperty("tomcat.service").trim();
			}
		} catch (Exception e) {
		}
		return serviceName;
	}

	private void uninstallDatabase() {
		if (!FileUtil.isWindows() || databaseUninstalled)
			return;

		String databaseService = getDatabaseServiceName();
		if (databaseService == null || databaseService.isEmpty()) {
			// With no database service configured there is nothing to remove, so the step is
			// marked done and never retried.
			databaseUninstalled = true;
			return;
		}

		try {
			Exec.exec("sc stop " + databaseService, null, null, 120);
		} catch (Exception e) {
		}

		// Remove the bundled MariaDB
			try {
				File installer = new File(getInstallPath() + "/mariadb/mariadb.msi");
				if (installer.exists()) {
					List<String> command = new ArrayList<String>();
					command.add("msiexec");
					command.add("/i");
					command.add(installer.getPath());
					command.add("REMOVE=ALL");
					// msiexec /i with REMOVE=ALL removes every feature of the package, and /qn
					// runs it with no user interface.
					command.add("/qn");
					Exec.exec(command);
					Log.info("MariaDB has been uninstalled", null);
				}
				// The step counts as done even when the installer file is absent; only an
				// exception leaves it to be retried.
				databaseUninstalled = true;
			} catch (Exception e) {
			}
	}

	private void cleanRegistry() {
		if(registryCleanedup)
			return;
		
		// Remove the registry keys
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel");
		WindowsRegistry.removeKey("HKEY_LOCAL_MACHINE\\SYSTEM\\Setup\\FirstBoot\\Services\\BelroRel");
		
		// The flag is set after all four removals, so later callbacks skip them.
		registryCleanedup=true;
	}
}

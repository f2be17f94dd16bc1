/*
 * Runs installer validators against temporary files and a local document server, and checks each
 * refusal's status, its message and that no variables are filled in on failure. The data helper
 * builds Linux install data from "name=value" strings, and field wraps a fixed text as a
 * ProcessingClient for the URL validators. The server tests start DocumentServer over a docs
 * directory holding apikeys and folders files, and stop it in finally. One test also redirects
 * System.out to collect log lines and restores it afterwards.
 */
package com.belrorel.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belrorel.installer.backup.BackupValidator;
import com.belrorel.installer.backup.DatabaseValidator;
import com.belrorel.installer.belrorel.RegistrationValidator;
import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.api.installer.DataValidator.Status;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.izforge.izpack.util.Platforms;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.installer.DocumentServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The checks the validators rest on, each failed check with its message.
 */
class ValidatorRulesTest {

	/**
	 * JUnit gives each test method a fresh directory and deletes it afterwards, so files written
	 * by one test never reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Splits each argument at its first '=', so a value may itself contain '=';
	 * "logicaldochome=/tmp/x" sets logicaldochome to /tmp/x. An argument without '=' makes indexOf
	 * return -1, and substring then throws. Platforms.LINUX fixes the platform that the Linux
	 * defaults in the registration test rely on.
	 */
	private static InstallData data(String... variables) {
		InstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		for (String variable : variables)
			data.setVariable(variable.substring(0, variable.indexOf('=')), variable.substring(variable.indexOf('=') + 1));
		return data;
	}

	/**
	 * Every call on the proxy returns the same text, whatever method is invoked, so the validator
	 * reads that text as the field's content.
	 */
	private static ProcessingClient field(String text) {
		return (ProcessingClient) Proxy.newProxyInstance(ValidatorRulesTest.class.getClassLoader(),
				new Class<?>[] { ProcessingClient.class }, (proxy, method, args) -> text);
	}

	@Test
	void backupValidatorNamesTheMissingDeploymentAndTheDisabledFeature() throws Exception {
		BackupValidator validator = new BackupValidator();
		// The directory is still empty here, so the missing conf/context.properties is the first
		// failure reported.
		assertEquals(Status.ERROR, validator.validateData(data("logicaldochome=" + dir, "backuptarget=" + dir)));
		assertEquals("Cannot find the deployment at " + dir + ": conf/context.properties is missing or unreadable",
				validator.getErrorMessageId());

		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/context.properties"), "jdbc.url=jdbc:postgresql://127.0.0.1:5432/db\n");
		Files.writeString(dir.resolve("conf/license.lic"), "Feature_76=disabled\n");
		InstallData data = data("logicaldochome=" + dir, "backuptarget=" + dir);
		assertEquals(Status.ERROR, validator.validateData(data));
		assertEquals("The license does not enable this feature", validator.getErrorMessageId());
		// A null here shows that a license refusal leaves the database settings out of the install
		// data.
		assertNull(data.getVariable("dbusername"));
	}

	@Test
	void eachMissingOrNotExecutableDatabaseCommandIsReported() throws Exception {
		// Both files are created without execute permission; only pg_dump gets it below.
		Path dump = Files.createFile(dir.resolve("pg_dump"));
		Path restore = Files.createFile(dir.resolve("pg_restore"));
		DatabaseValidator validator = new DatabaseValidator();

		dump.toFile().setExecutable(true);
		assertEquals(Status.ERROR, validator.validateData(data("dbbackupcommand=" + dump, "dbrestorecommand=" + restore)));
		assertEquals("Cannot find executable file " + restore, validator.getErrorMessageId());

		// With pg_dump gone, its own message is expected, which means the backup command is
		// checked before the restore command.
		Files.delete(dump);
		assertEquals(Status.ERROR, validator.validateData(data("dbbackupcommand=" + dump, "dbrestorecommand=" + restore)));
		assertEquals("Cannot find executable file " + dump, validator.getErrorMessageId());
	}

	@Test
	void registrationValidatorProposesLinuxValues() {
		InstallData data = data("INSTALL_PATH=/opt/belrorel");
		assertEquals(Status.OK, new RegistrationValidator().validateData(data));
		assertEquals("", data.getVariable("servicename"));
		assertEquals("/usr/lib/libreoffice", data.getVariable("openoffice"));
		assertEquals("/usr/bin/convert", data.getVariable("convert"));
		assertEquals("/usr/local/bin/tesseract", data.getVariable("tesseract"));
		// The keytool path comes from the JVM running the test.
		assertEquals(System.getProperty("java.home") + "/bin/keytool", data.getVariable("keytool"));
		assertEquals("64bit", data.getVariable("architecture"));
		long total = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();
		// Expects three quarters of physical memory in MB, but never below 900: 16384 MB gives
		// 12288, while 1024 MB gives 768 and so 900.
		assertEquals(Math.max(900, total / 1024 / 1024 * 3 / 4), Long.parseLong(data.getVariable("maxmemory")));
	}

	@Test
	void everyServerValidatorIsRefusedAtTheLicenseCheck() throws Exception {
		Path docs = Files.createDirectories(dir.resolve("docs"));
		Files.writeString(docs.resolve("apikeys"), "key-1\n");
		Files.writeString(docs.resolve("folders"), "");
		// Port 0 lets the system pick a free port, which is read back from the server address.
		HttpServer server = DocumentServer.start(0, docs);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Autoflush makes each printed line reach the buffer as soon as it is written.
			System.setOut(new PrintStream(log, true));
			for (String plugin : List.of("export", "hotfolder", "kofax")) {
				Validator urlValidator = (Validator) Class.forName("com.belrorel.installer." + plugin + ".UrlValidator")
						.getConstructor().newInstance();
				// The plugin name is the assertion message, so a failure names the plugin that
				// broke.
				assertFalse(urlValidator.validate(field(url)), plugin);
				DataValidator connection = (DataValidator) Class.forName("com.belrorel.installer." + plugin + ".ConnectionValidator")
						.getConstructor().newInstance();
				assertEquals(Status.ERROR, connection.validateData(data("url=" + url, "apikey=key-1")), plugin);
				assertEquals("Invalid credentials or feature not enabled in the license", connection.getErrorMessageId());
			}
			// Lines come in plugin order. Export logs the request and the refusal, hotfolder adds
			// the license error between them, and kofax logs only the request. The connection
			// validators add no lines.
			assertEquals(List.of("INFO Validate URL: " + url, "INFO URL " + url + " not valid",
					"INFO Validate URL: " + url, "ERROR Feature not enabled in the license", "INFO URL " + url + " not valid",
					"INFO Validate URL: " + url), log.toString().lines().toList());
		} finally {
			System.setOut(out);
			server.stop(0);
		}
	}

	@Test
	void unknownFolderOrWrongKeyIsAnInvalidFolder() throws Exception {
		Path docs = Files.createDirectories(dir.resolve("docs"));
		Files.writeString(docs.resolve("apikeys"), "key-1\n");
		Files.writeString(docs.resolve("folders"), "4 /Default\n");
		HttpServer server = DocumentServer.start(0, docs);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			for (DataValidator validator : List.<DataValidator>of(new com.belrorel.installer.export.ParametersValidator(),
					new com.belrorel.installer.hotfolder.ParametersValidator()))
				for (String[] wrong : new String[][] { { "key-1", "/Other" }, { "key-2", "/Default" } }) {
					InstallData data = data("url=" + url, "apikey=" + wrong[0], "remotefolder=" + wrong[1]);
					assertEquals(Status.ERROR, validator.validateData(data), wrong[0] + " " + wrong[1]);
					assertEquals("Invalid remote folder", validator.getErrorMessageId());
					// No folder id is stored when the folder is refused.
					assertNull(data.getVariable("remotefolderId"));
				}
		} finally {
			server.stop(0);
		}
	}
}

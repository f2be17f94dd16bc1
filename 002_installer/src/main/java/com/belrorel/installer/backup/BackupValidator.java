/*
 * Checks an existing BelroRel installation before a backup. It reads the home folder from the
 * installer variables, loads conf/context.properties and conf/license.lic, and requires license
 * feature Feature_76 to be enabled. From the context file it copies the JDBC credentials, plus the
 * host, port and database parsed from jdbc.url, into installer variables. Last, it makes sure the
 * backup target folder exists. Each failure stores a message in error and returns ERROR, and the
 * installer reads that message back through getErrorMessageId.
 */
package com.belrorel.installer.backup;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.i18n.I18N;
import com.belrorel.installer.util.Log;
import com.belrorel.util.config.ContextProperties;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Validates the ldoc information entered by the user
 * 
 */
public class BackupValidator implements DataValidator {

	/**
	 * Message for the latest failed check, set just before each ERROR return.
	 */
	private String error;

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return error;
	}

	@Override
	public String getWarningMessageId() {
		return "";
	}

	@Override
	public Status validateData(InstallData data) {
		String belrorelHome = data.getVariable("logicaldochome");
		Log.info("Inspecting BelroRel deployment at " + belrorelHome, null);

		File file = new File(belrorelHome + "/conf/context.properties");
		if (!file.exists()) {
			error = I18N.message("cannotfindldocat", Locale.getDefault(), new String[] { belrorelHome });
			return Status.ERROR;
		}

		ContextProperties ldocConfig = null;
		try {
			ldocConfig = new ContextProperties(file);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			error = I18N.message("cannotfindldocat", Locale.getDefault(), new String[] { belrorelHome });
			return Status.ERROR;
		}

		file = new File(belrorelHome + "/conf/license.lic");
		if (!file.exists()) {
			error = I18N.message("licenseinvalid");
			return Status.ERROR;
		}

		try {
			Properties license = new ContextProperties(file);
			// A missing key yields null and fails the equals test. The thrown exception lands in
			// the same catch as a parse failure, so both report featuredisabled.
			if (!"enabled".equals(license.getProperty("Feature_76")))
				throw new Exception("Feature 76 is not enabled");
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			error = I18N.message("featuredisabled");
			return Status.ERROR;
		}

		data.setVariable("dbusername", ldocConfig.getProperty("jdbc.username"));
		data.setVariable("dbpassword", ldocConfig.getProperty("jdbc.password"));

		try {
			String analyzedUrl = ldocConfig.getProperty("jdbc.url").substring(ldocConfig.getProperty("jdbc.url").indexOf("://"));
			analyzedUrl = "http" + analyzedUrl;
			Log.info("Analyze DB URL " + analyzedUrl, null);
			URL jdbcURL = new URL(analyzedUrl);
			data.setVariable("dbport", "" + (jdbcURL.getPort()));
			data.setVariable("dbhost", "" + (jdbcURL.getHost()));

			String database = jdbcURL.getPath();
			if (database.startsWith("/"))
				database = database.substring(1);
			if (database.contains("/"))
				database = database.substring(0, database.indexOf('/'));
			data.setVariable("dbdatabase", "" + database);
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
		}

		File backupTarget = new File(data.getVariable("backuptarget"));
		backupTarget.mkdirs();
		backupTarget.mkdir();

		if (!backupTarget.exists()) {
			error = I18N.message("cannotcreatefolder", Locale.getDefault(), new String[] { backupTarget.getAbsolutePath() });
			return Status.ERROR;
		}

		return Status.OK;
	}

}

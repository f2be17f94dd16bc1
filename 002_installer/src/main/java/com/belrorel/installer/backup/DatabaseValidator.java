/*
 * Checks that the paths in the dbbackupcommand and dbrestorecommand installer variables name
 * existing executable files. It checks the backup command first and stops at the first one that
 * fails.
 */
package com.belrorel.installer.backup;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.Log;

import java.io.File;

/**
 * Validates the information/commands related to the database
 * 
 */
public class DatabaseValidator implements DataValidator {

	/**
	 * Set only on failure and returned as the error message id.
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
		Log.info("Checking " + data.getVariable("dbbackupcommand"), null);

		File command = new File(data.getVariable("dbbackupcommand"));
		// A file that exists but lacks execute permission fails too. The message, which holds the
		// absolute path, is also logged.
		if (!command.exists() || !command.canExecute()) {
			error = "Cannot find executable file " + command.getAbsolutePath();
			Log.error(error, null);
			return Status.ERROR;
		}

		command = new File(data.getVariable("dbrestorecommand"));
		if (!command.exists() || !command.canExecute()) {
			error = "Cannot find executable file " + command.getAbsolutePath();
			Log.error(error, null);
			return Status.ERROR;
		}

		return Status.OK;
	}
}

/*
 * Looks up the folder named by the remotefolder variable on the server given by url and apikey. On
 * success it stores the folder's id in the remotefolderId variable.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.Log;

/**
 * Validates the parameters entered by the user
 * 
 */
public class ParametersValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		return "Invalid remote folder";
	}

	@Override
	public String getWarningMessageId() {
		return "Invalid remote folder";
	}

	@Override
	public Status validateData(InstallData data) {
		boolean valid = false;

		String url = data.getVariable("url");
		String apikey = data.getVariable("apikey");
		String remoteFolderPath = data.getVariable("remotefolder");
		Log.info("Validate remote folder: " + remoteFolderPath + " on server " + url, null);

		try {
			WSFolder folder = WebserviceClient.getFolder(url, apikey, remoteFolderPath);
			valid = folder != null;
			Log.info("Retrieved folder " + folder, null);
			// The id is stored as a string because installer variables are strings. A null folder
			// throws here, and the catch leaves valid false.
			data.setVariable("remotefolderId", folder.getId() + "");
		} catch (Throwable t) {
			// Any lookup error is logged at info level and turns into ERROR.
			Log.info(t.getMessage(), t);
		}

		return valid ? Status.OK : Status.ERROR;
	}
}

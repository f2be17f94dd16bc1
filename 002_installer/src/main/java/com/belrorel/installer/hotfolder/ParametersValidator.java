/*
 * Accepts the remotefolder path only if WebserviceClient.getFolder finds it on the server given by
 * the url and apikey variables. Unlike the export variant, it writes nothing back into the
 * installer data.
 */
package com.belrorel.installer.hotfolder;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.export.WSFolder;
import com.belrorel.installer.export.WebserviceClient;
import com.belrorel.installer.util.Log;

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
	public Status validateData(InstallData installData) {
		boolean valid = false;

		String url = installData.getVariable("url");
		String apikey = installData.getVariable("apikey");
		String remoteFolderPath = installData.getVariable("remotefolder");
		Log.info("Validate remote folder: " + remoteFolderPath + " on server " + url, null);

		try {
			WSFolder folder = WebserviceClient.getFolder(url, apikey, remoteFolderPath);
			// A null result or any exception keeps valid false, which becomes ERROR. Exceptions
			// are logged at info level only.
			valid = folder != null;
			Log.info("Retrieved folder " + folder, null);
		} catch (Throwable t) {
			Log.info(t.getMessage(), t);
		}

		return valid ? Status.OK : Status.ERROR;
	}
}

/*
 * Checks the entered service URL and API key against the web service: the license for the URL is
 * checked first, then the credentials, and a failure in either blocks the panel with a single
 * error message.
 */
package com.belrorel.installer.kofax;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.export.WebserviceClient;

public class ConnectionValidator implements DataValidator {

	public Status validateData(InstallData data) {
		String url = data.getVariable("url");
		String apikey = data.getVariable("apikey");

		boolean ok = WebserviceClient.validateLicense(url);
		if (!ok)
			return DataValidator.Status.ERROR;

		// This is reached only when the license check passes.
		ok = WebserviceClient.testCredentials(url, apikey);
		if (!ok)
			return DataValidator.Status.ERROR;

		return DataValidator.Status.OK;
	}

	public String getErrorMessageId() {
		// The same text is used for a license failure and for a credential failure.
		return "Invalid credentials or feature not enabled in the license";
	}

	public String getWarningMessageId() {
		return getErrorMessageId();
	}

	public boolean getDefaultAnswer() {
		return false;
	}
}

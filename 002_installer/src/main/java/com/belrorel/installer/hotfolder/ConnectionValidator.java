/*
 * Checks the url and apikey installer variables against the server. validateLicense must accept
 * the URL before testCredentials is tried with the API key, and either refusal returns ERROR.
 */
package com.belrorel.installer.hotfolder;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.export.WebserviceClient;
import com.belrorel.installer.util.Log;

/**
 * Validates the information entered by the user in order to determine that an
 * effective connection to BelroRel is possible
 * 
 */
public class ConnectionValidator implements DataValidator {

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	@Override
	public String getErrorMessageId() {
		// Fixed text covering both failures, since validateData does not record which check
		// failed. getWarningMessageId returns it too.
		return "Invalid credentials or feature not enabled in the license";
	}

	@Override
	public String getWarningMessageId() {
		return getErrorMessageId();
	}

	@Override
	public Status validateData(InstallData data) {
		String url = data.getVariable("url");
		String apiKey = data.getVariable("apikey");

		boolean connected = WebserviceClient.validateLicense(url);
		if (!connected) {
			Log.info("URL " + url + " not valid", null);
			return Status.ERROR;
		} else {
			Log.info("Connected to URL " + url, null);
			// The flag is reused here and now holds the credential result, not the license result.
			connected = WebserviceClient.testCredentials(url, apiKey);
			if (!connected) {
				Log.info("URL " + url + " not valid", null);
				return Status.ERROR;
			}
		}

		return Status.OK;
	}
}

/*
 * Validates the url and apikey variables against the server in two steps through WebserviceClient.
 * First validateLicense checks the URL alone, then testCredentials checks the API key, and it runs
 * only if the first step passes. Either failure returns ERROR with the same fixed message.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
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
		return "Invalid credentials or feature not enabled in the license";
	}

	@Override
	public String getWarningMessageId() {
		// The warning shares the error text, so both paths show the same message.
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
			connected = WebserviceClient.testCredentials(url, apiKey);
			if (!connected) {
				Log.info("URL " + url + " not valid", null);
				return Status.ERROR;
			}
		}

		return Status.OK;
	}
}

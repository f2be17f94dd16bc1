/*
 * Validates the URL field by checking the license at the trimmed address, and logs each URL it
 * checks.
 */
package com.belrorel.installer.kofax;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.belrorel.installer.export.WebserviceClient;
import com.belrorel.installer.util.Log;

public class UrlValidator implements Validator {

	@Override
	public boolean validate(ProcessingClient client) {
		// Surrounding spaces are removed before the URL is logged and checked.
		String url = client.getText().trim();
		Log.info("Validate URL: " + url, null);
		return WebserviceClient.validateLicense(url);
	}
}

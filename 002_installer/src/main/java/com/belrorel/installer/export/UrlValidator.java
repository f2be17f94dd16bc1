package com.belrorel.installer.export;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.belrorel.installer.util.Log;

/**
 * This validator checks that a given URL points to a real BelroRel url
 * 
 */
public class UrlValidator implements Validator {

	@Override
	public boolean validate(ProcessingClient client) {
		// Only the trimmed text is checked, by a license call against that URL.
		String url = client.getText().trim();
		Log.info("Validate URL: " + url, null);

		return WebserviceClient.validateLicense(url);
	}
}

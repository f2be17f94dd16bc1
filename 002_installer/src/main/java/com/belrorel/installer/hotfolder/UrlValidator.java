/*
 * Field validator that accepts a typed URL only when WebserviceClient.validateLicense returns true
 * for it.
 */
package com.belrorel.installer.hotfolder;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.belrorel.installer.export.WebserviceClient;
import com.belrorel.installer.util.Log;

/**
 * This validator checks that a given URL points to a real BelroRel url
 * 
 */
public class UrlValidator implements Validator {

	@Override
	public boolean validate(ProcessingClient client) {
		String url = client.getText().trim();
		
		if(url==null || url.isEmpty() || url.equals("http://"))
			return false;
		
		Log.info("Validate URL: " + url, null);

		try {
			boolean inspectLicense = WebserviceClient.validateLicense(url);
			if (inspectLicense)
				Log.info("Feature enabled in the license", null);
			else
				Log.error("Feature not enabled in the license", null);

			return inspectLicense;
		} catch (Throwable t) {
			// Any exception from the license check is logged and treated as an invalid URL rather
			// than breaking the panel.
			Log.error("Error checking the license", t);
			return false;
		}
	}
}

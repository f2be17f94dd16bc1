/*
 * Fills installer variables with proposed defaults when the panel is validated: a memory size in
 * MB taken from physical RAM, a service name on Windows, an office suite path, and tool executable
 * paths. On Windows the tool paths sit under the install directory, and elsewhere they are fixed
 * system paths. Validation never fails: any error is logged and OK is still returned.
 */
package com.belrorel.installer.belrorel;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.Log;
import com.belrorel.installer.util.ServiceUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Proposes default values for the installation variables.
 */
public class RegistrationValidator implements DataValidator {

	@Override
	public Status validateData(InstallData data) {
		try {
			String installPath = data.getVariable("INSTALL_PATH");
			// The variables are set in order, so an exception part way leaves the earlier ones set
			// and the later ones unset, and the catch below only logs it.
			data.setVariable("maxmemory", memoryProposal());
			data.setVariable("servicename", serviceName());
			data.setVariable("openoffice", InstallLibreOffice.libreOfficePathProposal(installPath));

			// Setup all the paths for the installed images magick, etc...
			if (FileUtil.isWindows()) {
				// The trailing separator makes the joins below well formed; for example C:\App
				// becomes C:\App\ and then C:\App\imagemagick\convert.exe.
				if (!installPath.endsWith("\\"))
					installPath += "\\";
				data.setVariable("convert", installPath + "imagemagick\\convert.exe");
				data.setVariable("ghostscript", installPath + "ghostscript\\bin\\gs.exe");
				data.setVariable("tesseract", installPath + "tesseract\\tesseract.exe");
				data.setVariable("clamscan", installPath + "clamav\\clamscan.exe");
				data.setVariable("openssl", installPath + "openssl\\bin\\openssl.exe");
				data.setVariable("pdftohtml", installPath + "xpdf\\pdftohtml.exe");
				// keytool comes from the JVM running the installer, not from the install
				// directory.
				data.setVariable("keytool", System.getProperty("java.home") + "\\bin\\keytool.exe");
			} else {
				data.setVariable("convert", "/usr/bin/convert");
				data.setVariable("ghostscript", "/usr/bin/gs");
				data.setVariable("tesseract", "/usr/local/bin/tesseract");
				data.setVariable("clamscan", "/usr/bin/clamscan");
				data.setVariable("openssl", "/usr/bin/openssl");
				data.setVariable("pdftohtml", "/usr/bin/pdftohtml");
				data.setVariable("keytool", System.getProperty("java.home") + "/bin/keytool");
			}

			// The same value is stored on every OS and for every machine.
			data.setVariable("architecture", "64bit");
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
		}

		// OK is returned even after a caught exception, so the panel always lets the user
		// continue.
		return DataValidator.Status.OK;
	}

	private String memoryProposal() {
		try {
			// The total is in bytes and the result is in MB. For example, 16 GiB gives 12288.
			// Results below 900 are raised to 900.
			long maxMem = (((OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean()).getTotalPhysicalMemorySize());
			// Both divisions truncate; 1 GiB gives 1024 MB, then 768, which is below the floor and
			// becomes 900.
			maxMem = maxMem / 1024 / 1024;

			// Allocate only 75% of available memory
			maxMem = maxMem * 3 / 4;

			// Minimum 900MB
			if (maxMem < 900)
				maxMem = 900;
			return Long.toString(maxMem);
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			// The fallback is the same value as the floor.
			return "900";
		}
	}

	@Override
	public String getErrorMessageId() {
		return "";
	}

	@Override
	public String getWarningMessageId() {
		return "";
	}

	@Override
	public boolean getDefaultAnswer() {
		return false;
	}

	private String serviceName() {
		// Other systems get an empty service name.
		if (FileUtil.isWindows())
			return ServiceUtil.findSuitableName("BelroRel");
		else
			return "";
	}
}

package com.belrorel.installer.belrorel;

import com.belrorel.installer.util.FileUtil;

public class InstallLibreOffice {

	/**
	 * The proposed LibreOffice folder: the one bundled under the install path on Windows, the
	 * distribution's one elsewhere.
	 */
	public static String libreOfficePathProposal(String installPath) {
		if (!FileUtil.isWindows())
			return "/usr/lib/libreoffice";
		if (!installPath.endsWith("\\"))
			installPath += "\\";
		return installPath + "LibreOffice";
	}
}

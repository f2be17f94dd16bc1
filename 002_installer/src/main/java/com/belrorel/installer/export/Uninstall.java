/*
 * Uninstall hook that, on Windows, stops and then deletes the BelroRel-Export service when
 * uninstaller.jar is about to be deleted. Every other callback does nothing.
 */
package com.belrorel.installer.export;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;

import java.io.File;
import java.util.List;

public class Uninstall implements UninstallerListener {

	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		// Nothing to do

	}

	@Override
	public void afterDelete(File file) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(File file) {
		// Keying on uninstaller.jar means the service commands run for that one file rather than
		// for every file the listener sees.
		if (file.getName().equals("uninstaller.jar") && FileUtil.isWindows()) {
			System.out.println("Stopping service");
			try {
				// Failures are ignored so a missing or already stopped service does not block the
				// deletion.
				Exec.exec("sc stop BelroRel-Export", null, null, 60);
			} catch (Throwable t) {
				// Nothing to do
			}

			System.out.println("Deleting service");
			try {
				Exec.exec("sc delete BelroRel-Export", null, null, 60);
			} catch (Throwable t) {
				// Nothing to do
			}
		}
	}

	@Override
	public void beforeDelete(List<File> files) {
		// Nothing to do
	}

	@Override
	public void initialise() {
		// Nothing to do
	}

	@Override
	public boolean isFileListener() {
		// Returning true makes the uninstaller call the per-file beforeDelete above.
		return true;
	}
}

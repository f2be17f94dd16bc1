package com.belrorel.installer.kofax;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Uninstaller listener that stops and removes the Kofax connector service
 * under Windows.
 */
public class Uninstall implements UninstallerListener {

	@Override
	public void afterDelete(File file) {
		// Nothing to do
	}

	@Override
	public void afterDelete(List<File> files, ProgressListener listener) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(List<File> files) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(List<File> files, ProgressListener listener) {
		// Nothing to do
	}

	@Override
	public void beforeDelete(File file) {
		// This acts only when the uninstaller jar itself is about to be deleted, and only under
		// Windows, so the service commands run once per uninstall.
		if (file.getName().equals("uninstaller.jar") && FileUtil.isWindows()) {
			// The user is uninstalling under Windows
			// We must remove the service
			System.out.println("Stopping service");
			try {
				// Failures are ignored so that a missing or already stopped service does not abort
				// the uninstall. Each command is given 60 as its timeout argument.
				Exec.exec("sc stop BelroRel-Kofax", null, null, 60);
			} catch (Throwable e) {
			}
			System.out.println("Deleting service");
			try {
				Exec.exec("sc delete BelroRel-Kofax", null, null, 60);
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public void initialise() {
		// Nothing to do
	}

	@Override
	public boolean isFileListener() {
		// Returning true makes the uninstaller call the per-file beforeDelete, which is where the
		// service is removed.
		return true;
	}
}

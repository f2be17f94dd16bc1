/*
 * On Windows, stops and removes the BelroRel-HotFolder service and its BelroRel-HotFolder-Update
 * companion before the uninstaller deletes files, calling WinKill.killTomcatProcess between the
 * stop and the delete. All three beforeDelete overloads route to one helper. A static flag makes
 * the work stop once the main service has been deleted successfully.
 */
package com.belrorel.installer.hotfolder;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.belrorel.installer.util.Exec;
import com.belrorel.installer.util.FileUtil;
import com.belrorel.installer.util.WinKill;

import java.io.File;
import java.util.List;

public class Uninstall implements UninstallerListener {

	/**
	 * Shared across instances. It is set only when sc delete of the main service returns without
	 * throwing, so a failed delete is retried on the next callback.
	 */
	private static boolean windowsServiceDeleted = false;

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
		deleteWindowsService("BelroRel-HotFolder");
	}

	@Override
	public void beforeDelete(File file) {
		deleteWindowsService("BelroRel-HotFolder");
	}

	@Override
	public void beforeDelete(List<File> files) {
		deleteWindowsService("BelroRel-HotFolder");
	}

	@Override
	public void initialise() {
		// Nothing to do
	}

	@Override
	public boolean isFileListener() {
		return true;
	}

	/**
	 * Each sc command is wrapped on its own, so one failure, such as a service that is not
	 * installed, does not stop the later steps.
	 */
	private void deleteWindowsService(String baseName) {
		if (FileUtil.isWindows() && !windowsServiceDeleted) {
			try {
				Exec.exec("sc stop " + baseName, null, null, 120);
			} catch (Throwable t) {
				// Nothing to do
			}
			try {
				Exec.exec("sc stop " + baseName, null, null, 120);
			} catch (Throwable t) {
				// Nothing to do
			}

			if (FileUtil.isWindows()) {
				WinKill.killTomcatProcess();
			}

			try {
				Exec.exec("sc delete " + baseName, null, null, 120);
				windowsServiceDeleted = true;
			} catch (Throwable t) {
				// Nothing to do
			}

			try {
				Exec.exec("sc stop " + baseName + "-Update", null, null, 120);
			} catch (Throwable t) {
				// Nothing to do
			}
			try {
				Exec.exec("sc stop " + baseName + "-Update", null, null, 120);
			} catch (Throwable t) {
				// Nothing to do
			}
			try {
				Exec.exec("sc delete " + baseName + "-Update", null, null, 120);
			} catch (Throwable t) {
				// Nothing to do
			}
		}
	}
}

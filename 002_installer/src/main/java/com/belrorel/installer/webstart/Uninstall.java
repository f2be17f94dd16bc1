/*
 * Removes four fixed Windows registry keys during uninstallation by running reg delete on each.
 * Every delete hook except afterDelete(File) routes to cleanRegistry, and the static flag means
 * only the first of them does the work.
 */
package com.belrorel.installer.webstart;

import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;

import java.io.File;
import java.util.List;

/**
 * To delete the application's keys from the Windows Registry
 */
public class Uninstall implements UninstallerListener {
	
	/**
	 * Static, so it is shared by all instances in the uninstaller's JVM.
	 */
	private static boolean registryCleanedup = false;
	
	public void afterDelete(File file) {
	}
	
	public void afterDelete(List<File> files, ProgressListener progressListener) {
		cleanRegistry();
	}
	
	public void beforeDelete(List<File> files) {
		cleanRegistry();
	}
	
	public void beforeDelete(List<File> files, ProgressListener progressListener) {
		cleanRegistry();
	}
	
	public void beforeDelete(File file) {
		cleanRegistry();
	}
	
	public void initialise() {
	}
	
	public boolean isFileListener() {
		return true;
	}
	
	private void cleanRegistry() {
		if (registryCleanedup) {
			return;
		}
		
		removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel Webstart");
		removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Apache Software Foundation\\Procrun 2.0\\BelroRel Webstart");
		removeKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BelroRel Webstart");
		removeKey("HKEY_CLASSES_ROOT\\ldwebstart");		
		
		// Set whether or not each deletion succeeded, so failed keys are not retried.
		registryCleanedup = true;
	}
	
	private static final void removeKey(String key) {
		try {
			// /f deletes without prompting; an absent key only makes reg fail, and the exit code
			// is not checked.
			Process process = Runtime.getRuntime().exec("reg delete \"" + key + "\" /f");
			process.waitFor();
		} catch (IndexOutOfBoundsException ignore) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

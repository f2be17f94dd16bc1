/*
 * After all packs are unpacked, patches two installed files by literal token substitution and then
 * imports the patched registry file with the Windows reg tool. afterPacks builds both paths from
 * INSTALL_PATH with backslash separators and patches them before the import, so the registry
 * receives the real install path. replaceInFile stages the new text in a sibling .tmp file before
 * swapping it in for the original.
 */
package com.belrorel.installer.webstart;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.Variables;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.api.substitutor.VariableSubstitutor;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.event.RegistryInstallerListener;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.util.Housekeeper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * Installer listener for the specific modifications for the uninstaller.
 */
public class LDRegistryInstallerListener extends RegistryInstallerListener {

	public LDRegistryInstallerListener(IUnpacker unpacker, VariableSubstitutor substituter, InstallData installData,
			UninstallData uninstallData, Resources resources, RulesEngine rules, Housekeeper housekeeper,
			RegistryDefaultHandler handler) {
		super(unpacker, substituter, installData, uninstallData, resources, rules, housekeeper, handler);
	}

	protected String getUninstallName() {
		Variables variables = getInstallData().getVariables();
		return variables.get("APP_NAME");
	}

	@Override
	public void afterPacks(List<Pack> packs, ProgressListener listener) {
		try {
			Variables variables = getInstallData().getVariables();
			
			String installPath = variables.get("INSTALL_PATH");
			
			// The batch file receives the installer's own JVM home, so the launcher uses the same
			// runtime that ran the installation.
			String batFile = installPath + "\\webstart.bat";
			
			// Replace the path to the JREHOME in the batch launcher
			replaceInFile(batFile, "JREHOME", System.getProperty("java.home"));

			// Registry file string values escape backslashes, so each separator is doubled before
			// substitution; for example C:\App or C:/App becomes C:\\App.
			String regFile = installPath + "\\resources\\webstart.reg";

			// Replace the installation path in the registry file
			replaceInFile(regFile, "INSTALL_PATH", installPath.replace("\\", "\\\\").replace("/", "\\\\"));
			
			// Import the registry file
			Process process = Runtime.getRuntime().exec("reg IMPORT \"" + regFile + "\"");
			// Blocks until the import finishes; its exit code is not read.
			process.waitFor();
		} catch (IndexOutOfBoundsException ignore) {
		} catch (Exception ex) {
			// Any other failure is only printed and installation carries on;
			// IndexOutOfBoundsException is dropped with no output.
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the whole file line by line and rejoins the lines with the platform separator, so line
	 * endings are normalized and a trailing separator is always added. Every literal occurrence of
	 * the token is replaced; for example, a line holding JREHOME gets the java.home path.
	 */
	private static void replaceInFile(String sourcePath, String token, String newValue) throws Exception {
		String oldContent = "";
		File tmp = new File(sourcePath + ".tmp");
		
		File file = new File(sourcePath);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sourcePath), "UTF-8"))) {
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
				String line = reader.readLine();
				while (line != null) {
					oldContent = oldContent + line + System.lineSeparator();
					line = reader.readLine();
				}
				String newContent = oldContent.replace(token, newValue);
				writer.write(newContent);
			}
		} catch (IOException ioe) {
			// The caller is not told of a read or write failure; this trace is the only report.
			ioe.printStackTrace();
			// The original stays as it was; the partial copy is dropped.
			tmp.delete();
			return;
		}

		//Delete the original file
	    file.delete();
	    //Rename the new file to the filename the original file had.
	    tmp.renameTo(file);
	}
}

package stubs.installer;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.event.InstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.event.UninstallerListener;
import com.izforge.izpack.api.installer.DataValidator;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;
import com.izforge.izpack.util.Platforms;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Stand-in for the IzPack installer and uninstaller that load the 002_installer plug-ins: does their
 * part and no more. Usage:
 *
 * <pre>
 * InstallerRunner KIND CLASS [FILE.properties | NAME=VALUE | ARG]...
 *   data        DataValidator.validateData, then the status and message ids
 *   field       Validator.validate on a field holding the first ARG
 *   uninstall   UninstallerListener: writes install.log (INSTALL_PATH, then the files under it) where
 *               the uninstaller's resource lookup finds it, then the before/after delete calls
 *   afterpacks  InstallerListener: initialise, afterPacks, then getUninstallName
 *   main        CLASS.main(ARG...)
 * </pre>
 *
 * The install variables come from the properties files and NAME=VALUE arguments; the variables are
 * printed afterwards. The platform follows os.name.
 */
public class InstallerRunner {

	public static void main(String[] args) throws Exception {
		// The JVM's process launcher takes its platform from os.name when first used: on a host that
		// is not Windows, it must see the host's value, not the Windows one the plug-ins are to see.
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows") && File.separatorChar == '/') {
			System.setProperty("os.name", "Linux");
			Class.forName("java.lang.ProcessImpl", true, null);
			System.setProperty("os.name", os);
		}
		Properties vars = new Properties();
		List<String> rest = new ArrayList<>();
		for (String arg : Arrays.asList(args).subList(2, args.length)) {
			if (arg.endsWith(".properties"))
				try (Reader in = Files.newBufferedReader(Path.of(arg))) {
					vars.load(in);
				}
			else if (arg.matches("[\\w.]+=.*"))
				vars.setProperty(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			else
				rest.add(arg);
		}
		InstallData data = new AutomatedInstallData(new DefaultVariables(vars),
				System.getProperty("os.name").startsWith("Windows") ? Platforms.WINDOWS : Platforms.LINUX);

		switch (args[0]) {
		case "data":
			DataValidator validator = (DataValidator) create(args[1], data);
			say("status " + validator.validateData(data));
			say("error message id: " + validator.getErrorMessageId());
			say("warning message id: " + validator.getWarningMessageId());
			break;
		case "field":
			String text = rest.get(0);
			ProcessingClient client = (ProcessingClient) Proxy.newProxyInstance(InstallerRunner.class.getClassLoader(),
					new Class<?>[] { ProcessingClient.class }, (proxy, method, a) -> switch (method.getName()) {
					case "getText", "getFieldContents" -> text;
					case "getValues" -> new String[] { text };
					case "getNumFields" -> 1;
					default -> null;
					});
			say("valid " + ((Validator) create(args[1], data)).validate(client));
			break;
		case "uninstall":
			uninstall(args[1], data.getVariable("INSTALL_PATH"));
			break;
		case "afterpacks":
			InstallerListener listener = (InstallerListener) create(args[1], data);
			listener.initialise();
			listener.afterPacks(new ArrayList<>(), progress());
			Method name = listener.getClass().getDeclaredMethod("getUninstallName");
			name.setAccessible(true);
			say("uninstall name " + name.invoke(listener));
			break;
		case "main":
			Class.forName(args[1]).getMethod("main", String[].class).invoke(null, (Object) rest.toArray(new String[0]));
			break;
		default:
			throw new IllegalArgumentException("unknown kind " + args[0]);
		}
		say("variables:");
		new TreeMap<>(data.getVariables().getProperties()).forEach((k, v) -> System.out.println("  " + k + "=" + v));
	}

	/**
	 * Creates the plug-in through its first public constructor, giving it the install data and a
	 * registry handler that has no registry (as on a system without one); other arguments are null.
	 */
	private static Object create(String className, InstallData data) throws Exception {
		Constructor<?> constructor = Class.forName(className).getConstructors()[0];
		Object[] args = new Object[constructor.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			Class<?> type = constructor.getParameterTypes()[i];
			if (type == InstallData.class)
				args[i] = data;
			else if (type == RegistryDefaultHandler.class)
				args[i] = new RegistryDefaultHandler(null) {
					@Override
					public synchronized RegistryHandler getInstance() {
						return null;
					}
				};
		}
		return constructor.newInstance(args);
	}

	/**
	 * The uninstaller carries install.log at the root of its jar: here a folder put first on a class
	 * path of its own, in which the listener is loaded and called (so its static state starts anew).
	 */
	private static void uninstall(String className, String installPath) throws Exception {
		Path jar = Files.createTempDirectory("uninstaller");
		List<String> log = new ArrayList<>(List.of(installPath));
		try (Stream<Path> files = Files.walk(Path.of(installPath))) {
			files.filter(Files::isRegularFile).map(Path::toString).sorted().forEach(log::add);
		}
		Files.write(jar.resolve("install.log"), log);

		List<URL> path = new ArrayList<>(List.of(jar.toUri().toURL()));
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			path.add(new File(entry).toURI().toURL());
		try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			loader.loadClass(InstallerRunner.class.getName()).getMethod("deleteCalls", String.class).invoke(null, className);
		} finally {
			Files.delete(jar.resolve("install.log"));
			Files.delete(jar);
		}
	}

	/**
	 * The uninstaller's calls: the files come from install.log (all lines after the install path).
	 */
	public static void deleteCalls(String className) throws Exception {
		List<File> files = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(InstallerRunner.class.getResourceAsStream("/install.log")))) {
			in.readLine();
			for (String line = in.readLine(); line != null; line = in.readLine())
				files.add(new File(line));
		}
		UninstallerListener listener = (UninstallerListener) create(className, null);
		ProgressListener progress = progress();
		listener.initialise();
		say("beforeDelete(" + files.size() + " files)");
		listener.beforeDelete(files);
		listener.beforeDelete(files, progress);
		if (listener.isFileListener())
			for (File file : files) {
				say("delete " + file);
				listener.beforeDelete(file);
				listener.afterDelete(file);
			}
		say("afterDelete(" + files.size() + " files)");
		listener.afterDelete(files, progress);
	}

	private static ProgressListener progress() {
		return (ProgressListener) Proxy.newProxyInstance(InstallerRunner.class.getClassLoader(),
				new Class<?>[] { ProgressListener.class }, (proxy, method, a) -> null);
	}

	private static void say(String line) {
		System.out.println("runner: " + line);
	}
}

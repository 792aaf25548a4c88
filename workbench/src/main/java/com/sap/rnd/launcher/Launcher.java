package com.sap.rnd.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox with every bundle in the folder "bundles" beside this jar, and with the bundles
 * (jars, or folders of jars) that the system property "rnd.bundles" lists. The arguments are
 * Eclipse's own (-application, -data, ...); the rest go to the application. The process ends with
 * the application's exit code.
 */
public class Launcher {

	/** Bundles started early, as an Eclipse product starts them. */
	private static final Map<String, String> START = Map.of("org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.common", "@2:start", "org.eclipse.equinox.event", "@2:start",
			"org.eclipse.core.runtime", "@start", "org.eclipse.equinox.app", "@start");

	public static void main(String[] args) throws Exception {
		Path home = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		List<Path> places = new ArrayList<>();
		places.add(home.resolve("bundles"));
		String extra = System.getProperty("rnd.bundles");
		if (extra != null) {
			for (String place : extra.split(File.pathSeparator)) {
				places.add(Path.of(place).toAbsolutePath());
			}
		}
		StringBuilder bundles = new StringBuilder();
		for (Path place : places) {
			for (Path jar : jars(place)) {
				String name = symbolicName(jar);
				if (name == null || name.equals("org.eclipse.osgi")) {
					continue;
				}
				if (bundles.length() > 0) {
					bundles.append(',');
				}
				bundles.append("reference:").append(jar.toUri()).append(START.getOrDefault(name, ""));
			}
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.bundles", bundles.toString());
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("osgi.noShutdown", "false");
		// the bundles may have been rebuilt since the last start
		properties.put("osgi.clean", "true");
		properties.put("eclipse.noRegistryCache", "true");
		properties.put("osgi.install.area", home.toUri().toString());
		properties.put("osgi.configuration.area", home.resolve("configuration").toUri().toString());
		properties.put("osgi.instance.area.default", home.resolve("workspace").toUri().toString());
		EclipseStarter.setInitialProperties(properties);

		List<String> arguments = new ArrayList<>(List.of("-consoleLog", "-clearPersistedState"));
		arguments.addAll(List.of(args));
		Object result = EclipseStarter.run(arguments.toArray(new String[0]), null);
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}

	private static List<Path> jars(Path place) throws IOException {
		if (!Files.isDirectory(place)) {
			return List.of(place);
		}
		try (Stream<Path> files = Files.list(place)) {
			return files.filter(f -> f.toString().endsWith(".jar")).sorted().toList();
		}
	}

	/** The jar's Bundle-SymbolicName without its directives, or null for a jar that is no bundle. */
	private static String symbolicName(Path jar) throws IOException {
		try (JarFile file = new JarFile(jar.toFile())) {
			String name = file.getManifest() == null ? null
					: file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			return name == null ? null : name.split(";")[0].trim();
		}
	}
}

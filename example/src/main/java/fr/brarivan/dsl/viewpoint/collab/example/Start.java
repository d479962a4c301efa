/*
 * Boots an embedded Equinox framework in a fresh temporary directory and installs each jar on the
 * launcher's class path whose manifest names a bundle. Felix SCR is put at the head of the start
 * list, and every non-fragment bundle is started in that order. It then prints the plug-in's
 * version and state, followed by the extension points and contributions the registry holds for it.
 * The framework is shut down in the finally block even when a step throws, and the temporary
 * directory is not removed.
 */
package fr.brarivan.dsl.viewpoint.collab.example;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Does what the Eclipse host does for the plug-in: starts Equinox with every bundle of the class path (platform,
 * stand-ins, the plug-in), prints the plug-in's state and what it registered, and shuts down.
 */
public final class Start {

	private static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab";

	private Start() {
	}

	public static void main(String[] args) throws Exception {
		// A new directory on each run, together with osgi.clean, keeps configuration and workspace
		// state from an earlier run from being reused.
		File area = Files.createTempDirectory("collab-host").toFile();
		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		properties.put("osgi.clean", "true");
		// Equinox options: with these, startup returns without launching an application and the
		// framework stays up until shutdown is called.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		try {
			List<Bundle> bundles = new ArrayList<>();
			// Entries that are directories fail the isFile test below and are skipped.
			for (URL url : ((URLClassLoader) Start.class.getClassLoader()).getURLs()) {
				File file = new File(url.toURI());
				// The org.eclipse.osgi jar is the framework that is already running, so it is not
				// installed a second time.
				if (file.isFile() && isBundle(file) && !file.getName().startsWith("org.eclipse.osgi-")) {
					// The reference: prefix makes Equinox use the jar where it lies instead of
					// copying it into its storage.
					Bundle bundle = context.installBundle("reference:" + file.toURI());
					// Declarative Services first: core.resources needs its services when it starts
					bundles.add("org.apache.felix.scr".equals(bundle.getSymbolicName()) ? 0 : bundles.size(), bundle);
				}
			}
			for (Bundle bundle : bundles) {
				// Fragments cannot be started; they attach to their hosts when those resolve.
				if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
					try {
						bundle.start();
					} catch (Exception e) {
						// A failing bundle is reported and the loop goes on, so the other bundles
						// still get started.
						System.out.println("Could not start " + bundle.getSymbolicName() + ": " + e.getMessage());
					}
				}
			}
			// The plug-in is found again by symbolic name because the install loop does not keep a
			// handle on it.
			for (Bundle bundle : context.getBundles()) {
				if (PLUGIN_ID.equals(bundle.getSymbolicName())) {
					System.out.println(PLUGIN_ID + " " + bundle.getVersion() + ": " + stateName(bundle.getState()));
				}
			}
			printRegistrations(context);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * A jar qualifies only if it has a manifest carrying Bundle-SymbolicName.
	 */
	private static boolean isBundle(File file) throws Exception {
		try (JarFile jar = new JarFile(file)) {
			return jar.getManifest() != null
					&& jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME) != null;
		}
	}

	/**
	 * UNINSTALLED, STOPPING and any other value all print as INSTALLED.
	 */
	private static String stateName(int state) {
		switch (state) {
		case Bundle.ACTIVE:
			return "ACTIVE";
		case Bundle.RESOLVED:
			return "RESOLVED";
		case Bundle.STARTING:
			return "STARTING";
		default:
			return "INSTALLED";
		}
	}

	/** The registry lives in the framework's class space: it is read through reflection. */
	private static void printRegistrations(BundleContext context) throws Exception {
		// all references: the launcher's class space does not see the registry's interface
		ServiceReference<?> reference = context.getAllServiceReferences("org.eclipse.core.runtime.IExtensionRegistry", null)[0];
		Object registry = context.getService(reference);
		// The interface is loaded through the registry's own class loader, so that getMethod
		// resolves the public interface method rather than a method of the implementation class.
		Class<?> type = registry.getClass().getClassLoader().loadClass("org.eclipse.core.runtime.IExtensionRegistry");
		for (Object point : (Object[]) type.getMethod("getExtensionPoints", String.class).invoke(registry, PLUGIN_ID)) {
			System.out.println("extension point: " + call(point, "getUniqueIdentifier"));
		}
		for (Object extension : (Object[]) type.getMethod("getExtensions", String.class).invoke(registry, PLUGIN_ID)) {
			for (Object element : (Object[]) call(extension, "getConfigurationElements")) {
				StringBuilder attributes = new StringBuilder();
				Method getAttribute = element.getClass().getMethod("getAttribute", String.class);
				for (String name : (String[]) call(element, "getAttributeNames")) {
					// Each attribute adds " name=value", for example " class=a.B id=x".
					attributes.append(' ').append(name).append('=').append(getAttribute.invoke(element, name));
				}
				System.out.println("contribution to " + call(extension, "getExtensionPointUniqueIdentifier") + ": "
						+ call(element, "getName") + attributes);
			}
		}
	}

	/**
	 * setAccessible lets a public method declared on a non-public implementation class be invoked
	 * without an IllegalAccessException.
	 */
	private static Object call(Object target, String method) throws Exception {
		Method m = target.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}
}

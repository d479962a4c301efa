/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.api;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The Sirius core plug-in: resource locator of plugin.properties and logging to the Eclipse log. */
public final class SiriusPlugin extends EMFPlugin {
	public static final String ID = "org.eclipse.sirius";

	public static final SiriusPlugin INSTANCE = new SiriusPlugin();

	private static Implementation plugin;

	public SiriusPlugin() {
		super(new ResourceLocator[0]);
	}

	public static SiriusPlugin getDefault() {
		return INSTANCE;
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return plugin;
	}

	public static Implementation getPlugin() {
		return plugin;
	}

	public void error(String message, Throwable exception) {
		log(new Status(IStatus.ERROR, ID, IStatus.OK, String.valueOf(message), exception));
	}

	public void warning(String message, Throwable exception) {
		log(new Status(IStatus.WARNING, ID, IStatus.OK, String.valueOf(message), exception));
	}

	public void info(String message, Throwable exception) {
		log(new Status(IStatus.INFO, ID, IStatus.OK, String.valueOf(message), exception));
	}

	public void log(IStatus status) {
		Bundle bundle = FrameworkUtil.getBundle(SiriusPlugin.class);
		if (bundle != null && Platform.isRunning()) {
			ILog log = Platform.getLog(bundle);
			log.log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	/** Bundle activator. */
	public static class Implementation extends EclipsePlugin {
		public Implementation() {
			plugin = this;
		}
	}
}

/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.tools.internal.resource;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.resource.ResourceSet;

public final class ResourceSetUtil {
	public static final String PROGRESS_MONITOR = "org.eclipse.sirius.progressMonitor";

	private ResourceSetUtil() {
	}

	/** Puts the monitor in the load options of the resource set. */
	@SuppressWarnings("unchecked")
	public static void setProgressMonitor(ResourceSet resourceSet, IProgressMonitor monitor) {
		Map<Object, Object> options = (Map<Object, Object>) resourceSet.getLoadOptions();
		if (monitor == null) {
			options.remove(PROGRESS_MONITOR);
		} else {
			options.put(PROGRESS_MONITOR, monitor);
		}
	}
}

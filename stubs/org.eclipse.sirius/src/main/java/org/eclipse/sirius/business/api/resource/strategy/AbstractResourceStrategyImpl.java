/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.resource.strategy;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/** Default release: unload the resource. */
public abstract class AbstractResourceStrategyImpl implements ResourceStrategy {
	public boolean canHandle(Resource resource, ResourceStrategyType resourceStrategyType) {
		return false;
	}

	public IStatus releaseResourceAtResourceSetDispose(Resource resource, IProgressMonitor monitor) {
		resource.unload();
		return Status.OK_STATUS;
	}

	/** Removes every adapter from the resource and its loaded contents. */
	protected void clearEAdapters(Resource resource) {
		if (resource.isLoaded()) {
			for (Iterator<Notifier> it = EcoreUtil.getAllProperContents(resource, false); it.hasNext();) {
				it.next().eAdapters().clear();
			}
		}
		resource.eAdapters().clear();
	}
}

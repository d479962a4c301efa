/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.resource.strategy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;

/** Contributed through org.eclipse.sirius.resourceStrategy (element resourceStrategy, attribute class). */
public interface ResourceStrategy {
	enum ResourceStrategyType {
		RELEASE_RESOURCE_AT_RESOURCESET_DISPOSE
	}

	boolean canHandle(Resource resource, ResourceStrategyType resourceStrategyType);

	IStatus releaseResourceAtResourceSetDispose(Resource resource, IProgressMonitor monitor);
}

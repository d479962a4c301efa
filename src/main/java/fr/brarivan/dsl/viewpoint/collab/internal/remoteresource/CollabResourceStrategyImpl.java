/*
 * Resource strategy that claims every CDOResource for any strategy type; when the resource set is
 * disposed it only clears the resource's adapters and reports success.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remoteresource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.resource.strategy.AbstractResourceStrategyImpl;
import org.eclipse.sirius.business.api.resource.strategy.ResourceStrategy;

/**
 * Resource strategy handling all CDO Resources.
 * 
 *
 */
public class CollabResourceStrategyImpl extends AbstractResourceStrategyImpl {

	@Override
	public IStatus releaseResourceAtResourceSetDispose(Resource resource, IProgressMonitor monitor) {
		clearEAdapters(resource);
		return new Status(IStatus.OK, "fr.brarivan.dsl.viewpoint.collab", "");
	}

	@Override
	public boolean canHandle(Resource resource, ResourceStrategy.ResourceStrategyType strategyType) {
		// The strategy type is ignored, so every strategy request for a CDO resource comes here.
		return (resource instanceof CDOResource);
	}

}

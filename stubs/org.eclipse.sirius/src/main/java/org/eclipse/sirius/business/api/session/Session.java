/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;

public interface Session {
	void open(IProgressMonitor monitor);

	boolean isOpen();

	void close(IProgressMonitor monitor);

	void save(IProgressMonitor monitor);

	void save(Map<?, ?> options, IProgressMonitor monitor);

	TransactionalEditingDomain getTransactionalEditingDomain();

	Resource getSessionResource();

	Collection<Resource> getSemanticResources();

	Collection<Resource> getAllSessionResources();

	Collection<Resource> getReferencedSessionResources();

	void addSemanticResource(URI semanticResourceURI, IProgressMonitor monitor);

	void removeSemanticResource(Resource semanticResource, IProgressMonitor monitor);

	SessionService getServices();

	SiriusPreferences getSiriusPreferences();

	SavingPolicy getSavingPolicy();

	void setSavingPolicy(SavingPolicy savingPolicy);

	SessionStatus getStatus();

	SiriusReferenceFinder getSiriusReferenceFinder();

	SessionEventBroker getEventBroker();
}

/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.factory.SessionFactory;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.common.tools.api.editing.EditingDomainFactoryService;
import org.eclipse.sirius.common.tools.api.util.CommandStackUtil;
import org.eclipse.sirius.tools.api.SiriusPlugin;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.ViewpointFactory;

/** Builds the editing domain from the contributed factory, loads (or creates) the representations file and instantiates the session. Subclasses change the session class. */
public class SessionFactoryImpl implements SessionFactory {
	public static final String EXTENSION_POINT = "org.eclipse.sirius.sessionFactory";

	/** The first session factory contributed to org.eclipse.sirius.sessionFactory, else a SessionFactoryImpl. */
	public static SessionFactory contributedOrDefault() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
				try {
					return (SessionFactory) element.createExecutableExtension("class");
				} catch (CoreException | ClassCastException e) {
					SiriusPlugin.getDefault().error("Invalid session factory " + element.getAttribute("class"), e);
				}
			}
		}
		return new SessionFactoryImpl();
	}

	public Session createSession(URI sessionResourceURI, IProgressMonitor monitor) throws CoreException {
		TransactionalEditingDomain domain = EditingDomainFactoryService.INSTANCE.getEditingDomainFactory().createEditingDomain();
		ResourceSet resourceSet = domain.getResourceSet();
		Resource resource;
		try {
			if (resourceSet.getURIConverter().exists(sessionResourceURI, null)) {
				resource = resourceSet.getResource(sessionResourceURI, true);
			} else {
				resource = createRepresentationsResource(domain, sessionResourceURI);
			}
		} catch (RuntimeException e) {
			throw new CoreException(new Status(IStatus.ERROR, SiriusPlugin.ID, "Cannot load " + sessionResourceURI, e));
		}
		DAnalysis analysis = null;
		for (EObject root : resource.getContents()) {
			if (root instanceof DAnalysis) {
				analysis = (DAnalysis) root;
				break;
			}
		}
		if (analysis == null) {
			throw new CoreException(new Status(IStatus.ERROR, SiriusPlugin.ID, "No DAnalysis in " + sessionResourceURI));
		}
		return instantiateSession(analysis);
	}

	/** The session object of an analysis loaded in a transactional editing domain. */
	protected DAnalysisSessionImpl instantiateSession(DAnalysis analysis) {
		return new DAnalysisSessionImpl(analysis);
	}

	private static Resource createRepresentationsResource(TransactionalEditingDomain domain, URI uri) {
		List<Resource> created = new ArrayList<>();
		domain.getCommandStack().execute(new RecordingCommand(domain, "Create representations file") {
			@Override
			protected void doExecute() {
				Resource resource = domain.getResourceSet().createResource(uri);
				resource.getContents().add(ViewpointFactory.eINSTANCE.createDAnalysis());
				created.add(resource);
			}
		});
		CommandStackUtil.flushOperations(domain.getCommandStack());
		if (created.isEmpty()) {
			throw new IllegalStateException("Cannot create " + uri);
		}
		return created.get(0);
	}
}

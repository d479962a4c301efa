/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session.danalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;
import org.eclipse.sirius.business.api.resource.strategy.ResourceStrategyRegistry;
import org.eclipse.sirius.business.api.session.SavingPolicy;
import org.eclipse.sirius.business.api.session.SessionEventBroker;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.business.api.session.SessionService;
import org.eclipse.sirius.business.api.session.SessionStatus;
import org.eclipse.sirius.business.api.session.SiriusPreferences;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSelector;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSelectorService;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.business.internal.representation.DRepresentationLocationManager;
import org.eclipse.sirius.business.internal.session.SavingPolicyImpl;
import org.eclipse.sirius.business.internal.session.SessionEventBrokerImpl;
import org.eclipse.sirius.business.internal.session.SessionServiceImpl;
import org.eclipse.sirius.business.internal.session.SiriusPreferencesImpl;
import org.eclipse.sirius.common.tools.api.editing.EditingDomainFactoryService;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync;
import org.eclipse.sirius.common.tools.api.resource.ResourceSetSync.ResourceStatus;
import org.eclipse.sirius.common.tools.api.resource.ResourceSyncClient;
import org.eclipse.sirius.ecore.extender.business.api.permission.PermissionAuthorityRegistry;
import org.eclipse.sirius.tools.api.SiriusPlugin;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointFactory;
import org.eclipse.sirius.viewpoint.description.RepresentationDescription;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/** A session over the resource of a main DAnalysis, its referenced analyses and their semantic resources, in one transactional editing domain. */
public class DAnalysisSessionImpl implements DAnalysisSession, ResourceSyncClient {
	protected SiriusReferenceFinder siriusReferenceFinder;

	private final DAnalysis mainAnalysis;

	private final TransactionalEditingDomain transactionalEditingDomain;

	private final Resource sessionResource;

	private boolean open;

	private SavingPolicy savingPolicy;

	private DAnalysisSelector analysisSelector;

	private ECrossReferenceAdapter semanticCrossReferencer;

	private boolean saveInExclusiveTransaction = true;

	private SessionEventBrokerImpl eventBroker;

	private final SessionService services = new SessionServiceImpl(this);

	private final SiriusPreferences siriusPreferences = new SiriusPreferencesImpl();

	public DAnalysisSessionImpl(DAnalysis mainDAnalysis) {
		this.mainAnalysis = mainDAnalysis;
		Resource resource = mainDAnalysis.eResource();
		ResourceSet resourceSet = resource != null ? resource.getResourceSet() : null;
		TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(resourceSet);
		if (domain == null) {
			if (resourceSet == null) {
				resourceSet = new ResourceSetImpl();
			}
			domain = EditingDomainFactoryService.INSTANCE.getEditingDomainFactory().createEditingDomain(resourceSet);
		}
		this.transactionalEditingDomain = domain;
		this.sessionResource = resource;
	}

	// ---- life cycle

	public void open(IProgressMonitor monitor) {
		if (open) {
			return;
		}
		for (DAnalysis analysis : allAnalyses()) {
			loadSemanticResources(analysis);
		}
		ResourceSetSync sync = ResourceSetSync.getOrInstallResourceSetSync(transactionalEditingDomain);
		sync.registerClient(this);
		eventBroker = new SessionEventBrokerImpl(this);
		transactionalEditingDomain.addResourceSetListener(eventBroker);
		PermissionAuthorityRegistry.getDefault().getPermissionAuthority(transactionalEditingDomain.getResourceSet());
		ResourceSet resourceSet = transactionalEditingDomain.getResourceSet();
		if (!resourceSet.eAdapters().contains(getSemanticCrossReferencer())) {
			resourceSet.eAdapters().add(getSemanticCrossReferencer());
		}
		if (analysisSelector == null) {
			analysisSelector = DAnalysisSelectorService.getSelector(this);
		}
		initLocalTriggers();
		setSynchronizeStatusofEveryResource(new ArrayList<Resource>(resourceSet.getResources()));
		open = true;
		// Unlike Sirius, opening here sends no opening or opened notification to session
		// listeners.
		SessionManager.INSTANCE.add(this);
	}

	/** Hook run at the end of the opening, after the cross referencer exists. */
	protected void initLocalTriggers() {
		// nothing beyond the session's own listeners
	}

	public boolean isOpen() {
		return open;
	}

	public void close(IProgressMonitor monitor) {
		if (!open) {
			return;
		}
		open = false;
		SessionManager.INSTANCE.remove(this);
		TransactionalEditingDomain domain = transactionalEditingDomain;
		ResourceSet resourceSet = domain.getResourceSet();
		if (eventBroker != null) {
			domain.removeResourceSetListener(eventBroker);
			eventBroker.dispose();
		}
		ResourceSetSync.getOrInstallResourceSetSync(domain).unregisterClient(this);
		ResourceSetSync.uninstallResourceSetSync(domain);
		if (semanticCrossReferencer != null) {
			resourceSet.eAdapters().remove(semanticCrossReferencer);
			for (Resource resource : new ArrayList<Resource>(resourceSet.getResources())) {
				unregisterResourceInCrossReferencer(resource);
			}
		}
		doDisposePermissionAuthority(resourceSet);
		IProgressMonitor pm = monitor != null ? monitor : new NullProgressMonitor();
		for (Resource resource : new ArrayList<Resource>(resourceSet.getResources())) {
			try {
				ResourceStrategyRegistry.getInstance().unloadAtResourceSetDispose(resource, pm);
			} catch (RuntimeException e) {
				SiriusPlugin.getDefault().warning("Unload failed for " + resource.getURI(), e);
			}
		}
		domain.dispose();
	}

	protected void doDisposePermissionAuthority(ResourceSet resourceSet) {
		if (resourceSet != null) {
			PermissionAuthorityRegistry.getDefault().removeAuthority(resourceSet);
		}
	}

	// ---- save and status

	public void save(IProgressMonitor monitor) {
		save(Collections.emptyMap(), monitor);
	}

	public void save(Map<?, ?> options, IProgressMonitor monitor) {
		doSave(options, monitor != null ? monitor : new NullProgressMonitor(), saveInExclusiveTransaction);
	}

	/** Hands every resource of the session to the saving policy, then marks them in sync. */
	protected void doSave(Map<?, ?> options, IProgressMonitor monitor, boolean runExclusive) {
		Set<Resource> sessionResources = new LinkedHashSet<>();
		sessionResources.addAll(getAllSessionResources());
		sessionResources.addAll(getSemanticResources());
		sessionResources.addAll(getControlledResources());
		sessionResources.addAll(getSrmResources());
		List<Resource> toSave = new ArrayList<>();
		for (Resource resource : new ArrayList<Resource>(transactionalEditingDomain.getResourceSet().getResources())) {
			if (isResourceOfSession(resource, sessionResources)) {
				toSave.add(resource);
			}
		}
		// The runExclusive flag goes unused in this stub, so the saving policy runs without the
		// exclusive transaction that Sirius wraps around the save when the flag is true.
		getSavingPolicy().save(toSave, options, monitor);
		setSynchronizeStatusofEveryResource(toSave);
	}

	protected void setSaveInExclusiveTransaction(boolean saveInExclusiveTransaction) {
		this.saveInExclusiveTransaction = saveInExclusiveTransaction;
	}

	protected boolean isResourceOfSession(Resource resource, Iterable<Resource> resources) {
		for (Resource r : resources) {
			if (r == resource) {
				return true;
			}
		}
		return false;
	}

	public SavingPolicy getSavingPolicy() {
		if (savingPolicy == null) {
			savingPolicy = new SavingPolicyImpl(transactionalEditingDomain);
		}
		return savingPolicy;
	}

	public void setSavingPolicy(SavingPolicy savingPolicy) {
		this.savingPolicy = savingPolicy;
	}

	public SessionStatus getStatus() {
		return allResourcesAreInSync() ? SessionStatus.SYNC : SessionStatus.DIRTY;
	}

	protected boolean allResourcesAreInSync() {
		Set<Resource> all = new LinkedHashSet<>(getSemanticResources());
		all.addAll(getAllSessionResources());
		all.addAll(getControlledResources());
		all.addAll(getSrmResources());
		return checkResourcesAreInSync(all);
	}

	protected boolean checkResourcesAreInSync(Iterable<? extends Resource> resources) {
		ResourceSetSync sync = ResourceSetSync.getOrInstallResourceSetSync(transactionalEditingDomain);
		for (Resource resource : resources) {
			if (!ResourceSetSync.isInSync(sync.getStatus(resource))) {
				return false;
			}
		}
		return true;
	}

	protected void setSynchronizeStatusofEveryResource(Iterable<Resource> resources) {
		ResourceSetSync.getOrInstallResourceSetSync(transactionalEditingDomain).markResources(resources, ResourceStatus.SYNC);
	}

	/**
	 * This callback is empty in this stub; in Sirius it turns resource status changes into session
	 * notifications such as dirty and in-sync.
	 */
	public void statusesChanged(Collection<ResourceStatusChange> changes) {
		// statuses are read on demand by getStatus()
	}

	// ---- resources

	public TransactionalEditingDomain getTransactionalEditingDomain() {
		return transactionalEditingDomain;
	}

	public Resource getSessionResource() {
		return sessionResource;
	}

	public DAnalysis getMainAnalysis() {
		return mainAnalysis;
	}

	public Collection<DAnalysis> allAnalyses() {
		Set<DAnalysis> result = new LinkedHashSet<>();
		collect(mainAnalysis, result);
		return result;
	}

	private static void collect(DAnalysis analysis, Set<DAnalysis> result) {
		if (analysis != null && !analysis.eIsProxy() && result.add(analysis)) {
			for (DAnalysis referenced : analysis.getReferencedAnalysis()) {
				collect(referenced, result);
			}
		}
	}

	public Collection<Resource> getSemanticResources() {
		Set<Resource> result = new LinkedHashSet<>();
		ResourceSet resourceSet = transactionalEditingDomain.getResourceSet();
		for (DAnalysis analysis : allAnalyses()) {
			for (ResourceDescriptor descriptor : analysis.getSemanticResources()) {
				Resource resource = descriptor.getResourceURI() == null ? null : resourceSet.getResource(descriptor.getResourceURI(), false);
				if (resource != null) {
					result.add(resource);
				}
			}
			for (EObject model : analysis.getModels()) {
				if (!model.eIsProxy() && model.eResource() != null) {
					result.add(model.eResource());
				}
			}
		}
		return result;
	}

	public Collection<Resource> getAllSessionResources() {
		Set<Resource> result = new LinkedHashSet<>();
		if (sessionResource != null) {
			result.add(sessionResource);
		}
		result.addAll(getReferencedSessionResources());
		return result;
	}

	public Collection<Resource> getReferencedSessionResources() {
		Set<Resource> result = new LinkedHashSet<>();
		for (DAnalysis analysis : allAnalyses()) {
			if (analysis != mainAnalysis && analysis.eResource() != null && analysis.eResource() != sessionResource) {
				result.add(analysis.eResource());
			}
		}
		return result;
	}

	/** Resources holding objects contained (cross-resource) in a semantic resource. */
	public Collection<Resource> getControlledResources() {
		Collection<Resource> semantic = getSemanticResources();
		List<Resource> result = new ArrayList<>();
		for (Resource resource : new ArrayList<Resource>(transactionalEditingDomain.getResourceSet().getResources())) {
			if (!semantic.contains(resource) && resource.isLoaded() && !resource.getContents().isEmpty()) {
				EObject container = resource.getContents().get(0).eContainer();
				if (container != null && semantic.contains(container.eResource())) {
					result.add(resource);
				}
			}
		}
		return result;
	}

	public Collection<Resource> getSrmResources() {
		List<Resource> result = new ArrayList<>();
		for (Resource resource : new ArrayList<Resource>(transactionalEditingDomain.getResourceSet().getResources())) {
			if (new ResourceQuery(resource).isSrmResource()) {
				result.add(resource);
			}
		}
		return result;
	}

	private void loadSemanticResources(DAnalysis analysis) {
		ResourceSet resourceSet = transactionalEditingDomain.getResourceSet();
		for (ResourceDescriptor descriptor : new ArrayList<ResourceDescriptor>(analysis.getSemanticResources())) {
			try {
				resourceSet.getResource(descriptor.getResourceURI(), true);
			} catch (RuntimeException e) {
				SiriusPlugin.getDefault().warning("Cannot load the semantic resource " + descriptor, e);
			}
		}
	}

	public void addSemanticResource(URI semanticResourceURI, IProgressMonitor monitor) {
		Resource resource = transactionalEditingDomain.getResourceSet().getResource(semanticResourceURI, true);
		ResourceDescriptor descriptor = new ResourceDescriptor(resource.getURI());
		if (!mainAnalysis.getSemanticResources().contains(descriptor)) {
			mainAnalysis.getSemanticResources().add(descriptor);
		}
		for (EObject root : resource.getContents()) {
			if (!mainAnalysis.getModels().contains(root)) {
				mainAnalysis.getModels().add(root);
			}
		}
		registerResourceInCrossReferencer(resource);
	}

	public void removeSemanticResource(Resource semanticResource, IProgressMonitor monitor) {
		doRemoveSemanticResource(semanticResource);
	}

	protected void doRemoveSemanticResource(Resource res) {
		ResourceDescriptor descriptor = new ResourceDescriptor(res.getURI());
		for (DAnalysis analysis : allAnalyses()) {
			analysis.getSemanticResources().remove(descriptor);
			analysis.getModels().removeAll(res.getContents());
		}
		unregisterResourceInCrossReferencer(res);
		if (res.getResourceSet() != null) {
			res.getResourceSet().getResources().remove(res);
		}
	}

	public void addReferencedAnalysis(DAnalysis analysis) {
		if (!mainAnalysis.getReferencedAnalysis().contains(analysis)) {
			mainAnalysis.getReferencedAnalysis().add(analysis);
		}
		loadSemanticResources(analysis);
		if (analysis.eResource() != null) {
			registerResourceInCrossReferencer(analysis.eResource());
		}
	}

	/** Moves the descriptor into a view of the target analysis (same viewpoint) and its representation into the target's representation resource. */
	public void moveRepresentation(DAnalysis targetAnalysis, DRepresentationDescriptor descriptor) {
		Viewpoint viewpoint = descriptor.eContainer() instanceof DView ? ((DView) descriptor.eContainer()).getViewpoint() : null;
		DView targetView = null;
		for (DView view : targetAnalysis.getOwnedViews()) {
			if (view.getViewpoint() == viewpoint) {
				targetView = view;
				break;
			}
		}
		if (targetView == null) {
			targetView = ViewpointFactory.eINSTANCE.createDView();
			targetView.setViewpoint(viewpoint);
			targetAnalysis.getOwnedViews().add(targetView);
			targetAnalysis.getSelectedViews().add(targetView);
		}
		DRepresentation representation = descriptor.getRepresentation();
		targetView.getOwnedRepresentationDescriptors().add(descriptor);
		if (representation != null && targetAnalysis.eResource() != null) {
			Resource target = new DRepresentationLocationManager().getOrCreateRepresentationResource(representation, targetAnalysis.eResource());
			if (target != null && representation.eResource() != target) {
				target.getContents().add(representation);
			}
			descriptor.updateRepresentation(representation);
		}
	}

	public void setAnalysisSelector(DAnalysisSelector selector) {
		this.analysisSelector = selector;
	}

	public DAnalysisSelector getAnalysisSelector() {
		if (analysisSelector == null) {
			analysisSelector = DAnalysisSelectorService.getSelector(this);
		}
		return analysisSelector;
	}

	/** The views (of every analysis) of the viewpoint that owns the description; all views for a null description. */
	public Collection<DView> getAvailableRepresentationContainers(RepresentationDescription representationDescription) {
		List<DView> result = new ArrayList<>();
		for (DAnalysis analysis : allAnalyses()) {
			for (DView view : analysis.getOwnedViews()) {
				if (representationDescription == null || view.getViewpoint() != null
						&& view.getViewpoint().getOwnedRepresentations().contains(representationDescription)) {
					result.add(view);
				}
			}
		}
		return result;
	}

	public Optional<DAnalysis> getSharedMainDAnalysis() {
		return Optional.empty();
	}

	// ---- cross referencer and services

	public ECrossReferenceAdapter getSemanticCrossReferencer() {
		if (semanticCrossReferencer == null) {
			semanticCrossReferencer = createSemanticCrossReferencer();
		}
		return semanticCrossReferencer;
	}

	protected ECrossReferenceAdapter createSemanticCrossReferencer() {
		return new LocalResourceCollectorCrossReferencer(this);
	}

	protected void registerResourceInCrossReferencer(Resource resource) {
		ECrossReferenceAdapter xref = getSemanticCrossReferencer();
		if (!resource.eAdapters().contains(xref)) {
			resource.eAdapters().add(xref);
		}
	}

	protected void unregisterResourceInCrossReferencer(Resource resource) {
		if (semanticCrossReferencer != null) {
			resource.eAdapters().remove(semanticCrossReferencer);
		}
	}

	public SiriusReferenceFinder getSiriusReferenceFinder() {
		if (siriusReferenceFinder == null) {
			siriusReferenceFinder = new SiriusReferenceFinderImpl(this);
		}
		return siriusReferenceFinder;
	}

	public SessionEventBroker getEventBroker() {
		return eventBroker;
	}

	public SessionService getServices() {
		return services;
	}

	public SiriusPreferences getSiriusPreferences() {
		return siriusPreferences;
	}

	@Override
	public String toString() {
		return "Session " + (sessionResource == null ? "" : sessionResource.getURI());
	}
}

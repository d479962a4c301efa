package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManager;
import fr.brarivan.dsl.viewpoint.collab.api.CDORepositoryManagerRegistry;
import fr.brarivan.dsl.viewpoint.collab.api.CDOResourceLoadAnPrefetchAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOObjectReference;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevisionManager;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.sirius.business.api.dialect.DialectManager;
import org.eclipse.sirius.business.api.query.DRepresentationDescriptorQuery;
import org.eclipse.sirius.business.api.query.SiriusReferenceFinder;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.business.internal.session.danalysis.SiriusReferenceFinderImpl;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.ViewpointPackage;

/**
 * A CDO Collaborative Session Reference Finder.<br>
 * 
 * Its {@link #getReferencingSiriusElements(Collection, SearchScope)} and
 * {@link #getImpactedRepresentationDescriptors(Collection, SearchScope)} are redefined using a
 * queryXRefs on the associated {@link CDOTransaction} rather than exploring the in-memory cross
 * referencer.
 * 
 */
public class CollabReferenceFinderImpl extends SiriusReferenceFinderImpl {

	/**
	 * The session is kept by the superclass and used as dAnalysisSessionImpl for every repository
	 * query.
	 */
	public CollabReferenceFinderImpl(DAnalysisSessionImpl dAnalysisSession) {
		super(dAnalysisSession);
	}

	/**
	 * Get the Sirius elements which reference the given semantic objects.
	 * 
	 * @param semanticObjects
	 *            the semantic objects to search
	 * @param searchScope
	 *            the scope of the search
	 * @return a map with the input semanticObjects as key and their referencing Sirius elements as
	 *         values.
	 */
	@Override
	public Map<EObject, Collection<EObject>> getReferencingSiriusElements(
			Collection<EObject> semanticObjects, SiriusReferenceFinder.SearchScope searchScope) {
		// A LinkedHashMap keeps the result in the iteration order of the input objects.
		Map<EObject, Collection<EObject>> result = new LinkedHashMap<EObject, Collection<EObject>>();

		if (!isDelegateToSiriusImplem(semanticObjects, searchScope)) {
			// Representations stored outside the repository are searched in memory first. The
			// repository hits below are then merged into that result.
			if (isLocalRepresentationInSearchScope()) {
				result = super.getReferencingSiriusElements(semanticObjects,
						SiriusReferenceFinder.SearchScope.LOADED_REPRESENTATIONS_SCOPE);
			}

			CDOTransaction cdoTransaction = CDORepositoryManagerRegistry.getRepositoryManager(dAnalysisSessionImpl)
					.getOrCreateTransaction(dAnalysisSessionImpl);
			for (EObject semanticObject : semanticObjects) {
				CDOObject cdoObject = CDOUtil.getCDOObject(semanticObject);
				EReference[] referencesScope = refs.toArray(new EReference[refs.size()]);
				List<CDOObjectReference> queryXRefs = cdoTransaction.queryXRefs(cdoObject, referencesScope);
				Collection<EObject> foundSiriusElements = new LinkedHashSet<EObject>();
				for (CDOObjectReference cdoObjectReference : queryXRefs) {
					CDOObject sourceObject = (CDOObject) cdoObjectReference.getSourceObject();
					foundSiriusElements.add(sourceObject);
					// Accessed only for its side effects on the source object.
					sourceObject.eResource();
				}
				// Only objects with at least one referencing element get an entry. An entry
				// created by the in-memory search is extended rather than replaced.
				if (!foundSiriusElements.isEmpty()) {
					Collection<EObject> siriusElems = result.get(semanticObject);

					if (siriusElems != null) {
						siriusElems.addAll(foundSiriusElements);
					} else {
						result.put(semanticObject, foundSiriusElements);
					}
				}
			}
			return result;
		}
		// Delegated case: the default implementation runs with the caller's scope.
		result = super.getReferencingSiriusElements(semanticObjects, searchScope);
		return result;
	}

	/**
	 * Gets all impacted {@link DRepresentationDescriptor} per element in the given collection. The
	 * given domain objects may have been contained or referenced in such
	 * {@link DRepresentationDescriptor}.
	 * 
	 * @param semanticObjects
	 *            all elements which are going to be removed from the semantic model and/or from the
	 *            viewpoints
	 * @param searchScope
	 *            the scope of the search
	 * @return a map associating each domain object with the {@link DRepresentationDescriptor}s
	 *         impacted by its removal. The {@link DRepresentationDescriptor}s may be affected by the
	 *         removal because they contain the element or because they reference it. Each domain
	 *         object which as a {@link Collection} of impacted {@link DRepresentationDescriptor}s as
	 *         value and only domain object with at least one impacted element.
	 */
	public Map<EObject, Collection<DRepresentationDescriptor>> getImpactedRepresentationDescriptors(
			Collection<EObject> semanticObjects, SearchScope searchScope) {

		// Objects already in CACHE are answered from it. Only the others are searched.
		Map<EObject, Collection<DRepresentationDescriptor>> allResult = new LinkedHashMap<EObject, Collection<DRepresentationDescriptor>>();
		Collection<EObject> semanticObjectsToSearch = new ArrayList<>();

		for (EObject eObject : semanticObjects) {
			if (CACHE.containsKey(eObject)) {
				allResult.put(eObject, CACHE.get(eObject));
			} else {
				semanticObjectsToSearch.add(eObject);
			}
		}
		if (!semanticObjectsToSearch.isEmpty()) {

			Map<EObject, Collection<DRepresentationDescriptor>> result = new LinkedHashMap<EObject, Collection<DRepresentationDescriptor>>();

			if (!isDelegateToSiriusImplem(semanticObjectsToSearch, searchScope)) {
				if (isLocalRepresentationInSearchScope()) {
					result = super.getImpactedRepresentationDescriptors(semanticObjectsToSearch,
							SiriusReferenceFinder.SearchScope.LOADED_REPRESENTATIONS_SCOPE);
				}

				// The listeners are taken from the revision manager of the session's own
				// transaction. The same array is added back after the temporary transaction is
				// closed.
				CDORepositoryManager repositoryManager = CDORepositoryManagerRegistry.getRepositoryManager(dAnalysisSessionImpl);
				final CDORevisionManager revisionManager = repositoryManager.getOrCreateTransaction(dAnalysisSessionImpl)
						.getSession().getRevisionManager();
				// The revision manager listeners are suspended while querying through a temporary transaction.
				IListener[] listeners = revisionManager.getListeners();
				for (IListener iListener : listeners) {
					revisionManager.removeListener(iListener);
				}
				CDOTransaction cdoTransactionTmp = null;
				// The listeners are added back and the temporary transaction closed even when the search
				// fails.
				try {
					// A separate resource set gets its own transaction, so objects looked up below are
					// not loaded into the session's resource set.
					ResourceSetImpl resourceSetTmp = new ResourceSetImpl();
					cdoTransactionTmp = repositoryManager.getOrCreateTransaction(resourceSetTmp);
					// The load-and-prefetch adapter is removed from the temporary resource set before
					// any lookup runs in it.
					CDOResourceLoadAnPrefetchAdapter.removeCDOResourceLoadAndPrefetchAdapter(resourceSetTmp);

					// Only valid descriptors are indexed, keyed by their representation resource URI
					// fragment. getImpactedRepDescriptor matches this key against
					// DRepresentation.getUid(). Collectors.toMap throws IllegalStateException if two
					// descriptors share a fragment.
					Map<String, DRepresentationDescriptor> repDescriptorsByUid = DialectManager.INSTANCE
							.getAllRepresentationDescriptors(dAnalysisSessionImpl).stream()
							.filter(repDesc -> new DRepresentationDescriptorQuery(repDesc)
									.isRepresentationValid())
							.collect(Collectors.toMap(
									repDesc -> repDesc.getRepPath().getResourceURI().fragment(),
									repDesc -> repDesc));

					for (EObject semanticObject : semanticObjectsToSearch) {
						CDOObject cdoObjectInSession = CDOUtil.getCDOObject(semanticObject);
						CDOID cdoIDOfObject = cdoObjectInSession.cdoID();
						// A temporary ID belongs to an object not yet committed, and an object of a
						// resource outside the repository has no ID, so neither can be fetched
						// through the other transaction. Such objects get no repository result.
						if (cdoIDOfObject == null || cdoIDOfObject.isTemporary()) {
							continue;
						}
						// The object is fetched again by ID in the temporary transaction so that the
						// cross-reference query runs there.
						CDOObject cdoObjectInTmpTransaction = cdoTransactionTmp.getObject(cdoIDOfObject);
						List<CDOObjectReference> queryXRefs = cdoTransactionTmp.queryXRefs(cdoObjectInTmpTransaction,
								refs.toArray(new EReference[refs.size()]));
						Collection<EObject> impactedObjects = new LinkedHashSet<EObject>();
						for (CDOObjectReference cdoObjectReference : queryXRefs) {
							CDOObject sourceObject = (CDOObject) cdoObjectReference.getSourceObject();
							if (sourceObject instanceof DRepresentationDescriptor) {
								impactedObjects.add(sourceObject);
							} else {
								EObject current = CDOUtil.getEObject(sourceObject);
								// The loop climbs containers while they are DSemanticDecorators and
								// stops at one already collected, so a shared ancestor is walked once.
								// For example, two nodes in one diagram add each node once and the
								// diagram once.
								while (current != null && !impactedObjects.contains(current)
										&& ViewpointPackage.Literals.DSEMANTIC_DECORATOR
												.isInstance(current)) {
									impactedObjects.add(current);
									current = current.eContainer();
								}
							}
						}
						// Only descriptors and DRepresentations resolve to a descriptor. Other
						// decorators, and anything missing from repDescriptorsByUid, give null and are dropped.
						List<DRepresentationDescriptor> impactedRepDescriptors = impactedObjects
								.stream()
								.map(e -> getImpactedRepDescriptor(repDescriptorsByUid, e))
								.filter(Objects::nonNull).collect(Collectors.toList());

						if (!impactedRepDescriptors.isEmpty()) {
							Collection<DRepresentationDescriptor> repDescs = result.get(semanticObject);

							if (repDescs != null) {
								repDescs.addAll(impactedRepDescriptors);
							} else {
								result.put(semanticObject, impactedRepDescriptors);
							}
						}
					}
				} finally {
					if (cdoTransactionTmp != null) {
						repositoryManager.closeTransaction(cdoTransactionTmp);
					}
					for (IListener iListener : listeners) {
						revisionManager.addListener(iListener);
					}
				}
			} else {
				result = super.getImpactedRepresentationDescriptors(semanticObjectsToSearch, searchScope);
			}

			// Only objects with at least one impacted descriptor are cached. An object with none
			// is searched again on every call.
			for (EObject semanticObject : result.keySet()) {
				allResult.put(semanticObject, result.get(semanticObject));
				CACHE.put(semanticObject, result.get(semanticObject));
			}
		}
		return allResult;
	}

	/**
	 * Returns the indexed descriptor for a descriptor or representation, or null for any other
	 * element or an unknown uid.
	 */
	private DRepresentationDescriptor getImpactedRepDescriptor(
			Map<String, DRepresentationDescriptor> repDescriptorsByUid, EObject e) {
		DRepresentationDescriptor impactedDRepDesc = null;

		if (e instanceof DRepresentationDescriptor) {
			DRepresentationDescriptor descriptor = (DRepresentationDescriptor) e;
			String uid = descriptor.getRepPath().getResourceURI().fragment();
			impactedDRepDesc = repDescriptorsByUid.get(uid);

		}
		if (e instanceof DRepresentation) {
			DRepresentation representation = (DRepresentation) e;
			String uid = representation.getUid();
			impactedDRepDesc = repDescriptorsByUid.get(uid);
		}
		return impactedDRepDesc;
	}

	/**
	 * Tells whether the search is delegated to the default Sirius implementation.
	 * 
	 * @param semanticObjects
	 *            the semantic objects to search
	 * @param searchScope
	 *            the scope of the search
	 * @return false if the search must be done through queryXRefs, true otherwise
	 */
	private boolean isDelegateToSiriusImplem(
			Collection<EObject> semanticObjects,
			SiriusReferenceFinder.SearchScope searchScope) {
		// queryXRefs is used only when the scope is not limited to loaded representations, at
		// least one object lives in a CDOResource, and at least one representation is not loaded.
		// Every other case goes to the default implementation.
		boolean isLoadedRepScope = SiriusReferenceFinder.SearchScope.LOADED_REPRESENTATIONS_SCOPE.equals(searchScope);

		Predicate<Collection<EObject>> isOneObjectInRemoteResource = semObjects -> {
			return semObjects.stream().filter(semObject -> {
				return semObject.eResource() instanceof CDOResource;
			}).count() > 0;
		};

		Predicate<Session> isAllLoadedSrmResource = session -> {
			return DialectManager.INSTANCE.getAllRepresentationDescriptors(session)
					.stream().allMatch(DRepresentationDescriptor::isLoadedRepresentation);
		};
		// If one object in remote resource and at least one srm loaded resource is inaccessible
		if (!isLoadedRepScope && isOneObjectInRemoteResource.test(semanticObjects) && !isAllLoadedSrmResource.test(dAnalysisSessionImpl)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True when at least one valid representation has a resource URI whose scheme is not "cdo".
	 */
	private boolean isLocalRepresentationInSearchScope() {
		if (DialectManager.INSTANCE.getAllRepresentationDescriptors(dAnalysisSessionImpl).stream()
				.filter(repDesc -> {
					if (new DRepresentationDescriptorQuery(repDesc).isRepresentationValid()
							&& !"cdo"
									.equals(repDesc.getRepPath().getResourceURI().scheme())) {
						return true;
					}
					return false;
				}).count() > 0) {
			return true;
		}
		return false;
	}
}

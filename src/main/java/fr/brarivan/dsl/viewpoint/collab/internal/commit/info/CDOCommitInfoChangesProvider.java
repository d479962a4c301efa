/*
 * Turns one or more CDO commits into a set of object-level changes, each marked CREATED, MODIFIED
 * or DELETED, with every object loaded from a historical view opened at the matching timestamp.
 * getChanges walks the commits newest first, skips big tagged commits, and resolves each id
 * through a view cached per timestamp. It drops resource nodes, GMF and Sirius objects and
 * filtered annotations, and can add the representation descriptors whose diagrams or elements were
 * touched. It then merges the results so each CDOID appears once, with deletion winning over
 * modification and modification over creation. Views stay open and counters keep growing until
 * dispose.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.commit.info;

import fr.brarivan.dsl.viewpoint.collab.api.commit.info.CDOCommitInfoChange;
import fr.brarivan.dsl.viewpoint.collab.api.commit.info.CDOCommitInfoChange.Kind;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIdentifiable;
import org.eclipse.emf.cdo.common.revision.CDOIDAndVersion;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.common.revision.CDORevisionKey;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.session.CDOSession;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.internal.cdo.view.CDOViewImpl.OptionsImpl;
import org.eclipse.emf.spi.cdo.InternalCDOTransaction;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.sirius.business.api.query.DRepresentationQuery;
import org.eclipse.sirius.business.api.query.ResourceQuery;
import org.eclipse.sirius.common.tools.api.util.StringUtil;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.IdentifiedElement;

public class CDOCommitInfoChangesProvider {
	
	/**
	 * System property read once when the class loads, through Integer.getInteger with a default of
	 * 0; the value -1 turns tag-based skipping off.
	 */
	public static final String TAGS_FILTERING_THRESHOLD_PROPERTY = "fr.brarivan.dsl.viewpoint.collab.commit.history.tagged.commit.changes.computation.threshold"; //$NON-NLS-1$

	/**
	 * Comment prefixes; a commit whose comment starts with one of these, and whose entry count
	 * reaches the threshold, is left out of the computed changes.
	 */
	private static final Collection<String> TAGS_TO_FILTER = List.of("[Export]", "[Delete]", "[Maintenance]", "[User Profile]", "[Import]", "[Dump]");
	
	/**
	 * With the default of 0, every commit carrying one of the tags is skipped whatever its size.
	 */
	private static int tagsFilteringThreshold;
	
	static {
		CDOCommitInfoChangesProvider.initTagFilteringThreshold();
	}

	/**
	 * Kept in the natural ordering of CDOCommitInfo so getChanges can walk them from last to
	 * first.
	 */
	private TreeSet<CDOCommitInfo> cdoCommitInfos;
	private CDOSession currentCdoSession;
	private Set<String> filteredNSURI;
	private Set<String> filteredEAnnotationSources;
	/**
	 * Views keyed by timestamp, opened lazily and closed only by dispose.
	 */
	private Map<Long, CDOView> cdoViews;
	/**
	 * Summed over every commit seen, skipped tagged ones included, and over repeated getChanges
	 * calls.
	 */
	private int objectsAttached;
	private int objectsDetached;
	private int objectsChanged;

	public CDOCommitInfoChangesProvider(CDOCommitInfo cdoCommitInfo, CDOSession currentCdoSession) {
		this(Collections.singleton(cdoCommitInfo), currentCdoSession);
	}

	public CDOCommitInfoChangesProvider(Collection<CDOCommitInfo> cdoCommitInfos, CDOSession currentCdoSession) {
		this.cdoCommitInfos = new TreeSet<>(cdoCommitInfos);
		this.currentCdoSession = currentCdoSession;
		this.cdoViews = new HashMap<>();
		this.filteredNSURI = new HashSet<>();
		// Substrings matched against an EClass package nsURI; a match marks the class as GMF or
		// Sirius and hides it from the plain result.
		this.filteredNSURI.add("http://www.eclipse.org/gmf/runtime/");
		this.filteredNSURI.add("http://www.eclipse.org/sirius/");
		this.filteredEAnnotationSources = new HashSet<>();
		// EAnnotation source whose annotations, and their detail entries, are hidden.
		this.filteredEAnnotationSources.add("specificStyles");
	}
	
	private static void initTagFilteringThreshold() {
		CDOCommitInfoChangesProvider.tagsFilteringThreshold = Integer.getInteger(CDOCommitInfoChangesProvider.TAGS_FILTERING_THRESHOLD_PROPERTY, 0);
	}

	/**
	 * Returns an empty set when the repository does not keep audits, since no historical view can
	 * be opened then. Example: an object created in an older commit and modified in a newer one
	 * comes out only as MODIFIED; if a still newer commit detached it, only DELETED is returned.
	 */
	public Set<CDOCommitInfoChange> getChanges(final boolean provideDRepresentations) {
		if (!this.currentCdoSession.getRepositoryInfo().isSupportingAudits()) {
			return Collections.emptySet();
		}
		Set<CDOCommitInfoChange> changes = new LinkedHashSet<>();
		List<CDOView> viewToReset = new LinkedList<>();
		try {
			// Lock-state prefetch is switched off on open transactions for the duration; only the
			// ones that had it on are recorded, so the finally block does not enable it where it
			// was off.
			for (CDOView cdoView : this.currentCdoSession.getViews()) {
				if (cdoView instanceof InternalCDOTransaction) {
					if (((OptionsImpl) cdoView.options()).isLockStatePrefetchEnabled()) {
						viewToReset.add(cdoView);
						((OptionsImpl) cdoView.options()).setLockStatePrefetchEnabled(false);
					}
				}

			}
			Set<CDOCommitInfoChange> removedChanges = new LinkedHashSet<>();
			Set<CDOCommitInfoChange> modifiedChanges = new LinkedHashSet<>();
			Set<CDOCommitInfoChange> addedChanges = new LinkedHashSet<>();
			Map<CDOID, CDOCommitInfoChange> changesPriority = new LinkedHashMap<>();
			// Newest commit first, so its changes are inserted into the per-kind sets before older
			// ones.
			Iterator<CDOCommitInfo> descendingCommitInfosIterator = cdoCommitInfos.descendingIterator();
			while(descendingCommitInfosIterator.hasNext()) {
				CDOCommitInfo cdoCommitInfo = descendingCommitInfosIterator.next();
				List<CDOIDAndVersion> detachedObjects = cdoCommitInfo.getDetachedObjects();
				List<CDORevisionKey> changedObjects = cdoCommitInfo.getChangedObjects();
				List<CDOIDAndVersion> newObjects = cdoCommitInfo.getNewObjects();
				// Counters are updated before the tag check, so skipped commits still count.
				this.objectsAttached += newObjects.size();
				this.objectsDetached += detachedObjects.size();
				this.objectsChanged += changedObjects.size();
				if (!detectTaggedCommit(cdoCommitInfo, newObjects.size() + detachedObjects.size() + changedObjects.size())) {
					Set<DRepresentationDescriptor> impactedDescriptors = new HashSet<>();
					// Both built fresh per commit, so descriptor lookups are not shared between
					// commits.
					Map<DRepresentation, Optional<DRepresentationDescriptor>> representationToDescriptors = new HashMap<>();
					// Detached objects are read at the previous timestamp because they no longer
					// exist in the view at the commit's own timestamp.
					removedChanges.addAll(getCDOCommitInfoChangeFromCDOIdentifiable(detachedObjects, Kind.DELETED, cdoCommitInfo.getPreviousTimeStamp(), provideDRepresentations, impactedDescriptors, representationToDescriptors));
					modifiedChanges.addAll(getCDOCommitInfoChangeFromCDOIdentifiable(changedObjects, Kind.MODIFIED, cdoCommitInfo.getTimeStamp(), provideDRepresentations, impactedDescriptors, representationToDescriptors));
					addedChanges.addAll(getCDOCommitInfoChangeFromCDOIdentifiable(newObjects, Kind.CREATED, cdoCommitInfo.getTimeStamp(), provideDRepresentations, impactedDescriptors, representationToDescriptors));
					// Descriptors of representations whose content changed are reported as
					// MODIFIED even though the descriptor itself was not in the commit.
					if (provideDRepresentations) {
						impactedDescriptors.stream()
							.map(e -> CDOUtil.getCDOObject(e))
							.map(o -> createCDOCommitInfoChange(o, Kind.MODIFIED))
							.forEach(e -> modifiedChanges.add(e));
					}
				}
			}
			// Deletions go in with put and the other kinds with putIfAbsent, so for one CDOID a
			// DELETED entry beats a MODIFIED one, which beats a CREATED one; the first entry
			// inserted for an id keeps its place in the order.
			removedChanges.forEach(c -> changesPriority.put(c.getCdoObject().cdoID(), c));
			modifiedChanges.forEach(c -> changesPriority.putIfAbsent(c.getCdoObject().cdoID(), c));
			addedChanges.forEach(c -> changesPriority.putIfAbsent(c.getCdoObject().cdoID(), c));
			changes = changesPriority.values().stream().collect(Collectors.toCollection(LinkedHashSet::new));
		} finally {
			// Runs even when the computation throws, so the transactions get their prefetch option
			// back.
			for (CDOView cdoView : viewToReset) {
				((OptionsImpl) cdoView.options()).setLockStatePrefetchEnabled(true);
			}
		}
		return changes;
	}

	/**
	 * Example: with threshold 100, a commit commented "[Import] data" with 40 entries returns
	 * false and is processed, while one with 150 entries returns true and is skipped. An empty
	 * comment, or threshold -1, always gives false.
	 */
	private boolean detectTaggedCommit(CDOCommitInfo cdoCommitInfo, int commitInfoDataNb) {
		String comment = cdoCommitInfo.getComment();
		if (!StringUtil.isEmpty(comment) && CDOCommitInfoChangesProvider.tagsFilteringThreshold != -1) {
			
			if (commitInfoDataNb >= CDOCommitInfoChangesProvider.tagsFilteringThreshold 	&& TAGS_TO_FILTER.stream().anyMatch(comment::startsWith)) {
				
				return true;
			}
		}
		return false;
	}

	/**
	 * A timestamp already seen reuses its view rather than opening another one.
	 */
	private CDOView getOrOpenCDOView(long timeStamp) {
		CDOView cdoView = this.cdoViews.get(timeStamp);
		if (cdoView == null) {
			cdoView = this.currentCdoSession.openView(timeStamp);
			this.cdoViews.put(timeStamp, cdoView);
		}
		return cdoView;
	}

	/**
	 * The peek runs before the filter, so GMF and Sirius objects still mark their representation's
	 * descriptor even though they are dropped themselves. Descriptors that were in the list are
	 * added back afterwards with the list's kind, after the GMF/Sirius filter has run. Returns a
	 * new mutable set, or an immutable empty one for an empty list.
	 */
	private Set<CDOCommitInfoChange> getCDOCommitInfoChangeFromCDOIdentifiable(List<? extends CDOIdentifiable> cdoIdentifiables, Kind kind, long timestamp, 
			final boolean provideDRepresentations, Set<DRepresentationDescriptor> impactedRepresentationsDescriptors, Map<DRepresentation, Optional<DRepresentationDescriptor>> representationToDescriptors) {
		if (!cdoIdentifiables.isEmpty()) {
			Set<DRepresentationDescriptor> changedDescriptors = new HashSet<>();
			CDOView cdoView = getOrOpenCDOView(timestamp);
			Set<CDOCommitInfoChange> commitInfoChanges =  cdoIdentifiables.stream()
					.map(k -> getCDObjectFromCDOIdentifiable(k, cdoView, provideDRepresentations))
					.peek(o -> collectDRepresentationDescriptors(o, provideDRepresentations, impactedRepresentationsDescriptors, changedDescriptors, representationToDescriptors))
					.filter(o -> o != null && !isFromGMFSiriusMM(o.eClass()) && !isFromFilteredEAnnotation(o))
					.map(o -> createCDOCommitInfoChange(o, kind))
					.collect(Collectors.toSet());
			commitInfoChanges.addAll(changedDescriptors.stream()
					.map(e -> CDOUtil.getCDOObject(e))
					.map(o -> createCDOCommitInfoChange(o, kind))
					.collect(Collectors.toSet()));
			return commitInfoChanges;
		}
		return Collections.emptySet();
	}

	/**
	 * Finds the representation owning a changed object: the object itself, the element of a GMF
	 * notation object's diagram, the nearest representation above a Sirius element, or, for a
	 * filtered annotation, the representation of its notation container. The descriptor found is
	 * added to the impacted set unless it was itself changed in this list.
	 */
	private void collectDRepresentationDescriptors(CDOObject cdoObject, boolean provideDRepresentations, 
			Set<DRepresentationDescriptor> impactedRepresentationsDescriptors, Set<DRepresentationDescriptor> changedDescriptors, 
			Map<DRepresentation, Optional<DRepresentationDescriptor>> representationToDescriptors) {
		if (cdoObject != null && provideDRepresentations) {
			Optional<DRepresentation> representation = Optional.empty();
			if (cdoObject instanceof DRepresentationDescriptor) {
				DRepresentationDescriptor repDesc = (DRepresentationDescriptor) cdoObject;
				changedDescriptors.add(repDesc);
				// A descriptor present in the list is reported with the list's kind, so it is
				// taken out of the impacted set to avoid a second MODIFIED entry.
				impactedRepresentationsDescriptors.remove(repDesc);
			}
			if (cdoObject instanceof DRepresentation) {
				representation = Optional.of((DRepresentation) cdoObject);
			} else if (NotationPackage.eINSTANCE.equals(cdoObject.eClass().getEPackage())) {
				representation = handleGMFNotationCase(cdoObject);
			} else if (cdoObject instanceof IdentifiedElement) {
				representation = handleSiriusElementCase(cdoObject);
			} else if (cdoObject instanceof EAnnotation && filteredEAnnotationSources.contains(((EAnnotation)cdoObject).getSource())) {
				CDOObject container = CDOUtil.getCDOObject(cdoObject.eContainer());
				if (container != null && container.eClass() != null && NotationPackage.eINSTANCE.equals(container.eClass().getEPackage())) {
					representation = handleGMFNotationCase(container);
				}
			}

			if (representation.isPresent()) {
				Optional<DRepresentationDescriptor> descriptor = retrieveDescriptor(representation.get(), representationToDescriptors);
				if (descriptor.isPresent() && !changedDescriptors.contains(descriptor.get())) {
					impactedRepresentationsDescriptors.add(descriptor.get());
				}
			}
		}
	}

	/**
	 * Results are cached per representation, empty ones included, so a failed lookup is not
	 * repeated within a commit.
	 */
	private Optional<DRepresentationDescriptor> retrieveDescriptor(DRepresentation dRepresentation, Map<DRepresentation, Optional<DRepresentationDescriptor>> representationToDescriptors) {
		if (representationToDescriptors.containsKey(dRepresentation)) {
			return representationToDescriptors.get(dRepresentation);
		}
		Stream<CDOResource> repDescLookup = Stream.empty();
		Resource representationResource = dRepresentation.eResource();
		if (representationResource instanceof CDOResource) {
			// A representation outside a .srm resource is searched for in its own resource. One
			// inside a .srm resource under a ".representations" folder is searched for in the
			// representations resources of that folder's parent folder. A resource that is not a
			// CDOResource gives an empty result.
			if (!"srm".equals(representationResource.getURI().fileExtension())) {
				repDescLookup = Stream.of((CDOResource) representationResource);
			} else {
				CDOResource repRes = (CDOResource) representationResource;
				CDOResourceFolder folder = repRes.getFolder();
				if (folder instanceof CDOResourceFolder && ".representations".equals(folder.getName())) {
					CDOResourceFolder projectFolder = folder.getFolder();
					repDescLookup = projectFolder.getNodes().stream()
							.filter(CDOResource.class::isInstance).map(CDOResource.class::cast)
							.filter(res -> new ResourceQuery(res).isRepresentationsResource());
				}
			}
		}
		Optional<DRepresentationDescriptor> desc = Optional.empty();
		DRepresentationQuery query = new DRepresentationQuery(dRepresentation);
		// The first analysis that yields a descriptor wins; the rest are not queried.
		for (DAnalysis analysis : repDescLookup.flatMap(res -> res.getContents().stream())
				.filter(DAnalysis.class::isInstance).map(DAnalysis.class::cast)
				.collect(Collectors.toList())
				) {
			DRepresentationDescriptor descriptor = query.findDescriptorFromAnalysis(analysis);
			if (descriptor != null) {
				desc = Optional.of(descriptor);
				break;
			}
		}
		representationToDescriptors.put(dRepresentation, desc);
		return desc;
	}

	/**
	 * Climbs containers to the nearest View, the object itself included, takes its diagram, and
	 * keeps the diagram's element only when it is a DRepresentation.
	 */
	private Optional<DRepresentation> handleGMFNotationCase(CDOObject cdoObject) {
		EObject container = cdoObject;
		while (container != null && !(container instanceof View) && !(container instanceof Diagram)) {
			container = container.eContainer();
		}
		Optional<Diagram> diagram = Optional.empty();
		if (container instanceof View) {
			diagram = Optional.ofNullable(((View)container).getDiagram());
		} else if (container instanceof Diagram) {
			diagram = Optional.ofNullable((Diagram)container);
		}

		return diagram.map(d -> d.getElement())
				.filter(DRepresentation.class::isInstance).map(DRepresentation.class::cast);
	}

	/**
	 * Climbs from the object itself upward; empty when no DRepresentation is found before the
	 * root.
	 */
	private Optional<DRepresentation> handleSiriusElementCase(CDOObject cdoObject) {
		Optional<DRepresentation> representation = Optional.empty();
		EObject container = cdoObject;
		while (container != null && !(container instanceof DRepresentation)) {
			container = container.eContainer();
		}
		if (container instanceof DRepresentation) {
			representation = Optional.of((DRepresentation)container);
		}
		return representation;
	}

	private CDOCommitInfoChange createCDOCommitInfoChange(CDOObject cdoObject, Kind kind) {
		return new CDOCommitInfoChange(cdoObject, kind);
	}

	private boolean isFromGMFSiriusMM(EClass eClass) {
		if (eClass != null && eClass.getEPackage() != null) {
			if (!EresourcePackage.eINSTANCE.getCDOResourceNode().isSuperTypeOf(eClass)
					&& !this.filteredNSURI
					.stream().filter(s -> eClass.getEPackage().getNsURI().contains(s)).findFirst().isPresent()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * When representations are wanted every object is loaded, because filtered objects are still
	 * needed to find descriptors. Otherwise the class is checked first from the revision data, so
	 * filtered objects are not loaded at all. Null means filtered and is dropped by the caller.
	 */
	private CDOObject getCDObjectFromCDOIdentifiable(CDOIdentifiable key, CDOView cdoView, boolean provideDRepresentations) {
		EClass eClass = getEClass(key, cdoView);
		if (provideDRepresentations || !isFromGMFSiriusMM(eClass)) {
			CDOObject object = cdoView.getObject(key.getID());
			if (provideDRepresentations || !isFromFilteredEAnnotation(object)) {
				return object;
			}
		}
		return null;
	}

	/**
	 * True for an annotation with a filtered source, and for a string-to-string map entry whose
	 * container is such an annotation, checked recursively.
	 */
	private boolean isFromFilteredEAnnotation(CDOObject object) {
		boolean result = false;
		if (object instanceof EAnnotation) {
			result = filteredEAnnotationSources.contains(((EAnnotation)object).getSource());
		} else if (object != null && EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY.equals(object.eClass())) {
			result = isFromFilteredEAnnotation(CDOUtil.getCDOObject(object.eContainer()));
		}
		return result;
	}

	/**
	 * Revisions and deltas carry their class; a bare id and version is resolved through the view's
	 * revision, and null is returned when the view has none.
	 */
	private EClass getEClass(CDOIdentifiable key, CDOView cdoView) {
		EClass eClass = null;
		if (key instanceof CDORevision) {
			eClass = ((CDORevision)key).getEClass();
		} else if (key instanceof CDORevisionDelta) {
			eClass = ((CDORevisionDelta)key).getEClass();
		} else {
			CDORevision cdoRevision = cdoView.getRevision(key.getID());
			if (cdoRevision != null) {
				eClass = cdoRevision.getEClass();
			}
		}
		return eClass;
	}

	/**
	 * Closes every cached view and clears the session reference, so the provider cannot compute
	 * changes again afterwards; the counters start again from zero.
	 */
	public void dispose() {
		cdoCommitInfos.clear();
		currentCdoSession = null;
		filteredNSURI.clear();
		filteredEAnnotationSources.clear();
		cdoViews.forEach((t, v) -> v.close());
		cdoViews.clear();
		objectsAttached = 0;
		objectsDetached = 0;
		objectsChanged = 0;
	}
	
	/**
	 * Total of new-object entries across every commit processed so far, skipped tagged commits
	 * included.
	 */
	public int getObjectsAttached() {
		return objectsAttached;
	}
	
	public int getObjectsDetached() {
		return objectsDetached;
	}
	
	public int getObjectsChanged() {
		return objectsChanged;
	}

}

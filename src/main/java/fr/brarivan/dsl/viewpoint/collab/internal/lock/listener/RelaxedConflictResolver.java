package fr.brarivan.dsl.viewpoint.collab.internal.lock.listener;

import fr.brarivan.dsl.viewpoint.collab.internal.lock.ChangeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.CDOState;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.revision.CDORevision;
import org.eclipse.emf.cdo.common.revision.delta.CDOAddFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDOListFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDORemoveFeatureDelta;
import org.eclipse.emf.cdo.common.revision.delta.CDORevisionDelta;
import org.eclipse.emf.cdo.internal.common.revision.CDORevisionImpl;
import org.eclipse.emf.cdo.internal.common.revision.delta.CDOListFeatureDeltaImpl;
import org.eclipse.emf.cdo.internal.common.revision.delta.CDORevisionDeltaImpl;
import org.eclipse.emf.cdo.internal.common.revision.delta.CDOSingleValueFeatureDeltaImpl;
import org.eclipse.emf.cdo.spi.common.revision.CDOFeatureDeltaVisitorImpl;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevision;
import org.eclipse.emf.cdo.spi.common.revision.InternalCDORevisionDelta;
import org.eclipse.emf.cdo.transaction.CDOSavepoint;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.spi.cdo.AbstractObjectConflictResolver;
import org.eclipse.emf.spi.cdo.InternalCDOObject;

/**
 * EMF-CDO conflict resolver that merges remote changes of a containment
 * multi-valued feature into the local revision when the change filter accepts
 * the remote delta. Otherwise, it does not resolve the conflict.
 * 
 */
public class RelaxedConflictResolver extends AbstractObjectConflictResolver {

	public static class DeltaUpdater extends CDOFeatureDeltaVisitorImpl {
		private EStructuralFeature featureToUpdate;

		/**
		 * Converts particular element's indexes in remote transaction's
		 * features.
		 */
		private FeatureIndexConverter converter;

		/**
		 * Contains deletions that should be deleted from the local delta.
		 */
		private final Set<CDORemoveFeatureDelta> obsoleteDeletions;

		/**
		 * Set only when removing an obsolete deletion leaves the revision delta without any
		 * feature delta; the caller then drops the delta from every savepoint.
		 */
		private boolean isLastDelaEmpty;

		public DeltaUpdater(EStructuralFeature feature) {
			super();
			this.featureToUpdate = feature;
			this.obsoleteDeletions = new HashSet<CDORemoveFeatureDelta>();
			this.isLastDelaEmpty = false;
		}

		/**
		 * Finds the index, in the list of present indexes on the element's
		 * feature, of the first element inserted or not deleted from the
		 * element's feature at or after the specified index.
		 * 
		 * @param pastIndex
		 *            the past index of the first element found.
		 * @return the new index, in this list of present indexes, of first
		 *         element inserted or not deleted from the element's feature at
		 *         or after the specified index.
		 */
		protected int getIndexBeforeNext(int pastIndex) {
			int currentPastIndex = pastIndex;
			int max = converter.getPresentSize();
			int result;
			do {
				// Walks forward over past elements that no longer exist in the present list until
				// one is found; a past index beyond the past size also yields -1.
				result = converter.getPresentIndex(currentPastIndex++);
			} while (result < 0 && currentPastIndex < converter.getPastSize());
			// When no later surviving element exists, the addition goes to the end of the present
			// list. For example, with present size 3 and nothing surviving after the index, the
			// result is 3.
			if (result < 0) {
				result = max;
			}
			return result;
		}

		/**
		 * Removes the given deletion from the given delta.
		 * 
		 * @param delta
		 *            the delta that contain the given deletion.
		 * @param obsoleteDeletion
		 *            the deletion to remove.
		 */
		protected void removeFromDelta(CDORevisionDelta delta, CDORemoveFeatureDelta obsoleteDeletion) {
			CDOFeatureDelta featureDelta = delta.getFeatureDelta(obsoleteDeletion.getFeature());
			if (featureDelta instanceof CDOListFeatureDelta) {
				CDOListFeatureDelta fdList = (CDOListFeatureDelta)featureDelta;
				// Once the last list change is gone, the whole feature delta is removed so that no
				// empty feature change remains in the revision delta.
				fdList.getListChanges().remove(obsoleteDeletion);
				if (fdList.getListChanges().isEmpty() && delta instanceof InternalCDORevisionDelta) {
					((InternalCDORevisionDelta)delta).getFeatureDeltaMap().remove(featureDelta.getFeature());
					if (delta.getFeatureDeltas().isEmpty()) {
						isLastDelaEmpty = true;
					}
				}
			}
		}

		/**
		 * Updates all the given delta using the given index converter.
		 * 
		 * @param delta
		 *            the delta to update.
		 * @param indexConverter
		 *            the converter used to update the specified delta.
		 * @return <code>true</code> if the updated delta do not contain other
		 *         features, <code>false</code> otherwise.
		 */
		public boolean update(CDORevisionDelta delta, FeatureIndexConverter indexConverter) {
			this.converter = indexConverter;
			delta.accept(this);

			for (CDORemoveFeatureDelta obsoleteDeletion : obsoleteDeletions) {
				removeFromDelta(delta, obsoleteDeletion);
			}
			return isLastDelaEmpty;
		}

		@Override
		public void visit(CDOAddFeatureDelta delta) {
			int index = delta.getIndex();
			if (delta.getFeature() == this.featureToUpdate) {
				index = getIndexBeforeNext(index);
				// The present list follows the remote state while the past list follows the local
				// positions already processed, so both are updated for each local addition.
				converter.registerPresentAddition(index);
				converter.registerPastForwardAddition(delta.getIndex());
			}
			((CDOSingleValueFeatureDeltaImpl)delta).setIndex(index);
		}

		@Override
		public void visit(CDORemoveFeatureDelta delta) {
			int index = delta.getIndex();
			// The null check on the converter lets this visitor run before update() has set one;
			// in that case indexes stay unchanged.
			if (converter != null && delta.getFeature() == this.featureToUpdate) {
				index = converter.getPresentIndex(index);
				// A negative present index means the remote side already removed this element, so
				// the local deletion is obsolete and is dropped rather than re-indexed.
				if (index >= 0) {
					converter.registerPresentDeletion(index);
				}
				converter.registerPastForwardDeletion(delta.getIndex());
			}
			if (index >= 0) {
				((CDOSingleValueFeatureDeltaImpl)delta).setIndex(index);
			} else {
				// Collected and removed after the visit, because changing the list of changes
				// while the visitor walks it would disturb the iteration.
				obsoleteDeletions.add(delta);
			}
		}
	}

	/**
	 * Merges {@link CDOFeatureDelta remote changes} of a multi-valued
	 * containment feature applied on an element into an
	 * {@link InternalCDORevision revision}.
	 * 
	 */
	public static class IncrementalCDOMerger extends CDOFeatureDeltaVisitorImpl {

		private final InternalCDORevision currentRevision;

		private final EStructuralFeature watchedFeature;

		/**
		 * Converts particular element's indexes in remote transaction's
		 * features.
		 */
		private FeatureIndexConverter converter;

		public IncrementalCDOMerger(InternalCDORevision revision, EStructuralFeature feature) {
			this.currentRevision = revision;
			this.watchedFeature = feature;
			this.converter = null;
		}

		/**
		 * Finds the position in the list of present indexes on the element's
		 * feature just after the first element inserted or not deleted from the
		 * element's feature before the specified index.
		 * 
		 * @param pastIndex
		 *            the past index at which an element is inserted.
		 * @return the new position, in this list of present indexes, just after
		 *         the first element inserted or not deleted from the element's
		 *         feature before the specified index.
		 */
		protected int getIndexAfterPrevious(int pastIndex) {
			int currentPastIndex = pastIndex - 1;
			int result = -1;
			while (result < 0 && currentPastIndex >= 0) {
				// Walks backward, from the element before the index, over past elements with no
				// present position, so a remote addition lands just after the nearest earlier
				// surviving local element.
				result = converter.getPresentIndex(currentPastIndex--);
			}
			// Turns "index of the previous element" into "insert position after it"; when nothing
			// survives before the index the result stays -1, giving position 0.
			result++;
			return result;
		}

		/**
		 * Merges the given remote delta on the given feature into the current
		 * revision of this incremental merger.
		 * 
		 * @param delta
		 *            any {@link CDORevisionDelta}.
		 * @param indexConverter
		 *            converts the indexes of the given delta.
		 */
		public void merge(CDORevisionDelta delta, FeatureIndexConverter indexConverter) {
			this.converter = indexConverter;
			delta.accept(this);
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDOAddFeatureDelta delta) {
			int index = delta.getIndex();
			if (converter != null && delta.getFeature() == this.watchedFeature) {

				index = getIndexAfterPrevious(index);
				// Recorded in both lists, so later remote indexes of the same feature map past
				// this addition.
				converter.registerCommonAddition(delta.getIndex(), index);
			}

			currentRevision.add(delta.getFeature(), index, delta.getValue());
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDORemoveFeatureDelta delta) {
			int index = delta.getIndex();
			if (converter != null && delta.getFeature() == this.watchedFeature) {
				// A remote deletion of an element the local side already removed maps to -1 and is
				// skipped, so the element is not removed twice.
				index = converter.getPresentIndex(index);
				if (index >= 0) {
					converter.registerPresentDeletion(index);
				}
				converter.registerPastForwardDeletion(delta.getIndex());
			}

			if (index >= 0) {
				currentRevision.remove(delta.getFeature(), index);
			}
		}

	}

	/**
	 * Retrieves the watched feature in a {@link CDORevisionDelta delta}.
	 * 
	 */
	public static class FeatureRetriever extends CDOFeatureDeltaVisitorImpl {
		/**
		 * The filter of changes.
		 */
		private final ChangeFilter changeFilter;

		/**
		 * The retrieved feature or null if none.
		 */
		private EStructuralFeature feature;

		/**
		 * The notifier on which are applied changes.
		 */
		private Object notifier;

		public FeatureRetriever(ChangeFilter filter, Object notifier) {
			super();
			this.changeFilter = filter;
			this.notifier = notifier;
			this.feature = null;
		}

		/**
		 * Returns the retrieved feature or null if none.
		 * 
		 * @return the retrieved feature or null if none.
		 */
		public EStructuralFeature getFeature() {
			return feature;
		}

		/**
		 * Finds the watched feature in the given delta.
		 * 
		 * @param delta
		 *            the delta in which find the watched feature.
		 * @return the watched feature found in the given delta or null if none
		 *         found.
		 */
		public EStructuralFeature findIn(CDORevisionDelta delta) {
			delta.accept(this);
			return getFeature();
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDOAddFeatureDelta delta) {
			// Only the first feature accepted by the filter is kept; the visit stops there, so any
			// other qualifying features in the same delta are ignored.
			if (changeFilter.isConcurrentInstanceContainment(notifier, delta.getFeature())) {
				feature = delta.getFeature();
				stopVisit();
			}
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDORemoveFeatureDelta delta) {
			if (changeFilter.isConcurrentInstanceContainment(notifier, delta.getFeature())) {
				feature = delta.getFeature();
				stopVisit();
			}
		}
	}

	/**
	 * Generates a forward conversion of the indexes, in a
	 * {@link CDORevisionDelta delta}, from the common ancestor to the remote
	 * revision.
	 * 
	 * The same {@link ForwardIndexConverterGenerator instance} can't be reused
	 * twice to update a delta.
	 * 
	 */
	public static class ForwardIndexConverterGenerator extends CDOFeatureDeltaVisitorImpl {

		private final EStructuralFeature watchedFeature;

		private final FeatureIndexConverter result;

		public ForwardIndexConverterGenerator(EStructuralFeature feature, int presentSize) {
			this.watchedFeature = feature;
			this.result = new FeatureIndexConverter(presentSize);
		}

		public FeatureIndexConverter getIndexConverter(CDORevisionDelta delta) {
			delta.accept(this);
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDOAddFeatureDelta delta) {
			EStructuralFeature feature = delta.getFeature();
			if (feature == this.watchedFeature) {
				result.registerPresentAddition(delta.getIndex());
			}
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDORemoveFeatureDelta delta) {
			EStructuralFeature feature = delta.getFeature();
			if (feature == this.watchedFeature) {
				result.registerPresentDeletion(delta.getIndex());
			}
		}
	}

	/**
	 * Generates a backward conversion of the indexes, in a
	 * {@link CDORevisionDelta delta}, from the local revision to the common
	 * ancestor.
	 * 
	 * The same {@link BackwardIndexConverterGenerator instance} can't be reused
	 * twice to update a delta.
	 * 
	 */
	public static class BackwardIndexConverterGenerator extends CDOFeatureDeltaVisitorImpl {

		private final EStructuralFeature watchedFeature;

		private final List<CDOFeatureDelta> pastOperations;

		private final FeatureIndexConverter result;

		public BackwardIndexConverterGenerator(EStructuralFeature feature, int presentSize) {
			this.watchedFeature = feature;
			this.pastOperations = new ArrayList<CDOFeatureDelta>();
			this.result = new FeatureIndexConverter(presentSize);
		}

		public FeatureIndexConverter getIndexConverter(CDORevisionDelta delta) {
			delta.accept(this);
			// Local changes are undone from the last to the first, so each recorded index is valid
			// against the list state it was taken from.
			Collections.reverse(pastOperations);
			for (CDOFeatureDelta operation : pastOperations) {
				if (operation instanceof CDOAddFeatureDelta) {
					result.registerPastBackwardAddition(((CDOAddFeatureDelta)operation).getIndex());
				} else if (operation instanceof CDORemoveFeatureDelta) {
					result.registerPastBackwardDeletion(((CDORemoveFeatureDelta)operation).getIndex());
				}
			}
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDOAddFeatureDelta delta) {
			EStructuralFeature feature = delta.getFeature();
			if (feature == this.watchedFeature) {
				pastOperations.add(delta);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void visit(CDORemoveFeatureDelta delta) {
			EStructuralFeature feature = delta.getFeature();
			if (feature == this.watchedFeature) {
				pastOperations.add(delta);
			}
		}
	}

	/**
	 * Tracks the positions of the elements of a list feature between a past and
	 * a present state of this list, each element being a placeholder object.
	 */
	public static class FeatureIndexConverter {
		/**
		 * Both lists hold the same placeholder objects, so an element's index in one list is found
		 * by identity lookup in the other; an element missing from one side gives -1.
		 */
		private final List<Object> pastList;

		private final List<Object> presentList;

		public FeatureIndexConverter(int presentSize) {
			this.presentList = new ArrayList<Object>(presentSize);
			for (int i = 0; i < presentSize; i++) {
				this.presentList.add(new Object());
			}
			// Starts as an identity mapping: before any change is registered, past index i and
			// present index i refer to the same element.
			this.pastList = new ArrayList<Object>(presentList);
		}

		protected void addToList(List<Object> list, Object element, int index) {
			if (index >= 0) {
				list.add(index, element);
			} else {
				list.add(element);
			}
		}

		public int getPastIndex(int newIndex) {
			int result = -1;
			if (newIndex < getPresentSize()) {
				Object atNewIndex = presentList.get(newIndex);
				result = pastList.indexOf(atNewIndex);
			}
			return result;
		}

		public int getPastSize() {
			return pastList.size();
		}

		public int getPresentIndex(int oldIndex) {
			int result = -1;
			if (oldIndex < getPastSize()) {
				Object atOldIndex = pastList.get(oldIndex);
				result = presentList.indexOf(atOldIndex);
			}
			return result;
		}

		public int getPresentSize() {
			return presentList.size();
		}

		public void registerCommonAddition(int pastIndex, int presentIndex) {
			Object element = new Object();
			addToList(pastList, element, pastIndex);
			addToList(presentList, element, presentIndex);
		}

		public void registerPastBackwardAddition(int index) {
			// A negative index is treated as an append, so undoing it removes the last past
			// element.
			if (index >= 0) {
				pastList.remove(index);
			} else {
				pastList.remove(getPastSize() - 1);
			}
		}

		public void registerPastBackwardDeletion(int index) {
			pastList.add(index, new Object());
		}

		public void registerPastForwardAddition(int index) {
			addToList(pastList, new Object(), index);
		}

		public void registerPastForwardDeletion(int index) {
			pastList.remove(index);
		}

		public void registerPresentAddition(int index) {
			addToList(presentList, new Object(), index);
		}

		public void registerPresentDeletion(int index) {
			presentList.remove(index);
		}
	}

	private ChangeFilter changeFilter;

	/**
	 * Returns filter of changes of this conflict resolver.
	 * 
	 * @return the filter of changes of this conflict resolver.
	 */
	public ChangeFilter getChangeFilter() {
		return changeFilter;
	}

	/**
	 * Sets the filter of changes of this conflict resolver.
	 * 
	 * @param changeFilter
	 *            the new filter of changes.
	 */
	public void setChangeFilter(ChangeFilter changeFilter) {
		this.changeFilter = changeFilter;
	}

	/**
	 * Constructor.
	 */
	public RelaxedConflictResolver() {
		super();
		this.changeFilter = new ChangeFilter();
	}

	/**
	 * Returns the last registered {@link CDORevisionDelta}, in the current
	 * {@link #getTransaction() transaction}, on the element identified by the
	 * given {@link CDOID}.
	 * 
	 * @param elementID
	 *            the {@link CDOID} of the element on which to find the last
	 *            registered {@link CDORevisionDelta}.
	 * @return the last registered {@link CDORevisionDelta}, in the current
	 *         {@link #getTransaction() transaction}, on the element identified
	 *         by the given {@link CDOID} or null if none.
	 */
	protected CDORevisionDelta getLastRegisteredDeltaOn(CDOID elementID) {
		CDORevisionDelta result = null;
		CDOSavepoint point = getTransaction().getLastSavepoint();
		// Savepoints are searched from the newest to the oldest, and the first delta found for the
		// element is returned.
		while (point != null && result == null) {
			result = point.getRevisionDeltas2().get(elementID);
			point = point.getPreviousSavepoint();
		}

		return result;
	}

	/**
	 * Increase, of 1, the version of the given revision.
	 * 
	 * @param revision
	 *            the {@link CDORevision} for which increase the version.
	 * @return <code>true</code> if the given revision is a
	 *         {@link CDORevisionImpl}, <code>false</code> otherwise.
	 */
	protected boolean increaseVersion(CDORevision revision) {
		boolean result = false;
		if (revision instanceof CDORevisionImpl) {
			CDORevisionImpl casted = (CDORevisionImpl)revision;
			casted.setVersion(casted.getVersion() + 1);
			result = true;
		}
		return result;
	}

	/**
	 * Increase, of 1, the original version of the specified {@link CDORevisionDelta}.
	 * 
	 * @param delta
	 *            the {@link CDORevisionDelta} for which increase the version.
	 * @return <code>true</code> if the given delta is a
	 *         {@link CDORevisionDeltaImpl}, <code>false</code> otherwise.
	 */
	protected boolean increaseVersion(CDORevisionDelta delta) {
		boolean result = false;
		if (delta instanceof CDORevisionDeltaImpl) {
			CDORevisionDeltaImpl casted = (CDORevisionDeltaImpl)delta;
			casted.setVersion(casted.getVersion() + 1);
			result = true;
		}
		return result;
	}

	/**
	 * New current revision of specified {@link InternalCDOObject}.
	 * 
	 * @param object
	 *            the object for which generate a new revision.
	 * @return the new current revision.
	 */
	protected InternalCDORevision newRevision(InternalCDOObject object) {
		// A copy is installed as the object's revision, so the merge changes the copy rather than
		// the revision the object held before.
		InternalCDORevision revision = object.cdoRevision().copy();
		object.cdoInternalSetRevision(revision);
		// A NEW object keeps its state; any other state is marked DIRTY because the revision now
		// carries unsaved merged changes.
		if (object.cdoState() != CDOState.NEW) {
			object.cdoInternalSetState(CDOState.DIRTY);
		}

		return revision;
	}

	/**
	 * Removes the {@link CDORevisionDelta deltas}, in every saving point of
	 * the current {@link #getTransaction() transaction}, applied on the element
	 * identified by the specified {@link CDOID}.
	 * 
	 * @param elementID
	 *            the ID of the element for which remove the deltas in the
	 *            whole transaction.
	 */
	protected void removeLastRegisteredDelta(CDOID elementID) {
		CDOSavepoint point = getTransaction().getLastSavepoint();
		while (point != null) {
			Map<CDOID, CDORevisionDelta> revisionDeltaMap = point.getRevisionDeltas2();
			if (revisionDeltaMap.get(elementID) != null) {
				revisionDeltaMap.remove(elementID);
			}
			point = point.getPreviousSavepoint();
		}
	}

	/**
	 * Method called to resolve a local conflict of a {@link CDOObject}.
	 * 
	 * @param conflict
	 *            the dirty object which is changed remotely too.
	 * @param oldRemoteRevision
	 *            the revision of {@link CDOObject conflict} before the remote
	 *            change.
	 * @param localDelta
	 *            the list of local changes that occurs on the object.
	 * @param remoteDelta
	 *            the list of changes that occurs remotely.
	 * @param allRemoteDeltas
	 *            all the remote deltas.
	 * 
	 */
	protected void resolveConflict(CDOObject conflict, CDORevision oldRemoteRevision, CDORevisionDelta localDelta,
			CDORevisionDelta remoteDelta, List<CDORevisionDelta> allRemoteDeltas) {
		if (changeFilter.acceptsDelta(conflict, remoteDelta)) {

			// Extracts the feature that is supposed to be modified and really
			// modified in the remote delta
			EStructuralFeature feature = new FeatureRetriever(changeFilter, conflict).findIn(remoteDelta);

			if (feature != null) {
				CDORevisionDelta registeredDelta = getLastRegisteredDeltaOn(conflict.cdoID());
				// The registered local delta is raised by one version, in step with the object's
				// revision raised after the merge.
				increaseVersion(registeredDelta);

				// Incrementally merges remote changes into a new current
				// revision.
				InternalCDORevision revision = newRevision((InternalCDOObject)conflict);
				// The local list size seeds the backward converter. Undoing the local changes then
				// gives the ancestor size, e.g. local size 5 with two local additions gives an
				// ancestor size of 3.
				int localSize = revision.getList(feature).size();
				FeatureIndexConverter ancestorToLocal = new BackwardIndexConverterGenerator(feature, localSize)
						.getIndexConverter(localDelta);
				int ancestorSize = ancestorToLocal.getPastSize();

				IncrementalCDOMerger merger = new IncrementalCDOMerger(revision, feature);
				merger.merge(remoteDelta, ancestorToLocal);
				((InternalCDOObject)conflict).cdoInternalPostLoad();

				// Increase version of the current revision of the dirty object.
				increaseVersion(conflict.cdoRevision());

				// Update the local delta
				FeatureIndexConverter ancestorToRemote = new ForwardIndexConverterGenerator(feature, ancestorSize)
						.getIndexConverter(remoteDelta);
				// Local indexes are re-based onto the remote list; local deletions of elements the
				// remote side already removed are dropped.
				boolean emptyDeltaOnConflict = new DeltaUpdater(feature).update(registeredDelta, ancestorToRemote);

				// Update the saving point
				if (emptyDeltaOnConflict) {
					removeLastRegisteredDelta(conflict.cdoID());
				} else {
					// Calibrate the incremental part of the list of changes
					// to insert the non conflicting local changes AFTER the
					// conflicting remote changes.
					CDOListFeatureDelta localDeltaBeforeConflictResolution = (CDOListFeatureDelta)registeredDelta
							.getFeatureDelta(feature);
					if (localDeltaBeforeConflictResolution != null) {
						CDOListFeatureDelta localDeltaAfterConflictResolution = new CDOListFeatureDeltaImpl(
								localDeltaBeforeConflictResolution.getFeature(), ancestorToLocal.getPastSize());
						localDeltaAfterConflictResolution.getListChanges().addAll(
								localDeltaBeforeConflictResolution.getListChanges());
						((InternalCDORevisionDelta)registeredDelta).getFeatureDeltaMap().put(feature,
								localDeltaAfterConflictResolution);
					}
				}
			} else {
				// Even when no watched feature changed, the delta and revision versions are still
				// raised so the object follows the remote version.
				CDORevisionDelta registeredDelta = getLastRegisteredDeltaOn(conflict.cdoID());
				increaseVersion(registeredDelta);
				newRevision((InternalCDOObject)conflict);
				increaseVersion(conflict.cdoRevision());
			}
		}

	}

}

package fr.brarivan.dsl.viewpoint.collab.internal.lock;

import fr.brarivan.dsl.viewpoint.collab.CDOSiriusActivator;
import fr.brarivan.dsl.viewpoint.collab.Messages;
import fr.brarivan.dsl.viewpoint.collab.api.lock.CDOLockManager;
import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;
import fr.brarivan.dsl.viewpoint.collab.api.util.CDOSiriusUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.eresource.CDOResourceFolder;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.cdo.util.ObjectNotFoundException;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.business.api.query.DRepresentationQuery;
import org.eclipse.sirius.business.api.session.SessionManager;
import org.eclipse.sirius.diagram.DDiagramElement;
import org.eclipse.sirius.diagram.business.api.query.EObjectQuery;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.internal.permission.AbstractPermissionAuthority;
import org.eclipse.sirius.ext.base.Option;
import org.eclipse.sirius.tools.api.permission.DRepresentationPermissionStatusListener;
import org.eclipse.sirius.viewpoint.DRepresentation;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DRepresentationElement;
import org.eclipse.sirius.viewpoint.IdentifiedElement;

/**
 * Permission authority driven by CDO locks. Objects locked by others, and frozen representations,
 * are refused. Lock status comes from the server or from caches, according to a preference.
 */
public class CDOLockBasedPermissionAuthority extends AbstractPermissionAuthority implements IPermissionAuthority {

	/**
	 * Keyed by CDOID. The instance is stored as the value so objects without a CDOID can still be
	 * matched.
	 */
	private Map<CDOID, EObject> lockedByMeObjects = new HashMap<CDOID, EObject>();

	/**
	 * CDOIDs this authority has already resolved at least once. This decides between asking the
	 * server and trusting the caches.
	 */
	private Set<CDOID> cdoIDs = Collections.synchronizedSet(new HashSet<CDOID>());

	/**
	 * Representations in this set refuse edits whatever their lock status.
	 */
	private Set<DRepresentation> frozenDRepresentations = Collections.synchronizedSet(new HashSet<DRepresentation>());

	private boolean canAskToServerLockStatus;

	private IEclipsePreferences.IPreferenceChangeListener canAskToServerLockStatusPrefrenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {

		@Override
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if (CDOSiriusPreferenceKeys.PREF_HAVE_COLLAB_PERMISSION_AUTHORITY_ASK_LOCK_STATUS_TO_SERVER.name()
					.equals(event.getKey())) {
				Object newValue = event.getNewValue();
				// The value may arrive as a Boolean or as a String. Any other type, including null
				// when the key is removed, leaves the previous value.
				if (newValue instanceof Boolean) {
					canAskToServerLockStatus = ((Boolean) newValue).booleanValue();
				} else if (newValue instanceof String) {
					canAskToServerLockStatus = Boolean.parseBoolean((String) newValue);
				}
			}
		}
	};

	public CDOLockBasedPermissionAuthority() {
		// Server lock queries are on by default when the preference is unset.
		canAskToServerLockStatus = Platform.getPreferencesService().getBoolean("fr.brarivan.dsl.viewpoint.collab",
				CDOSiriusPreferenceKeys.PREF_HAVE_COLLAB_PERMISSION_AUTHORITY_ASK_LOCK_STATUS_TO_SERVER.name(),
				true, null);
		InstanceScope.INSTANCE.getNode("fr.brarivan.dsl.viewpoint.collab").addPreferenceChangeListener(canAskToServerLockStatusPrefrenceChangeListener);
	}

	@Override
	public boolean canCreateIn(EObject obj) {
		return checkApproval(obj);
	}

	@Override
	public boolean canEditFeature(EObject obj, String featureName) {
		return checkApproval(obj);
	}

	@Override
	public boolean canEditInstance(EObject obj) {
		return checkApproval(obj);
	}

	private boolean checkApproval(EObject eObject) {
		boolean approval = true;
		/*
		 * only CDOObject can be locked in CDO @see CDOLockManager. In case of
		 * eObject is not CDOObject, check approval is allowed.
		 */
		if (isLockableElement(eObject)) {
			approval = approval && checkApprovalForDRepresentationElement(eObject);
			// getLockStatus always answers NOT_LOCKED for diagram elements, so only the
			// representation check above can refuse them.
			if (!(eObject instanceof DDiagramElement)) {
				approval = approval && LockStatus.LOCKED_BY_OTHER != getLockStatus(eObject);
			}
		}
		
		// The frozen check applies to every object, including non-lockable ones. A member of a
		// frozen representation's set is refused even when its lock status is NOT_LOCKED.
		if(approval && !frozenDRepresentations.contains(CDOUtil.getEObject(eObject))){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Check approval only for {@link DRepresentationElement} not for all
	 * {@link EObject}s.
	 *
	 * @param eObject
	 *            to test
	 *
	 * @return true if eObject is not a {@link DRepresentationElement} or ,if it
	 *         is, if its representation is not locked by another, false otherwise.
	 */
	private boolean checkApprovalForDRepresentationElement(EObject eObject) {
		boolean checkApprovalForDRepresentation = true;

		if (eObject instanceof DRepresentationElement) {
			EObjectQuery q = new EObjectQuery(eObject);
			Option<DRepresentation> dRepresentationOption = q.getRepresentation();
			if (dRepresentationOption.some()) {
				DRepresentation dRepresentation = dRepresentationOption.get();
				checkApprovalForDRepresentation = LockStatus.LOCKED_BY_OTHER != getLockStatus(dRepresentation);
			}
		}

		return checkApprovalForDRepresentation;
	}

	/**
	 * In case of session creation (or other scenario), an element can exist as
	 * CDOObject but never used in an
	 * {@link CDOLockBasedPermissionAuthority#getLockStatus(EObject)}
	 * request. This method is to quickly determine if the
	 * {@link CDOObject} is not yet known by this permission authority.
	 *
	 * @param cdoObject
	 * @return true if the CDOID of the cdoObject is not yet known, false
	 *         otherwise.
	 */
	private boolean isNewCDOObjectToCDOLockBasedPermissionAuthority(CDOObject cdoObject) {
		return !cdoIDs.contains(cdoObject.cdoID());
	}

	/**
	 * @return true if the lock status can be asked to the server, false
	 *         otherwise.
	 */
	private boolean canAskToServerLockStatus() {
		return canAskToServerLockStatus;
	}

	/**
	 * @param eObject
	 *            to test
	 * @return true if the eObject is eligible for locking and unlocking (must
	 *         be a CDOObject, or a non legacy object with a persisted CDOID).
	 */
	private boolean isLockableElement(EObject eObject) {
		boolean isLockableElement = eObject instanceof CDOObject;
		try {
			// A non-CDOObject is lockable only if it is not a legacy object and has a persisted,
			// non-temporary CDOID. A NullPointerException while resolving it means not lockable.
			if (!isLockableElement && !CDOUtil.isLegacyObject(eObject) && CDOUtil.getCDOObject(eObject) != null) {
				CDOObject cdoObject = CDOUtil.getCDOObject(eObject);
				isLockableElement = cdoObject.cdoID() != null && !cdoObject.cdoID().isTemporary();
			}
		} catch (NullPointerException e) {
			isLockableElement = false;
		}
		return isLockableElement;
	}

	@Override
	public void setReportIssues(boolean report) {
		// Nothing to do in CDO for now.
	}

	@Override
	public void notifyInstanceDeletion(EObject instance) {
		// Nothing to do in CDO for now.
	}

	@Override
	public void notifyNewInstanceCreation(EObject instance) {
		// Nothing to do in CDO for now.
	}

	@Override
	public void notifyInstanceChange(EObject instance) {
		// Nothing to do in CDO for now.
	}

	@Override
	public void notifyLock(Collection<? extends EObject> objects) {
		// Locks reported through the interface are taken to be held by another.
		this.notifyLock(objects, LockStatus.LOCKED_BY_OTHER);
	}

	/**
	 * Update caches (e.g. {@link #lockedObjects}) with objects and notify the
	 * listeners.
	 *
	 * @param objects
	 *            locked
	 * @param newLockStatus
	 *            the new lock status
	 */
	public void notifyLock(Collection<? extends EObject> objects, LockStatus newLockStatus) {
		Collection<EObject> elementsThatNeedsLockNotification = updateCachesOnLockOperation(objects, newLockStatus);
		sendLockNotification(elementsThatNeedsLockNotification, newLockStatus);
	}

	/**
	 * Warn listeners about cached locked eObjects have changed.
	 *
	 * @param elementsThatNeedsLockNotification
	 *            the object which lock status has changed
	 * @param newLockStatus
	 *            the lock status on the object
	 */
	public void sendLockNotification(Collection<EObject> elementsThatNeedsLockNotification, LockStatus newLockStatus) {
		try {
			// Lock notification is skipped for an empty collection. Release notification below is
			// sent even when empty.
			if (!elementsThatNeedsLockNotification.isEmpty()) {
				notifyAuthorityListenersOfLockedElements(new ArrayList<EObject>(elementsThatNeedsLockNotification));
			}
		} catch (ConcurrentModificationException e) {
			CDOSiriusActivator.getDefault().log(Diagnostic.ERROR, Messages.CDOLockBasedPermissionAuthority_lockStatusUpdateNotificationError, e);
		}
	}

	/**
	 * Update caches with newly locked objects.
	 *
	 * @param objects
	 *            that has their lock status has changed.
	 * @param newLockStatus
	 *            The new lock status on the objects.
	 * @return the objects that needs the lock notification.
	 */
	public Collection<EObject> updateCachesOnLockOperation(Collection<? extends EObject> objects, LockStatus newLockStatus) {
		Collection<EObject> toLock = new LinkedHashSet<EObject>();
		try {

			Iterator<? extends EObject> iterator = objects.iterator();
			while (iterator.hasNext()) {
				EObject eObject = iterator.next();
				CDOObject eObjectAsCDOObject = CDOUtil.getCDOObject(eObject);
				if (eObjectAsCDOObject != null) {
					// The object is normalized to the EObject view of its CDO object. This keeps
					// cache keys identical whether a CDOObject or the wrapped model object is
					// passed.
					eObject = eObjectAsCDOObject;
					eObject = CDOUtil.getEObject(eObject);
					// Resource folders never enter any cache.
					if (isNewCDOObjectToCDOLockBasedPermissionAuthority(eObjectAsCDOObject) && !(eObject instanceof CDOResourceFolder)) {
						cdoIDs.add(eObjectAsCDOObject.cdoID());
					}
					// Only objects not already cached as locked are returned, so listeners are
					// notified once per newly locked object. LOCKED_BY_ME objects are added to
					// lockedObjects as well.
					if (!isLocked(eObject) && !(eObject instanceof CDOResourceFolder)) {
						toLock.add(eObject);
					}
					if (LockStatus.LOCKED_BY_ME == newLockStatus && !isLockedByMe(eObject) && !(eObject instanceof CDOResourceFolder)) {
						storeAsLockedByMe(eObject);
					}
				}
			}

			if (!toLock.isEmpty()) {
				storeAsLocked(toLock);
			}
		} catch (ConcurrentModificationException e) {
			CDOSiriusActivator.getDefault().log(Diagnostic.ERROR, Messages.CDOLockBasedPermissionAuthority_lockStatusCacheUpdateError, e);
		}
		return toLock;
	}

	@Override
	public void notifyUnlock(Collection<? extends EObject> objects) {
		Collection<EObject> elementsThatNeedsUnlockNotification = updateCachesOnUnlockOperation(objects);
		sendUnlockNotification(elementsThatNeedsUnlockNotification);
	}

	/**
	 * Warn listeners about cached released eObjects have changed.
	 *
	 * @param elementsThatNeedsUnlockNotification
	 *            the object which lock status has changed
	 */
	public void sendUnlockNotification(Collection<EObject> elementsThatNeedsUnlockNotification) {
		try {
			notifyAuthorityListenersOfUnlockedElements(new ArrayList<EObject>(elementsThatNeedsUnlockNotification));
		} catch (ConcurrentModificationException e) {
			CDOSiriusActivator.getDefault().log(Diagnostic.ERROR, Messages.CDOLockBasedPermissionAuthority_lockStatusUpdateNotificationError, e);
		}
	}

	/**
	 * Update caches with newly released objects.
	 *
	 * @param objects
	 *            that has been released.
	 * @return the objects that needs the unlock notification.
	 */
	public Collection<EObject> updateCachesOnUnlockOperation(Collection<? extends EObject> objects) {
		Collection<EObject> toRelease = new LinkedHashSet<EObject>();
		Collection<EObject> toNotify = new LinkedHashSet<EObject>();

		try {

			Iterator<? extends EObject> iterator = objects.iterator();
			while (iterator.hasNext()) {
				EObject eObject = iterator.next();
				CDOObject eObjectAsCDOObject = CDOUtil.getCDOObject(eObject);
				if (eObjectAsCDOObject != null) {
					eObject = eObjectAsCDOObject;
					eObject = CDOUtil.getEObject(eObject);
					if (eObjectAsCDOObject != null) {
						if (isNewCDOObjectToCDOLockBasedPermissionAuthority(eObjectAsCDOObject) && !(eObject instanceof CDOResourceFolder)) {
							cdoIDs.add(eObjectAsCDOObject.cdoID());
						}
					}
					// Every resolvable object is notified, including ones absent from the caches,
					// so listeners also hear about releases this authority never cached.
					toNotify.add(eObject);
					// Objects locked by me are also stored in lockedObjects. releaseFromLockedByMe
					// clears both maps, which is why this branch is tested first.
					if (isLockedByMe(eObjectAsCDOObject)) {
						releaseFromLockedByMe(eObjectAsCDOObject);
					} else if (isLocked(eObject)) {
						toRelease.add(eObject);
					}
				}
			}

			if (!toRelease.isEmpty()) {
				releaseFromLocked(toRelease);
			}
		} catch (ConcurrentModificationException e) {
			CDOSiriusActivator.getDefault().log(Diagnostic.ERROR, Messages.CDOLockBasedPermissionAuthority_lockStatusCacheUpdateError, e);
		}

		return toNotify;
	}

	/**
	 * @param obj
	 *            the object with lock status to test
	 * @return true if the object is locked by me, false othrewise
	 */
	private boolean isLockedByMe(EObject obj) {
		CDOObject cdoObject = CDOUtil.getCDOObject(obj);
		EObject instance = CDOUtil.getEObject(obj);
		if (cdoObject != null && cdoObject.cdoID() != null) {
			return lockedByMeObjects.containsKey(cdoObject.cdoID());
		} else {
			// Without a CDOID, this falls back to a linear scan of the stored instances.
			return lockedByMeObjects.containsValue(instance);
		}
	}

	/**
	 * @param eObjects
	 *            to store in the set of locked objects.
	 */
	private void storeAsLocked(Collection<EObject> eObjects) {
		if (!eObjects.isEmpty()) {
			Iterator<EObject> elementToLock = eObjects.iterator();
			while (elementToLock.hasNext()) {
				EObject next = elementToLock.next();
				lockedObjects.put(CDOUtil.getEObject(next), true);
			}
		}
	}

	/**
	 * @param obj
	 *            to store in the list of locked by me objects.
	 */
	private void storeAsLockedByMe(EObject obj) {
		CDOObject cdoObject = CDOUtil.getCDOObject(obj);
		EObject instance = CDOUtil.getEObject(obj);
		if (cdoObject != null && cdoObject.cdoID() != null) {
			lockedByMeObjects.put(cdoObject.cdoID(), instance);
		}
	}

	/**
	 * @param eObjects
	 *            to release from the map of locked objects.
	 */
	private void releaseFromLocked(Collection<EObject> eObjects) {
		if (!eObjects.isEmpty()) {
			Iterator<EObject> elementToUnlock = eObjects.iterator();
			Collection<EObject> notDeletedObjects = new LinkedHashSet<EObject>();
			while (elementToUnlock.hasNext()) {
				EObject next = elementToUnlock.next();
				lockedObjects.remove(CDOUtil.getEObject(next));
				try {
					if (CDOUtil.getCDOObject(next) != null) {
						notDeletedObjects.add(next);
					}
				} catch (ObjectNotFoundException e) {
					// do not add object to not deleted objects list.
				}
			}
		}
	}

	/**
	 * @param obj
	 *            released by me.
	 */
	private void releaseFromLockedByMe(EObject obj) {
		CDOObject cdoObject = CDOUtil.getCDOObject(obj);
		EObject instance = CDOUtil.getEObject(obj);
		EObject deletedEObject = null;
		// Without a CDOID, the only way to find the entry is to scan the values for an equal
		// instance. The scan stops at the first match.
		if (cdoObject != null && cdoObject.cdoID() != null) {
			deletedEObject = lockedByMeObjects.remove(cdoObject.cdoID());
		} else {
			/*
			 * Read in the lock by me map the (deleted) EObject instance
			 * equivalence of this CDOObject.
			 */
			Iterator<Map.Entry<CDOID, EObject>> iterator = lockedByMeObjects.entrySet().iterator();
			Map.Entry<CDOID, EObject> foundEntry = null;
			while (iterator.hasNext() && foundEntry == null) {
				Map.Entry<CDOID, EObject> entry = iterator.next();
				/*
				 * Remove the (deleted) EObject with this CDOObject instance
				 * equivalence.
				 */
				if (instance.equals(entry.getValue())) {
					foundEntry = entry;
				}
			}
			if (foundEntry != null) {
				deletedEObject = lockedByMeObjects.remove(foundEntry.getKey());
			}
		}

		// An entry removed from the locked-by-me map is also dropped from the locked objects map.
		if (deletedEObject != null) {
			/* Remove the EObject instance from the locked objects. */
			releaseFromLocked(Arrays.asList(deletedEObject));
		}

	}

	@Override
	public boolean canDeleteInstance(EObject target) {

		// Deleting changes the container's contents, so the container must be editable too. The
		// whole subtree is checked afterwards.
		EObject container = target.eContainer();
		if (container != null && !checkApproval(container)) {
			return false;
		}
		return canDeleteInstanceRecursively(target);
	}

	/**
	 * @param target
	 * @return true if the target and its children are not locked, false
	 *         otherwise.
	 */
	private boolean canDeleteInstanceRecursively(EObject target) {
		// The recursion stops at the first refused descendant. Its depth equals the containment
		// depth of the target.
		boolean elementIsEditable = checkApproval(target);
		if (elementIsEditable) {
			for (EObject child : target.eContents()) {
				elementIsEditable = elementIsEditable && canDeleteInstanceRecursively(child);
				if (!elementIsEditable) {
					break;
				}
			}
		}
		return elementIsEditable;
	}

	/**
	 * Notify the listeners of the locked elements.
	 *
	 * @param elements
	 */
	private void notifyAuthorityListenersOfLockedElements(Collection<EObject> elements) {

		// Notify current listeners: We use a copy of the current list of
		// listeners to avoid ConcurrentModificationException
		Iterator<IAuthorityListener> iterator = new ArrayList<IAuthorityListener>(listeners).iterator();
		while (iterator.hasNext()) {
			IAuthorityListener listener = iterator.next();
			listener.notifyIsLocked(elements);
		}
	}

	/**
	 * Notify the listeners of the unlocked elements.
	 *
	 * @param elements
	 */
	private void notifyAuthorityListenersOfUnlockedElements(Collection<EObject> elements) {

		// Notify current listeners: We use a copy of the current list of
		// listeners to avoid ConcurrentModificationException
		Iterator<IAuthorityListener> iterator = new ArrayList<IAuthorityListener>(listeners).iterator();
		while (iterator.hasNext()) {
			IAuthorityListener listener = iterator.next();
			// not notify the listener if the listener's representation is frozen
			if (!isDRepresentationPermissionStatusListenerOfFrozenDRepresentation(listener)) {
				listener.notifyIsReleased(elements);
			}
		}
	}

	/**
	 * @param listener
	 * @return true if listener is a DRepresentationPermissionStatusListener and if it represents a frozenDRepresentation.
	 */
	private boolean isDRepresentationPermissionStatusListenerOfFrozenDRepresentation(IAuthorityListener listener) {
		boolean isDRepresentationPermissionStatusListenerOfFrozenDRepresentation = false;
		if (listener instanceof DRepresentationPermissionStatusListener) {
			DRepresentationPermissionStatusListener dRepresentationPermissionStatusListener = (DRepresentationPermissionStatusListener) listener;
			if (frozenDRepresentations.contains(dRepresentationPermissionStatusListener.getRepresentation())) {
				isDRepresentationPermissionStatusListenerOfFrozenDRepresentation = true;
			}
		}
		return isDRepresentationPermissionStatusListenerOfFrozenDRepresentation;
	}

	@Override
	public LockStatus getLockStatus(EObject element) {
		CDOObject cdoObject = CDOUtil.getCDOObject(element);
		EObject instance = CDOUtil.getEObject(element);
		if(instance instanceof DDiagramElement){
			// no locking for graphical elements
			return LockStatus.NOT_LOCKED;
		}
		LockStatus lockStatus = LockStatus.NOT_LOCKED;
		// An object in a CDO resource whose view is missing or closed is reported NOT_LOCKED
		// before the lock manager is consulted.
		if(CDOSiriusUtil.isInCDOResource(cdoObject) && (cdoObject.cdoView() == null || cdoObject.cdoView().isClosed())){
			return lockStatus;
		}
		// The server is asked only when the preference allows it or when this authority has not
		// yet seen the object's CDOID. Otherwise the answer comes from the caches alone, so an
		// object seen once with the preference off is never queried again.
		if (cdoObject != null && (canAskToServerLockStatus() || isNewCDOObjectToCDOLockBasedPermissionAuthority(cdoObject))) {
			// An object known as locked by me, or one outside any session that the lock manager
			// reports as mine, is answered LOCKED_BY_ME without asking about other holders.
			if (!isLockedByMe(element) && !isLockedByMeOutsideSession(element)) {
				if (CDOLockManager.INSTANCE.isLockedByOthers(element)) {
					lockStatus = LockStatus.LOCKED_BY_OTHER;
					// With server queries off, this first sighting is the only chance to seed the
					// caches with a lock held by another. Without it, later cache lookups would
					// answer NOT_LOCKED.
					if (!canAskToServerLockStatus() && isNewCDOObjectToCDOLockBasedPermissionAuthority(cdoObject) && !(cdoObject instanceof CDOResourceFolder)) {
						notifyLock(Collections.singletonList(element), lockStatus);
					}
				} else {
					if (isRepresentationFrozen(instance)) {
						lockStatus = LockStatus.LOCKED_BY_OTHER;
					} else if (CDOLockManager.INSTANCE.isLockedByMe(element)) {
						lockStatus = LockStatus.LOCKED_BY_ME;
						notifyLock(Collections.singletonList(element), lockStatus);
					}
				}
			} else {
				lockStatus = LockStatus.LOCKED_BY_ME;
				notifyLock(Collections.singletonList(element), lockStatus);
			}
			if (!(cdoObject instanceof CDOResourceFolder)) {
				// Recording the CDOID must come after the isNew checks above. Once it is recorded,
				// later calls with the preference off take the cache branch. Resource folders are
				// never recorded, so they are always queried.
				cdoIDs.add(cdoObject.cdoID());
			}
		} else {
			// Use the caches instead of asking the server
			if (isLockedByMe(element)) {
				lockStatus = LockStatus.LOCKED_BY_ME;
			} else if (isLocked(instance) || isRepresentationFrozen(instance)) {
				lockStatus = LockStatus.LOCKED_BY_OTHER;
			}
		}

		return lockStatus;
	}

	/**
	 * @param instance to check
	 * @return true if instance is a frozen DRepresentation or the descriptor
	 *         of a loaded frozen representation, false otherwise.
	 */
	private boolean isRepresentationFrozen(EObject instance) {
		EObject representation = null;
		if (instance instanceof DRepresentation) {
			representation = instance;
		} else if (instance instanceof DRepresentationDescriptor) {
			DRepresentationDescriptor repDesc = (DRepresentationDescriptor) instance;
			// A descriptor counts as frozen only while its representation is loaded. A null
			// representation is never contained in the set, so the result is false.
			representation = repDesc.isLoadedRepresentation() ? repDesc.getRepresentation() : null;
		}
		return frozenDRepresentations.contains(representation);
	}

	/**
	 * @param element
	 * @return true if the element is not in a session and is locked by me,
	 *         false otherwise.
	 */
	private boolean isLockedByMeOutsideSession(EObject element) {
		if (
		/* Is not in session */
		SessionManager.INSTANCE.getSession(element) == null
				/* Is locked by me */
				&& CDOLockManager.INSTANCE.isLockedByMe(element)) {
			return true;
		}
		return false;
	}

	public void notifyFrozen(DRepresentation frozenDRepresentation) {
		frozenDRepresentations.add(frozenDRepresentation);
	}

	public void notifyUnfrozen(DRepresentation unfrozenDRepresentation) {
		this.frozenDRepresentations.remove(unfrozenDRepresentation);
		// Removing the representation from the frozen set must happen before getLockStatus,
		// because isRepresentationFrozen would otherwise still answer LOCKED_BY_OTHER. The
		// representation and its descriptor are then released together so that listeners refresh
		// both.
		if (unfrozenDRepresentation != null && this.getLockStatus(unfrozenDRepresentation) == LockStatus.NOT_LOCKED) {
			DRepresentationDescriptor representationDescriptor = new DRepresentationQuery(unfrozenDRepresentation).getRepresentationDescriptor();
			this.notifyUnlock(Arrays.asList(new IdentifiedElement[] { unfrozenDRepresentation, representationDescriptor }));
		}
	}

	@Override
	public boolean isFrozen(EObject element) {
		boolean isFrozen = false;
		if (element instanceof DRepresentationElement) {
			EObjectQuery q = new EObjectQuery(element);
			Option<DRepresentation> dRepresentation = q.getRepresentation();
			if (dRepresentation.some()) {
				isFrozen = (this.frozenDRepresentations.contains(dRepresentation.get()));
			}
		}
		// The element may itself be a frozen representation.
		isFrozen = isFrozen || this.frozenDRepresentations.contains(element);
		return isFrozen;
	}

	@Override
	public void dispose(ResourceSet set) {
		this.frozenDRepresentations.clear();
		this.lockedByMeObjects.clear();
		this.cdoIDs.clear();
		
		InstanceScope.INSTANCE.getNode("fr.brarivan.dsl.viewpoint.collab").removePreferenceChangeListener(canAskToServerLockStatusPrefrenceChangeListener);
		// The flag returns to its default, and the listener is detached so this instance no longer
		// tracks the preference.
		canAskToServerLockStatus = true;
		canAskToServerLockStatusPrefrenceChangeListener = null;
		
		super.dispose(set);
	}
}

/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.internal.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;

/** Listeners and locked objects; everything not locked is editable. */
public abstract class AbstractPermissionAuthority implements IPermissionAuthority {
	protected Collection<IAuthorityListener> listeners = new CopyOnWriteArrayList<IAuthorityListener>();

	protected Map<EObject, Boolean> lockedObjects = Collections.synchronizedMap(new LinkedHashMap<EObject, Boolean>());

	protected boolean reportIssues = true;

	protected ResourceSet resourceSet;

	public void init(ResourceSet set) {
		this.resourceSet = set;
	}

	public void dispose(ResourceSet set) {
		listeners.clear();
		lockedObjects.clear();
		this.resourceSet = null;
	}

	public void addAuthorityListener(IAuthorityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeAuthorityListener(IAuthorityListener listener) {
		listeners.remove(listener);
	}

	public List<EObject> getLockedObjects() {
		List<EObject> result = new ArrayList<EObject>();
		synchronized (lockedObjects) {
			for (Map.Entry<EObject, Boolean> entry : lockedObjects.entrySet()) {
				if (Boolean.TRUE.equals(entry.getValue())) {
					result.add(entry.getKey());
				}
			}
		}
		return result;
	}

	protected boolean isLocked(EObject eObject) {
		return eObject != null && Boolean.TRUE.equals(lockedObjects.get(eObject));
	}

	public boolean isFrozen(EObject eObject) {
		return false;
	}

	public boolean canEditFeature(EObject eObj, String featureName) {
		return canEditInstance(eObj);
	}

	public boolean canEditInstance(EObject eObj) {
		return !isLocked(eObj);
	}

	public boolean canCreateIn(EObject eObj) {
		return canEditInstance(eObj);
	}

	public boolean canDeleteInstance(EObject target) {
		return canEditInstance(target);
	}

	public void notifyInstanceChange(EObject instance) {
	}

	public void notifyNewInstanceCreation(EObject instance) {
	}

	public void notifyInstanceDeletion(EObject instance) {
	}

	public void setReportIssues(boolean report) {
		this.reportIssues = report;
	}

	public void notifyLock(Collection<? extends EObject> elements) {
		List<EObject> changed = new ArrayList<EObject>();
		for (EObject e : elements) {
			if (lockedObjects.put(e, Boolean.TRUE) == null) {
				changed.add(e);
			}
		}
		if (!changed.isEmpty()) {
			for (IAuthorityListener listener : new ArrayList<IAuthorityListener>(listeners)) {
				listener.notifyIsLocked(changed);
			}
		}
	}

	public void notifyUnlock(Collection<? extends EObject> elements) {
		List<EObject> changed = new ArrayList<EObject>();
		for (EObject e : elements) {
			if (lockedObjects.remove(e) != null) {
				changed.add(e);
			}
		}
		if (!changed.isEmpty()) {
			for (IAuthorityListener listener : new ArrayList<IAuthorityListener>(listeners)) {
				listener.notifyIsReleased(changed);
			}
		}
	}

	public LockStatus getLockStatus(EObject element) {
		return isLocked(element) ? LockStatus.LOCKED_BY_OTHER : LockStatus.NOT_LOCKED;
	}
}

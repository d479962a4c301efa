package fr.brarivan.dsl.viewpoint.collab.internal.permission;

import java.util.Collection;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.internal.cdo.object.CDOLegacyAdapter;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.internal.permission.AbstractPermissionAuthority;

/**
 * Permission authority which allows a modification when the CDO revision of the concerned element
 * is writable, and allows it as well when the element has no CDO revision.
 * 
 *
 * Currently it is intended to be used with CDO API
 * 
 */
public class CDOPermissionBasedPermissionAuthority extends AbstractPermissionAuthority {

	/**
	 * Each edit check is decided by whether the element's CDO revision is writable. An element
	 * with no CDOObject view, or with a null revision, may always be edited.
	 */
	@Override
	public boolean canEditFeature(EObject eObj, String featureName) {
		boolean canEditFeature = true;
		final CDOObject cdoObject = getCDOObject(eObj);
		if (cdoObject != null && cdoObject.cdoRevision() != null) {
			canEditFeature = cdoObject.cdoRevision().isWritable();
		}
		return canEditFeature;
	}

	@Override
	public boolean canEditInstance(EObject eObj) {
		boolean canEditInstance = true;
		final CDOObject cdoObject = getCDOObject(eObj);
		if (cdoObject != null && cdoObject.cdoRevision() != null) {
			canEditInstance = cdoObject.cdoRevision().isWritable();
		}
		return canEditInstance;
	}

	@Override
	public boolean canCreateIn(EObject eObj) {
		boolean canCreateIn = true;
		final CDOObject cdoObject = getCDOObject(eObj);
		if (cdoObject != null && cdoObject.cdoRevision() != null) {
			canCreateIn = cdoObject.cdoRevision().isWritable();
		}
		return canCreateIn;
	}

	@Override
	public boolean canDeleteInstance(EObject targetForAction) {
		boolean canDeleteInstance = true;
		// Deletion is judged on the container rather than the element, because removing an element
		// changes its container's contents. A root element falls back to its CDOResource.
		final CDOObject cdoObjectContainer;
		EObject eContainer = targetForAction.eContainer();
		if (eContainer == null) {
			Resource resource = targetForAction.eResource();
			if (resource instanceof CDOResource) {
				// A root element in a resource that is not a CDOResource leaves eContainer null,
				// so its deletion is allowed.
				eContainer = (CDOResource) resource;
			}
		}
		
		if (eContainer != null) {
			cdoObjectContainer = getCDOObject(eContainer);
			if (cdoObjectContainer != null && cdoObjectContainer.cdoRevision() != null) {
				canDeleteInstance = cdoObjectContainer.cdoRevision().isWritable();
			}
		}
		return canDeleteInstance;

	}

	/**
	 * transform an EObject into a CDOObject.
	 * 
	 * @param eObj
	 *            the EObject to be transform
	 * @return a CDOObject if the EObject is a CDObject or adapted to CDOLegacyAdapter, null otherwise
	 */
	private CDOObject getCDOObject(EObject eObj) {
		CDOObject cdoObject = null;
		if (eObj instanceof CDOObject) {
			cdoObject = (CDOObject) eObj;
		} else if (eObj != null) {
			// An object that is not a native CDOObject is reached through its CDOLegacyAdapter.
			// That adapter is used only if it is itself a CDOObject; otherwise null is returned.
			final Adapter adapter = EcoreUtil.getAdapter(eObj.eAdapters(), CDOLegacyAdapter.class);
			if (adapter instanceof CDOObject) {
				cdoObject = (CDOObject) adapter;
			}
		}
		return cdoObject;
	}

	@Override
	public void notifyInstanceChange(EObject instance) {

	}

	@Override
	public void notifyNewInstanceCreation(EObject instance) {

	}

	@Override
	public void notifyInstanceDeletion(EObject instance) {

	}

	@Override
	public void setReportIssues(boolean report) {

	}

	@Override
	public void notifyLock(Collection<? extends EObject> elements) {

	}

	@Override
	public void notifyUnlock(Collection<? extends EObject> elements) {

	}

	/**
	 * Locks are not tracked here: every element reports NOT_LOCKED, and the notify and report
	 * methods do nothing.
	 */
	@Override
	public LockStatus getLockStatus(EObject element) {
		return LockStatus.NOT_LOCKED;
	}
}

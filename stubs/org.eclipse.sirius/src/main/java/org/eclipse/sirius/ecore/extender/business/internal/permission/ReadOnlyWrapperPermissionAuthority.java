/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.internal.permission;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;
import org.eclipse.sirius.ecore.extender.business.api.permission.IPermissionAuthority;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;

/** Delegates every call to the wrapped authority. */
public class ReadOnlyWrapperPermissionAuthority implements IPermissionAuthority {
	private final IPermissionAuthority wrapped;

	public ReadOnlyWrapperPermissionAuthority(IPermissionAuthority wrapped) {
		this.wrapped = wrapped;
	}

	public IPermissionAuthority getWrappedAuthority() {
		return wrapped;
	}

	/**
	 * Every check here only delegates; Sirius's wrapper also denies edits to objects whose
	 * resource is read-only, whatever the wrapped authority answers.
	 */
	public boolean canEditFeature(EObject eObj, String featureName) { return wrapped.canEditFeature(eObj, featureName); }
	public boolean canEditInstance(EObject eObj) { return wrapped.canEditInstance(eObj); }
	public boolean canCreateIn(EObject eObj) { return wrapped.canCreateIn(eObj); }
	public boolean canDeleteInstance(EObject target) { return wrapped.canDeleteInstance(target); }
	public void notifyInstanceChange(EObject instance) { wrapped.notifyInstanceChange(instance); }
	public void notifyNewInstanceCreation(EObject instance) { wrapped.notifyNewInstanceCreation(instance); }
	public void notifyInstanceDeletion(EObject instance) { wrapped.notifyInstanceDeletion(instance); }
	public void setReportIssues(boolean report) { wrapped.setReportIssues(report); }
	public void notifyLock(Collection<? extends EObject> elements) { wrapped.notifyLock(elements); }
	public void notifyUnlock(Collection<? extends EObject> elements) { wrapped.notifyUnlock(elements); }
	public LockStatus getLockStatus(EObject element) { return wrapped.getLockStatus(element); }
	public boolean isFrozen(EObject element) { return wrapped.isFrozen(element); }
	public void addAuthorityListener(IAuthorityListener listener) { wrapped.addAuthorityListener(listener); }
	public void removeAuthorityListener(IAuthorityListener listener) { wrapped.removeAuthorityListener(listener); }
	public List<EObject> getLockedObjects() { return wrapped.getLockedObjects(); }
	public void init(ResourceSet resourceSet) { wrapped.init(resourceSet); }
	public void dispose(ResourceSet resourceSet) { wrapped.dispose(resourceSet); }
}

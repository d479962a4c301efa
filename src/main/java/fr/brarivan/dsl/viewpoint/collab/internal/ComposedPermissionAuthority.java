/*
 * Combines a lock-based and a permission-based authority so that callers get one answer built from
 * both. Each edit, create and delete query passes only when both inner authorities allow it, and
 * the permission-based one is asked first. isFrozen holds when either one says so, and
 * getLockStatus lets the permission side override the lock status. Lifecycle calls, listener
 * registration and lock or change notifications are forwarded to both authorities, and
 * getLockedObjects joins their two lists.
 */
package fr.brarivan.dsl.viewpoint.collab.internal;

import fr.brarivan.dsl.viewpoint.collab.internal.lock.CDOLockBasedPermissionAuthority;
import fr.brarivan.dsl.viewpoint.collab.internal.permission.CDOPermissionBasedPermissionAuthority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.sirius.ecore.extender.business.api.permission.IAuthorityListener;
import org.eclipse.sirius.ecore.extender.business.api.permission.LockStatus;
import org.eclipse.sirius.ecore.extender.business.internal.permission.AbstractPermissionAuthority;

/**
 * Delegates to lock-based and permission-based permission authorities. It is used to wrap the
 * {@link CDOLockBasedPermissionAuthority} and the {@link CDOPermissionBasedPermissionAuthority}.
 * 
 */
public class ComposedPermissionAuthority extends AbstractPermissionAuthority {

    /**
     * Created once in the constructor and never reassigned. The getter hands out this same object,
     * so changes made through it affect the composed answers.
     */
    private CDOLockBasedPermissionAuthority cdoLockBasedPermissionAuthority;

    private CDOPermissionBasedPermissionAuthority cdoPermissionBasedPermissionAuthority;

    /**
     * Constructor.
     */
    public ComposedPermissionAuthority() {
        // Both inner authorities exist from construction, so no delegating method needs a null
        // check.
        cdoLockBasedPermissionAuthority = new CDOLockBasedPermissionAuthority();
        cdoPermissionBasedPermissionAuthority = new CDOPermissionBasedPermissionAuthority();
    }

    @Override
    public void init(ResourceSet resourceSet) {
        // The inherited initialisation runs before the inner authorities receive the same resource
        // set. dispose undoes this in reverse order.
        super.init(resourceSet);
        cdoLockBasedPermissionAuthority.init(resourceSet);
        cdoPermissionBasedPermissionAuthority.init(resourceSet);
    }

    @Override
    public void addAuthorityListener(IAuthorityListener authorityListener) {
        // The lock-based authority is always called before the permission-based one, and every
        // forwarding method in this class uses this same order.
        cdoLockBasedPermissionAuthority.addAuthorityListener(authorityListener);
        cdoPermissionBasedPermissionAuthority.addAuthorityListener(authorityListener);
    }

    @Override
    public void removeAuthorityListener(IAuthorityListener authorityListener) {
        cdoLockBasedPermissionAuthority.removeAuthorityListener(authorityListener);
        cdoPermissionBasedPermissionAuthority.removeAuthorityListener(authorityListener);
    }

    @Override
    public List<EObject> getLockedObjects() {
        // The lock-based list is copied into a new ArrayList, so adding the permission-based
        // objects leaves the inner list untouched. An object reported by both appears twice: for
        // example, the lists [a] and [a, b] give [a, a, b].
        final List<EObject> result = new ArrayList<EObject>(cdoLockBasedPermissionAuthority.getLockedObjects());
        result.addAll(cdoPermissionBasedPermissionAuthority.getLockedObjects());
        return result;
    }

    public boolean canEditFeature(EObject eObj, String featureName) {
        // The && short-circuits, so the lock side is not asked when the permission side refuses.
        // For example, permission true and lock false gives false; only true and true gives true.
        if (cdoPermissionBasedPermissionAuthority.canEditFeature(eObj, featureName)
                && cdoLockBasedPermissionAuthority.canEditFeature(eObj, featureName)) {
            return true;
        }
        return false;
    }

    public boolean canEditInstance(EObject eObj) {
        if (cdoPermissionBasedPermissionAuthority.canEditInstance(eObj)
                && cdoLockBasedPermissionAuthority.canEditInstance(eObj)) {
            return true;
        }
        return false;
    }

    public boolean canCreateIn(EObject eObj) {
        if (cdoPermissionBasedPermissionAuthority.canCreateIn(eObj)
                && cdoLockBasedPermissionAuthority.canCreateIn(eObj)) {
            return true;
        }
        return false;
    }

    public void notifyInstanceChange(EObject instance) {
        cdoLockBasedPermissionAuthority.notifyInstanceChange(instance);
        cdoPermissionBasedPermissionAuthority.notifyInstanceChange(instance);
    }

    public void notifyNewInstanceCreation(EObject instance) {
        cdoLockBasedPermissionAuthority.notifyNewInstanceCreation(instance);
        cdoPermissionBasedPermissionAuthority.notifyNewInstanceCreation(instance);
    }

    public void notifyInstanceDeletion(EObject instance) {
        cdoLockBasedPermissionAuthority.notifyInstanceDeletion(instance);
        cdoPermissionBasedPermissionAuthority.notifyInstanceDeletion(instance);
    }

    public void setReportIssues(boolean report) {
        cdoLockBasedPermissionAuthority.setReportIssues(report);
        cdoPermissionBasedPermissionAuthority.setReportIssues(report);
    }

    public boolean canDeleteInstance(EObject target) {
        if (cdoPermissionBasedPermissionAuthority.canDeleteInstance(target)
                && cdoLockBasedPermissionAuthority.canDeleteInstance(target)) {
            return true;
        }
        return false;
    }

    @Override
    public void notifyLock(Collection<? extends EObject> elements) {
        cdoLockBasedPermissionAuthority.notifyLock(elements);
        cdoPermissionBasedPermissionAuthority.notifyLock(elements);
    }

    @Override
    public void notifyUnlock(Collection<? extends EObject> elements) {
        cdoLockBasedPermissionAuthority.notifyUnlock(elements);
        cdoPermissionBasedPermissionAuthority.notifyUnlock(elements);
    }

    @Override
    public LockStatus getLockStatus(EObject element) {
        // An element that the permission-based authority forbids editing is reported as
        // LOCKED_PERMANENTLY, whatever the lock-based authority holds for it. Otherwise the
        // lock-based status is returned unchanged.
        if (cdoPermissionBasedPermissionAuthority.canEditInstance(element)) {
            // When the permission side allows editing, the status is exactly the lock side's. When
            // it refuses, the lock side is not consulted at all.
            return cdoLockBasedPermissionAuthority.getLockStatus(element);
        } else {
            return LockStatus.LOCKED_PERMANENTLY;
        }
    }

    /**
     * Returns the composed lock-based permission authority.
     * 
     * @return the composed lock-based permission authority.
     */
    public CDOLockBasedPermissionAuthority getCDOLockBasedPermissionAuthority() {
        return this.cdoLockBasedPermissionAuthority;
    }

    /**
     * Returns the composed permission-based permission authority.
     * 
     * @return the composed permission-based permission authority.
     * @see #getCDOLockBasedPermissionAuthority()
     */
    public CDOPermissionBasedPermissionAuthority getCDOPermissionBasedPermissionAuthority() {
        return this.cdoPermissionBasedPermissionAuthority;
    }

    @Override
    public void dispose(ResourceSet resourceSet) {
        cdoLockBasedPermissionAuthority.dispose(resourceSet);
        cdoPermissionBasedPermissionAuthority.dispose(resourceSet);
        // The inherited disposal runs last, after both inner authorities are disposed, which
        // mirrors the order in init.
        super.dispose(resourceSet);
    }

    @Override
    public boolean isFrozen(EObject eObject) {
        // Unlike the edit checks, one frozen answer is enough here. The lock side is asked first,
        // and if it reports frozen the permission side is not asked.
        if (cdoLockBasedPermissionAuthority.isFrozen(eObject)
                || cdoPermissionBasedPermissionAuthority.isFrozen(eObject)) {
            return true;
        } else {
            return false;
        }
    }
}

/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ecore.extender.business.api.permission;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface IPermissionAuthority {
	boolean canEditFeature(EObject eObj, String featureName);

	boolean canEditInstance(EObject eObj);

	boolean canCreateIn(EObject eObj);

	boolean canDeleteInstance(EObject target);

	void notifyInstanceChange(EObject instance);

	void notifyNewInstanceCreation(EObject instance);

	void notifyInstanceDeletion(EObject instance);

	void setReportIssues(boolean report);

	void notifyLock(Collection<? extends EObject> elements);

	void notifyUnlock(Collection<? extends EObject> elements);

	LockStatus getLockStatus(EObject element);

	boolean isFrozen(EObject element);

	void addAuthorityListener(IAuthorityListener listener);

	void removeAuthorityListener(IAuthorityListener listener);

	List<EObject> getLockedObjects();

	void init(ResourceSet resourceSet);

	void dispose(ResourceSet resourceSet);
}

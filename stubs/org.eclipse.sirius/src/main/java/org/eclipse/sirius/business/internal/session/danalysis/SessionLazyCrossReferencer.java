/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session.danalysis;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.sirius.common.tools.api.util.SiriusCrossReferenceAdapter;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** A cross referencer attached to the resource set that installs itself on the session's resources at first use. */
public class SessionLazyCrossReferencer extends ECrossReferenceAdapter implements SiriusCrossReferenceAdapter {
	protected boolean initialized;

	private final DAnalysisSessionImpl session;

	private boolean resolveProxy = true;

	public SessionLazyCrossReferencer(DAnalysisSessionImpl session) {
		this.session = session;
	}

	protected DAnalysisSessionImpl getSession() {
		return session;
	}

	protected void initialize() {
		initialized = true;
		for (Resource resource : session.getAllSessionResources()) {
			if (!resource.eAdapters().contains(this)) {
				resource.eAdapters().add(this);
			}
		}
	}

	@Override
	public void notifyChanged(Notification notification) {
		if (!initialized) {
			initialize();
		}
		super.notifyChanged(notification);
	}

	@Override
	public void setTarget(Notifier target) {
		if (!(target instanceof ResourceSet)) {
			super.setTarget(target);
		}
	}

	@Override
	public void unsetTarget(Notifier target) {
		if (!(target instanceof ResourceSet)) {
			super.unsetTarget(target);
		}
	}

	@Override
	protected void selfAdapt(Notification notification) {
		if (!(notification.getNotifier() instanceof ResourceSet)) {
			super.selfAdapt(notification);
		}
	}

	@Override
	public Collection<EStructuralFeature.Setting> getInverseReferences(EObject eObject, boolean resolve) {
		if (!initialized) {
			initialize();
		}
		return super.getInverseReferences(eObject, resolve);
	}

	@Override
	public Collection<EStructuralFeature.Setting> getNonNavigableInverseReferences(EObject eObject, boolean resolve) {
		if (!initialized) {
			initialize();
		}
		return super.getNonNavigableInverseReferences(eObject, resolve);
	}

	@Override
	protected boolean resolve() {
		return resolveProxy;
	}

	public void disableResolveProxy() {
		resolveProxy = false;
	}

	public void enableResolveProxy() {
		resolveProxy = true;
	}

	/** Whether the notification removes a representation from the roots of a resource. */
	public static boolean isTopLevelRepresentationRemoval(Notification notification) {
		if (!(notification.getNotifier() instanceof Resource) || notification.getFeatureID(Resource.class) != Resource.RESOURCE__CONTENTS) {
			return false;
		}
		if (notification.getEventType() == Notification.REMOVE) {
			return notification.getOldValue() instanceof DRepresentation;
		}
		if (notification.getEventType() == Notification.REMOVE_MANY && notification.getOldValue() instanceof List<?>) {
			for (Object old : (List<?>) notification.getOldValue()) {
				if (old instanceof DRepresentation) {
					return true;
				}
			}
		}
		return false;
	}
}

/*
 * Keeps the session's lazy cross references current when its resources may live in a CDO
 * repository. On the first notification it installs itself as an adapter on the session's
 * resources, skipping any resource that already carries it. Notifications of event type 111 only
 * remove the adapter from their notifier. Detaching from an invalid CDO object clears that
 * object's inverse references here. Detaching from a CDO resource whose view is missing or closed
 * does nothing.
 */
package fr.brarivan.dsl.viewpoint.collab.internal.remotesession;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.cdo.CDOObject;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.util.CDOUtil;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EContentsEList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.business.internal.session.danalysis.LocalResourceCollectorCrossReferencer;
import org.eclipse.sirius.business.internal.session.danalysis.SessionLazyCrossReferencer;
import org.eclipse.sirius.diagram.DDiagram;
import org.eclipse.sirius.viewpoint.DAnalysis;

public class CollaborativeLazyCrossReferencer extends LocalResourceCollectorCrossReferencer {

	/**
	 * Creates a new lazy cross referencer listening to the specified session.
	 * 
	 * @param session
	 *            the session whose resources are listened to.
	 */
	public CollaborativeLazyCrossReferencer(DAnalysisSessionImpl session) {
		super(session);
	}

	/**
	 * @see org.eclipse.sirius.business.internal.session.danalysis.SessionLazyCrossReferencer#
	 *      notifyChanged(
	 *      org.eclipse.emf.common.notify.Notification)
	 */
	@Override
	public void notifyChanged(Notification notification) {
		// Adapters are installed on the first notification. initialize sets the flag first, so
		// later notifications skip it.
		if (!initialized) {
			initialize();
		}
		if (notification.getEventType() == 111) {
			Object notifier = notification.getNotifier();
			if (notifier instanceof Notifier) {
				removeAdapter((Notifier) notifier);
			}
		} else {
			super.notifyChanged(notification);
		}
	}

	protected void initialize() {
		initialized = true;
		// install on session resource
		for (Resource res : getSession().getSemanticResources()) {
			List<Adapter> adapters = res.eAdapters();
			// The contains check keeps a resource from getting this adapter twice when it shows up
			// in more than one of these lists or when initialize runs again.
			if (!adapters.contains(this)) {
				adapters.add(this);
			}
		}
		for (DAnalysis analysis : getSession().allAnalyses()) {
			List<Adapter> adapters = analysis.eResource().eAdapters();
			if (!adapters.contains(this)) {
				adapters.add(this);
			}
		}
		for (Resource res : getSession().getSrmResources()) {
			// Resolve all proxies before installing the adapter.
			EcoreUtil.resolveAll(res);

			List<Adapter> adapters = res.eAdapters();
			if (!adapters.contains(this)) {
				adapters.add(this);
			}
		}
	}

	@Override
	public void setTarget(Notifier target) {
		// The cast makes the call bind at compile time to the superclass's Resource overload, so
		// resources are not handled by the generic Notifier version.
		if (target instanceof Resource) {
			super.setTarget((Resource) target);
		} else {
			super.setTarget(target);
		}

	}

	@Override
	public void unsetTarget(Notifier target) {
		// Uses the same compile-time overload choice as setTarget.
		if (target instanceof Resource) {
			super.unsetTarget((Resource) target);
		} else {
			super.unsetTarget(target);
		}
	}
	
	/**
	 * unsetTarget(EObject) casts inverseCrossReferencer to the inner class, so this factory must
	 * keep returning that class.
	 */
	protected InverseCrossReferencer createInverseCrossReferencer() {
		return new CollabLocalInverseCrossReferencer();
	}
	
	/**
	 * Declares getCrossReferences public so that unsetTarget(EObject) can list the references an
	 * object holds before removing them.
	 */
	private class CollabLocalInverseCrossReferencer extends LocalInverseCrossReferencer {
        /**
         * Creates a cross referencer to compute the inverse cross referencer on local resources (i.e. session resources).
         * @see #getCrossReferences(EObject)
         */
        private CollabLocalInverseCrossReferencer() {
            super(CollaborativeLazyCrossReferencer.this);
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public EContentsEList.FeatureIterator<EObject> getCrossReferences(EObject object) {
            return super.getCrossReferences(object);
        }
    }
	
	@Override
	protected void unsetTarget(EObject target) {
		
		CDOObject cdoObject = CDOUtil.getCDOObject(target);
		// For an invalid CDO object, each cross reference it holds is removed from the inverse
		// cross referencer. Then the adapter is removed from its direct children.
		if (cdoObject != null && cdoObject.cdoInvalid()) {
			EContentsEList.FeatureIterator<EObject> i = ((CollabLocalInverseCrossReferencer) inverseCrossReferencer).getCrossReferences(target);
			while (i.hasNext()) {
				EObject crossReferencedEObject = i.next();
				inverseCrossReferencer.remove(target, (EReference) i.feature(), crossReferencedEObject);
			}
			
			// resolve() picks the resolving iterator or basicIterator, which leaves proxies
			// unresolved.
			for (Iterator<? extends EObject> contents = resolve() ? target.eContents().iterator() : ((InternalEList<? extends EObject>)target.eContents()).basicIterator(); contents.hasNext(); ) {
				InternalEObject internalEObject = (InternalEObject) contents.next();
				if (internalEObject.eContainer() == target) {
					Resource eDirectResource = internalEObject.eDirectResource();
					// A child keeps the adapter only if it sits directly in a resource that
					// already carries this adapter.
					if (eDirectResource == null || !eDirectResource.eAdapters().contains(this) || internalEObject.eContainer() != target) {
						removeAdapter(internalEObject);
					}
				}
			}
		} else {
			super.unsetTarget(target);	
		}
	}
	
	@Override
	protected void addAdapter(Notifier notifier) {
		// A DDiagram with a null description is never adapted. Every other notifier goes to the
		// default handling.
		if (!(notifier instanceof DDiagram) || ((DDiagram) notifier).getDescription() != null) {
			super.addAdapter(notifier);
		}
	}

	@Override
	protected void selfAdapt(Notification notification) {
		// A top-level representation removal whose notifier is not in unloadedResources is passed
		// to handleContainment before the usual self adaptation.
		if (SessionLazyCrossReferencer.isTopLevelRepresentationRemoval(notification)
				&& !unloadedResources.contains(notification.getNotifier())) {
			handleContainment(notification);
		}
		super.selfAdapt(notification);
	}
	
	@Override
    protected void unsetTarget(Resource resource) {
        // Nothing to unset when the view of a CDO resource is missing or closed.
        if (resource instanceof CDOResource) {
        	CDOResource cdoResource = (CDOResource) resource;
			if (cdoResource.cdoView() == null || cdoResource.cdoView().isClosed()) {
        		return;
        	}
        }
        super.unsetTarget(resource);
    }

	
}

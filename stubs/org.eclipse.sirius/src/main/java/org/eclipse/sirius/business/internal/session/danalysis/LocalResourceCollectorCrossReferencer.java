/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.internal.session.danalysis;

import java.util.function.Predicate;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.viewpoint.DAnalysis;

/** Cross referencer of the semantic resources, the analyses' resources and the .srm resources of a session. */
public class LocalResourceCollectorCrossReferencer extends SessionLazyCrossReferencer {
	private Predicate<EObject> toBeIgnored;

	public LocalResourceCollectorCrossReferencer(DAnalysisSessionImpl session) {
		super(session);
	}

	public void setEObjectToBeIgnored(Predicate<EObject> isToBeIgnored) {
		this.toBeIgnored = isToBeIgnored;
	}

	@Override
	protected void initialize() {
		initialized = true;
		for (Resource resource : getSession().getSemanticResources()) {
			attach(resource);
		}
		for (DAnalysis analysis : getSession().allAnalyses()) {
			if (analysis.eResource() != null) {
				attach(analysis.eResource());
			}
		}
		for (Resource resource : getSession().getSrmResources()) {
			attach(resource);
		}
	}

	private void attach(Resource resource) {
		if (!resource.eAdapters().contains(this)) {
			resource.eAdapters().add(this);
		}
	}

	@Override
	protected void addAdapter(Notifier notifier) {
		if (toBeIgnored == null || !(notifier instanceof EObject) || !toBeIgnored.test((EObject) notifier)) {
			super.addAdapter(notifier);
		}
	}

	@Override
	protected InverseCrossReferencer createInverseCrossReferencer() {
		return new LocalInverseCrossReferencer(this);
	}

	/** Inverse cross referencer that skips ignored objects. */
	protected class LocalInverseCrossReferencer extends InverseCrossReferencer {
		private static final long serialVersionUID = 1L;

		public LocalInverseCrossReferencer(LocalResourceCollectorCrossReferencer owner) {
			super();
		}

		@Override
		protected boolean crossReference(EObject eObject, org.eclipse.emf.ecore.EReference eReference, EObject crossReferencedEObject) {
			return (toBeIgnored == null || !toBeIgnored.test(crossReferencedEObject)) && super.crossReference(eObject, eReference, crossReferencedEObject);
		}
	}
}

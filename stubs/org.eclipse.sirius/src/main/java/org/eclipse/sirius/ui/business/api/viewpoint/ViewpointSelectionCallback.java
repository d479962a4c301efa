/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.ui.business.api.viewpoint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.business.internal.session.danalysis.DAnalysisSessionImpl;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DView;
import org.eclipse.sirius.viewpoint.ViewpointFactory;
import org.eclipse.sirius.viewpoint.description.Viewpoint;

/** Selecting a viewpoint gives the main analysis a selected view of it; deselecting unselects its views. */
public class ViewpointSelectionCallback {
	/**
	 * This stub ignores createNewRepresentations and the monitor. It only creates or selects a
	 * DView, so no representation is ever created, unlike Sirius, which can create the viewpoint's
	 * initial representations when that flag is true.
	 */
	public void selectViewpoint(Viewpoint viewpoint, Session session, boolean createNewRepresentations, IProgressMonitor monitor) {
		DAnalysis analysis = mainAnalysis(session);
		if (analysis == null) {
			return;
		}
		DView view = null;
		for (DView candidate : analysis.getOwnedViews()) {
			if (same(candidate.getViewpoint(), viewpoint)) {
				view = candidate;
				break;
			}
		}
		if (view == null) {
			view = ViewpointFactory.eINSTANCE.createDView();
			view.setViewpoint(viewpoint);
			analysis.getOwnedViews().add(view);
		}
		if (!analysis.getSelectedViews().contains(view)) {
			analysis.getSelectedViews().add(view);
		}
	}

	public void deselectViewpoint(Viewpoint viewpoint, Session session, IProgressMonitor monitor) {
		DAnalysis analysis = mainAnalysis(session);
		if (analysis != null) {
			analysis.getSelectedViews().removeIf(view -> same(view.getViewpoint(), viewpoint));
		}
	}

	private static boolean same(Viewpoint a, Viewpoint b) {
		return a == b || a != null && b != null && EcoreUtil.getURI(a).equals(EcoreUtil.getURI(b));
	}

	private static DAnalysis mainAnalysis(Session session) {
		if (session instanceof DAnalysisSessionImpl) {
			return ((DAnalysisSessionImpl) session).getMainAnalysis();
		}
		return session instanceof DAnalysisSession && !((DAnalysisSession) session).allAnalyses().isEmpty()
				? ((DAnalysisSession) session).allAnalyses().iterator().next() : null;
	}
}

/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.dialect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.business.api.session.danalysis.DAnalysisSession;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;
import org.eclipse.sirius.viewpoint.DView;

public interface DialectManager {
	/**
	 * Unlike Sirius, whose INSTANCE works through the registered dialects, this one reads
	 * descriptors straight from the analyses' views.
	 */
	DialectManager INSTANCE = new DialectManager() {
		public Collection<DRepresentationDescriptor> getAllRepresentationDescriptors(Session session) {
			Set<DAnalysis> analyses = new LinkedHashSet<>();
			if (session instanceof DAnalysisSession) {
				analyses.addAll(((DAnalysisSession) session).allAnalyses());
			} else {
				for (Resource resource : session.getAllSessionResources()) {
					for (EObject root : resource.getContents()) {
						if (root instanceof DAnalysis) {
							analyses.add((DAnalysis) root);
						}
					}
				}
			}
			List<DRepresentationDescriptor> result = new ArrayList<>();
			for (DAnalysis analysis : analyses) {
				for (DView view : analysis.getOwnedViews()) {
					result.addAll(view.getOwnedRepresentationDescriptors());
				}
			}
			return result;
		}
	};

	/** Every descriptor of every view of every analysis of the session. */
	Collection<DRepresentationDescriptor> getAllRepresentationDescriptors(Session session);
}

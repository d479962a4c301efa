/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session.danalysis;

import java.util.Collection;

import org.eclipse.sirius.viewpoint.DAnalysis;

public final class DAnalysisSelectorService {
	private DAnalysisSelectorService() {
	}

	/** The default selector of a session: its main (first) analysis. */
	public static DAnalysisSelector getSelector(DAnalysisSession session) {
		Collection<DAnalysis> analyses = session.allAnalyses();
		return new SimpleAnalysisSelector(analyses.isEmpty() ? null : analyses.iterator().next());
	}
}

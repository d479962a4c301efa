/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session.danalysis;

import java.util.Collection;

import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentation;

/** Always the given analysis when it is a candidate, else the first candidate. */
public class SimpleAnalysisSelector implements DAnalysisSelector {
	private final DAnalysis analysis;

	public SimpleAnalysisSelector(DAnalysis analysis) {
		this.analysis = analysis;
	}

	public DAnalysis selectSmartlyAnalysisForAddedRepresentation(DRepresentation representation, Collection<DAnalysis> allAnalysis) {
		if (analysis != null && (allAnalysis == null || allAnalysis.contains(analysis))) {
			return analysis;
		}
		return allAnalysis == null || allAnalysis.isEmpty() ? analysis : allAnalysis.iterator().next();
	}
}

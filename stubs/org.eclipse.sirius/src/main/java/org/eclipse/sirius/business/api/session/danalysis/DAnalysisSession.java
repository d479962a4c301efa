/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.business.api.session.danalysis;

import java.util.Collection;

import org.eclipse.sirius.business.api.session.Session;
import org.eclipse.sirius.viewpoint.DAnalysis;
import org.eclipse.sirius.viewpoint.DRepresentationDescriptor;

public interface DAnalysisSession extends Session {
	void addReferencedAnalysis(DAnalysis analysis);

	void moveRepresentation(DAnalysis targetAnalysis, DRepresentationDescriptor representationDescriptor);

	void setAnalysisSelector(DAnalysisSelector selector);

	DAnalysisSelector getAnalysisSelector();

	Collection<DAnalysis> allAnalyses();
}

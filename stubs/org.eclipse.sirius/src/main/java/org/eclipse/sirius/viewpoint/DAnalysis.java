/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.sirius.business.api.resource.ResourceDescriptor;

public interface DAnalysis extends EObject {
	EList<DAnalysis> getReferencedAnalysis();

	EList<EObject> getModels();

	EList<DView> getOwnedViews();

	EList<DView> getSelectedViews();

	EList<ResourceDescriptor> getSemanticResources();
}

/* Stand-in for Sirius: only what fr.brarivan.dsl.viewpoint.collab calls. */
package org.eclipse.sirius.viewpoint;

import org.eclipse.emf.ecore.EFactory;

public interface ViewpointFactory extends EFactory {
	ViewpointFactory eINSTANCE = (ViewpointFactory) ViewpointPackage.eINSTANCE.getEFactoryInstance();

	DAnalysis createDAnalysis();

	DView createDView();

	DRepresentationDescriptor createDRepresentationDescriptor();

	DAnalysisCustomData createDAnalysisCustomData();
}
